/*
 * Keeps login state in a private preferences file: saveLogin writes the token and profile fields
 * in one asynchronous apply, the getters read them back with defaults, and clear wipes the file.
 * Being logged in depends only on a non-empty token.
 */
package com.evmelor.userapp;

import android.content.Context;
import android.content.SharedPreferences;

public class SessionManager {
    private static final String PREF = "caliber_user_session";
    private final SharedPreferences prefs;

    public SessionManager(Context context) {
        prefs = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    public void saveLogin(String token, String name, String regNo, String email, String course) {
        prefs.edit().putString("token", token).putString("name", name)
                .putString("reg_no", regNo).putString("email", email)
                .putString("course", course).apply();
    }

    /**
     * A fresh install or a cleared session yields the empty default token, so this reports false.
     */
    public boolean isLoggedIn() { return !token().isEmpty(); }
    public String token() { return prefs.getString("token", ""); }
    public String name() { return prefs.getString("name", "User"); }
    public String regNo() { return prefs.getString("reg_no", ""); }
    public String email() { return prefs.getString("email", ""); }
    public String course() { return prefs.getString("course", ""); }
    public void clear() { prefs.edit().clear().apply(); }
}
