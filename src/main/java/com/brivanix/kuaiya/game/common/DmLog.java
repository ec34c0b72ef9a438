package com.brivanix.kuaiya.game.common;

import android.util.Log;

/**
 * Logging for the game and its plugin client, through android.util.Log.
 */
public class DmLog {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
