/*
 * Keeps each url's length and mime type as a small JSON string in private SharedPreferences keyed
 * by the url. get rebuilds a SourceInfo, giving null when nothing is stored or the JSON cannot be
 * read; put and remove write with apply, which does not wait for the disk.
 */
package app.netdisk.proxy.callbacks;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import proxy.cache.SourceInfo;

/**
 * 持久保存 url -> 源信息（长度、类型）
 */
public class SourceInfoStorage {
    public final SharedPreferences prefs;

    public SourceInfoStorage(Context context) {
        this.prefs = context.getSharedPreferences("com.safedisk.proxy.source", Context.MODE_PRIVATE);
    }

    public SourceInfo get(String url) {
        String value = prefs.getString(url, null);
        if (value == null) {
            return null;
        }
        try {
            JSONObject obj = new JSONObject(value);
            // A missing length throws JSONException and yields null, while a missing mime gives a
            // null type.
            return new SourceInfo(url, obj.getLong("length"), obj.optString("mime", null));
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void put(String url, SourceInfo info) {
        try {
            // org.json's put with a null value removes the key, so a null mime is not stored and
            // get reads it back as null.
            String value = new JSONObject().put("length", info.length).put("mime", info.mime).toString();
            prefs.edit().putString(url, value).apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void remove(String url) {
        prefs.edit().remove(url).apply();
    }
}
