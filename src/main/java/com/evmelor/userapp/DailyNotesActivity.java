/*
 * Lets the user compose a dated note with up to 20 photo pages, upload it as one multipart request
 * to daily_notes.php, and browse a searchable library of saved notes fetched from the same
 * endpoint. A segmented control switches between the form panel and the library panel. Picked
 * images gather in the photos list through onAttachmentsPicked and show as removable chips. save
 * uploads a snapshot of that list on a background thread, then on the UI thread resets the form
 * and calls load. load caches the server rows in allRows, and renderHistory filters that cache
 * against the search text on every keystroke.
 */
package com.evmelor.userapp;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DailyNotesActivity extends UploadActivity {
    private static final int REQ_CAMERA = 2301;
    private static final int REQ_GALLERY = 2302;

    /**
     * Ordered, duplicate-free list of picked images, capped at 20 by onAttachmentsPicked; position
     * plus one is the page number shown on each chip, and this order is the order the parts are
     * sent in.
     */
    private final ArrayList<Uri> photos = new ArrayList<>();
    private EditText dateInput;
    private EditText titleInput;
    private EditText subjectInput;
    private EditText detailsInput;
    private EditText searchInput;
    private LinearLayout photoList;
    private LinearLayout history;
    private ProgressBar progress;
    /**
     * Last row list returned by load, replaced whole and never appended to; starts empty so
     * renderHistory can run before the first fetch completes.
     */
    private JSONArray allRows = new JSONArray();
    /**
     * True while a save is uploading, so a second tap on Save does not send the note again.
     */
    private boolean saving;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = Ui.page(this, "Daily Notes", "Create photo-page notes directly from camera", 3);

        LinearLayout createPanel = new LinearLayout(this);
        createPanel.setOrientation(LinearLayout.VERTICAL);
        LinearLayout historyPanel = new LinearLayout(this);
        historyPanel.setOrientation(LinearLayout.VERTICAL);
        // Hidden at start to match the segmented control's initial index 0, which shows the form.
        historyPanel.setVisibility(View.GONE);

        LinearLayout mode = Ui.segmented(this, new String[]{"New Note", "Notes Library"}, 0, index -> {
            createPanel.setVisibility(index == 0 ? View.VISIBLE : View.GONE);
            historyPanel.setVisibility(index == 1 ? View.VISIBLE : View.GONE);
        });
        root.addView(mode);
        root.addView(createPanel);
        root.addView(historyPanel);

        Ui.section(this, createPanel, "New Daily Note", "Camera or Gallery • multiple photo pages");
        LinearLayout form = Ui.card(this);
        TextView formLabel = Ui.text(this, "LEARNING JOURNAL", 8, ThemePrefs.accent(this), true);
        formLabel.setLetterSpacing(0.11f);
        form.addView(formLabel);

        form.addView(Ui.label(this, "Note Date *"));
        dateInput = Ui.input(this, "YYYY-MM-DD", false);
        // Not focusable, so no keyboard opens; the text only comes from the default below or from
        // chooseDate, which keeps it in yyyy-MM-dd form.
        dateInput.setFocusable(false);
        dateInput.setClickable(true);
        // Locale.US keeps the digits ASCII whatever the device locale, so the server always
        // receives the same yyyy-MM-dd shape.
        dateInput.setText(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()));
        dateInput.setOnClickListener(v -> chooseDate());
        form.addView(dateInput);

        form.addView(Ui.label(this, "Title *"));
        titleInput = Ui.input(this, "Example: PLC Day 4 Notes", false);
        form.addView(titleInput);

        form.addView(Ui.label(this, "Subject / Topic"));
        subjectInput = Ui.input(this, "Example: Timer and Counter", false);
        form.addView(subjectInput);

        form.addView(Ui.label(this, "Photo Pages *"));
        // Camera and gallery actions pass their request codes; the third action is a no-op.
        form.addView(Ui.attachmentActions(this, v -> openCamera(REQ_CAMERA), v -> openImages(REQ_GALLERY, true), v -> { }, false));
        photoList = new LinearLayout(this);
        photoList.setOrientation(LinearLayout.VERTICAL);
        form.addView(photoList);
        TextView limit = Ui.text(this, "Add camera photos one-by-one or select multiple gallery images • up to 20 at once", 10, ThemePrefs.muted(this), false);
        limit.setPadding(0, Ui.dp(this, 7), 0, 0);
        form.addView(limit);

        form.addView(Ui.label(this, "Description / Key Learning"));
        detailsInput = Ui.input(this, "Summary, observations, formula, result or reminder", true);
        form.addView(detailsInput);

        Button save = Ui.button(this, "Save Daily Note", true);
        save.setOnClickListener(v -> save());
        form.addView(save);
        createPanel.addView(form);

        Ui.section(this, historyPanel, "Notes Library", "Search by title, subject, date or description");
        searchInput = Ui.input(this, "Search daily notes...", false);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            // Filters the cached allRows on each keystroke without any network call.
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { renderHistory(s.toString()); }
            @Override public void afterTextChanged(Editable s) { }
        });
        historyPanel.addView(searchInput);
        View gap = new View(this);
        historyPanel.addView(gap, new LinearLayout.LayoutParams(1, Ui.dp(this, 10)));
        progress = Ui.progress(this);
        historyPanel.addView(progress);
        history = new LinearLayout(this);
        history.setOrientation(LinearLayout.VERTICAL);
        historyPanel.addView(history);

        // Draws the empty-list placeholder before any photo is picked, then starts the first fetch
        // of the library.
        renderPhotos();
        load();
    }

    private void chooseDate() {
        Calendar c = Calendar.getInstance();
        // The picker opens on today, not on the date already in the field. Its month is
        // zero-based, hence month + 1: month 2 and day 5 are written as "03" and "05".
        new DatePickerDialog(this, ThemePrefs.dialogTheme(this), (view, year, month, day) ->
                dateInput.setText(String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day)),
                c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
    }

    @Override
    protected void onAttachmentsPicked(int requestCode, List<Uri> uris) {
        // Count before merging, used only for the over-limit warning below.
        int before = photos.size();
        for (Uri uri : uris) {
            // Stops adding once 20 pages are held; URIs already in the list are skipped, so
            // picking the same image twice adds it once.
            if (photos.size() >= 20) break;
            if (!photos.contains(uri)) photos.add(uri);
        }
        // Warns when existing plus newly picked would pass 20: with 15 held and 8 picked, 23 > 20
        // triggers the toast and only 5 are added.
        if (uris.size() + before > 20) toast("Maximum 20 photos per upload.");
        renderPhotos();
    }

    private void renderPhotos() {
        // Returns if called before onCreate has built the list view.
        if (photoList == null) return;
        photoList.removeAllViews();
        if (photos.isEmpty()) {
            TextView empty = Ui.text(this, "No photo pages selected", 11, ThemePrefs.muted(this), false);
            empty.setPadding(0, Ui.dp(this, 8), 0, 0);
            photoList.addView(empty);
            return;
        }
        // Rebuilt from scratch each time, so page numbers always follow current list positions.
        for (int i = 0; i < photos.size(); i++) {
            Uri uri = photos.get(i);
            // Each chip captures its position at render time; after a removal the list is redrawn,
            // so removing Page 2 of 3 makes the old Page 3 the new Page 2.
            int index = i;
            photoList.addView(Ui.attachmentChip(this, "Page " + (i + 1) + " • " + ApiClient.displayName(this, uri), v -> {
                if (index < photos.size()) photos.remove(index);
                renderPhotos();
            }));
        }
    }

    private void save() {
        String title = titleInput.getText().toString().trim();
        String date = dateInput.getText().toString().trim();
        // Date is not checked because the field is never left empty by its default or by the
        // picker.
        if (title.isEmpty()) { toast("Enter note title."); return; }
        if (photos.isEmpty()) { toast("Add at least one note photo."); return; }
        // Placed after validation so invalid taps still get their message; the flag is cleared on
        // both the success and failure paths.
        if (saving) return;
        saving = true;
        // Snapshot sent by the background thread, so pages added while it uploads are neither sent
        // nor removed afterwards.
        ArrayList<Uri> selected = new ArrayList<>(photos);
        new Thread(() -> {
            // Any exception, including one while building the parts, clears saving on the UI
            // thread so the user can tap Save again.
            try {
                Map<String, String> fields = new HashMap<>();
                fields.put("note_date", date);
                fields.put("title", title);
                fields.put("subject_name", subjectInput.getText().toString().trim());
                fields.put("description", detailsInput.getText().toString().trim());
                // Every selected URI becomes a part under the same "note_images[]" name, the PHP
                // convention for receiving several files as one array.
                List<ApiClient.UploadPart> parts = ApiClient.parts(this, "note_images[]", selected);
                JSONObject response = ApiClient.multipart(this, "daily_notes.php", fields, parts);
                runOnUiThread(() -> {
                    saving = false;
                    // Server message is shown when present, otherwise the fixed fallback text.
                    toast(response.optString("message", "Daily note saved."));
                    titleInput.setText("");
                    subjectInput.setText("");
                    detailsInput.setText("");
                    dateInput.setText(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()));
                    // Only the pages sent are removed; pages added during the upload stay.
                    photos.removeAll(selected);
                    renderPhotos();
                    // Refetches so the library includes the note just saved.
                    load();
                });
            } catch (Exception error) { runOnUiThread(() -> { saving = false; handleError(error); }); }
        }).start();
    }

    /**
     * Shows the spinner and reads data.items from the GET response; a missing items array becomes
     * an empty list, while a missing data object throws and goes to handleError.
     */
    private void load() {
        progress.setVisibility(View.VISIBLE);
        new Thread(() -> {
            try {
                JSONArray items = ApiClient.json(this, "GET", "daily_notes.php", null).getJSONObject("data").optJSONArray("items");
                if (items == null) items = new JSONArray();
                JSONArray finalItems = items;
                runOnUiThread(() -> {
                    progress.setVisibility(View.GONE);
                    // Replaces the cache and re-applies the current search text, so an active
                    // filter survives the reload.
                    allRows = finalItems;
                    renderHistory(searchInput.getText().toString());
                });
            } catch (Exception error) { runOnUiThread(() -> { progress.setVisibility(View.GONE); handleError(error); }); }
        }).start();
    }

    private void renderHistory(String query) {
        if (history == null) return;
        history.removeAllViews();
        // Case-insensitive; a null or blank query shows every row.
        String q = query == null ? "" : query.trim().toLowerCase();
        int shown = 0;
        for (int i = 0; i < allRows.length(); i++) {
            JSONObject row = allRows.optJSONObject(i);
            if (row == null) continue;
            // Substring match over title, subject, description and raw date joined by spaces, so
            // the query "timer" matches a subject of "Timer and Counter".
            String hay = (row.optString("title") + " " + row.optString("subject_name") + " " + row.optString("description") + " " + row.optString("note_date")).toLowerCase();
            if (!q.isEmpty() && !hay.contains(q)) continue;
            shown++;
            LinearLayout card = Ui.card(this);
            LinearLayout head = new LinearLayout(this);
            head.setOrientation(LinearLayout.HORIZONTAL);
            head.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout titleBox = new LinearLayout(this);
            titleBox.setOrientation(LinearLayout.VERTICAL);
            titleBox.addView(Ui.text(this, row.optString("title"), 15, ThemePrefs.text(this), true));
            TextView sub = Ui.text(this, row.optString("subject_name"), 11, ThemePrefs.muted(this), false);
            sub.setPadding(0, Ui.dp(this, 2), 0, 0);
            titleBox.addView(sub);
            head.addView(titleBox, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            // page_count comes from the server and shows as 0 when absent.
            head.addView(Ui.chip(this, row.optInt("page_count") + " pages", Ui.PINK));
            card.addView(head);
            // Shows the server's display-formatted date, while search matches the raw note_date.
            Ui.keyValue(this, card, "Date", row.optString("note_date_display"));
            if (!row.optString("description").isEmpty()) Ui.keyValue(this, card, "Details", row.optString("description"));
            JSONArray pages = row.optJSONArray("pages");
            // Only the first page gets a viewer button, and only when the pages array is
            // non-empty.
            if (pages != null && pages.length() > 0) {
                JSONObject first = pages.optJSONObject(0);
                if (first != null) {
                    Button view = Ui.button(this, "View First Photo Page", false);
                    String url = first.optString("url");
                    // Opens the URL with any app that handles ACTION_VIEW; if none can, the
                    // exception becomes a toast instead of a crash.
                    view.setOnClickListener(v -> {
                        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); } catch (Exception error) { toast("Unable to open this photo page."); }
                    });
                    card.addView(view);
                }
            }
            history.addView(card);
        }
        // shown counts the cards drawn; the empty-state wording depends on whether a search query
        // is active.
        if (shown == 0) history.addView(Ui.emptyState(this, "✎", q.isEmpty() ? "No daily notes yet" : "No matching note found", q.isEmpty() ? "Photo notes and learning observations will appear here." : "Try a different search term.", Ui.PINK));
    }
}
