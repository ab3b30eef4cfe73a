package com.obledor.fishingplan.util;

import android.content.Context;
import android.net.Uri;

import com.obledor.fishingplan.map.Mark;

import java.util.Map;

/**
 * Storage of the user marks.
 */
public interface LayerStorage {

    Map<Long, Mark> loadLayers(Context context);

    void saveLayers(Context context, Map<Long, Mark> markMap);

    /**
     * Adds the marks of the file to the host, numbering them on from markId.
     */
    void importFile(Uri fileUri, Context context, int markId);

    String getStoragePath(Context context);
}
