// Stand-in for the Baidu Mobile Statistics (analytics) SDK: the device id records, kept in bq's preferences
// (the current one, and each one under its key).
package com.baidu.mobstat;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Semaphore;

public class bw {
    /** One writer at a time for the whole process, whichever instance it goes through. */
    public static final Semaphore lock = new Semaphore(1);
    public final SharedPreferences prefs;

    public bw(Context context, bq store, bl config) {
        prefs = store.prefs;
    }

    public void c() {
        lock.acquireUninterruptibly();
    }

    public void d() {
        lock.release();
    }

    /** The current record, null when none was saved. */
    public a a() {
        return parse(prefs.getString("current", null));
    }

    /** The record saved under the key, null when there is none. */
    public a c(String key) {
        return key == null ? null : parse(prefs.getString("key_" + key, null));
    }

    public a a(br info) {
        return new a(info.a, info.cuid);
    }

    /** A new record with a random id; a random key when none is given. */
    public a b(String key) {
        return new a(key != null ? key : UUID.randomUUID().toString(),
                UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ROOT));
    }

    public void a(a info, boolean current, boolean byKey) {
        SharedPreferences.Editor editor = prefs.edit();
        if (current) {
            editor.putString("current", info.g());
        }
        if (byKey) {
            editor.putString("key_" + info.a(), info.g());
        }
        editor.commit();
    }

    public void a(a info) {
        a(info, false, true);
    }

    /** The tag of a record that has not been checked yet. */
    public static String b() {
        return "0";
    }

    private static a parse(String text) {
        if (text == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(text);
            a info = new a(json.getString("a"), json.getString("k"));
            info.tag = json.getString("e");
            info.checked = json.getBoolean("d");
            info.changed = json.getBoolean("f");
            return info;
        } catch (JSONException e) {
            return null;
        }
    }

    public static class a {
        public String key;
        public String cuid;
        public String tag = b();
        public boolean checked;
        public boolean changed;

        public a(String key, String cuid) {
            this.key = key;
            this.cuid = cuid;
        }

        public boolean d() {
            return checked;
        }

        public String e() {
            return tag;
        }

        public String a() {
            return key;
        }

        public void a(boolean changed) {
            this.changed = changed;
        }

        public void a(String cuid) {
            this.cuid = cuid;
        }

        public String k() {
            return cuid;
        }

        public boolean f() {
            return changed;
        }

        /** The record as text, as it is saved. */
        public String g() {
            try {
                return new JSONObject().put("a", key).put("k", cuid).put("e", tag)
                        .put("d", checked).put("f", changed).toString();
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        /** Marks the record checked, with a tag of its own. */
        public void h() {
            tag = UUID.randomUUID().toString();
            checked = true;
        }

        public br i() {
            return new br(key, cuid);
        }
    }
}
