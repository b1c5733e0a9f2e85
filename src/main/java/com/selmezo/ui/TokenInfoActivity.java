/*
 * Shows an access token in an editable field and opens ApiInvokeActivity from a button. The token
 * comes from the AccessTokenManager of an AuthSession initialised with this activity. Its field a
 * is read, after m() is called if a is null, and the field stays empty if a is still null.
 */
package com.selmezo.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import app.net.api.AuthSession;

import com.baidu.api.AccessTokenManager;
import com.selmezo.R;

public class TokenInfoActivity extends Activity {
    public static final int DEFAULT_FLAG = 0;

    public EditText accessEdit;
    public Button apiButton;

    public AuthSession authHelper = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.token_main);
        getIntent();

        authHelper = new AuthSession();
        authHelper.initTokenManager(this);
        AccessTokenManager tokenManager = authHelper.tokenManager;
        // The value shown is whatever a holds after this check, so m() runs only when a starts out
        // null.
        if (tokenManager.a == null) {
            tokenManager.m();
        }
        String accessToken = tokenManager.a;

        accessEdit = findViewById(R.id.accessText);
        apiButton = findViewById(R.id.toApiButton);

        if (null != accessToken) {
            accessEdit.setText(accessToken);
        }
        // Each tap starts ApiInvokeActivity with no extras, so the text in the field is not passed
        // along.
        apiButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TokenInfoActivity.this, ApiInvokeActivity.class);
                startActivity(intent);
            }
        });

    }

}
