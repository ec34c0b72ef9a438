/*
 * Checks the sound and vibration switches. Each click swaps the button's icon and the setting.
 * While a switch is off, a goal plays no sound or vibration, and a new launch with the same
 * services reads the kept setting back.
 */
package com.brivanix.kuaiya.game.airhockey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;
import android.widget.ImageView;

import com.brivanix.kuaiya.game.airhockey.play.R;
import com.brivanix.library.plugin.service.TwoPhones;

import org.junit.Test;

public class SwitchesTest extends Match {

    private static int icon(DmGameAirHockey phone, int id) {
        // The drawable resource that the button's icon was created from.
        return shadowOf(((ImageView) phone.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private DmGameAirHockey nextStart() throws Exception {
        // A new launch against the same two services, used only to read which setting was kept.
        return TwoPhones.launch(TwoPhones.argument(1, phones.serviceA, phones.serviceB)).get();
    }

    @Test
    public void soundSwitchSilencesTheGameAndIsKept() throws Exception {
        phones.countDown();
        SoundPool pool = PlayTest.soundsLoaded();
        a.findViewById(R.id.sound_btn).performClick();
        assertEquals(R.drawable.sound_closed, icon(a, R.id.sound_btn));
        ownGoal(a);
        // With sound off, the goal sound is not played within the wait.
        assertFalse(PlayTest.played(pool, R.raw.game_goal));
        assertEquals(R.drawable.sound_closed, icon(nextStart(), R.id.sound_btn));
        a.findViewById(R.id.sound_btn).performClick();
        assertEquals(R.drawable.sound_open, icon(a, R.id.sound_btn));
        assertEquals(R.drawable.sound_open, icon(nextStart(), R.id.sound_btn));
    }

    @Test
    public void vibrationSwitchStopsTheGoalsVibrationAndIsKept() throws Exception {
        phones.countDown();
        a.findViewById(R.id.vibrate_btn).performClick();
        assertEquals(R.drawable.shack_closed, icon(a, R.id.vibrate_btn));
        ownGoal(a);
        // With vibration off, the goal vibrates for 0 ms.
        assertEquals(0, shadowOf(PlayTest.vibrator()).getMilliseconds());
        assertEquals(R.drawable.shack_closed, icon(nextStart(), R.id.vibrate_btn));
        a.findViewById(R.id.vibrate_btn).performClick();
        assertEquals(R.drawable.shack_open, icon(a, R.id.vibrate_btn));
        assertTrue((Boolean) field(nextStart(), "vibrateEnabled"));
    }
}
