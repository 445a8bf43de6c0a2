/*
 * Tests the in-app update flow started by LoginActivity. A @Before hook listens to the package
 * installer so that `installed` records a successfully finished session. Each test first sets the
 * backend's app_update record and install permission, then launches the screen. It then accepts
 * the update dialog and waits for the install, or for the settings page when permission is
 * missing. The record must be changed before launch for the offer to see the newer version.
 */
package com.evmelor.userapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class UpdateTest extends AppTest {
    /** Set when the installer reports a committed session installed. */
    private final AtomicBoolean installed = new AtomicBoolean();

    @Before public void watchInstaller() {
        packageManager().getPackageInstaller().registerSessionCallback(new PackageInstaller.SessionCallback() {
            @Override public void onCreated(int sessionId) { }
            @Override public void onBadgingChanged(int sessionId) { }
            @Override public void onActiveChanged(int sessionId, boolean active) { }
            @Override public void onProgressChanged(int sessionId, float progress) { }
            // Only the final result matters. A failed session stores false, so waitForInstall
            // keeps waiting.
            @Override public void onFinished(int sessionId, boolean success) { installed.set(success); }
        }, new Handler(Looper.getMainLooper()));
    }

    @Test public void aNewerVersionIsOfferedDownloadedAndInstalled() throws Exception {
        publishNewerVersion();
        // The downloaded file is kept in the cache directory as update.apk.
        shadowOf(packageManager()).setCanRequestPackageInstalls(true);
        LoginActivity login = launch(LoginActivity.class);
        acceptUpdate();
        waitForInstall();
        // The downloaded file must match, byte for byte, the APK the backend serves from
        // stubs/files. That path is resolved against the working directory.
        assertArrayEquals(Files.readAllBytes(new File("stubs/files/caliber-user.apk").toPath()),
                Files.readAllBytes(new File(login.getCacheDir(), "update.apk").toPath()));
    }

    @Test public void withoutInstallPermissionTheInstallWaitsUntilItIsGiven() throws Exception {
        publishNewerVersion();
        shadowOf(packageManager()).setCanRequestPackageInstalls(false);
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        acceptUpdate();
        // The settings page is opened only after the dialog is accepted, so the test polls until a
        // started activity appears.
        waitFor(() -> shadowOf(controller.get()).peekNextStartedActivity() != null);
        Intent settings = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        // The settings intent is aimed at the app's own package.
        assertEquals("package:com.evmelor.userapp", settings.getDataString());
        // A resume while permission is still denied must not create an installer session.
        controller.pause().resume();
        assertTrue(packageManager().getPackageInstaller().getAllSessions().isEmpty());

        shadowOf(packageManager()).setCanRequestPackageInstalls(true);
        // Once permission is granted, the next resume alone is expected to carry the install
        // through.
        controller.pause().resume();
        waitForInstall();
    }

    @Test public void theSameVersionShowsNothing() throws Exception {
        launch(LoginActivity.class);
        // With no event to wait for, the test lets 1.5 s of wall-clock time pass. Any dialog shown
        // in that time fails the assert below.
        long end = System.currentTimeMillis() + 1500;
        waitFor(() -> System.currentTimeMillis() > end);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** Until the installer reports success and the app has taken the install's status broadcast. */
    private void waitForInstall() {
        // The receiver check covers the whole application, so any receiver still registered keeps
        // the wait going.
        waitFor(() -> installed.get() && shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
    }

    private void publishNewerVersion() throws Exception {
        // This changes the backend's shared state in place. Version code 306 and name 3.0.6 are
        // sent to the app from then on.
        backend.data.getJSONObject("app_update").put("version_code", 306).put("version_name", "3.0.6");
    }

    private static void acceptUpdate() {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update available", String.valueOf(shadowOf(offer).getTitle()));
        // The title is checked first, so a dialog other than the update offer fails before its
        // positive button is clicked.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static PackageManager packageManager() {
        return RuntimeEnvironment.getApplication().getPackageManager();
    }
}
