/*
 * Stand-in for the Baidu OAuth SDK's AccessTokenManager: keeps the access token and its expiry in
 * SharedPreferences, so a token survives a restart and an expired one asks for a new login.
 * Member names are those the app calls.
 */
package com.baidu.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

public class AccessTokenManager {
    static final String PREFS = "com.baidu.api.token";

    /** The access token, null when none is loaded. */
    public String a;
    public Context d;
    long expiresAt;
    SharedPreferences prefs;

    public AccessTokenManager(Context context) {
        d = context;
        k();
    }

    /** Loads the stored token and its expiry. */
    public void m() {
        a = prefs.getString("access_token", null);
        expiresAt = prefs.getLong("expires_at", 0);
    }

    /** Reopens the preferences through d. */
    public void k() {
        prefs = d.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Forgets the token (sign-out). */
    public void j() {
        prefs.edit().clear().commit();
        a = null;
        expiresAt = 0;
    }

    /** A token is there and has not expired. */
    public boolean o() {
        return a != null && System.currentTimeMillis() < expiresAt;
    }

    /** The token is missing or expired. */
    public boolean n() {
        return !o();
    }

    /** Stores access_token and expires_in (seconds) from the sign-in redirect. */
    public void storeToken(Bundle values) {
        a = values.getString("access_token");
        expiresAt = System.currentTimeMillis() + Long.parseLong(values.getString("expires_in")) * 1000;
        prefs.edit().putString("access_token", a).putLong("expires_at", expiresAt).commit();
    }
}
