/*
 * Shows the signed-in student's profile and account actions. onCreate builds the page header, a
 * spinner and an empty body container, then starts a background fetch of the profile. The result
 * is rendered on the UI thread into the body, which is also where the theme screen, the external
 * portal and sign-out are wired up. The progress and body fields are shared by load and render, so
 * both must exist before load runs. Sign-out calls the server on a background thread, clears the
 * local session whatever the outcome, and restarts at the login screen in a fresh task.
 */
package com.evmelor.userapp;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONObject;

public class ProfileActivity extends BaseActivity {
    /**
     * Container for everything built from the server response; render empties it before filling
     * it, so a second render does not stack duplicate cards.
     */
    private LinearLayout body;
    private ProgressBar progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subtitle comes from the stored session rather than the network, so the header is
        // filled before the profile request returns.
        LinearLayout root = Ui.page(this, "Profile & Settings", session.regNo(), 4);
        progress = Ui.progress(this);
        root.addView(progress);
        body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        root.addView(body);
        // Called last because its callbacks touch progress and body, which are assigned just
        // above.
        load();
    }

    private void load() {
        // The request runs off the main thread because Android rejects network I/O on the UI
        // thread.
        new Thread(() -> {
            try {
                JSONObject response = ApiClient.json(this, "GET", "profile.php", null);
                // getJSONObject throws if data or user is missing, so a malformed response takes
                // the same catch path as a network failure.
                JSONObject user = response.getJSONObject("data").getJSONObject("user");
                runOnUiThread(() -> render(user));
            } catch (Exception error) {
                runOnUiThread(() -> {
                    // On failure the spinner is hidden and the body stays empty; only the
                    // inherited error handler reacts.
                    progress.setVisibility(View.GONE);
                    handleError(error);
                });
            }
        }).start();
    }

    private void render(JSONObject user) {
        progress.setVisibility(View.GONE);
        body.removeAllViews();

        LinearLayout profile = Ui.card(this);
        LinearLayout identity = new LinearLayout(this);
        identity.setOrientation(LinearLayout.HORIZONTAL);
        identity.setGravity(android.view.Gravity.CENTER_VERTICAL);
        // If the response has no name key, the stored session name is used, which itself defaults
        // to User.
        String name = user.optString("name", session.name());
        // The avatar letter is the first character of the trimmed name, upper-cased, e.g. "  asha
        // k" gives "A"; a blank name gives "U".
        String initial = name == null || name.trim().isEmpty() ? "U" : name.trim().substring(0, 1).toUpperCase();
        TextView avatar = Ui.text(this, initial, 23, ThemePrefs.accent(this), true);
        avatar.setGravity(android.view.Gravity.CENTER);
        avatar.setBackground(Ui.softTile(this, ThemePrefs.accent(this)));
        identity.addView(avatar, new LinearLayout.LayoutParams(Ui.dp(this, 62), Ui.dp(this, 62)));
        LinearLayout copy = new LinearLayout(this);
        copy.setOrientation(LinearLayout.VERTICAL);
        TextView profileLabel = Ui.text(this, "STUDENT PROFILE", 8, ThemePrefs.accent(this), true);
        profileLabel.setLetterSpacing(0.11f);
        copy.addView(profileLabel);
        TextView nameView = Ui.text(this, name, 20, ThemePrefs.text(this), true);
        nameView.setPadding(0, Ui.dp(this, 5), 0, 0);
        copy.addView(nameView);
        TextView regView = Ui.text(this, user.optString("reg_no"), 10, ThemePrefs.muted(this), false);
        regView.setPadding(0, Ui.dp(this, 4), 0, 0);
        copy.addView(regView);
        // Zero width with weight 1 lets the text column take all width left beside the 62dp
        // avatar, with a 13dp gap.
        LinearLayout.LayoutParams copyLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        copyLp.setMargins(Ui.dp(this, 13), 0, 0, 0);
        identity.addView(copy, copyLp);
        profile.addView(identity);
        body.addView(profile);

        Ui.section(this, body, "Account Details", "Course and contact information from the website");
        LinearLayout details = Ui.card(this);
        // optString without a fallback yields an empty string for absent keys, so every row is
        // still shown, just with a blank value.
        Ui.keyValue(this, details, "Register No", user.optString("reg_no"));
        Ui.keyValue(this, details, "Email", user.optString("email"));
        Ui.keyValue(this, details, "Phone", user.optString("phone"));
        Ui.keyValue(this, details, "Course", user.optString("course"));
        Ui.keyValue(this, details, "Institute", user.optString("institute"));
        Ui.keyValue(this, details, "Department", user.optString("department"));
        Ui.keyValue(this, details, "Study Year", user.optString("study_year"));
        Ui.keyValue(this, details, "Duration", user.optString("duration"));
        body.addView(details);

        Ui.section(this, body, "Connected Spaces", "Appearance and complete website access");
        LinearLayout spaces = new LinearLayout(this);
        spaces.setOrientation(LinearLayout.HORIZONTAL);
        // The tile shows the stored theme name in the current accent; tapping opens the appearance
        // screen.
        LinearLayout theme = Ui.metric(this, "Appearance", ThemePrefs.theme(this), ThemePrefs.accent(this));
        theme.setOnClickListener(v -> startActivity(new Intent(this, ThemeActivity.class)));
        LinearLayout portal = Ui.metric(this, "Website Portal", "Open", Ui.GREEN);
        portal.setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.student-portal.example/login.php?type=student"))));
        // Two equal-weight tiles with 5dp inner margins each, giving a 10dp gap between them and
        // 12dp below.
        LinearLayout.LayoutParams themeLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        themeLp.setMargins(0, 0, Ui.dp(this, 5), Ui.dp(this, 12));
        spaces.addView(theme, themeLp);
        LinearLayout.LayoutParams portalLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        portalLp.setMargins(Ui.dp(this, 5), 0, 0, Ui.dp(this, 12));
        spaces.addView(portal, portalLp);
        body.addView(spaces);

        Button logout = Ui.button(this, "Sign out of Caliber", false);
        logout.setOnClickListener(v -> logout());
        body.addView(logout);
    }

    private void logout() {
        new Thread(() -> {
            try {
                // The server response and any failure are ignored, so a local sign-out always
                // happens even offline.
                ApiClient.json(this, "POST", "logout.php", new JSONObject());
            } catch (Exception ignored) {
            }
            // The session is cleared before navigating, so the login screen finds no token.
            session.clear();
            runOnUiThread(() -> {
                Intent intent = new Intent(this, LoginActivity.class);
                // NEW_TASK with CLEAR_TASK discards the whole back stack, so Back from login
                // cannot return to signed-in screens.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            });
        }).start();
    }
}
