package com.evmelor.userapp;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Home screen: greets the signed-in user and opens every other screen.
 */
public class MainActivity extends BaseActivity {
    /**
     * The theme this screen was drawn with; onResume redraws when it has changed since.
     */
    private String drawnTheme;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        drawnTheme = ThemePrefs.signature(this);
        LinearLayout root = Ui.page(this, "Hello, " + session.name(), session.course(), 0);

        LinearLayout welcome = Ui.card(this);
        TextView kicker = Ui.text(this, "YOUR WORKSPACE", 8, ThemePrefs.accent(this), true);
        kicker.setLetterSpacing(.11f);
        welcome.addView(kicker);
        TextView line = Ui.text(this, "Welcome back, " + session.name(), 19, ThemePrefs.text(this), true);
        line.setPadding(0, Ui.dp(this, 6), 0, 0);
        welcome.addView(line);
        welcome.addView(Ui.text(this, session.regNo(), 11, ThemePrefs.muted(this), false));
        root.addView(welcome);

        Ui.section(this, root, "Learning", "Reports, syllabus and course materials");
        root.addView(tile("Activity Reports", "Today's report and history", R.drawable.ic_events, Ui.ORANGE, ActivityReportActivity.class));
        root.addView(tile("Course Modules", "Syllabus, completion and feedback", R.drawable.ic_modules, Ui.BLUE, CourseModulesActivity.class));
        root.addView(tile("Materials", "Photos, videos, files and codings", R.drawable.ic_materials, Ui.GREEN, MaterialsActivity.class));
        Ui.section(this, root, "Practice", "Submissions, notes and hardware work");
        root.addView(tile("Hardware Progress", "Log practical work with photos", R.drawable.ic_hardware, Ui.CYAN, HardwareProgressActivity.class));
        root.addView(tile("Assignments", "Submit files and see feedback", R.drawable.ic_assignment, Ui.PURPLE, AssignmentsActivity.class));
        root.addView(tile("Daily Notes", "Photo-page learning notes", R.drawable.ic_notes, Ui.PINK, DailyNotesActivity.class));
        Ui.section(this, root, "Account", "Profile and appearance");
        root.addView(tile("Profile", "Account details and sign out", R.drawable.ic_profile, Ui.GREEN, ProfileActivity.class));
        root.addView(tile("Appearance", "Accent colour and reading mode", R.drawable.ic_palette, Ui.PURPLE, ThemeActivity.class));
    }

    @Override protected void onResume() {
        super.onResume();
        if (!ThemePrefs.signature(this).equals(drawnTheme)) recreate();
    }

    private LinearLayout tile(String title, String subtitle, int icon, int color, Class<?> screen) {
        LinearLayout tile = Ui.card(this);
        tile.setOrientation(LinearLayout.HORIZONTAL);
        tile.setGravity(Gravity.CENTER_VERTICAL);
        ImageView image = new ImageView(this);
        image.setImageResource(icon);
        image.setImageTintList(ColorStateList.valueOf(Ui.semantic(this, color)));
        image.setPadding(Ui.dp(this, 10), Ui.dp(this, 10), Ui.dp(this, 10), Ui.dp(this, 10));
        image.setBackground(Ui.softTile(this, color));
        tile.addView(image, new LinearLayout.LayoutParams(Ui.dp(this, 44), Ui.dp(this, 44)));
        LinearLayout copy = new LinearLayout(this);
        copy.setOrientation(LinearLayout.VERTICAL);
        copy.setPadding(Ui.dp(this, 12), 0, 0, 0);
        copy.addView(Ui.text(this, title, 15, ThemePrefs.text(this), true));
        copy.addView(Ui.text(this, subtitle, 11, ThemePrefs.muted(this), false));
        tile.addView(copy, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        tile.setOnClickListener(v -> startActivity(new Intent(this, screen)));
        return tile;
    }
}
