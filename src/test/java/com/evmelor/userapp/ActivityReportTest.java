/*
 * Tests the daily activity report screen end to end against the backend stub. The first test walks
 * the full life of today's report. It checks the empty-details refusal, then a save that turns the
 * button into an update, then an edit, then a delete confirmed in an AlertDialog. The second test
 * searches the report history and browses dates through a DatePickerDialog. It reads the resulting
 * AlertDialog with the title and pickDate helpers.
 */
package com.evmelor.userapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ActivityReportTest extends AppTest {
    /**
     * The hint of the details field, which type uses to find the field.
     */
    private static final String DETAILS = "Activities completed, work progress, learning, observations and pending work...";

    @Test public void savesUpdatesAndDeletesTodaysReport() throws Exception {
        signIn();
        ActivityReportActivity screen = launch(ActivityReportActivity.class);
        // The server date label shows that the first load has finished before anything is tapped.
        waitForText(screen, "Server date");
        tap(screen, "Save Today's Report");
        assertEquals("Enter activity details.", ShadowToast.getTextOfLatestToast());

        type(screen, DETAILS, "Soldered the relay board.");
        tap(screen, "Save Today's Report");
        // The button label switches from Save to Update once a report exists for today.
        waitForText(screen, "Update Today's Report");
        assertEquals("Today's activity report saved.", ShadowToast.getTextOfLatestToast());
        tap(screen, "Report History");
        assertTrue(shows(screen, "TODAY"));
        assertTrue(shows(screen, "Soldered the relay board."));

        tap(screen, "Today's Report");
        type(screen, DETAILS, "Tested the relay board.");
        tap(screen, "Update Today's Report");
        // The toast is polled because the update finishes on a background request.
        waitFor(() -> "Today's activity report updated.".equals(ShadowToast.getTextOfLatestToast()));
        waitForText(screen, "Tested the relay board.");

        tap(screen, "Delete Today's Report");
        // Deleting asks for confirmation first, and only the positive button removes the report.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForText(screen, "Save Today's Report");
        assertEquals("Today's activity report deleted.", ShadowToast.getTextOfLatestToast());
        tap(screen, "Report History");
        assertFalse(shows(screen, "TODAY"));
    }

    @Test public void searchesHistoryAndBrowsesCalendarDates() throws Exception {
        signIn();
        ActivityReportActivity screen = launch(ActivityReportActivity.class);
        waitForText(screen, "Server date");
        tap(screen, "Report History");
        assertTrue(shows(screen, "Sensor bring-up"));
        // Searching for "dht22" keeps the seeded report shown, while "oscilloscope" hides it and
        // shows the empty message.
        type(screen, "Search title, date or activity details...", "dht22");
        assertTrue(shows(screen, "Sensor bring-up"));
        type(screen, "Search title, date or activity details...", "oscilloscope");
        assertTrue(shows(screen, "No matching report found"));
        assertFalse(shows(screen, "Sensor bring-up"));

        // DatePickerDialog months start at zero, so month 10 is November. That is why the message
        // below contains "21 Nov 2026".
        pickDate(screen, 2026, 10, 20);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // A date that has a report opens a dialog titled with that report's title.
        assertEquals("Sensor bring-up", title());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        pickDate(screen, 2026, 10, 21);
        // A date without a report gives a "No Activity Report" dialog, and its message names the
        // chosen date.
        waitFor(() -> "No Activity Report".equals(title()));
        assertTrue(((android.widget.TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message))
                .getText().toString().contains("21 Nov 2026"));
    }

    private static String title() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // When there is a dialog but it has no title, String.valueOf gives "null".
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getTitle());
    }

    private static void pickDate(ActivityReportActivity screen, int year, int month, int day) {
        tap(screen, "Browse Calendar Date");
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        // Confirming with the positive button hands the chosen date to the screen's own listener.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
