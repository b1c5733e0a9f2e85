/*
 * Activity that only shows the activity_weixin layout and adds no behaviour of its own.
 */
package com.selmezo.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.selmezo.R;

public class WeixinActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weixin);
    }
}
