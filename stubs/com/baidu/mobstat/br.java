// Stand-in for the Baidu Mobile Statistics (analytics) SDK: the shared form of a device id record (its key and its id).
package com.baidu.mobstat;

import org.json.JSONException;
import org.json.JSONObject;

public class br {
    public String a;
    public String cuid;

    public br(String key, String cuid) {
        this.a = key;
        this.cuid = cuid;
    }

    /** Parses the text bv writes; null when it is missing or not a record. */
    public static br b(String text) {
        if (text == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(text);
            return new br(json.getString("a"), json.getString("k"));
        } catch (JSONException e) {
            return null;
        }
    }
}
