/*
 * Shows a sign-in form and exchanges the entered credentials for a session token. onCreate either
 * sends an already signed-in user straight to MainActivity or builds the form into one card. The
 * button runs login, which posts the fields to login.php on a worker thread, stores the returned
 * token and profile through session, and then replaces this screen with MainActivity. Failures
 * return to the UI thread, where the button and spinner are restored before handleError runs.
 */
package com.evmelor.userapp;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity {
    private EditText usernameInput;
    private EditText passwordInput;
    private Button loginButton;
    private ProgressBar progress;

    @Override protected void onResume() {
        super.onResume();
        UpdateManager.resumePendingInstall(this);
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A signed-in user never sees the form. Returning here leaves the fields and button unset,
        // which works because only the button's listener calls login.
        if (session.isLoggedIn()) { startActivity(new Intent(this, MainActivity.class)); finish(); return; }

        // The intro, fields, button and footer all go into the one card that loginPage returns.
        LinearLayout card = Ui.loginPage(this, "Your learning, connected.", "A focused Northwind space for classes, practice, submissions and technical opportunities.");

        LinearLayout intro = new LinearLayout(this); intro.setOrientation(LinearLayout.HORIZONTAL); intro.setGravity(android.view.Gravity.CENTER_VERTICAL);
        ImageView lock = new ImageView(this); lock.setImageResource(R.drawable.ic_lock); lock.setImageTintList(ColorStateList.valueOf(ThemePrefs.accent(this))); lock.setPadding(Ui.dp(this,13),Ui.dp(this,13),Ui.dp(this,13),Ui.dp(this,13)); lock.setBackground(Ui.softTile(this, ThemePrefs.accent(this)));
        intro.addView(lock, new LinearLayout.LayoutParams(Ui.dp(this,50),Ui.dp(this,50)));
        LinearLayout introText = new LinearLayout(this); introText.setOrientation(LinearLayout.VERTICAL);
        TextView over=Ui.text(this,"ACCESS NORTHWIND",9,ThemePrefs.accent(this),true); over.setLetterSpacing(.1f); introText.addView(over);
        TextView heading=Ui.text(this,"Continue where you left off",20,ThemePrefs.text(this),true); heading.setPadding(0,Ui.dp(this,4),0,0); introText.addView(heading);
        LinearLayout.LayoutParams introTextLp=new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1); introTextLp.setMargins(Ui.dp(this,12),0,0,0); intro.addView(introText,introTextLp); card.addView(intro);
        TextView hint=Ui.text(this,"Use your register number or verified email to continue.",12,ThemePrefs.muted(this),false); hint.setPadding(0,Ui.dp(this,13),0,Ui.dp(this,2)); card.addView(hint);

        LinearLayout marks = new LinearLayout(this); marks.setOrientation(LinearLayout.HORIZONTAL); marks.addView(Ui.chip(this,"Verified Access",Ui.GREEN)); TextView synced=Ui.chip(this,"Website Synced",Ui.CYAN); LinearLayout.LayoutParams syncedLp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT); syncedLp.setMargins(Ui.dp(this,7),0,0,0); marks.addView(synced,syncedLp); card.addView(marks);

        card.addView(Ui.label(this, "Register Number / Email"));
        usernameInput = Ui.input(this, "Enter register number or email", false);
        card.addView(usernameInput);

        card.addView(Ui.label(this, "Password"));
        // Built like the username field, then given the password variation below so that typed
        // characters are masked.
        passwordInput = Ui.input(this, "Enter password", false);
        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        card.addView(passwordInput);

        loginButton = Ui.button(this, "Continue to Workspace", true);
        loginButton.setOnClickListener(v -> login());
        card.addView(loginButton);
        progress = Ui.progress(this);
        progress.setVisibility(View.GONE);
        card.addView(progress);
        TextView footer=Ui.text(this,"NORTHWIND LABS  •  NORTHWIND V3",9,ThemePrefs.muted(this),true); footer.setLetterSpacing(.08f); footer.setGravity(android.view.Gravity.CENTER); footer.setPadding(0,Ui.dp(this,6),0,0); card.addView(footer);
        UpdateManager.check(this);
    }

    private void login() {
        // The username is trimmed but the password is not, so leading or trailing spaces are sent
        // as part of the password.
        String username = usernameInput.getText().toString().trim();
        String password = passwordInput.getText().toString();
        // An empty field, or a username made only of spaces, stops here before any request is
        // made.
        if (username.isEmpty() || password.isEmpty()) { toast("Enter register number/email and password."); return; }
        // Disabling the button stops repeated taps from starting parallel requests while this one
        // is pending.
        loginButton.setEnabled(false);
        progress.setVisibility(View.VISIBLE);
        // The request runs off the main thread, because Android forbids network access there.
        new Thread(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("username", username);
                body.put("password", password);
                // Identifies the device to the server as its manufacturer and model joined by a
                // space.
                body.put("device_name", Build.MANUFACTURER + " " + Build.MODEL);
                JSONObject response = ApiClient.json(this, "POST", "login.php", body);
                // getJSONObject and getString throw when data, user or token is missing, which
                // lands in the catch block. The profile fields use optString with defaults, so
                // they may be absent.
                JSONObject data = response.getJSONObject("data");
                JSONObject user = data.getJSONObject("user");
                session.saveLogin(data.getString("token"), user.optString("name", "User"), user.optString("reg_no", ""), user.optString("email", ""), user.optString("course", ""));
                // On success the button stays disabled, because the screen finishes right after
                // opening MainActivity.
                runOnUiThread(() -> { startActivity(new Intent(this, MainActivity.class)); finish(); });
            } catch (Exception error) {
                // Any failure, from the network call or from a malformed response, restores the
                // button and spinner on the UI thread before handleError reports it.
                runOnUiThread(() -> { loginButton.setEnabled(true); progress.setVisibility(View.GONE); handleError(error); });
            }
        }).start();
    }
}
