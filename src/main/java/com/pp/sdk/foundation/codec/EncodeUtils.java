package com.pp.sdk.foundation.codec;

import android.util.Base64;

public class EncodeUtils {

    /** Base64 on one line. */
    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
