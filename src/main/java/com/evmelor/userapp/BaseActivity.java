/*
 * Common base for the app's screens: onCreate plays the enter animation, creates the
 * SessionManager kept in session and applies the window theme, and finish plays the matching exit
 * animation. toast and handleError give subclasses one way to report results, and handleError
 * turns an ApiException with statusCode 401 into a sign-out and a restart at LoginActivity.
 */
package com.evmelor.userapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

public class BaseActivity extends Activity {
    protected SessionManager session;
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.orbit_enter, R.anim.orbit_exit);
        session = new SessionManager(this);
        ThemePrefs.applyWindow(this);
    }
    @Override public void finish() {
        super.finish();
        overridePendingTransition(R.anim.orbit_pop_enter, R.anim.orbit_pop_exit);
    }
    protected void toast(String message) { Toast.makeText(this, message, Toast.LENGTH_LONG).show(); }
    protected void handleError(Exception error) {
        if (error instanceof ApiClient.ApiException && ((ApiClient.ApiException) error).statusCode == 401) {
            session.clear(); toast("Login expired. Please sign in again.");
            // Clearing the task leaves the login screen alone on the stack, so Back cannot return
            // to a page that needs the expired session.
            Intent i = new Intent(this, LoginActivity.class); i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK); startActivity(i); finish(); return;
        }
        // Falls back to a generic message when the exception has no usable text.
        String msg = error.getMessage(); toast(msg == null || msg.trim().isEmpty() ? "Something went wrong. Please try again." : msg);
    }
}
