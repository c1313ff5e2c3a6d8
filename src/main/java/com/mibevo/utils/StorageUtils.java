/*
 * Gives the root path of external storage, as reported by Environment.
 */
package com.mibevo.utils;

import android.os.Environment;

/**
 * Storage paths used by the conference engine.
 */
public class StorageUtils {
    /**
     * @return the external storage directory's path, where the engine keeps its log and data
     */
    public static String getSDCardMemDir() {
        return Environment.getExternalStorageDirectory().getPath();
    }
}
