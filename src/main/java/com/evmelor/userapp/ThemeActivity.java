/*
 * Lets the user pick an accent theme and a light or dark reading mode. The screen is built once in
 * onCreate from the current ThemePrefs values: a preview card, a row of five theme tiles, then two
 * mode tiles. Each tile saves its choice and calls recreate, so the whole activity is rebuilt with
 * the new colors instead of being updated in place. Back always leads to the profile screen rather
 * than to whatever came before.
 */
package com.evmelor.userapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ThemeActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = Ui.page(this, "Appearance Studio",
                "Personalize color and reading mode", 4);

        // Preview card for the current theme.
        LinearLayout preview = Ui.card(this);
        // The outlined accent background replaces the card's own background so the preview shows
        // the active accent.
        preview.setBackground(Ui.outlineTile(this, ThemePrefs.accent(this)));
        TextView previewLabel = Ui.text(this, "CALIBER DESIGN SYSTEM", 8,
                ThemePrefs.accent(this), true);
        previewLabel.setLetterSpacing(0.12f);
        preview.addView(previewLabel);
        TextView previewTitle = Ui.text(this,
                ThemePrefs.dark(this) ? "Dark workspace active" : "Light workspace active",
                20, ThemePrefs.text(this), true);
        previewTitle.setPadding(0, Ui.dp(this, 7), 0, 0);
        preview.addView(previewTitle);
        TextView previewText = Ui.text(this,
                "Balanced contrast, calm surfaces and one consistent visual language across every screen.",
                11, ThemePrefs.muted(this), false);
        previewText.setPadding(0, Ui.dp(this, 6), 0, Ui.dp(this, 10));
        preview.addView(previewText);
        LinearLayout previewBadges = new LinearLayout(this);
        previewBadges.setOrientation(LinearLayout.HORIZONTAL);
        // Shows the stored theme name exactly as saved.
        previewBadges.addView(Ui.chip(this, ThemePrefs.theme(this), ThemePrefs.accent(this)));
        TextView mode = Ui.chip(this, ThemePrefs.dark(this) ? "Dark Mode" : "Light Mode", Ui.CYAN);
        LinearLayout.LayoutParams modeLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        modeLp.setMargins(Ui.dp(this, 7), 0, 0, 0);
        previewBadges.addView(mode, modeLp);
        preview.addView(previewBadges);
        root.addView(preview);

        Ui.section(this, root, "Color Signature", "Choose the accent used for actions and highlights");
        // names and colors are parallel arrays read by the same index, so they must keep the same
        // length and order; each name must also match a case label in ThemePrefs.accent and
        // themeDescription or it falls back to their default branch.
        String[] names = {"Caliber", "Ocean", "Emerald", "Rose", "Sunset"};
        int[] colors = {Ui.semantic(this, Ui.PINK), Ui.semantic(this, Ui.CYAN), Ui.semantic(this, Ui.GREEN),
                Ui.semantic(this, Ui.PINK), Ui.semantic(this, Ui.ORANGE)};

        LinearLayout themeCard = new LinearLayout(this);
        themeCard.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < names.length; i++) {
            final String name = names[i];
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setGravity(android.view.Gravity.CENTER_HORIZONTAL);
            // Exact, case-sensitive match against the stored name; only the matching tile gets the
            // outline and the Active chip.
            boolean selected = name.equals(ThemePrefs.theme(this));
            row.setPadding(Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 10));
            row.setBackground(selected ? Ui.outlineTile(this, colors[i])
                    : Ui.softTile(this, colors[i]));
            // Fixed 118x142dp tiles: five tiles plus eight 5dp margins make the row 630dp wide,
            // which is why it is wrapped in the horizontal strip below.
            LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(Ui.dp(this, 118),
                    Ui.dp(this, 142));
            // The outer edges get no margin and inner edges 5dp, so neighbours sit 10dp apart.
            rowLp.setMargins(i == 0 ? 0 : Ui.dp(this, 5), 0,
                    i == names.length - 1 ? 0 : Ui.dp(this, 5), Ui.dp(this, 8));
            row.setLayoutParams(rowLp);
            TextView dot = Ui.text(this, "●", 24, colors[i], true);
            dot.setGravity(android.view.Gravity.CENTER);
            row.addView(dot, new LinearLayout.LayoutParams(Ui.dp(this, 42), Ui.dp(this, 36)));
            TextView themeName = Ui.text(this, name, 13, ThemePrefs.text(this), true);
            themeName.setGravity(android.view.Gravity.CENTER);
            row.addView(themeName);
            TextView description = Ui.text(this, themeDescription(name), 9, ThemePrefs.muted(this), false);
            description.setGravity(android.view.Gravity.CENTER);
            description.setMaxLines(2);
            description.setPadding(0, Ui.dp(this, 3), 0, 0);
            // Zero height with weight 1 lets the description absorb the spare height, pushing the
            // chip to the bottom of the fixed-height tile.
            row.addView(description, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    0, 1f));
            row.addView(Ui.chip(this, selected ? "✓ Active" : "Apply", colors[i]));
            // name is a per-iteration final copy, so each listener saves its own tile's theme;
            // recreate then rebuilds every color on this screen.
            row.setOnClickListener(v -> {
                ThemePrefs.saveTheme(this, name);
                recreate();
            });
            themeCard.addView(row);
        }
        root.addView(Ui.horizontalStrip(this, themeCard));

        Ui.section(this, root, "Reading Mode", "Switch the complete surface and font contrast");
        LinearLayout appearance = new LinearLayout(this);
        appearance.setOrientation(LinearLayout.HORIZONTAL);
        // Light counts as selected whenever the dark flag is false, including when nothing has
        // been saved yet.
        LinearLayout light = appearanceRow("☀", "Light", "Airy surfaces for daytime use",
                !ThemePrefs.dark(this));
        light.setOnClickListener(v -> {
            ThemePrefs.saveDark(this, false);
            recreate();
        });
        // Equal weights split the width between the two mode tiles; both are 146dp high.
        LinearLayout.LayoutParams lightLp = new LinearLayout.LayoutParams(0,
                Ui.dp(this, 146), 1f);
        lightLp.setMargins(0, 0, Ui.dp(this, 5), Ui.dp(this, 12));
        appearance.addView(light, lightLp);

        LinearLayout dark = appearanceRow("☾", "Dark", "Deep surfaces for low-light use",
                ThemePrefs.dark(this));
        dark.setOnClickListener(v -> {
            ThemePrefs.saveDark(this, true);
            recreate();
        });
        LinearLayout.LayoutParams darkLp = new LinearLayout.LayoutParams(0,
                Ui.dp(this, 146), 1f);
        darkLp.setMargins(Ui.dp(this, 5), 0, 0, Ui.dp(this, 12));
        appearance.addView(dark, darkLp);
        root.addView(appearance);
    }

    /**
     * Builds one mode tile. The accent colors it whether or not it is selected; selection only
     * switches the outline versus soft background and the chip label.
     */
    private LinearLayout appearanceRow(String icon, String title, String subtitle, boolean selected) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setGravity(android.view.Gravity.CENTER);
        row.setPadding(Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 12));
        int accent = ThemePrefs.accent(this);
        row.setBackground(selected ? Ui.outlineTile(this, accent) : Ui.softTile(this, accent));
        TextView iconView = Ui.text(this, icon, 22, ThemePrefs.accent(this), true);
        iconView.setGravity(android.view.Gravity.CENTER);
        row.addView(iconView, new LinearLayout.LayoutParams(Ui.dp(this, 42), Ui.dp(this, 35)));
        TextView titleView = Ui.text(this, title, 14, ThemePrefs.text(this), true);
        titleView.setGravity(android.view.Gravity.CENTER);
        row.addView(titleView);
        TextView subtitleView = Ui.text(this, subtitle, 9, ThemePrefs.muted(this), false);
        subtitleView.setGravity(android.view.Gravity.CENTER);
        subtitleView.setMaxLines(2);
        subtitleView.setPadding(Ui.dp(this, 4), Ui.dp(this, 4), Ui.dp(this, 4), Ui.dp(this, 7));
        // Same weight trick as the theme tiles, keeping the chip at the bottom.
        row.addView(subtitleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                0, 1f));
        row.addView(Ui.chip(this, selected ? "✓ Active" : "Use mode",
                ThemePrefs.accent(this)));
        return row;
    }

    /**
     * The default branch covers the default theme and any name not listed.
     */
    private String themeDescription(String name) {
        switch (name) {
            case "Ocean": return "Clear cyan and blue";
            case "Emerald": return "Calm green and teal";
            case "Rose": return "Warm pink and violet";
            case "Sunset": return "Bold orange and coral";
            default: return "Caliber pink and blue";
        }
    }

    /**
     * CLEAR_TOP removes activities above an existing profile screen; in the standard launch mode,
     * without SINGLE_TOP, that instance is also recreated, so it picks up the new colors.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, ProfileActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
