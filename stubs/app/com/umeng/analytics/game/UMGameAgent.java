/*
 * Stand-in for the analytics library's UMGameAgent, which no registry serves. It keeps only the
 * calls the game makes and reports nothing anywhere.
 */
package com.umeng.analytics.game;

import android.content.Context;

public class UMGameAgent {

    public static void init(Context context) {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
