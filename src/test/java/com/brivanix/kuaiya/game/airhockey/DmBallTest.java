/*
 * Exercises DmBall on its own. Each test places the ball with putOnScreen and lets real time pass
 * with Thread.sleep, so that update has elapsed time to move it. It then reads the result code,
 * the position and the velocities, taking the velocities from the JSON that getState returns. The
 * sound manager and vibrator singletons are wired in before every test, and the SoundPool's play
 * record is cleared. One test hands the state from one ball to a second ball built for a wider
 * table, as happens between two phones.
 */
package com.brivanix.kuaiya.game.airhockey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.SoundPool;

import com.brivanix.kuaiya.game.airhockey.play.R;
import com.brivanix.kuaiya.ui.DmVibrator;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The table's rules, on a table 320 wide: walls at 14 and 306, goal mouth 53 to 267, bottom 456. */
@RunWith(RobolectricTestRunner.class)
public class DmBallTest {

    private DmBall ball;
    private SoundPool pool;

    @Before
    public void table() throws Exception {
        // The 30 is the ball's radius. After a left-wall rebound the centre sits at 14 + 30 = 44,
        // and a goal needs the whole span x ± 30 to lie inside 53..267.
        ball = new DmBall(true, 14, 306, 53, 267, 456, 320, 30, 1);
        GameSoundManager sounds = GameSoundManager.getInstance(RuntimeEnvironment.getApplication());
        sounds.setEnableSound(true);
        ball.setSoundManagerAndVibrator(sounds,
                DmVibrator.getInstance(RuntimeEnvironment.getApplication()));
        // soundsLoaded marks the goal sound loaded and clears earlier plays, so each played check
        // here counts only this test's sounds.
        pool = PlayTest.soundsLoaded();
    }

    private static float velocity(DmBall ball, String key) throws Exception {
        // Reads a velocity back from the JSON that getState returns, the same form that is handed
        // to a rival ball.
        return (float) new JSONObject(ball.getState()).getDouble(key);
    }

    @Test
    public void frictionSlowsTheBallAndStopsItWithoutTurningIt() throws Exception {
        ball.putOnScreen(160, 200, 10, -10, DmBall.CENTER);
        Thread.sleep(100);
        assertEquals(DmBall.CENTER, ball.update());
        // After 100 ms of friction, a speed of 10 has dropped to between 9 and 10 and keeps its
        // sign on both axes.
        assertTrue(velocity(ball, "xVelocity") < 10 && velocity(ball, "xVelocity") > 9);
        assertTrue(velocity(ball, "yVelocity") > -10 && velocity(ball, "yVelocity") < -9);
        ball.putOnScreen(160, 200, 0.01f, -0.01f, DmBall.CENTER);
        Thread.sleep(20);
        ball.update();
        // A speed of 0.01 does not last through 20 ms of friction, so both parts end at exactly 0
        // rather than at a small opposite speed.
        assertEquals(0, velocity(ball, "xVelocity"), 0);
        assertEquals(0, velocity(ball, "yVelocity"), 0);
    }

    @Test
    public void sideWallReboundsTheBallWithTheWallSound() throws Exception {
        ball.putOnScreen(45, 200, -100, 0, DmBall.CENTER);
        Thread.sleep(30);
        // The centre starts at 45, one unit from the contact point 44, so any leftward move in 30
        // ms crosses the wall. update reports LEFT and the ball stays off screen until doRebound.
        assertEquals(DmBall.LEFT, ball.update());
        assertFalse(ball.isOnScreen());
        ball.doRebound();
        assertTrue(ball.isOnScreen());
        // doRebound puts the centre back at the wall plus the radius and sends the ball right.
        assertEquals(14 + 30, ball.getX(), 0);
        assertTrue(velocity(ball, "xVelocity") > 0);
        assertTrue(PlayTest.played(pool, R.raw.game_touch_wall));
    }

    @Test
    public void bottomIsAWallOutsideTheGoalMouthAndAGoalWhollyInside() throws Exception {
        // half across the left post: the bottom wall
        ball.putOnScreen(70, 424, 0, 100, DmBall.CENTER);
        Thread.sleep(30);
        // At x 70 the ball spans 40 to 100 and crosses the post at 53. Reaching the bottom contact
        // point 456 - 30 = 426, two units below 424, is therefore a BOTTOM wall hit, and the ball
        // stays on screen.
        assertEquals(DmBall.BOTTOM, ball.update());
        assertTrue(ball.isOnScreen());
        ball.doRebound();
        assertTrue(velocity(ball, "yVelocity") < 0);
        assertFalse(PlayTest.played(pool, R.raw.game_goal));
        // wholly inside the mouth: a goal
        ball.putOnScreen(90, 424, 0, 100, DmBall.CENTER);
        Thread.sleep(30);
        // At x 90 the span 60 to 120 lies inside 53..267, so the same move is a goal: DOWN, off
        // screen, with the goal sound.
        assertEquals(DmBall.DOWN, ball.update());
        assertFalse(ball.isOnScreen());
        assertTrue(PlayTest.played(pool, R.raw.game_goal));
    }

    @Test
    public void ballLeavingTheTopIsTakenInTurnedRoundOnAWiderTable() throws Exception {
        ball.putOnScreen(80, 32, 20, -100, DmBall.CENTER);
        Thread.sleep(30);
        // The centre at 32 is two units from the top contact point 30, so the ball leaves upward
        // and update returns UP.
        assertEquals(DmBall.UP, ball.update());
        assertFalse(ball.isOnScreen());
        JSONObject state = new JSONObject(ball.getState());
        // A non-host ball on a 480-wide table with walls at 22 and 458. restoreState mirrors x and
        // turns both velocities.
        DmBall rival = new DmBall(false, 22, 458, 80, 400, 700, 480, 30, 1);
        rival.restoreState(state);
        assertTrue(rival.isOnScreen());
        // a quarter across becomes three quarters across, at the top, moving down and left
        assertEquals(480 - 480 * state.getDouble("xPos"), rival.getX(), 0.5);
        assertEquals(30, rival.getY(), 0);
        assertTrue(velocity(rival, "xVelocity") < 0);
        assertTrue(velocity(rival, "yVelocity") > 0);
        // near the rival's wall it is kept inside the wall
        ball.putOnScreen(20, 32, 0, -100, DmBall.CENTER);
        rival.restoreState(new JSONObject(ball.getState()));
        // Here xPos is about 20 / 320, which mirrors to about 450. That is beyond the rival's
        // limit 458 - 30 = 428, so x is kept at 428.
        assertEquals(458 - 30, rival.getX(), 0);
    }

    @Test
    public void bounceTurnsOnlyWhatMovesIntoTheMalletThenAddsItsSpeed() throws Exception {
        ball.putOnScreen(160, 200, 50, 50, DmBall.CENTER);
        // Both speeds are positive, so a TOPLEFT bounce turns both parts: 50 becomes -30 on each.
        // The mallet's x speed 0.5 then adds 50 to x, giving 20.
        ball.doBounce(DmBall.BOUNCE_TYPE.TOPLEFT, 0.5f, 0);
        assertEquals(-30 + 50, velocity(ball, "xVelocity"), 0.01);
        assertEquals(-30, velocity(ball, "yVelocity"), 0.01);
        ball.putOnScreen(160, 200, -50, -50, DmBall.CENTER);
        // Both speeds are negative here, so neither part is turned. Only the mallet's y speed is
        // added, and -1 adds -100, giving -150.
        ball.doBounce(DmBall.BOUNCE_TYPE.TOPLEFT, 0, -1);
        assertEquals(-50, velocity(ball, "xVelocity"), 0.01);
        assertEquals(-150, velocity(ball, "yVelocity"), 0.01);
        ball.putOnScreen(160, 200, 50, -50, DmBall.CENTER);
        // BOTTOM turns only the y part: -50 becomes 30, while x stays 50.
        ball.doBounce(DmBall.BOUNCE_TYPE.BOTTOM, 0, 0);
        assertEquals(50, velocity(ball, "xVelocity"), 0.01);
        assertEquals(30, velocity(ball, "yVelocity"), 0.01);
    }
}
