// Stand-in for the Baidu Mobile Statistics (analytics) SDK: the second copy of the device id record, kept in a file of the app.
package com.baidu.mobstat;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class bv {
    public final File file;

    public bv(Context context, bl config) {
        file = new File(context.getFilesDir(), "mobstat_cuid.json");
    }

    /** The stored record, null when there is none or its key is not the given one (null: any key). */
    public br a(String key) {
        br info = br.b(bu.a(file));
        if (info == null || (key != null && !key.equals(info.a))) {
            return null;
        }
        return info;
    }

    public void a(br info) {
        if (info == null) {
            return;
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new JSONObject().put("a", info.a).put("k", info.cuid).toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
    }
}
