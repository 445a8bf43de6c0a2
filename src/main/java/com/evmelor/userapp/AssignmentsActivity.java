/*
 * Screen for submitting assignments with up to five attachments and for browsing past submissions.
 * onCreate builds two panels switched by a segmented control, then draws the empty attachment list
 * and starts load. Picked files arrive through onAttachmentsPicked into the attachments list,
 * which renderAttachments mirrors as removable chips; submit sends the title, the notes and a
 * snapshot of that list as a multipart request on a worker thread. load fetches the history into
 * allRows on a worker thread, and renderHistory filters that cached array by the search text on
 * the UI thread, so typing never causes a network call.
 */
package com.evmelor.userapp;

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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * openCamera, openImages and openFiles are inherited, as is the onAttachmentsPicked hook
 * overridden below.
 */
public class AssignmentsActivity extends UploadActivity {
    /**
     * Request codes handed to the three pickers; onAttachmentsPicked ignores its requestCode, so
     * camera, gallery and file picks all feed the same list.
     */
    private static final int REQ_CAMERA = 2201;
    private static final int REQ_GALLERY = 2202;
    private static final int REQ_FILES = 2203;
    /**
     * Picked URIs in pick order, kept distinct and at most five long; submit uploads a copy of
     * this list.
     */
    private final ArrayList<Uri> attachments = new ArrayList<>();
    private EditText titleInput, notesInput, searchInput;
    private LinearLayout attachmentList, history;
    private ProgressBar progress;
    /**
     * Last history fetched by load; it starts empty, so a search typed before the first response
     * shows the empty state.
     */
    private JSONArray allRows = new JSONArray();
    /**
     * True from the moment submit starts an upload until that upload's result reaches the UI
     * thread.
     */
    private boolean submitting;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = Ui.page(this, "Assignments", "Multiple files + direct camera submission", 2);

        LinearLayout createPanel = new LinearLayout(this); createPanel.setOrientation(LinearLayout.VERTICAL);
        LinearLayout historyPanel = new LinearLayout(this); historyPanel.setOrientation(LinearLayout.VERTICAL); historyPanel.setVisibility(View.GONE);
        // Index 0 shows the form and index 1 the history; both panels stay built, so switching
        // keeps typed input and the loaded list.
        LinearLayout mode = Ui.segmented(this, new String[]{"New Submission", "Submission History"}, 0, i -> {
            createPanel.setVisibility(i == 0 ? View.VISIBLE : View.GONE);
            historyPanel.setVisibility(i == 1 ? View.VISIBLE : View.GONE);
        });
        root.addView(mode); root.addView(createPanel); root.addView(historyPanel);

        Ui.section(this, createPanel, "Submit Assignment", "Attach up to 5 files. Camera photos can be mixed with documents.");
        LinearLayout form = Ui.card(this);
        TextView formLabel = Ui.text(this, "NEW SUBMISSION", 8, ThemePrefs.accent(this), true); formLabel.setLetterSpacing(0.11f); form.addView(formLabel);
        form.addView(Ui.label(this, "Assignment Title *")); titleInput = Ui.input(this, "Enter assignment title", false); form.addView(titleInput);
        form.addView(Ui.label(this, "Notes")); notesInput = Ui.input(this, "Description, remarks or submission note", true); form.addView(notesInput);
        form.addView(Ui.label(this, "Attachments *"));
        form.addView(Ui.attachmentActions(this, v -> openCamera(REQ_CAMERA), v -> openImages(REQ_GALLERY, true), v -> openFiles(REQ_FILES, true), true));
        attachmentList = new LinearLayout(this); attachmentList.setOrientation(LinearLayout.VERTICAL); form.addView(attachmentList);
        TextView limit = Ui.text(this, "Maximum 5 attachments • 10 MB per file", 10, ThemePrefs.muted(this), false); limit.setPadding(0, Ui.dp(this,7), 0, 0); form.addView(limit);
        Button submit = Ui.button(this, "Submit Assignment", true); submit.setOnClickListener(v -> submit()); form.addView(submit);
        createPanel.addView(form);

        Ui.section(this, historyPanel, "Submission History", "Search title, notes, status or feedback");
        searchInput = Ui.input(this, "Search assignments...", false);
        // Every text change refilters the cached allRows rather than fetching again.
        searchInput.addTextChangedListener(new TextWatcher(){ public void beforeTextChanged(CharSequence s,int start,int count,int after){} public void onTextChanged(CharSequence s,int start,int before,int count){ renderHistory(s.toString()); } public void afterTextChanged(Editable s){} });
        historyPanel.addView(searchInput); View gap = new View(this); historyPanel.addView(gap, new LinearLayout.LayoutParams(1, Ui.dp(this,10))); progress = Ui.progress(this); historyPanel.addView(progress);
        history = new LinearLayout(this); history.setOrientation(LinearLayout.VERTICAL); historyPanel.addView(history);
        renderAttachments(); load();
    }

    /**
     * Adds picked URIs in order until five are held, skipping any already present. The warning
     * compares picked plus held counts against five: with 3 held and 3 new picks, only 2 are added
     * and the toast is shown.
     */
    @Override protected void onAttachmentsPicked(int requestCode, List<Uri> uris) {
        int before = attachments.size();
        for (Uri uri : uris) {
            if (attachments.size() >= 5) break;
            if (!attachments.contains(uri)) attachments.add(uri);
        }
        if (uris.size() + before > 5) toast("Maximum 5 attachments allowed.");
        renderAttachments();
    }

    private void renderAttachments() {
        // Returns quietly while attachmentList has not been built yet.
        if (attachmentList == null) return;
        attachmentList.removeAllViews();
        if (attachments.isEmpty()) {
            TextView empty = Ui.text(this, "No attachments selected", 11, ThemePrefs.muted(this), false); empty.setPadding(0, Ui.dp(this,8), 0, 0); attachmentList.addView(empty); return;
        }
        for (int i = 0; i < attachments.size(); i++) {
            // index is a fixed copy of i for the lambda; the bounds check skips removal if the
            // list has shrunk since this chip was drawn, and the redraw renumbers the remaining
            // chips from 1.
            Uri uri = attachments.get(i); int index = i;
            attachmentList.addView(Ui.attachmentChip(this, (i+1) + ". " + ApiClient.displayName(this, uri), v -> { if (index < attachments.size()) attachments.remove(index); renderAttachments(); }));
        }
    }

    private void submit() {
        String title = titleInput.getText().toString().trim();
        if (title.isEmpty()) { toast("Enter assignment title."); return; }
        if (attachments.isEmpty()) { toast("Add at least one attachment."); return; }
        // A second tap while the upload runs is ignored, so the assignment is sent once.
        if (submitting) return; submitting = true;
        // Snapshot so that picks or removals during the upload don't change what is sent; on
        // success only these URIs are removed, keeping any added in the meantime.
        ArrayList<Uri> selected = new ArrayList<>(attachments);
        new Thread(() -> {
            try {
                Map<String,String> fields = new HashMap<>(); fields.put("title", title); fields.put("notes", notesInput.getText().toString().trim());
                // Every file goes under the field name files[], the array form for many files in
                // one field.
                List<ApiClient.UploadPart> parts = ApiClient.parts(this, "files[]", selected);
                JSONObject response = ApiClient.multipart(this, "assignments.php", fields, parts);
                // Only a successful upload clears the form and the sent attachments and reloads
                // history; on failure the user keeps their input.
                runOnUiThread(() -> { submitting = false; toast(response.optString("message", "Assignment submitted.")); titleInput.setText(""); notesInput.setText(""); attachments.removeAll(selected); renderAttachments(); load(); });
            } catch (Exception error) { runOnUiThread(() -> { submitting = false; handleError(error); }); }
        }).start();
    }

    /**
     * Shows the spinner, then reads data.items from a GET of assignments.php on a worker thread
     * and treats a missing items array as empty. The spinner is hidden on either outcome;
     * getJSONObject throws when data is absent, and that error goes to handleError.
     */
    private void load() {
        progress.setVisibility(View.VISIBLE);
        new Thread(() -> { try { JSONArray items = ApiClient.json(this, "GET", "assignments.php", null).getJSONObject("data").optJSONArray("items"); if (items == null) items = new JSONArray(); JSONArray finalItems = items;
            // Replaces the cache whole and redraws with whatever search text is current when the
            // response arrives.
            runOnUiThread(() -> { progress.setVisibility(View.GONE); allRows = finalItems; renderHistory(searchInput.getText().toString()); }); }
            catch (Exception error) { runOnUiThread(() -> { progress.setVisibility(View.GONE); handleError(error); }); } }).start();
    }

    /**
     * Rebuilds the history cards from allRows. A row matches when the trimmed, lower-cased query
     * is a substring of its title, notes, status and admin_feedback joined by spaces; for example,
     * the query " Graded " becomes "graded" and matches the feedback "Graded: A". An empty query
     * shows every row, and entries that are not objects are skipped.
     */
    private void renderHistory(String query) {
        if (history == null) return;
        history.removeAllViews();
        String q = query == null ? "" : query.trim().toLowerCase();
        int shown = 0;
        for (int i = 0; i < allRows.length(); i++) {
            JSONObject row = allRows.optJSONObject(i);
            if (row == null) continue;
            String hay = (row.optString("title") + " " + row.optString("notes") + " " + row.optString("status") + " " + row.optString("admin_feedback")).toLowerCase();
            if (!q.isEmpty() && !hay.contains(q)) continue; shown++;
            LinearLayout card = Ui.card(this); LinearLayout head = new LinearLayout(this); head.setOrientation(LinearLayout.HORIZONTAL); head.setGravity(Gravity.CENTER_VERTICAL);
            TextView t = Ui.text(this, row.optString("title"), 15, ThemePrefs.text(this), true); head.addView(t, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            // approved and completed, in any letter case, get the green chip and every other
            // status gets purple; a row with no status key shows "submitted".
            int accent = "approved".equalsIgnoreCase(row.optString("status")) || "completed".equalsIgnoreCase(row.optString("status")) ? Ui.GREEN : Ui.PURPLE; head.addView(Ui.chip(this, row.optString("status", "submitted"), accent)); card.addView(head);
            // The notes line appears only when the notes are non-empty.
            if (!row.optString("notes").isEmpty()) { TextView note = Ui.text(this, row.optString("notes"), 12, ThemePrefs.muted(this), false); note.setPadding(0, Ui.dp(this,6), 0, 0); card.addView(note); }
            Ui.keyValue(this, card, "Submitted", row.optString("submitted_at_display")); Ui.keyValue(this, card, "Feedback", row.optString("admin_feedback"));
            JSONArray files = row.optJSONArray("attachments");
            // The count shows 0 when the row has no attachments array.
            Ui.keyValue(this, card, "Attachments", String.valueOf(files == null ? 0 : files.length()));
            // Buttons are numbered from 1; an unnamed file shows as "File n". Tapping one hands
            // its URL to whatever app handles ACTION_VIEW, or says so when none can.
            if (files != null) for (int f = 0; f < files.length(); f++) { JSONObject file = files.optJSONObject(f); if (file == null) continue; String url = file.optString("url"); String name = file.optString("name", "File " + (f+1)); Button open = Ui.button(this, "Open " + (f+1) + " • " + name, false); open.setOnClickListener(v -> { try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); } catch (Exception error) { toast("Unable to open this file."); } }); card.addView(open); }
            history.addView(card);
        }
        // shown counts the rendered cards; with none, the message separates an empty history from
        // a search with no hits.
        if (shown == 0) history.addView(Ui.emptyState(this, "⇧", q.isEmpty() ? "No assignments submitted yet" : "No matching assignment found", q.isEmpty() ? "Your submitted work and feedback will appear here." : "Try a different search term.", Ui.PURPLE));
    }
}
