/*
 * Tests assignment submission on AssignmentsActivity. Attachments are fed through UploadActivity
 * by answering the picker or camera intent that the screen started. The first test submits a
 * picked file plus a camera photo, downloads the stored file back and searches the history. The
 * second test checks the validation order, the cancelled pick, the cap of five attachments and
 * removing a chip.
 */
package com.evmelor.userapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class AssignmentsTest extends AppTest {
    @Test public void submitsAPickedFileAndACameraPhotoAndListsThem() throws Exception {
        signIn();
        AssignmentsActivity screen = launch(AssignmentsActivity.class);
        type(screen, "Enter assignment title", "Relay driver");
        type(screen, "Description, remarks or submission note", "Schematic and photo");
        tap(screen, "Files");
        // A single-Uri answer with a Cyrillic file name, so the upload and the history keep
        // non-ASCII names.
        Intent request = answer(screen, Activity.RESULT_OK, new Intent().setData(file("схема.txt", "R1 10k")));
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
        // The Files button asks for any document type and allows more than one.
        assertTrue(request.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

        tap(screen, "Camera");
        // peek leaves the intent queued so that answer can still consume it afterwards.
        Intent capture = shadowOf(screen).peekNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri photo = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Gives the MediaStore Uri some content, so that reading it during upload returns bytes.
        shadowOf(screen.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream("jpeg bytes".getBytes(StandardCharsets.UTF_8)));
        // A null result makes UploadActivity fall back to the camera Uri it created.
        answer(screen, Activity.RESULT_OK, null);
        assertTrue(shows(screen, "1. схема.txt"));
        // Only the number prefix is checked because the photo's display name includes a timestamp.
        assertTrue(shows(screen, "2. "));

        tap(screen, "Submit Assignment");
        waitFor(() -> "Assignment submitted.".equals(ShadowToast.getTextOfLatestToast()));
        tap(screen, "Submission History");
        waitForText(screen, "Relay driver");
        assertTrue(shows(screen, "Open 2 • "));
        tap(screen, "Open 1 • схема.txt");
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // Fetching the viewer's URL from the stub proves that the stored bytes match what was
        // picked.
        try (InputStream stored = new URL(open.getDataString()).openStream()) {
            assertArrayEquals("R1 10k".getBytes(StandardCharsets.UTF_8), stored.readAllBytes());
        }
        // With checkActivities on, Robolectric throws when nothing resolves the intent. That makes
        // the screen show its unable-to-open toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        tap(screen, "Open 1 • схема.txt");
        assertEquals("Unable to open this file.", ShadowToast.getTextOfLatestToast());

        // An uppercase query still matches the description "Schematic and photo".
        type(screen, "Search assignments...", "SCHEMATIC");
        assertTrue(shows(screen, "Relay driver"));
        type(screen, "Search assignments...", "oscilloscope");
        assertTrue(shows(screen, "No matching assignment found"));
    }

    @Test public void refusesMissingTitleOrFilesCapsAtFiveAndRemovesAChip() throws Exception {
        signIn();
        AssignmentsActivity screen = launch(AssignmentsActivity.class);
        tap(screen, "Submit Assignment");
        // The title is checked before the attachments.
        assertEquals("Enter assignment title.", ShadowToast.getTextOfLatestToast());
        type(screen, "Enter assignment title", "Relay driver");
        tap(screen, "Submit Assignment");
        assertEquals("Add at least one attachment.", ShadowToast.getTextOfLatestToast());

        tap(screen, "Gallery");
        // Cancelling the gallery adds nothing, so the empty-list label stays.
        answer(screen, Activity.RESULT_CANCELED, null);
        assertTrue(shows(screen, "No attachments selected"));
        tap(screen, "Gallery");
        Uri[] six = new Uri[6];
        for (int i = 0; i < six.length; i++) six[i] = file("page" + (i + 1) + ".jpg", "photo " + i);
        // Six picks against a cap of five: the first five are kept in order, page6.jpg is dropped
        // and a toast warns.
        answer(screen, Activity.RESULT_OK, picked(six));
        assertEquals("Maximum 5 attachments allowed.", ShadowToast.getTextOfLatestToast());
        assertTrue(shows(screen, "5. page5.jpg"));
        assertFalse(shows(screen, "page6.jpg"));

        // The chip is the label's parent, and its last child is the remove control.
        ViewGroup chip = (ViewGroup) find(screen.getWindow().getDecorView(), "1. page1.jpg", true).getParent();
        tap(chip.getChildAt(chip.getChildCount() - 1));
        // Removing the first chip renumbers the rest, so page2.jpg becomes number 1 and with four
        // left there is no "5. ".
        assertTrue(shows(screen, "1. page2.jpg"));
        assertFalse(shows(screen, "5. "));
    }
}
