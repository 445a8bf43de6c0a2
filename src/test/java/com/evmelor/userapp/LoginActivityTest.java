/*
 * Tests the login screen: its form fits a phone-sized window, a saved session skips the form, and
 * sign-in handles empty, rejected and accepted credentials.
 */
package com.evmelor.userapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends AppTest {
    /** On a phone-sized window, where the content must show under the header. */
    @Config(qualifiers = "w400dp-h800dp")
    @Test public void launcherShowsTheFormAndASavedSessionGoesHome() throws Exception {
        Activity login = launch(LoginActivity.class);
        assertInWindow(login, find(login.getWindow().getDecorView(), "Continue to Workspace", true));
        // With a session stored, a fresh LoginActivity finishes at once and hands over to
        // MainActivity.
        signIn();
        Activity again = launch(LoginActivity.class);
        assertTrue(again.isFinishing());
        assertEquals(MainActivity.class, next(again).getClass());
    }

    @Test public void wrongPasswordShowsTheServersMessageAndTheRightOneOpensHome() throws Exception {
        LoginActivity login = launch(LoginActivity.class);
        // With both fields empty, a toast appears and no sign-in takes place.
        tap(login, "Continue to Workspace");
        assertEquals("Enter register number/email and password.", ShadowToast.getTextOfLatestToast());
        type(login, "Enter register number or email", "CVT2026014");
        type(login, "Enter password", "wrong");
        tap(login, "Continue to Workspace");
        // The check polls rather than asserting at once, because the rejection text arrives only
        // after the reply comes back.
        waitFor(() -> "Invalid register number/email or password.".equals(ShadowToast.getTextOfLatestToast()));
        // A failed sign-in must leave the form open so the password can be typed again.
        assertFalse(login.isFinishing());
        type(login, "Enter password", "orbit-2026");
        tap(login, "Continue to Workspace");
        // Success both finishes the login screen and stores a session that SessionManager reports
        // as logged in.
        waitFor(login::isFinishing);
        assertTrue(new SessionManager(login).isLoggedIn());
        assertTrue(shows(next(login), "Hello, Asha Raman"));
    }
}
