/*
 * Shows a two-tab screen for the user's daily activity reports: a form to create, update or delete
 * the single report for the server's current date, and a searchable history of earlier reports.
 * Each network call runs on a new background thread through ApiClient.json against
 * activity_reports.php and posts its result back with runOnUiThread, where the shared fields are
 * updated. loadReports is the refresh path: it runs at startup and after each successful save or
 * delete, replaces todayReport and allReports, resets the form and re-renders the history. The
 * form is disabled during a save or delete and re-enabled once the refresh or the error path
 * finishes.
 */
package com.evmelor.userapp;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityReportActivity extends BaseActivity {
    private ProgressBar progress;
    private LinearLayout history;
    private TextView formHeading;
    private TextView serverDate;
    private EditText titleInput;
    private EditText reportInput;
    private EditText searchInput;
    private Button saveButton;
    private Button deleteButton;
    /**
     * Today's report as last returned by loadReports, or null when the server reports none;
     * confirmDelete takes the id to delete from it.
     */
    private JSONObject todayReport;
    /**
     * Starts as an empty array so renderHistory can run before the first load completes;
     * loadReports replaces it whole rather than appending.
     */
    private JSONArray allReports = new JSONArray();

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout page = Ui.page(this, "Activity Reports", "Website-synced daily progress", 0);
        LinearLayout todayPanel = new LinearLayout(this);
        todayPanel.setOrientation(LinearLayout.VERTICAL);
        LinearLayout historyPanel = new LinearLayout(this);
        historyPanel.setOrientation(LinearLayout.VERTICAL);
        historyPanel.setVisibility(View.GONE);

        // Index 0 shows only the form panel and index 1 only the history panel; any other index
        // would hide both.
        page.addView(Ui.segmented(this, new String[]{"Today's Report", "Report History"}, 0, idx -> {
            todayPanel.setVisibility(idx == 0 ? View.VISIBLE : View.GONE);
            historyPanel.setVisibility(idx == 1 ? View.VISIBLE : View.GONE);
        }));

        progress = Ui.progress(this);
        page.addView(progress);
        page.addView(todayPanel);
        page.addView(historyPanel);

        Ui.section(this, todayPanel, "Today's Activity", "Create or update one report for the current server date");
        LinearLayout form = Ui.card(this);
        TextView liveTag = Ui.text(this, "LIVE WEBSITE DATA", 8, ThemePrefs.accent(this), true);
        liveTag.setLetterSpacing(.11f);
        form.addView(liveTag);
        formHeading = Ui.text(this, "Add Today's Activity Report", 18, ThemePrefs.text(this), true);
        formHeading.setPadding(0, Ui.dp(this, 9), 0, 0);
        form.addView(formHeading);
        serverDate = Ui.text(this, "Loading server date...", 11, ThemePrefs.muted(this), false);
        serverDate.setPadding(0, Ui.dp(this, 5), 0, Ui.dp(this, 4));
        form.addView(serverDate);

        form.addView(Ui.label(this, "Report Title *"));
        titleInput = Ui.input(this, "Daily Activity Report", false);
        // These length limits match the ones saveReport checks again after trimming, so typed text
        // cannot exceed them and the later check guards only against text set by other means.
        titleInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(180)});
        form.addView(titleInput);

        form.addView(Ui.label(this, "Activity Details *"));
        reportInput = Ui.input(this, "Activities completed, work progress, learning, observations and pending work...", true);
        reportInput.setMinLines(8);
        reportInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20000)});
        form.addView(reportInput);

        TextView note = Ui.text(this, "Today only: create, update or delete • Previous reports are view-only", 10, ThemePrefs.muted(this), false);
        note.setPadding(0, Ui.dp(this, 8), 0, Ui.dp(this, 2));
        form.addView(note);

        saveButton = Ui.button(this, "Save Today's Report", true);
        saveButton.setOnClickListener(v -> saveReport());
        form.addView(saveButton);
        deleteButton = Ui.button(this, "Delete Today's Report", false);
        deleteButton.setVisibility(View.GONE);
        deleteButton.setOnClickListener(v -> confirmDelete());
        form.addView(deleteButton);
        todayPanel.addView(form);

        Ui.section(this, historyPanel, "My Activity Reports", "Previous dates are securely view-only");
        searchInput = Ui.input(this, "Search title, date or activity details...", false);
        // Each keystroke re-filters the cached allReports locally; no request is made while
        // searching.
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { renderHistory(s.toString()); }
            @Override public void afterTextChanged(Editable s) { }
        });
        historyPanel.addView(searchInput);

        Button browse = Ui.button(this, "Browse Calendar Date", false);
        browse.setOnClickListener(v -> chooseReportDate());
        historyPanel.addView(browse);

        View gap = new View(this);
        historyPanel.addView(gap, new LinearLayout.LayoutParams(1, Ui.dp(this, 10)));
        history = new LinearLayout(this);
        history.setOrientation(LinearLayout.VERTICAL);
        historyPanel.addView(history);
        // Called last because its UI callback writes to serverDate, the inputs, the buttons and
        // searchInput, all of which must already exist.
        loadReports();
    }

    private void chooseReportDate() {
        Calendar calendar = Calendar.getInstance();
        // The picker opens on the device's current date. Its month is 0-based, so month 0 and day
        // 7 become "01" and "07" in the yyyy-MM-dd string.
        DatePickerDialog picker = new DatePickerDialog(this, ThemePrefs.dialogTheme(this),
                (view, year, month, dayOfMonth) -> loadSelectedDate(String.format(Locale.US,
                        "%04d-%02d-%02d", year, month + 1, dayOfMonth)),
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        picker.show();
    }

    /**
     * The date string is appended to the query unencoded; the picker's format yields only digits
     * and hyphens. A reply without a data object throws inside the try and goes to handleError.
     */
    private void loadSelectedDate(String date) {
        progress.setVisibility(View.VISIBLE);
        new Thread(() -> {
            try {
                JSONObject response = ApiClient.json(this, "GET",
                        "activity_reports.php?date=" + date, null);
                JSONObject data = response.getJSONObject("data");
                JSONObject selected = data.optJSONObject("selected_report");
                runOnUiThread(() -> {
                    progress.setVisibility(View.GONE);
                    // A missing selected_report means nothing was filed that day; the message
                    // prefers the server's display form of the date and falls back to the raw
                    // yyyy-MM-dd string.
                    if (selected == null) {
                        AlertDialog dialog = new AlertDialog.Builder(this)
                                .setTitle("No Activity Report")
                                .setMessage("No activity report was submitted for "
                                        + data.optString("selected_date_display", date) + ".")
                                .setPositiveButton("Close", null)
                                .create();
                        dialog.setOnShowListener(d -> Ui.styleDialog(this, dialog));
                        dialog.show();
                    } else showReport(selected);
                });
            } catch (Exception error) {
                runOnUiThread(() -> { progress.setVisibility(View.GONE); handleError(error); });
            }
        }).start();
    }

    /**
     * The spinner is shown here and hidden only inside the posted callback, so callers such as
     * saveReport leave it visible for this method to clear.
     */
    private void loadReports() {
        progress.setVisibility(View.VISIBLE);
        new Thread(() -> {
            try {
                JSONObject response = ApiClient.json(this, "GET", "activity_reports.php", null);
                JSONObject data = response.getJSONObject("data");
                JSONObject currentToday = data.optJSONObject("today_report");
                JSONArray rows = data.optJSONArray("items");
                // A missing items array is treated as no reports, so the history shows its empty
                // state instead of failing.
                if (rows == null) rows = new JSONArray();
                // Copied into a new local because rows is reassigned above and the lambda can
                // capture only an effectively final variable.
                JSONArray finalRows = rows;
                runOnUiThread(() -> {
                    progress.setVisibility(View.GONE);
                    todayReport = currentToday;
                    allReports = finalRows;
                    // Prefers the formatted server date, then the raw one; if both are absent the
                    // label ends with an empty string.
                    serverDate.setText("Server date • " + data.optString("server_date_display",
                            data.optString("server_date")));
                    // With no report today the form resets to a blank create state; otherwise it
                    // loads the stored title and text and offers update and delete.
                    if (todayReport == null) {
                        formHeading.setText("Add Today's Activity Report");
                        titleInput.setText("Daily Activity Report");
                        reportInput.setText("");
                        saveButton.setText("Save Today's Report");
                        deleteButton.setVisibility(View.GONE);
                    } else {
                        formHeading.setText("View / Edit Today's Report");
                        titleInput.setText(todayReport.optString("title", "Daily Activity Report"));
                        reportInput.setText(todayReport.optString("report_text"));
                        saveButton.setText("Update Today's Report");
                        deleteButton.setVisibility(View.VISIBLE);
                    }
                    // Re-enables the form that saveReport or deleteReport disabled before the
                    // request.
                    setFormEnabled(true);
                    // Re-renders using the current search text so an active filter survives the
                    // refresh.
                    renderHistory(searchInput.getText().toString());
                });
            } catch (Exception error) {
                runOnUiThread(() -> { progress.setVisibility(View.GONE); setFormEnabled(true); handleError(error); });
            }
        }).start();
    }

    /**
     * Both fields are trimmed before checks, so a title of only spaces becomes the default title
     * and details of only spaces are rejected with a toast.
     */
    private void saveReport() {
        String title = titleInput.getText().toString().trim();
        String report = reportInput.getText().toString().trim();
        if (title.isEmpty()) title = "Daily Activity Report";
        if (report.isEmpty()) { toast("Enter activity details."); return; }
        // Lengths are checked after trimming against the same limits as the input filters.
        if (title.length() > 180 || report.length() > 20000) { toast("Activity report exceeds the allowed length."); return; }
        String finalTitle = title;
        setFormEnabled(false);
        progress.setVisibility(View.VISIBLE);
        new Thread(() -> {
            try {
                JSONObject payload = new JSONObject();
                payload.put("action", "save");
                payload.put("title", finalTitle);
                payload.put("report_text", report);
                // No report id is sent, so whether this creates or updates today's report is left
                // to the server.
                JSONObject response = ApiClient.json(this, "POST", "activity_reports.php", payload);
                // The spinner and disabled form are left as they are; loadReports clears both when
                // its refresh finishes.
                runOnUiThread(() -> { toast(response.optString("message", "Today's activity report saved.")); loadReports(); });
            } catch (Exception error) {
                runOnUiThread(() -> { progress.setVisibility(View.GONE); setFormEnabled(true); handleError(error); });
            }
        }).start();
    }

    private void confirmDelete() {
        // optInt returns 0 for a missing or non-numeric id, so the dialog only appears for a
        // loaded report with a positive id.
        if (todayReport == null || todayReport.optInt("id") <= 0) return;
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Delete today's report?")
                .setMessage("This removes only today's Activity Report. Previous reports remain unchanged.")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Delete", (d, w) -> deleteReport(todayReport.optInt("id")))
                .create();
        dialog.setOnShowListener(d -> Ui.styleDialog(this, dialog));
        dialog.show();
    }

    private void deleteReport(int reportId) {
        setFormEnabled(false);
        progress.setVisibility(View.VISIBLE);
        new Thread(() -> {
            try {
                JSONObject payload = new JSONObject();
                payload.put("action", "delete");
                payload.put("report_id", reportId);
                JSONObject response = ApiClient.json(this, "POST", "activity_reports.php", payload);
                // As in saveReport, success hands spinner and form state to loadReports.
                runOnUiThread(() -> { toast(response.optString("message", "Today's activity report deleted.")); loadReports(); });
            } catch (Exception error) {
                runOnUiThread(() -> { progress.setVisibility(View.GONE); setFormEnabled(true); handleError(error); });
            }
        }).start();
    }

    /**
     * Null checks let this run before onCreate has built the views.
     */
    private void setFormEnabled(boolean enabled) {
        if (titleInput != null) titleInput.setEnabled(enabled);
        if (reportInput != null) reportInput.setEnabled(enabled);
        if (saveButton != null) saveButton.setEnabled(enabled);
        if (deleteButton != null) deleteButton.setEnabled(enabled);
    }

    /**
     * Rebuilds the list from allReports on every call. The query is trimmed and lower-cased with
     * Locale.US and matched as a substring of title, text, raw date and display date joined by
     * spaces; "Meeting " becomes "meeting" and matches a title "Team meeting notes". An empty
     * query shows every entry.
     */
    private void renderHistory(String query) {
        if (history == null) return;
        history.removeAllViews();
        String needle = query == null ? "" : query.trim().toLowerCase(Locale.US);
        int matches = 0;
        for (int index = 0; index < allReports.length(); index++) {
            JSONObject item = allReports.optJSONObject(index);
            // Entries that are not JSON objects are skipped and do not count as matches.
            if (item == null) continue;
            String searchable = (item.optString("title") + " " + item.optString("report_text")
                    + " " + item.optString("activity_date") + " "
                    + item.optString("activity_date_display")).toLowerCase(Locale.US);
            if (!needle.isEmpty() && !searchable.contains(needle)) continue;
            matches++;
            // The server's can_edit flag alone decides the green TODAY chip or the orange VIEW
            // ONLY chip; without the flag the card counts as view-only.
            boolean canEdit = item.optBoolean("can_edit", false);
            LinearLayout card = Ui.card(this);
            LinearLayout head = new LinearLayout(this);
            head.setOrientation(LinearLayout.HORIZONTAL);
            head.setGravity(Gravity.CENTER_VERTICAL);
            TextView title = Ui.text(this, item.optString("title", "Daily Activity Report"), 15, ThemePrefs.text(this), true);
            head.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            head.addView(Ui.chip(this, canEdit ? "TODAY" : "VIEW ONLY", canEdit ? Ui.GREEN : Ui.ORANGE));
            card.addView(head);
            Ui.keyValue(this, card, "Activity Date", item.optString("activity_date_display"));
            Ui.keyValue(this, card, "Last Updated", item.optString("updated_at_display"));
            TextView preview = Ui.text(this, item.optString("report_text"), 12, ThemePrefs.muted(this), false);
            preview.setMaxLines(4);
            preview.setPadding(0, Ui.dp(this, 8), 0, Ui.dp(this, 2));
            card.addView(preview);
            Button view = Ui.button(this, "View Full Report", false);
            // Each listener captures its own item, so the button opens the report on that card.
            view.setOnClickListener(v -> showReport(item));
            card.addView(view);
            history.addView(card);
        }
        // The empty-state text depends on whether a search was active, telling "no reports at all"
        // apart from "no match".
        if (matches == 0) history.addView(Ui.emptyState(this, "✓",
                needle.isEmpty() ? "No activity reports yet" : "No matching report found",
                needle.isEmpty() ? "Save today's progress and it will appear here." : "Try a different search term.",
                Ui.ORANGE));
    }

    /**
     * Lays out the message as display date, an "Updated" line, a blank line, then the full report
     * text; absent fields come out as empty strings.
     */
    private void showReport(JSONObject item) {
        String body = item.optString("activity_date_display") + "\n"
                + "Updated " + item.optString("updated_at_display") + "\n\n" + item.optString("report_text");
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(item.optString("title", "Activity Report"))
                .setMessage(body)
                .setPositiveButton("Close", null)
                .create();
        dialog.setOnShowListener(d -> Ui.styleDialog(this, dialog));
        dialog.show();
    }
}
