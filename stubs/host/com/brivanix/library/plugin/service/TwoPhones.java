/*
 * The start, and the host's part of it: what the host app on each of two phones does to play a
 * match. It joins phone A and phone B through their stand-in plugin services, launches the game on
 * A as host and on B as client of one session with the "argument" extra, shows their surfaces and
 * waits out the countdown. Run as a test (mvn -q test -Dtest=TwoPhones), it saves each phone's
 * screen as a PNG under target/ and prints each message that the services relayed.
 */
package com.brivanix.library.plugin.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.util.Base64;
import android.view.SurfaceView;

import com.brivanix.kuaiya.game.airhockey.DmGameAirHockey;
import com.brivanix.kuaiya.game.airhockey.play.R;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowServiceIntentRule.class, ShadowScreenSurface.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TwoPhones {

    public static final int SESSION = 7;
    public static final String ACTION = "com.brivanix.library.plugin.service.DmPluginSdkService";

    public final List<PluginService> match = new ArrayList<PluginService>();
    public PluginService serviceA;
    public PluginService serviceB;
    public ActivityController<DmGameAirHockey> a;
    public ActivityController<DmGameAirHockey> b;

    /** Phone A hosts, phone B joins: each with its own plugin service under its own action. */
    public TwoPhones start() throws JSONException, IOException {
        serviceA = phone("192.0.2.1", "Alice", "860000000000001", Color.RED);
        serviceB = phone("192.0.2.2", "Bob", "860000000000002", Color.BLUE);
        a = launch(argument(1, serviceA, serviceB));
        b = launch(argument(0, serviceA, serviceB));
        idle();
        return this;
    }

    public PluginService phone(String ip, String name, String imei, int color) throws IOException {
        Bitmap picture = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        picture.eraseColor(color);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        PluginService service = new PluginService(ip, name, imei,
                Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP), match);
        service.home = "/sdcard/" + name;
        service.ssid = "match-" + SESSION;
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(ACTION + "." + name),
                new ComponentName("com.brivanix.host", ACTION), service);
        return service;
    }

    /** The "argument" extra that the host app passes to the game on one phone. */
    public static String argument(int isHost, PluginService host, PluginService client)
            throws JSONException {
        JSONObject json = new JSONObject();
        json.put("sessionId", SESSION);
        json.put("isHost", isHost);
        json.put("host", host.ip);
        json.put("clients", new JSONArray().put(client.ip));
        json.put("serviceAction", ACTION + "." + (isHost == 1 ? host : client).name);
        return json.toString();
    }

    public static ActivityController<DmGameAirHockey> launch(String argument) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DmGameAirHockey.class);
        if (argument != null) {
            intent.putExtra("argument", argument);
        }
        return Robolectric.buildActivity(DmGameAirHockey.class, intent).setup();
    }

    public static ShadowScreenSurface.Screen screen(ActivityController<DmGameAirHockey> phone) {
        SurfaceView surface = (SurfaceView) phone.get().findViewById(R.id.surface);
        return (ShadowScreenSurface.Screen) surface.getHolder();
    }

    /** Runs what is due on the phones' main thread. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the given real time pass, running on the phones' main thread what comes due. */
    public void step(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            Thread.sleep(5);
            idle();
        } while (System.currentTimeMillis() < end);
    }

    /** The countdown's three seconds, and the first frames of the table. */
    public TwoPhones countDown() throws InterruptedException {
        step(3100);
        return this;
    }

    /** The host app sends both games to the background, so that their loops rest. */
    public void close() {
        a.pause();
        b.pause();
    }

    @Test
    public void play() throws Exception {
        start().countDown();
        save(a, "target/phone-a.png");
        save(b, "target/phone-b.png");
        for (PluginService service : match) {
            System.out.println("messages relayed by " + service.name + ": "
                    + service.relayed.size());
            for (String message : service.relayed) {
                System.out.println(message);
            }
        }
        close();
    }

    private static void save(ActivityController<DmGameAirHockey> phone, String file)
            throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        screen(phone).shown().compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("saved " + file);
    }
}
