// Stand-in for the Baidu Mobile Statistics (analytics) SDK: the private store of the device id record.
package com.baidu.mobstat;

import android.content.Context;
import android.content.SharedPreferences;

public class bq {
    public final SharedPreferences prefs;

    public bq(Context context) {
        prefs = context.getSharedPreferences("mobstat_cuid", Context.MODE_PRIVATE);
    }
}
