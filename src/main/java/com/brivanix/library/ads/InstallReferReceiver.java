/*
 * Receives the install referrer broadcast and gathers this package's version and label, plus
 * fields decoded from the referrer payload. It then posts them as JSON with custom headers to a
 * fixed HTTP endpoint. onReceive decodes the extra and hands it to ReferrerInfo.parseInfo, which
 * starts from defaults and overrides them. A new ReportThread then builds the headers and body and
 * sends the request. Exceptions during parsing and sending are caught and logged, so they do not
 * leave the thread.
 */
package com.brivanix.library.ads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class InstallReferReceiver extends BroadcastReceiver {

    private static String TAG = "InstallReceiver";
    private static String host = "api.adserver.example";
    private static String urlFmt = "http://%1$s/%2$s";
    private static String urlPath = "v2/ads/install";
    private static String url = "";
    
    private static boolean DEBUG = false;

    /**
     * With DEBUG set, the constructor overwrites the static host. That change then applies to
     * every later report in the process, not just this receiver instance.
     */
    public InstallReferReceiver() {
        if(DEBUG){
            host = "203.0.113.10";
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "start");
        String referrer = intent.getStringExtra("referrer");
        // The extra arrives URL-encoded, so it is decoded before it is split on '='.
        referrer = Uri.decode(referrer);
        Log.d(TAG, "referrer " + referrer);
        ReferrerInfo info = ReferrerInfo.parseInfo(context, referrer);
        // The report runs on its own thread because onReceive runs on the main thread, where
        // network calls are not allowed.
        ReportThread rt = new ReportThread(info);
        rt.start();
    }

    private static class ReferrerInfo {
        public String imei;
        public String mac;

        // zapya
        public String zapyaChannel;
        public String zapyaVersion;
        public String zapyaPid;

        // app
        public String pkg;
        public String appVersionCode;
        public String appVersion;
        public String appTitle;

        /**
         * These are the defaults that survive when the package lookup or the referrer parsing
         * fails.
         */
        public ReferrerInfo() {
            this.zapyaChannel = "zapya";
            this.imei = "";
            this.mac = "";
            this.zapyaVersion = "0";
            this.zapyaPid = "5";
            this.appVersionCode = "1";
            this.appVersion = "1.6";
            this.appTitle = "Air Hockey";
        }

        public static ReferrerInfo parseInfo(Context ctx, String referrer) {
            ReferrerInfo info = new ReferrerInfo();

            String pkg = ctx.getPackageName();
            info.pkg = pkg;
            try {
                PackageInfo packInfo = ctx.getPackageManager().getPackageInfo(pkg, 0);
                info.appVersion = packInfo.versionName;
                info.appVersionCode = String.valueOf(packInfo.versionCode);
                info.appTitle = packInfo.applicationInfo.loadLabel(ctx.getPackageManager())
                        .toString();
            } catch (Exception ex) {
            }

            try {
                // Only a referrer shaped like utm_source=<payload> is used; for example,
                // 'utm_source=abc' splits into ['utm_source','abc']. A null referrer or a missing
                // second token throws, and the catch below keeps the defaults.
                String[] tokens = referrer.split("=");
                if (tokens[0].equals("utm_source")) {
                    byte[] data = Base64.decode(tokens[1], Base64.URL_SAFE | Base64.NO_PADDING
                            | Base64.NO_WRAP);
                    String params = new String(data, "UTF-8");
                    Log.d(TAG, params);

                    JSONObject json = new JSONObject(params);
                    // optString returns an empty string for a missing key, so imei, mac, zvn and
                    // zpid overwrite their defaults even when they are absent. Only zcn is checked
                    // with has() first, so 'zapya' is kept when zcn is missing.
                    info.imei = json.optString("imei");
                    info.mac = json.optString("mac");
                    if (json.has("zcn")) {
                        info.zapyaChannel = json.optString("zcn");
                    }
                    info.zapyaVersion = json.optString("zvn");
                    info.zapyaPid = json.optString("zpid");
                }
            } catch (Exception ex) {
                Log.e(TAG, "", ex);
            }

            return info;
        }

    }

    private class ReportThread extends Thread {
        private ReferrerInfo info;

        public ReportThread(ReferrerInfo info) {
            this.info = info;
        }

        public void run() {
            try {
                String url = String.format(urlFmt, host, urlPath);
                Log.d(TAG, url);
                HttpClient client = new DefaultHttpClient();

                HttpPost post = new HttpPost(url);
                HashMap<String, String> hs = getHeaders(info);
                fillHeader(hs, post);

                String body = getBody(info);
                StringEntity entity = new StringEntity(body);
                entity.setContentType("application/json");
                entity.setContentEncoding("UTF-8");
                post.setEntity(entity);

                HttpResponse response = client.execute(post);
                Log.d(TAG, "Report Result: " + response.getStatusLine().getStatusCode());
                // This releases the client's connections once the status code has been logged.
                client.getConnectionManager().shutdown();

            } catch (Exception ex) {
                Log.e(TAG, "", ex);
            }
        }

        private HashMap<String, String> getHeaders(ReferrerInfo info) {
            HashMap<String, String> headers = new HashMap<String, String>();

            // imei and mac are passed through Utils.encode, while every other header value is sent
            // as stored. The empty-string headers are always sent empty.
            headers.put("X-MI", Utils.encode(info.imei));
            headers.put("X-CM", Utils.encode(info.mac));
            headers.put("X-VC", info.appVersionCode);
            headers.put("X-VN", info.appVersion);
            headers.put("X-ZV", info.zapyaVersion);
            headers.put("X-CHN", info.zapyaChannel);
            headers.put("X-UUID", "");
            headers.put("X-PID", info.zapyaPid);
            headers.put("X-IMSI", "");
            headers.put("Cache-Control", "no-cache");
            headers.put("X-Network", "");
            headers.put("X-Date", String.valueOf(System.currentTimeMillis()));
            headers.put("X-UserId", "");

            return new HashMap<String, String>(headers);
        }

        /**
         * Copies each map entry onto the request. setHeader replaces any existing header with the
         * same name, so each key appears once.
         */
        private void fillHeader(HashMap<String, String> hs, HttpRequest req) {
            Set<String> keys = hs.keySet();
            Iterator<String> it = keys.iterator();
            while (it.hasNext()) {
                String key = it.next();
                String value = hs.get(key);
                Log.d(TAG, "header " + key + ": " + value);
                req.setHeader(key, value);
            }
        }

        private String getBody(ReferrerInfo info) {
            // The body stays "{}" if building the JSON fails.
            String body = "{}";

            try {
                JSONObject json = new JSONObject();

                json.put("a", 1);
                json.put("pkg", info.pkg);
                json.put("pkv", info.appVersion);
                json.put("cn", info.zapyaChannel);
                json.put("title", info.appTitle);
                // The body timestamp and the X-Date header are read at separate moments, so they
                // can differ by a few milliseconds.
                json.put("time", System.currentTimeMillis());

                body = json.toString();
                Log.d(TAG, "body " + body);
            } catch (Exception ex) {
                Log.e(TAG, "", ex);
            }

            return body;
        }

    }

}
