/*
 * Tests HardwareProgressActivity, which saves a task with a percentage, a status and an optional
 * single photo to a timeline. The first test sets the SeekBar and the Spinner directly, attaches
 * one gallery photo and checks the timeline entry, its photo link and search. The second test
 * shows that the title and description are both required, and that a save without a photo leaves
 * the default status and no photo button.
 */
package com.evmelor.userapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.SeekBar;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class HardwareProgressTest extends AppTest {
    @Test public void savesTaskPercentStatusAndPhotoToTheTimeline() throws Exception {
        signIn();
        HardwareProgressActivity screen = launch(HardwareProgressActivity.class);
        type(screen, "Example: ESP32 sensor interface", "Motor driver");
        type(screen, "What was built, tested or improved?", "H-bridge wired and tested");
        firstOf(screen.getWindow().getDecorView(), SeekBar.class).setProgress(75);
        // The label follows the SeekBar live: progress 75 reads "75% completed".
        assertTrue(shows(screen, "75% completed"));
        // Spinner position 2 is saved as the status "testing" that the timeline shows.
        firstOf(screen.getWindow().getDecorView(), Spinner.class).setSelection(2);
        tap(screen, "Gallery");
        Intent request = answer(screen, Activity.RESULT_OK, new Intent().setData(file("bridge.jpg", "photo")));
        // The default here is true, so the check also fails when the extra is missing. This
        // gallery allows only one photo.
        assertFalse(request.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, true));
        assertTrue(shows(screen, "✓ bridge.jpg"));

        tap(screen, "Save Hardware Progress");
        waitFor(() -> "Hardware progress saved.".equals(ShadowToast.getTextOfLatestToast()));
        tap(screen, "Progress Timeline");
        waitForText(screen, "Motor driver");
        assertTrue(shows(screen, "75%"));
        assertTrue(shows(screen, "testing"));
        tap(screen, "View Hardware Photo");
        assertTrue(shadowOf(screen).getNextStartedActivity().getDataString().startsWith(backend.baseUrl() + "files/uploads/"));
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        tap(screen, "View Hardware Photo");
        assertEquals("Unable to open this photo.", ShadowToast.getTextOfLatestToast());
        // The lowercase "h-bridge" matches the description "H-bridge wired and tested".
        type(screen, "Search hardware progress...", "h-bridge");
        assertTrue(shows(screen, "Motor driver"));
        type(screen, "Search hardware progress...", "stepper");
        assertTrue(shows(screen, "No matching progress found"));
    }

    @Test public void savesWithoutAPhotoButNotWithoutTitleAndDescription() throws Exception {
        signIn();
        HardwareProgressActivity screen = launch(HardwareProgressActivity.class);
        type(screen, "Example: ESP32 sensor interface", "Motor driver");
        tap(screen, "Save Hardware Progress");
        // A title alone is refused, because the description is also required.
        assertEquals("Enter task title and description.", ShadowToast.getTextOfLatestToast());
        type(screen, "What was built, tested or improved?", "Bench test");
        tap(screen, "Save Hardware Progress");
        waitFor(() -> "Hardware progress saved.".equals(ShadowToast.getTextOfLatestToast()));
        tap(screen, "Progress Timeline");
        waitForText(screen, "Motor driver");
        // Without a Spinner change the status stays in_progress, and without a photo no view
        // button is shown.
        assertTrue(shows(screen, "in_progress"));
        assertFalse(shows(screen, "View Hardware Photo"));
    }
}
