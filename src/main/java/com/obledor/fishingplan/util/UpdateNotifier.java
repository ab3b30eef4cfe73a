package com.obledor.fishingplan.util;

import java.util.Observable;

/**
 * One shared Observable that tells observers the installed schemes need a rescan.
 */
public class UpdateNotifier extends Observable {
    private static UpdateNotifier instance;

    private UpdateNotifier() {
    }

    public static synchronized UpdateNotifier getInstance() {
        if (instance == null) {
            instance = new UpdateNotifier();
        }
        return instance;
    }
}
