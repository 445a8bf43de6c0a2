/*
 * Robolectric tests that drive the profile, theme and session screens against the backend stub.
 * The profile test checks the details shown and the two links, then signs out. It then checks that
 * the old token is refused by the server as well as cleared on the device. The theme test follows
 * ThemeActivity as it recreates itself after each choice. The last test shows that a request
 * refused for an expired login sends the user back to sign-in.
 */
package com.evmelor.userapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTest {
    @Test public void profileShowsDetailsOpensAppearanceAndPortalAndSignsOut() throws Exception {
        signIn();
        ProfileActivity profile = launch(ProfileActivity.class);
        waitForText(profile, "+91 98765 43210");
        assertTrue(shows(profile, "Northwind Institute of Technology"));
        assertTrue(shows(profile, "Electronics and Communication"));

        tap(profile, "Appearance");
        // started consumes the intent it reads, so the next check sees only the intent from the
        // portal tap.
        assertEquals(ThemeActivity.class.getName(), started(profile));
        tap(profile, "Website Portal");
        Intent portal = shadowOf(profile).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, portal.getAction());
        // The portal opens in an external viewer as an https link.
        assertTrue(portal.getDataString().startsWith("https://"));

        // The token is read before signing out so it can be tried again afterwards.
        SessionManager session = new SessionManager(profile);
        String token = session.token();
        tap(profile, "Sign out of Caliber");
        waitFor(profile::isFinishing);
        assertFalse(session.isLoggedIn());
        assertEquals(LoginActivity.class.getName(), started(profile));
        // The old token is put back on the device, so the 401 below can only come from the server
        // having revoked it at sign-out.
        session.saveLogin(token, "Asha", "", "", "");
        try {
            ApiClient.json(profile, "GET", "profile.php", null);
            fail("the token still works");
        } catch (ApiClient.ApiException expected) {
            assertEquals(401, expected.statusCode);
        }
    }

    @Test public void appearanceSavesAccentAndModeRedrawsAndReturnsToProfile() throws Exception {
        signIn();
        ActivityController<ThemeActivity> controller = Robolectric.buildActivity(ThemeActivity.class).setup();
        ThemeActivity first = controller.get();
        assertTrue(shows(first, "Light workspace active"));
        tap(first, "Ocean");
        assertEquals("Ocean", ThemePrefs.theme(first));
        // Picking an accent recreates the activity. The test waits until the controller holds a
        // new instance and does not act on the destroyed one.
        waitFor(() -> controller.get() != first);
        ThemeActivity second = controller.get();
        tap(second, "Dark");
        assertTrue(ThemePrefs.dark(second));
        waitFor(() -> controller.get() != second);
        assertTrue(shows(controller.get(), "Dark workspace active"));

        // Going back starts ProfileActivity. next builds it from that intent, and the profile then
        // shows the chosen accent name.
        controller.get().onBackPressed();
        Activity profile = next(controller.get());
        assertEquals(ProfileActivity.class, profile.getClass());
        waitForText(profile, "Ocean");
    }

    @Test public void anExpiredTokenClearsTheSessionAndReturnsToSignIn() throws Exception {
        // The session holds a token that sign-in never issued. The first load of MaterialsActivity
        // is expected to end in the expiry toast, a cleared session and LoginActivity.
        new SessionManager(RuntimeEnvironment.getApplication()).saveLogin("expired-token", "Asha", "CVT2026014", "", "");
        Activity screen = launch(MaterialsActivity.class);
        waitFor(screen::isFinishing);
        assertEquals("Login expired. Please sign in again.", ShadowToast.getTextOfLatestToast());
        assertFalse(new SessionManager(screen).isLoggedIn());
        assertEquals(LoginActivity.class.getName(), started(screen));
    }
}
