package com.brivanix.library.ads;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class Utils {

    /**
     * URL-safe Base64 of the UTF-8 bytes, without padding or line breaks: the same flags that
     * InstallReferReceiver decodes its referrer with.
     */
    public static String encode(String value) {
        return Base64.encodeToString(value.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
