/*
 * Records progress on a hardware task, made up of title, description, a 0–100 completion value,
 * one of four status values and an optional single photo, and sends it as a multipart request to
 * hardware_progress.php. A segmented control switches between the entry form and a searchable
 * timeline fetched from the same endpoint. onAttachmentsPicked holds at most one photo in
 * photoUri. save uploads on a background thread, then on the UI thread restores the form defaults
 * (10% and in_progress) and calls load. load caches rows in allRows, and renderHistory filters
 * them by title, description and status as the user types.
 */
package com.evmelor.userapp;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class HardwareProgressActivity extends UploadActivity {
    private static final int REQ_CAMERA = 2101;
    private static final int REQ_GALLERY = 2102;

    /**
     * Holds at most one image; each pick replaces it, and null means the progress is sent without
     * a photo.
     */
    private Uri photoUri;
    private EditText titleInput;
    private EditText descriptionInput;
    private TextView selectedText;
    private TextView percentText;
    private SeekBar percentSeek;
    private Spinner statusSpinner;
    private EditText searchInput;
    private LinearLayout history;
    /**
     * Set by save before the upload starts and cleared on the UI thread after either success or
     * failure.
     */
    private boolean saving;
    private ProgressBar progress;
    /**
     * Rows from the last successful load, replaced whole; starts empty so renderHistory can run
     * before the fetch returns.
     */
    private JSONArray allRows = new JSONArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = Ui.page(this, "Hardware Progress", "Upload hardware work with camera-ready evidence", 1);

        LinearLayout createPanel = new LinearLayout(this);
        createPanel.setOrientation(LinearLayout.VERTICAL);
        LinearLayout historyPanel = new LinearLayout(this);
        historyPanel.setOrientation(LinearLayout.VERTICAL);
        // Hidden at start to match the segmented control's initial index 0, the form.
        historyPanel.setVisibility(View.GONE);
        LinearLayout mode = Ui.segmented(this, new String[]{"Add Progress", "Progress Timeline"}, 0, index -> {
            createPanel.setVisibility(index == 0 ? View.VISIBLE : View.GONE);
            historyPanel.setVisibility(index == 1 ? View.VISIBLE : View.GONE);
        });
        root.addView(mode);
        root.addView(createPanel);
        root.addView(historyPanel);

        Ui.section(this, createPanel, "Add Progress", "Photo evidence can come directly from Camera or Gallery");
        LinearLayout form = Ui.card(this);
        TextView formLabel = Ui.text(this, "PRACTICAL WORK LOG", 8, ThemePrefs.accent(this), true);
        formLabel.setLetterSpacing(0.11f);
        form.addView(formLabel);

        form.addView(Ui.label(this, "Module / Task *"));
        titleInput = Ui.input(this, "Example: ESP32 sensor interface", false);
        form.addView(titleInput);

        form.addView(Ui.label(this, "Description *"));
        descriptionInput = Ui.input(this, "What was built, tested or improved?", true);
        form.addView(descriptionInput);

        form.addView(Ui.label(this, "Completion"));
        // Initial text matches the seek bar's starting value of 10 below; the two must change
        // together.
        percentText = Ui.text(this, "10% completed", 14, ThemePrefs.accent(this), true);
        form.addView(percentText);
        percentSeek = new SeekBar(this);
        // Completion range is 0 to 100 inclusive, sent as-is.
        percentSeek.setMax(100);
        percentSeek.setProgress(10);
        percentSeek.setProgressTintList(android.content.res.ColorStateList.valueOf(ThemePrefs.accent(this)));
        percentSeek.setProgressBackgroundTintList(android.content.res.ColorStateList.valueOf(ThemePrefs.border(this)));
        percentSeek.setThumbTintList(android.content.res.ColorStateList.valueOf(ThemePrefs.accent2(this)));
        percentSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Also runs for programmatic changes, so the reset to 10 after a save updates the
            // label too.
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { percentText.setText(progress + "% completed"); }
            @Override public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override public void onStopTrackingTouch(SeekBar seekBar) { }
        });
        form.addView(percentSeek);

        form.addView(Ui.label(this, "Status"));
        statusSpinner = new Spinner(this);
        // These raw values are sent as the status field and shown unchanged in the timeline; index
        // 1, "in_progress", is the default.
        String[] statuses = new String[]{"planned", "in_progress", "testing", "completed"};
        statusSpinner.setAdapter(Ui.spinnerAdapter(this, statuses));
        Ui.styleSpinner(this, statusSpinner);
        statusSpinner.setSelection(1);
        form.addView(statusSpinner);

        form.addView(Ui.label(this, "Hardware Photo"));
        // Camera and gallery actions pass their request codes; the third action is a no-op.
        form.addView(Ui.attachmentActions(this, v -> openCamera(REQ_CAMERA), v -> openImages(REQ_GALLERY, false), v -> { }, false));
        selectedText = Ui.text(this, "No photo selected", 11, ThemePrefs.muted(this), false);
        selectedText.setPadding(0, Ui.dp(this, 8), 0, 0);
        form.addView(selectedText);

        Button save = Ui.button(this, "Save Hardware Progress", true);
        save.setOnClickListener(v -> save());
        form.addView(save);
        createPanel.addView(form);

        Ui.section(this, historyPanel, "Progress Timeline", "Search task, description or status");
        searchInput = Ui.input(this, "Search hardware progress...", false);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            // Filters the cached rows on each keystroke without any network call.
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { renderHistory(s.toString()); }
            @Override public void afterTextChanged(Editable s) { }
        });
        historyPanel.addView(searchInput);
        View spacer = new View(this);
        historyPanel.addView(spacer, new LinearLayout.LayoutParams(1, Ui.dp(this, 10)));
        progress = Ui.progress(this);
        historyPanel.addView(progress);
        history = new LinearLayout(this);
        history.setOrientation(LinearLayout.VERTICAL);
        historyPanel.addView(history);
        load();
    }

    @Override
    protected void onAttachmentsPicked(int requestCode, List<Uri> uris) {
        // An empty result keeps the previous selection; of several URIs only the first is kept.
        if (!uris.isEmpty()) {
            photoUri = uris.get(0);
            selectedText.setText("✓ " + ApiClient.displayName(this, photoUri));
            selectedText.setTextColor(Ui.semantic(this, Ui.GREEN));
        }
    }

    private void save() {
        String title = titleInput.getText().toString().trim();
        String description = descriptionInput.getText().toString().trim();
        // Title and description are both required; the photo is optional.
        if (title.isEmpty() || description.isEmpty()) { toast("Enter task title and description."); return; }
        // A second tap while the save runs is ignored, so the progress is recorded once.
        if (saving) return;
        saving = true;
        new Thread(() -> {
            try {
                Map<String, String> fields = new HashMap<>();
                fields.put("title", title);
                fields.put("description", description);
                // Sends the completion as a decimal string, e.g. 45 becomes "45".
                fields.put("progress_percent", String.valueOf(percentSeek.getProgress()));
                fields.put("status", statusSpinner.getSelectedItem().toString());
                ArrayList<ApiClient.UploadPart> parts = new ArrayList<>();
                // With no photo the parts list stays empty and the request is still sent as
                // multipart.
                if (photoUri != null) parts.add(ApiClient.part(this, "image", photoUri));
                JSONObject response = ApiClient.multipart(this, "hardware_progress.php", fields, parts);
                runOnUiThread(() -> {
                    saving = false;
                    toast(response.optString("message", "Hardware progress saved."));
                    titleInput.setText("");
                    descriptionInput.setText("");
                    // Restores the same defaults onCreate sets, 10% and "in_progress".
                    percentSeek.setProgress(10);
                    statusSpinner.setSelection(1);
                    // Clears the sent photo so the next entry does not reuse it.
                    photoUri = null;
                    selectedText.setText("No photo selected");
                    selectedText.setTextColor(ThemePrefs.muted(this));
                    load();
                });
            } catch (Exception error) { runOnUiThread(() -> { saving = false; handleError(error); }); }
        }).start();
    }

    private void load() {
        // Shows the spinner and reads data.items; a missing items array becomes empty, while a
        // missing data object throws and goes to handleError.
        progress.setVisibility(View.VISIBLE);
        new Thread(() -> {
            try {
                JSONArray items = ApiClient.json(this, "GET", "hardware_progress.php", null).getJSONObject("data").optJSONArray("items");
                if (items == null) items = new JSONArray();
                JSONArray finalItems = items;
                runOnUiThread(() -> {
                    progress.setVisibility(View.GONE);
                    // Replaces the cache and re-applies the current search text so an active
                    // filter is kept.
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
            // Status is matched by its raw value, so the query "testing" finds rows whose status
            // is testing.
            String hay = (row.optString("title") + " " + row.optString("description") + " " + row.optString("status")).toLowerCase();
            if (!q.isEmpty() && !hay.contains(q)) continue;
            shown++;
            LinearLayout card = Ui.card(this);
            LinearLayout head = new LinearLayout(this);
            head.setOrientation(LinearLayout.HORIZONTAL);
            head.setGravity(Gravity.CENTER_VERTICAL);
            TextView t = Ui.text(this, row.optString("title"), 15, ThemePrefs.text(this), true);
            head.addView(t, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            // Green at 100 or more, cyan below; 100 gives green and 99 gives cyan. A missing
            // percent reads as 0.
            head.addView(Ui.chip(this, row.optInt("progress_percent") + "%", row.optInt("progress_percent") >= 100 ? Ui.GREEN : Ui.CYAN));
            card.addView(head);
            LinearLayout meter = Ui.progressMeter(this, row.optInt("progress_percent"), row.optInt("progress_percent") >= 100 ? Ui.GREEN : Ui.CYAN);
            // Full-width meter 6 dp tall with a 10 dp gap above it.
            LinearLayout.LayoutParams meterLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 6));
            meterLp.setMargins(0, Ui.dp(this, 10), 0, 0);
            card.addView(meter, meterLp);
            TextView d = Ui.text(this, row.optString("description"), 12, ThemePrefs.muted(this), false);
            d.setPadding(0, Ui.dp(this, 7), 0, 0);
            card.addView(d);
            Ui.keyValue(this, card, "Status", row.optString("status"));
            // Shows the server's display-formatted creation time.
            Ui.keyValue(this, card, "Date", row.optString("created_at_display"));
            String imageUrl = row.optString("image_url");
            // The viewer button is added only when the row carries a non-empty image_url;
            // optString returns "" for a missing key.
            if (!imageUrl.isEmpty()) {
                Button view = Ui.button(this, "View Hardware Photo", false);
                // Opens the image with any app that handles ACTION_VIEW; if none can, the
                // exception becomes a toast.
                view.setOnClickListener(v -> {
                    try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(imageUrl))); } catch (Exception error) { toast("Unable to open this photo."); }
                });
                card.addView(view);
            }
            history.addView(card);
        }
        // shown counts the cards drawn; the empty-state wording depends on whether a search query
        // is active.
        if (shown == 0) history.addView(Ui.emptyState(this, "⚙", q.isEmpty() ? "No hardware progress yet" : "No matching progress found", q.isEmpty() ? "Your practical work updates will appear here." : "Try a different search term.", Ui.CYAN));
    }
}
