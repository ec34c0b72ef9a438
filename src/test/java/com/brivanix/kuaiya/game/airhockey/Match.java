package com.brivanix.kuaiya.game.airhockey;

import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.brivanix.library.plugin.service.ShadowScreenSurface;
import com.brivanix.library.plugin.service.ShadowServiceIntentRule;
import com.brivanix.library.plugin.service.TwoPhones;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Two phones in a match as the host app starts them, and what a player does on one of them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowServiceIntentRule.class, ShadowScreenSurface.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class Match {

    protected TwoPhones phones;
    protected DmGameAirHockey a;
    protected DmGameAirHockey b;

    @Before
    public void startMatch() throws Exception {
        phones = new TwoPhones().start();
        a = phones.a.get();
        b = phones.b.get();
    }

    @After
    public void restPhones() {
        phones.close();
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(owner);
    }

    static void set(Object owner, String name, Object value) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(owner, value);
    }

    static DmBall ball(DmGameAirHockey phone) throws Exception {
        return field(phone, "mBall");
    }

    static DmGameAirHockey.Point mallet(DmGameAirHockey phone) throws Exception {
        return field(phone, "mMalletPoint");
    }

    /** The colour that the phone's screen shows at a point. */
    int pixel(DmGameAirHockey phone, int x, int y) {
        return TwoPhones.screen(phone == a ? phones.a : phones.b).shown().getPixel(x, y);
    }

    static void touch(DmGameAirHockey phone, int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        phone.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** A stroke of the mallet from one point to another, one move a frame. */
    void stroke(DmGameAirHockey phone, int x0, int y0, int x1, int y1, int moves)
            throws Exception {
        touch(phone, MotionEvent.ACTION_DOWN, x0, y0);
        phones.step(15);
        for (int i = 1; i <= moves; i++) {
            touch(phone, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / moves,
                    y0 + (y1 - y0) * i / moves);
            phones.step(15);
        }
        touch(phone, MotionEvent.ACTION_UP, x1, y1);
    }

    /** The phone's player knocks the ball, lying in front of the mallet, into their own goal. */
    void ownGoal(DmGameAirHockey phone) throws Exception {
        int x = (int) ball(phone).getX();
        int y = (int) ball(phone).getY();
        stroke(phone, x, y - 120, x, y - 60, 3);
        for (int t = 0; t < 2000 && !(Boolean) field(phone, "down"); t += 15) {
            phones.step(15);
        }
        assertTrue(field(phone, "down"));
    }
}
