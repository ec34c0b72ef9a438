/*
 * Binds DmPluginHelper clients to two phone services from TwoPhones and checks each call against
 * what the services answer and record. Covered are lookups of users, names, addresses and avatars;
 * exec calls, kept in the service's execs list as function number and argument; saved data and
 * social messages; and messages relayed to the other phone. Both helpers are bound before each
 * test, and TwoPhones.idle completes the binding. Only the first phone's helper makes calls; the
 * second only records what its callback hears.
 */
package com.brivanix.library.plugin.service.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.brivanix.library.plugin.service.PluginService;
import com.brivanix.library.plugin.service.ShadowServiceIntentRule;
import com.brivanix.library.plugin.service.TwoPhones;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServiceIntentRule.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DmPluginHelperTest {

    private PluginService alice;
    private PluginService bob;
    private DmPluginHelper helper;
    /**
     * Messages that the second phone's callback receives.
     */
    private final List<String> bobHeard = new ArrayList<String>();

    private DmPluginHelper bound(PluginService phone, final List<String> heard) {
        // Each helper joins TwoPhones.SESSION and binds to the action named after its phone.
        DmPluginHelper helper = new DmPluginHelper(TwoPhones.SESSION);
        helper.registerCallback(new DmPluginHelper.PluginCallback() {
            public void onMessaged(String message) {
                heard.add(message);
            }

            public void onServiceConnected() {
            }

            public void onServiceDisconnected() {
            }
        });
        helper.bindService(RuntimeEnvironment.getApplication(),
                TwoPhones.ACTION + "." + phone.name);
        return helper;
    }

    @Before
    public void join() throws Exception {
        TwoPhones phones = new TwoPhones();
        alice = phones.phone("192.0.2.1", "Alice", "860000000000001", Color.RED);
        bob = phones.phone("192.0.2.2", "Bob", "860000000000002", Color.BLUE);
        // What the first helper hears is not checked; the second helper's messages go into
        // bobHeard.
        helper = bound(alice, new ArrayList<String>());
        bound(bob, bobHeard);
        // Completes both bindings before any test calls a helper.
        TwoPhones.idle();
    }

    @Test
    public void lookUpsAnswerFromThePhones() throws Exception {
        // The only remote user is the other phone.
        assertEquals(Arrays.asList(bob.imei), helper.getRemoteUsers());
        assertEquals(alice.imei, helper.getLocalUser());
        assertEquals(alice.avatar, helper.getLocalAvatar());
        assertEquals("Bob", helper.getNameByIp(bob.ip));
        assertEquals("Bob", helper.getNameByImei(bob.imei));
        assertEquals(bob.imei, helper.getImeiByIp(bob.ip));
        assertEquals(bob.ip, helper.getIpByImei(bob.imei));
    }

    @Test
    public void execCallsSendTheirFunctionAndArgument() throws Exception {
        helper.startupSnsActivity("game");
        helper.startupInviteActivity();
        assertEquals("/sdcard/Alice", helper.getZapyaHomePath());
        assertEquals("match-7", helper.getSsid());
        assertEquals("1", helper.saveDataToZapyaDb("{\"best\":7}"));
        assertEquals("6", helper.exec(DmPluginHelper.PUSH_FILE, "ball.png"));
        // Each exec call is recorded as "number:argument" in call order. The path and ssid lookups
        // are exec calls too, and their values come from the phone service.
        assertEquals(Arrays.asList("2:game", "5:hi", "4:args", "8:args", "9:{\"best\":7}",
                "3:ball.png"), alice.execs);
        assertEquals(Arrays.asList("{\"best\":7}"), alice.savedData);
        // sendToSns returns 1 and records the message on the service.
        assertEquals(1, helper.sendToSns("won 7:3"));
        assertEquals(Arrays.asList("won 7:3"), alice.snsMessages);
    }

    @Test
    public void remoteAvatarDecodesToItsBitmap() throws Exception {
        Bitmap avatar = DmPluginHelper.b64ToBmp(helper.getRemoteAvatar(bob.imei));
        assertEquals(16, avatar.getWidth());
        // The avatar decodes to a bitmap 16 wide in the other phone's colour.
        assertEquals(Color.BLUE, avatar.getPixel(8, 8));
        // Fetching the remote avatar is itself an exec call carrying the other phone's id.
        assertEquals("6:" + bob.imei, alice.execs.get(0));
        // Text that is not Base64 decodes to null instead of throwing.
        assertNull(DmPluginHelper.b64ToBmp("not*base64"));
    }

    @Test
    public void eventToServerCarriesMethodAndArguments() throws Exception {
        helper.sendEventToServer("x", "a", "b");
        helper.sendEventToServer("x");
        // With arguments, the JSON carries an arguments array; without them, the key is left out.
        assertEquals(Arrays.asList("10:{\"method\":\"x\",\"arguments\":[\"a\",\"b\"]}",
                "10:{\"method\":\"x\"}"), alice.execs);
    }

    @Test
    public void messageByImeiReachesTheOtherPhone() throws Exception {
        helper.sendMessage("hello", bob.imei);
        assertEquals(Arrays.asList("hello"), bobHeard);
        // The sending phone's relay log starts with its own address and then the receiver's.
        assertTrue(alice.relayed.get(0).startsWith(alice.ip + " -> " + bob.ip));
    }

    @Test
    public void unbindBeforeTheServiceConnectsStillUnbinds() throws Exception {
        // Bound without idling, so the service has not connected when unbind is called; the
        // connection is still recorded as unbound.
        DmPluginHelper early = bound(bob, new ArrayList<String>());
        early.unbindService(RuntimeEnvironment.getApplication());
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication())
                .getUnboundServiceConnections().size());
    }
}
