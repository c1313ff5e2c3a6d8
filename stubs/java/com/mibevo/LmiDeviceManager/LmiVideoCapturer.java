/*
 * Logs each pause and resume under one tag.
 */
package com.mibevo.LmiDeviceManager;

import android.util.Log;

/**
 * Stand-in for the conference engine's camera capturer, a device that can't be had here. There is
 * no camera, so each call only logs.
 */
public class LmiVideoCapturer {
    private static final String TAG = "LmiVideoCapturer";

    public static void onActivityPause() {
        Log.i(TAG, "onActivityPause");
    }

    public static void onActivityResume() {
        Log.i(TAG, "onActivityResume");
    }
}
