/*
 * Tests DailyNotesActivity, which saves a dated note with several photo pages. The first test
 * changes the date through the DatePickerDialog, picks three gallery pages, saves, and checks the
 * library entry, its photo link and search. The second test checks the title and photo validation
 * and the cap of twenty pages.
 */
package com.evmelor.userapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class DailyNotesTest extends AppTest {
    @Test public void savesGalleryPagesAsOneDatedNote() throws Exception {
        signIn();
        DailyNotesActivity screen = launch(DailyNotesActivity.class);
        // The date field starts at today's device date in yyyy-MM-dd form, and tapping it opens
        // the picker.
        assertTrue(shows(screen, new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date())));
        tap(screen, new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()));
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month is zero-based, so 11 is December and the library shows "1 Dec 2026".
        picker.updateDate(2026, 11, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        type(screen, "Example: PLC Day 4 Notes", "Timers");
        type(screen, "Example: Timer and Counter", "PLC");
        type(screen, "Summary, observations, formula, result or reminder", "TON and TOF");
        tap(screen, "Gallery");
        Intent request = answer(screen, Activity.RESULT_OK, picked(file("p1.jpg", "one"), file("p2.jpg", "two"), file("p3.jpg", "three")));
        assertEquals("image/*", request.getType());
        // Each page is listed as "Page n • name", in the order picked.
        assertTrue(shows(screen, "Page 3 • p3.jpg"));

        tap(screen, "Save Daily Note");
        waitFor(() -> "Daily note saved.".equals(ShadowToast.getTextOfLatestToast()));
        tap(screen, "Notes Library");
        waitForText(screen, "Timers");
        assertTrue(shows(screen, "3 pages"));
        assertTrue(shows(screen, "1 Dec 2026"));
        tap(screen, "View First Photo Page");
        // The first page opens from the stub's uploads path.
        assertTrue(shadowOf(screen).getNextStartedActivity().getDataString().startsWith(backend.baseUrl() + "files/uploads/"));
        // Once nothing can handle the view intent, the screen shows its own toast instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        tap(screen, "View First Photo Page");
        assertEquals("Unable to open this photo page.", ShadowToast.getTextOfLatestToast());
        // The lowercase "tof" matches the summary "TON and TOF".
        type(screen, "Search daily notes...", "tof");
        assertTrue(shows(screen, "Timers"));
        type(screen, "Search daily notes...", "ladder");
        assertTrue(shows(screen, "No matching note found"));
    }

    @Test public void refusesMissingTitleOrPhotosAndCapsAtTwenty() throws Exception {
        signIn();
        DailyNotesActivity screen = launch(DailyNotesActivity.class);
        tap(screen, "Save Daily Note");
        assertEquals("Enter note title.", ShadowToast.getTextOfLatestToast());
        type(screen, "Example: PLC Day 4 Notes", "Timers");
        tap(screen, "Save Daily Note");
        assertEquals("Add at least one note photo.", ShadowToast.getTextOfLatestToast());
        // Twenty-one pages against a limit of twenty: pages 1 to 20 are kept and n21.jpg is
        // dropped with a warning.
        Uri[] pages = new Uri[21];
        for (int i = 0; i < pages.length; i++) pages[i] = file("n" + (i + 1) + ".jpg", "page " + i);
        tap(screen, "Gallery");
        answer(screen, Activity.RESULT_OK, picked(pages));
        assertEquals("Maximum 20 photos per upload.", ShadowToast.getTextOfLatestToast());
        assertTrue(shows(screen, "Page 20 • n20.jpg"));
        assertFalse(shows(screen, "n21.jpg"));
    }
}
