/*
 * Checks the materials screen against the test backend. It filters by each type chip and checks
 * previews: an image loads by URL, a video plays in a WebView, and a coding shows its code text.
 * It also checks that the download button opens the file URL through an ACTION_VIEW intent.
 */
package com.evmelor.userapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ImageView;

import org.junit.Test;

public class MaterialsTest extends AppTest {
    @Test public void filtersByTypeWithPreviewsAndOpensFiles() throws Exception {
        signIn();
        MaterialsActivity screen = launch(MaterialsActivity.class);
        // The count line is awaited first, so the chips below are checked only after the list has
        // loaded.
        waitForText(screen, "4 material(s) shown");
        // Chip labels are matched as exact text, with two spaces between the type and its count.
        for (String chip : new String[]{"All  4", "Images  1", "Videos  1", "Files  1", "Codings  1"}) assertTrue(chip, shows(screen, chip));

        tap(screen, "Images  1");
        assertTrue(shows(screen, "1 material(s) shown"));
        assertTrue(shows(screen, "Development board pinout"));
        assertFalse(shows(screen, "LED blink sketch"));
        // The image preview is found by a tag equal to its full file URL, so the tag must stay the
        // URL built from backend.baseUrl().
        ImageView preview = screen.getWindow().getDecorView().findViewWithTag(backend.baseUrl() + "files/circuit-board.png");
        // The drawable is set only after loading, hence the wait.
        waitFor(() -> preview.getDrawable() != null);

        tap(screen, "Videos  1");
        // A video shows in a WebView that loads the embed page, and it has no download button.
        WebView video = firstOf(screen.getWindow().getDecorView(), WebView.class);
        assertEquals(backend.baseUrl() + "files/motor-control.html", shadowOf(video).getLastLoadedUrl());
        assertFalse(shows(screen, "Open / Download"));

        tap(screen, "Codings  1");
        assertTrue(shows(screen, "const int LED_PIN = 13;"));
        tap(screen, "Open / Download INO Code");
        // The tap must start an ACTION_VIEW intent whose data is the file's URL.
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(backend.baseUrl() + "files/blink.ino", open.getDataString());

        tap(screen, "Files  1");
        assertTrue(shows(screen, "Sensor lab manual"));
        assertTrue(shows(screen, "Open / Download TXT File"));
    }
}
