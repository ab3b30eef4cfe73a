/*
 * Extends the map callbacks with adding, removing by object or name, clearing and listing Mark
 * objects.
 */
package com.obledor.fishingplan;

import com.obledor.fishingplan.map.Mark;

import java.util.List;

public interface MarkManager extends MapCallbacks {

    void addMark2(Mark mark);
    void removeMark(Mark mark);
    void removeMarkByName(String name);
    void clearMarks();
    List<Mark> getMarks2();
}
