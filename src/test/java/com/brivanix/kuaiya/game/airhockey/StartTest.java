/*
 * Checks how a match starts as each phone shows it, and launches that go wrong: a missing or
 * malformed argument, or a touch before any service is bound. Colours are compared at fixed points
 * of a 320-wide screen.
 */
package com.brivanix.kuaiya.game.airhockey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.util.Log;
import android.view.MotionEvent;

import com.brivanix.kuaiya.game.airhockey.play.R;
import com.brivanix.library.plugin.service.TwoPhones;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

public class StartTest extends Match {

    /**
     * Colours of the ball, mallet and empty table, compared against the pixels shown.
     */
    private static final int BALL = Color.rgb(33, 33, 33);
    private static final int MALLET = Color.rgb(229, 57, 53);
    private static final int TABLE = Color.rgb(207, 232, 245);

    @Test
    public void hostCountsDownThenPlacesBallOnItsSide() throws Exception {
        phones.step(15);
        // the countdown's red 3 in the rival's half of the score box
        assertEquals(Color.rgb(207, 0, 0), pixel(a, 160, 175));
        // After the countdown the host's ball sits at (160, 329), in front of its mallet at (160,
        // 415).
        phones.countDown();
        assertEquals(BALL, pixel(a, 160, 329));
        assertEquals(MALLET, pixel(a, 160, 415));
        // the score box reads 0:0
        assertEquals(Color.WHITE, pixel(a, 160, 175));
        assertEquals(Color.WHITE, pixel(a, 160, 275));
        assertNotNull(a.findViewById(R.id.control_btn));
    }

    @Test
    public void clientHasNoBallUntilTheRivalSendsOne() throws Exception {
        phones.countDown();
        // The client shows plain table where the host has its ball.
        assertEquals(TABLE, pixel(b, 160, 329));
        assertEquals(MALLET, pixel(b, 160, 415));
        assertFalse(ball(b).isOnScreen());
    }

    @Test
    public void badLaunchLogsBindsNothingAndStillOpens() throws Exception {
        // Counts the connections bound so far, so the two bad launches can be shown to add none.
        int bound = shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections()
                .size();
        ShadowLog.clear();
        DmGameAirHockey none = TwoPhones.launch(null).get();
        DmGameAirHockey malformed = TwoPhones.launch("{\"sessionId\":").get();
        TwoPhones.idle();
        assertEquals(bound, shadowOf(RuntimeEnvironment.getApplication())
                .getBoundServiceConnections().size());
        int errors = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(DmGameAirHockey.TAG)) {
            errors += item.type == Log.ERROR ? 1 : 0;
        }
        // One error is logged for each bad launch, yet neither launch finishes and the surface is
        // shown.
        assertEquals(2, errors);
        assertFalse(none.isFinishing() || malformed.isFinishing());
        assertTrue(none.findViewById(R.id.surface).isShown());
    }

    @Test
    public void touchBeforeAnyServiceConnectsOnlyMovesTheMallet() throws Exception {
        DmGameAirHockey unconnected = TwoPhones.launch(null).get();
        // With no service, the touch still moves the mallet to the touch point.
        touch(unconnected, MotionEvent.ACTION_DOWN, 100, 250);
        assertEquals(100, mallet(unconnected).x);
        assertEquals(250, mallet(unconnected).y);
    }
}
