/*
 * Wraps the system vibrator in a process-wide singleton with two separate switches. One switch
 * gates both general vibrate overloads, and the other gates vibrateInGame. Both switches start
 * enabled. When a switch is off, the matching calls return without vibrating.
 */
package com.brivanix.kuaiya.ui;

import android.content.Context;
import android.os.Vibrator;

public class DmVibrator {

    private Vibrator mVibrator;

    private static DmVibrator instance;
    /**
     * 默认是否开启震动
     */
    private boolean isEnableVibrator;
    /**
     * 默认是否开启游戏震动
     */
    private boolean isEnableGameVibrator = true;

    private DmVibrator(Context ctx) {
        mVibrator = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
        /* 默认状态下震动为开 */
        isEnableVibrator = true;
    }

    /**
     * Only the Context from the first call is kept, and later arguments are ignored. The method is
     * synchronized so that two threads cannot both see null and each build an instance.
     */
    public static synchronized DmVibrator getInstance(Context ctx) {
        if (instance == null) {
            instance = new DmVibrator(ctx);
        }
        return instance;
    }

    /**
     * @param milliseconds 震动毫秒数
     */
    public void vibrate(long milliseconds) {
        if (isEnableVibrator) {
            mVibrator.vibrate(milliseconds);
        }
    }
    
    /**
     * @param milliseconds 震动毫秒数
     */
    public void vibrateInGame(long milliseconds) {
        if (isEnableGameVibrator) {
            mVibrator.vibrate(milliseconds);
        }
    }

    /**
     * @param pattern 直接传递震动控制数组
     * @param repeat 重复起始下标 -1为不重复
     */
    public void vibrate(long[] pattern, int repeat) {
        // This overload shares isEnableVibrator with vibrate(long), so setGameVibratorEnabled has
        // no effect on it.
        if (isEnableVibrator) {
            mVibrator.vibrate(pattern, repeat);
        }
    }

    public void setVibratorEnabled(boolean enable) {
        isEnableVibrator = enable;
    }

    public void setGameVibratorEnabled(boolean enable) {
        isEnableGameVibrator = enable;
    }
}
