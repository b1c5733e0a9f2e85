package app.media;

import android.util.Base64;

/**
 * Base64 without line breaks, for key data kept in preferences and in the key backup.
 */
public class Base64Codec {
    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    // An empty string gives an empty array.
    public static byte[] decode(String text) {
        return Base64.decode(text, Base64.NO_WRAP);
    }
}
