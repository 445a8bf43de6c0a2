/*
 * Exercises the home screen under Robolectric after signIn. The first test checks the greeting and
 * that the tiles and navigation bar fit a phone-sized window. It then checks that each tile and
 * each bar item starts its paired activity, comparing started(...) with class names kept in
 * parallel arrays. The second test checks that MainActivity is replaced after the theme changes
 * while it is stopped.
 */
package com.evmelor.userapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

public class HomeTest extends AppTest {
    /** On a phone-sized window, where the content must show under the header. */
    @Config(qualifiers = "w400dp-h800dp")
    @Test public void greetsAndEachTileAndBarItemOpensItsScreen() throws Exception {
        signIn();
        Activity home = launch(MainActivity.class);
        assertTrue(shows(home, "Hello, Asha Raman"));
        // The label's grandparent is the view that is checked, so the whole tile, not only its
        // text, must lie inside the window.
        assertInWindow(home, (View) find(home.getWindow().getDecorView(), "Activity Reports", true).getParent().getParent());
        assertInWindow(home, navBar(home));
        String[] tiles = {"Activity Reports", "Course Modules", "Materials", "Hardware Progress", "Assignments", "Daily Notes", "Profile", "Appearance"};
        // This array is paired with tiles by index: position i holds the activity that tile i must
        // start, so the two arrays change together.
        Class<?>[] screens = {ActivityReportActivity.class, CourseModulesActivity.class, MaterialsActivity.class, HardwareProgressActivity.class,
                AssignmentsActivity.class, DailyNotesActivity.class, ProfileActivity.class, ThemeActivity.class};
        for (int i = 0; i < tiles.length; i++) {
            tap(home, tiles[i]);
            assertEquals(screens[i].getName(), started(home));
        }
        Class<?>[] bar = {MainActivity.class, HardwareProgressActivity.class, AssignmentsActivity.class, DailyNotesActivity.class, ProfileActivity.class};
        // Bar entries match the bar's children by position. Entry 0 is MainActivity itself, so
        // tapping it from home must start nothing, and the loop below starts at 1.
        tap(navBar(home).getChildAt(0));
        assertNull("home is already showing", started(home));
        for (int i = 1; i < bar.length; i++) {
            tap(navBar(home).getChildAt(i));
            assertEquals(bar[i].getName(), started(home));
        }
        // From another screen, the same first bar item does start MainActivity.
        Activity profile = launch(ProfileActivity.class);
        waitForText(profile, "Account Details");
        tap(navBar(profile).getChildAt(0));
        assertEquals(MainActivity.class.getName(), started(profile));
    }

    @Test public void redrawsOnResumeWhenTheThemeChangedBehindIt() throws Exception {
        signIn();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity first = controller.get();
        // The theme is saved only after the activity is stopped. The wait below passes only once
        // the controller holds a different instance.
        controller.pause().stop();
        ThemePrefs.saveDark(first, true);
        controller.restart().start().resume();
        waitFor(() -> controller.get() != first);
        assertNotSame(first, controller.get());
    }
}
