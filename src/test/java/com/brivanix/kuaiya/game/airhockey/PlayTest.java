/*
 * Plays through matches on the two phones that Match starts, acting only through touches, clicks,
 * keys and service events. Results are checked on the mallet and ball fields, the pixels shown,
 * the sounds, the vibration and the messages each phone's PluginService relayed. Most tests run
 * phones.countDown first. phones.step then lets the given milliseconds of play pass, so that
 * bounces, handovers and score displays happen before the asserts. The static sound and vibrator
 * helpers are also used by DmBallTest and SwitchesTest.
 */
package com.brivanix.kuaiya.game.airhockey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.brivanix.kuaiya.game.airhockey.play.R;
import com.brivanix.kuaiya.ui.DmVibrator;
import com.brivanix.library.plugin.service.PluginService;
import com.brivanix.library.plugin.service.ShadowScreenSurface;
import com.brivanix.library.plugin.service.TwoPhones;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class PlayTest extends Match {

    /** The message part of a relayed line, "from -> to: message". */
    private static String message(String line) {
        // The first ": " ends the address part, so colons inside the JSON message stay in the
        // result.
        return line.substring(line.indexOf(": ") + 2);
    }

    /** The messages that a phone's service relayed with the given event. */
    private static int relayedEvents(PluginService service, int event) throws Exception {
        // Counts relayed messages whose JSON event equals the given number. optInt gives 0 where
        // the key is absent, and a line whose message is not JSON throws.
        int count = 0;
        for (String line : service.relayed) {
            count += new JSONObject(message(line)).optInt("event") == event ? 1 : 0;
        }
        return count;
    }

    private static String lastRelayed(PluginService service) {
        // The newest relayed message. The list must not be empty, or get(-1) throws.
        return message(service.relayed.get(service.relayed.size() - 1));
    }

    static SoundPool soundsLoaded() throws Exception {
        // Reads the pool of the existing GameSoundManager singleton by reflection.
        SoundPool pool = field(GameSoundManager.getInstance(null), "soundPool");
        // The goal sound is reported as loaded and the play record is cleared, so plays from
        // earlier steps cannot satisfy a later check.
        shadowOf(pool).notifyResourceLoaded(R.raw.game_goal, true);
        shadowOf(pool).clearPlayed();
        return pool;
    }

    /** Waits for the sound's own thread to play it. */
    static boolean played(SoundPool pool, int sound) throws InterruptedException {
        // Up to 50 waits of 10 ms, about half a second, because the sound is played on another
        // thread.
        for (int t = 0; t < 50 && !shadowOf(pool).wasResourcePlayed(sound); t++) {
            Thread.sleep(10);
        }
        return shadowOf(pool).wasResourcePlayed(sound);
    }

    static Vibrator vibrator() throws Exception {
        return field(DmVibrator.getInstance(null), "mVibrator");
    }

    @Test
    public void malletFollowsTheTouchInsideTheTable() throws Exception {
        phones.countDown();
        touch(a, MotionEvent.ACTION_DOWN, 100, 250);
        assertEquals(100, mallet(a).x);
        assertEquals(250, mallet(a).y);
        touch(a, MotionEvent.ACTION_MOVE, 0, 470);
        // A touch at (0, 470) is kept 55 in from the left wall at 14, giving x 69, and lands at y
        // 415.
        assertEquals(14 + 55, mallet(a).x);
        assertEquals(470 - 55, mallet(a).y);
        touch(a, MotionEvent.ACTION_UP, 0, 470);
        assertFalse((Boolean) field(a, "isTouching"));
        phones.step(50);
        // After a frame the mallet is drawn in its colour at the kept point, not at the touch
        // point.
        assertEquals(Color.rgb(229, 57, 53), pixel(a, 14 + 55, 470 - 55));
    }

    @Test
    public void struckBallBouncesOffTheSideWallWithItsSound() throws Exception {
        phones.countDown();
        SoundPool pool = soundsLoaded();
        // from the left, level with the ball: it goes right with the mallet's speed
        stroke(a, 69, 329, 120, 329, 3);
        // The stroke ends at x 120. The mallet's reach of 55 there passes the ball's left edge at
        // 160 - 30 = 130, so the ball at (160, 329) is struck and moves right.
        assertTrue(ball(a).getXVelocity() > 0);
        // Steps for up to 3000 ms until the ball turns at the right wall.
        for (int t = 0; t < 3000 && ball(a).getXVelocity() > 0; t += 15) {
            phones.step(15);
        }
        assertTrue(ball(a).getXVelocity() < 0);
        // The turned ball lies inside the right limit 320 - 14 - 30 = 276.
        assertTrue(ball(a).getX() <= 320 - 14 - 30);
        assertTrue(played(pool, R.raw.game_touch_wall));
    }

    @Test
    public void topLeftHitTurnsABallThatMovesRight() throws Exception {
        phones.countDown();
        // The ball moves right, and the mallet is placed below it and to its right.
        ball(a).putOnScreen(160, 250, 50, 0, DmBall.CENTER);
        touch(a, MotionEvent.ACTION_DOWN, 200, 320);
        phones.step(100);
        assertTrue(ball(a).getXVelocity() < 0);
    }

    @Test
    public void malletOverlappingTheBallIsPushedAwayFromIt() throws Exception {
        phones.countDown();
        // The mallet at (130, 299) is about 42 from the ball's centre (160, 329), under the 55 +
        // 30 that keeps them apart, so it is pushed up and left.
        touch(a, MotionEvent.ACTION_DOWN, 130, 299);
        phones.step(100);
        assertTrue(mallet(a).x < 130);
        assertTrue(mallet(a).y < 299);
    }

    @Test
    public void ballLeavingTheTopComesOntoTheRivalsTableTurnedRound() throws Exception {
        phones.countDown();
        // An upward stroke from under the ball at (160, 329) sends it off the top of A's table.
        stroke(a, 160, 415, 160, 360, 3);
        for (int t = 0; t < 4000 && !ball(b).isOnScreen(); t += 15) {
            phones.step(15);
        }
        assertTrue(ball(b).isOnScreen());
        assertFalse(ball(a).isOnScreen());
        // A's last relayed message is the ball's state, event 17. Its xPos is 160 / 320 = 0.5,
        // which B mirrors to 320 - 160 = 160 on its table of the same width.
        JSONObject state = new JSONObject(lastRelayed(phones.serviceA));
        assertEquals(17, state.getInt("event"));
        assertEquals(0.5, state.getDouble("xPos"), 0.001);
        assertEquals(160, ball(b).getX(), 1);
        assertTrue(ball(b).getY() < 60);
        // sent moving up the table, it comes moving down the rival's, toward the rival's goal
        assertTrue(state.getDouble("yVelocity") < 0);
        assertTrue(new JSONObject(ball(b).getState()).getDouble("yVelocity") > 0);
    }

    @Test
    public void goalScoresForTheRivalOnBothPhones() throws Exception {
        phones.countDown();
        SoundPool pool = soundsLoaded();
        // ownGoal knocks the ball into A's goal and waits for the down flag.
        ownGoal(a);
        phones.step(40);
        // The score message is written from the rival's side: B's score, myScore, is 1 and A's,
        // otherScore, is 0. The fields on both phones match it.
        JSONObject score = new JSONObject(lastRelayed(phones.serviceA));
        assertEquals(13, score.getInt("event"));
        assertEquals(1, score.getInt("myScore"));
        assertEquals(0, score.getInt("otherScore"));
        assertEquals(1, (int) (Integer) field(a, "otherScore"));
        assertEquals(1, (int) (Integer) field(b, "myScore"));
        // both boards flash the new score in red: the rival's digit on A, B's own on B
        assertEquals(Color.rgb(239, 0, 0), pixel(a, 160, 175));
        assertEquals(Color.rgb(239, 0, 0), pixel(b, 160, 275));
        assertTrue(played(pool, R.raw.game_goal));
        // The goal vibrates for 150 ms.
        assertEquals(150, shadowOf(vibrator()).getMilliseconds());
        // About a second later the ball returns to A, the side that conceded, at the centre x 160.
        phones.step(1100);
        assertTrue(ball(a).isOnScreen());
        assertEquals(160, ball(a).getX(), 1);
    }

    @Test
    public void seventhGoalShowsTheResultAndThePanel() throws Exception {
        phones.countDown();
        set(a, "otherScore", 6);
        set(b, "myScore", 6);
        // With both sides at 6, this goal makes 7, which ends the match.
        ownGoal(a);
        phones.step(100);
        assertEquals(View.VISIBLE, a.findViewById(R.id.control_btn).getVisibility());
        assertEquals(View.VISIBLE, b.findViewById(R.id.control_btn).getVisibility());
        // The two phones draw different result colours at the same point.
        assertEquals(Color.rgb(142, 36, 170), pixel(a, 160, 196));
        assertEquals(Color.rgb(67, 160, 71), pixel(b, 160, 196));
    }

    @Test
    public void restartResetsBothPhonesAndCountsDown() throws Exception {
        phones.countDown();
        set(a, "myScore", 3);
        set(b, "otherScore", 3);
        // Only A relays restart event 21. B applies it without relaying one back, and both phones
        // are reset to 0:0 with the panel hidden.
        a.findViewById(R.id.restart_btn).performClick();
        phones.step(20);
        assertEquals(1, relayedEvents(phones.serviceA, 21));
        assertEquals(0, relayedEvents(phones.serviceB, 21));
        for (DmGameAirHockey phone : new DmGameAirHockey[] {a, b}) {
            assertEquals(0, (int) (Integer) field(phone, "myScore"));
            assertEquals(0, (int) (Integer) field(phone, "otherScore"));
            assertTrue((Boolean) field(phone, "countingDown"));
            assertEquals(View.GONE, phone.findViewById(R.id.control_btn).getVisibility());
        }
    }

    @Test
    public void closeButtonTellsTheRivalWhoLeft() throws Exception {
        phones.countDown();
        a.findViewById(R.id.close_btn).performClick();
        // Closing relays event 19 with the leaving player's display name and finishes A at once. B
        // finishes after a toast naming that player.
        JSONObject exit = new JSONObject(lastRelayed(phones.serviceA));
        assertEquals(19, exit.getInt("event"));
        assertEquals("Alice", exit.getString("displayName"));
        assertTrue(a.isFinishing());
        phones.step(20);
        assertEquals("Alice has left the game", ShadowToast.getTextOfLatestToast());
        assertTrue(b.isFinishing());
    }

    /** Back on phone A, then the given answer to the question that it asks. */
    private void answerBack(int button) throws Exception {
        // The back key opens a dialog, the given button is clicked, and 20 ms of play lets the
        // rival react.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        phones.step(20);
    }

    @Test
    public void backAsksFirstAndNoKeepsPlaying() throws Exception {
        phones.countDown();
        // "No" keeps A running and relays nothing; "yes" then relays one event 19 and closes both
        // phones.
        answerBack(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(a.isFinishing());
        assertEquals(0, relayedEvents(phones.serviceA, 19));
        answerBack(AlertDialog.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
        assertEquals(1, relayedEvents(phones.serviceA, 19));
        assertTrue(b.isFinishing());
    }

    @Test
    public void hostNoticeClosesTheGameOnlyWhenTheRivalLeft() throws Exception {
        phones.countDown();
        // A third phone leaving the host does not close A; only the rival's service leaving does.
        phones.phone("192.0.2.3", "Carol", "860000000000003", Color.GREEN).leave();
        assertFalse(a.isFinishing());
        phones.serviceB.leave();
        assertTrue(a.isFinishing());
    }

    @Test
    public void lostServiceShowsToastAndCloses() throws Exception {
        // Per the asserts, the first bound connection is A's. Disconnecting it ends A with a toast
        // whose name part is empty, while B keeps running.
        ServiceConnection connection = shadowOf(RuntimeEnvironment.getApplication())
                .getBoundServiceConnections().get(0);
        connection.onServiceDisconnected(new ComponentName("com.brivanix.host", "service"));
        phones.step(20);
        assertEquals(" has left the game", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
        assertFalse(b.isFinishing());
    }

    @Test
    public void termsOpenInABrowserWhenOneIsThere() throws Exception {
        View terms = a.findViewById(R.id.imageview_service);
        terms.performClick();
        // With no activity able to view the terms link, the click starts nothing.
        assertNull(shadowOf(a).getNextStartedActivity());
        Intent view = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://www.service-terms.example/Agreement"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "Browser";
        // Registering an activity for the VIEW intent makes the same click start it with the same
        // data.
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(view, browser);
        terms.performClick();
        Intent started = shadowOf(a).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(view.getData(), started.getData());
    }

    @Test
    public void pauseStopsTheLoopAndResumeRestartsIt() throws Exception {
        phones.countDown();
        phones.a.pause();
        phones.step(50);
        // After pause no frame is drawn within 200 ms; after resume one arrives within 500 ms.
        assertFalse(TwoPhones.screen(phones.a).awaitFrame(200));
        phones.a.resume();
        assertTrue(TwoPhones.screen(phones.a).awaitFrame(500));
    }

    /** The phone's physics loops that are alive. */
    private static int loops(DmGameAirHockey phone) throws Exception {
        int count = 0;
        // Counts live threads of the PhysicsLoop class whose enclosing game, read from the field
        // this$0, is the given phone.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getSimpleName().equals("PhysicsLoop")
                    && field(thread, "this$0") == phone) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void backFromTheBackgroundWithANewSurfaceKeepsOneLoop() throws Exception {
        phones.countDown();
        ShadowScreenSurface.Screen screen = TwoPhones.screen(phones.a);
        // The surface is destroyed and created again across the trip to the background and back.
        // Only one physics loop may run afterwards, and frames must still arrive.
        phones.a.pause().stop();
        a.surfaceDestroyed(screen);
        phones.a.restart().resume();
        a.surfaceCreated(screen);
        a.surfaceChanged(screen, PixelFormat.RGBA_8888, 320, 480);
        phones.step(50);
        assertEquals(1, loops(a));
        assertTrue(screen.awaitFrame(500));
    }
}
