/*
 * Sends the install-referrer broadcast with a referrer extra and checks the request the receiver
 * posts to a local AdServer, which must be a POST to /v2/ads/install. The referrer's utm_source is
 * Base64 of JSON in the URL alphabet. The values it carries reach the request headers and body,
 * and defaults are sent when it cannot be read.
 */
package com.brivanix.library.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.content.pm.PackageInfo;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class InstallReferReceiverTest {

    private AdServer server;

    @Before
    public void startServer() throws Exception {
        server = new AdServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Base64 with the URL alphabet and no padding, the same form Utils.encode gives, built with
     * java.util.Base64 so the test does not depend on Utils.
     */
    private static String urlSafe(String text) {
        return Base64.getUrlEncoder().withoutPadding()
                .encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private AdServer.Request report(String referrer) throws Exception {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
        // Runs the receiver on the main looper before waiting for its request.
        ShadowLooper.idleMainLooper();
        // take returns null if nothing arrives within its wait, which the next assert turns into a
        // failure.
        AdServer.Request request = server.take(20);
        assertNotNull(request);
        assertEquals("POST", request.method);
        assertEquals("/v2/ads/install", request.path);
        return request;
    }

    @Test
    public void referrerIsReportedWithItsHeadersAndBody() throws Exception {
        String referrer = new JSONObject().put("imei", "860000000000001")
                .put("mac", "02:00:00:00:00:01").put("zcn", "store").put("zvn", "4.2")
                .put("zpid", "9").toString();
        AdServer.Request request = report("utm_source=" + urlSafe(referrer));
        PackageInfo pkg = RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), 0);
        // Device ids come back encoded again in the URL alphabet, while channel, version and pid
        // are sent as given.
        assertEquals(urlSafe("860000000000001"), request.headers.getFirst("X-MI"));
        assertEquals(urlSafe("02:00:00:00:00:01"), request.headers.getFirst("X-CM"));
        assertEquals("store", request.headers.getFirst("X-CHN"));
        assertEquals("4.2", request.headers.getFirst("X-ZV"));
        assertEquals("9", request.headers.getFirst("X-PID"));
        // Version name and code come from the app's own PackageInfo.
        assertEquals(pkg.versionName, request.headers.getFirst("X-VN"));
        assertEquals(String.valueOf(pkg.versionCode), request.headers.getFirst("X-VC"));
        JSONObject body = new JSONObject(request.body);
        assertEquals("com.brivanix.kuaiya.game.airhockey.play", body.getString("pkg"));
        assertEquals(pkg.versionName, body.getString("pkv"));
        assertEquals("store", body.getString("cn"));
        assertEquals("Air Hockey", body.getString("title"));
        // The body's time must lie within 1000 of the X-Date header.
        assertEquals(Long.parseLong(request.headers.getFirst("X-Date")), body.getLong("time"), 1000);
    }

    @Test
    public void unreadableReferrerReportsTheDefaults() throws Exception {
        AdServer.Request request = report("utm_source=abc&x=y");
        // A source that is not the encoded JSON leaves the defaults: version 0, pid 5 and an empty
        // id. The channel is still non-empty and is repeated in the body.
        assertEquals("0", request.headers.getFirst("X-ZV"));
        assertEquals("5", request.headers.getFirst("X-PID"));
        assertEquals("", request.headers.getFirst("X-MI"));
        String channel = request.headers.getFirst("X-CHN");
        assertFalse(channel.isEmpty());
        assertEquals(channel, new JSONObject(request.body).getString("cn"));
    }
}
