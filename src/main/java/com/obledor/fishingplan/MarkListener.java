/*
 * Receives a Mark each time one is added or removed.
 */
package com.obledor.fishingplan;

import com.obledor.fishingplan.map.Mark;

public interface MarkListener {
    void onMarkRemoved(Mark mark);
    void onMarkAdded(Mark mark);
}
