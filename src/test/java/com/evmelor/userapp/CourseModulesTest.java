/*
 * Tests CourseModulesActivity against the stub's seeded course of three modules. It covers
 * toggling a module's completion, the progress counts and percentage, feedback validation and
 * submission, and the notice for a student without a course category.
 */
package com.evmelor.userapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class CourseModulesTest extends AppTest {
    @Test public void marksAModuleCompletedUndoesItAndSavesFeedback() throws Exception {
        signIn();
        CourseModulesActivity screen = launch(CourseModulesActivity.class);
        waitForText(screen, "0/3 Completed");
        assertTrue(shows(screen, "Embedded Systems Foundation"));
        assertTrue(shows(screen, "0/3 Feedback"));
        assertTrue(shows(screen, "Sensors over I2C"));

        // Each module's toggle label swaps between "○ Mark Completed" and "✓ Completed — Undo".
        tap(screen, "○ Mark Completed");
        waitForText(screen, "1/3 Completed");
        // One of three modules done: 1/3 shows as 33%.
        assertTrue(shows(screen, "33%"));
        tap(screen, "✓ Completed — Undo");
        waitForText(screen, "0/3 Completed");
        tap(screen, "○ Mark Completed");
        waitForText(screen, "1/3 Completed");

        tap(screen, "Submit Feedback");
        // Empty feedback is refused before any request is made.
        assertEquals("Please enter your module feedback.", ShadowToast.getTextOfLatestToast());
        type(screen, "What did you understand? What was useful?", "Clear wiring steps.");
        tap(screen, "Submit Feedback");
        waitForText(screen, "1/3 Feedback");
        assertTrue(shows(screen, "✓ Module Feedback • Submitted"));
        assertTrue(shows(screen, "Update Feedback"));
    }

    @Test public void anUnassignedStudentSeesTheNotice() throws Exception {
        // The seeded student's category is cleared in the stub's data before sign-in, so the
        // screen loads with no category.
        backend.data.getJSONArray("students").getJSONObject(0).put("category", "");
        signIn();
        CourseModulesActivity screen = launch(CourseModulesActivity.class);
        waitForText(screen, "Course Category Not Assigned");
        assertTrue(shows(screen, "No course category is assigned to your account yet."));
    }
}
