/*
 * Fetches course materials and per-type counts from materials.php and shows them as a filterable
 * list of cards. load runs the request on a worker thread and passes the data to render. render
 * rebuilds the filter card and the list container, then fills them through renderFilterRail and
 * renderSelectedMaterials. The selectedType field is the shared filter: it marks the active chip,
 * decides which materials are listed and decides which previews each card shows. Each video
 * WebView is recorded in activeWebViews and torn down before every rebuild and in onDestroy.
 */
package com.evmelor.userapp;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MaterialsActivity extends BaseActivity {
    private LinearLayout body;
    private ProgressBar progress;
    private LinearLayout filterRail;
    private LinearLayout materialList;
    private TextView visibleCount;
    /**
     * Starts empty so that onResume triggers the first load. render replaces it with the server
     * array, or with a new empty array, so it is never null.
     */
    private JSONArray materials = new JSONArray();
    private JSONObject counts = new JSONObject();
    /**
     * One of all, images, videos, documents or codings, matching the filter chips and the entries
     * of each material's types array.
     */
    private String selectedType = "all";
    /**
     * Holds the WebViews created by materialCard. They are destroyed explicitly here, since
     * removing them from the layout does not release them.
     */
    private final List<WebView> activeWebViews = new ArrayList<>();

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = Ui.page(this, "Materials", "Photos, videos, files and codings", 0);
        progress = Ui.progress(this);
        root.addView(progress);
        body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        root.addView(body);
    }

    @Override protected void onResume() {
        super.onResume();
        // Loads only while no materials are held. After a non-empty load, returning to the screen
        // keeps the shown list, while an empty result is fetched again on each resume.
        if (body != null && materials.length() == 0) load();
    }

    private void load() {
        progress.setVisibility(View.VISIBLE);
        new Thread(() -> {
            try {
                JSONObject response = ApiClient.json(this, "GET", "materials.php", null);
                JSONObject data = response.getJSONObject("data");
                // render touches views, so it runs on the UI thread. It is skipped once the screen
                // is destroyed, so no WebView is built after onDestroy released them.
                runOnUiThread(() -> { if (!isDestroyed()) render(data); });
            } catch (Exception error) {
                // Only the spinner is hidden on failure, so any list shown earlier stays on
                // screen.
                runOnUiThread(() -> { progress.setVisibility(View.GONE); handleError(error); });
            }
        }).start();
    }

    private void render(JSONObject data) {
        progress.setVisibility(View.GONE);
        // Old views and their WebViews are dropped before the new data is built, so a repeated
        // render neither stacks cards nor keeps old players alive.
        body.removeAllViews();
        destroyWebViews();

        // Missing or non-array values fall back to empty containers, which gives zero counts and
        // the empty state instead of a crash.
        materials = data.optJSONArray("materials");
        if (materials == null) materials = new JSONArray();
        counts = data.optJSONObject("counts");
        if (counts == null) counts = new JSONObject();

        LinearLayout filterCard = Ui.card(this);
        TextView kicker = Ui.text(this, "COURSE RESOURCE CENTRE", 8, ThemePrefs.accent(this), true);
        kicker.setLetterSpacing(.11f);
        filterCard.addView(kicker);
        TextView title = Ui.text(this, "Materials Library", 19, ThemePrefs.text(this), true);
        title.setPadding(0, Ui.dp(this, 6), 0, 0);
        filterCard.addView(title);
        TextView hint = Ui.text(this, "Your course materials from the website", 11, ThemePrefs.muted(this), false);
        hint.setPadding(0, Ui.dp(this, 4), 0, Ui.dp(this, 9));
        filterCard.addView(hint);

        filterRail = new LinearLayout(this);
        filterRail.setOrientation(LinearLayout.HORIZONTAL);
        filterCard.addView(Ui.horizontalStrip(this, filterRail));
        visibleCount = Ui.text(this, "", 11, ThemePrefs.muted(this), true);
        visibleCount.setPadding(0, Ui.dp(this, 8), 0, 0);
        filterCard.addView(visibleCount);
        body.addView(filterCard);

        materialList = new LinearLayout(this);
        materialList.setOrientation(LinearLayout.VERTICAL);
        body.addView(materialList);

        // Both renderers need filterRail, materialList and visibleCount, so they run only after
        // those are created above. Before that, their null checks make them return at once.
        renderFilterRail();
        renderSelectedMaterials();
    }

    private void renderFilterRail() {
        if (filterRail == null) return;
        filterRail.removeAllViews();
        String[] types = {"all", "images", "videos", "documents", "codings"};
        // Missing counts read as 0 through optInt, so a chip can show, for example, "Videos  0".
        String[] labels = {"All  " + counts.optInt("all"), "Images  " + counts.optInt("images"), "Videos  " + counts.optInt("videos"), "Files  " + counts.optInt("documents"), "Codings  " + counts.optInt("codings")};
        int[] colours = {ThemePrefs.accent(this), Ui.CYAN, Ui.PINK, Ui.GREEN, Ui.PURPLE};
        for (int i = 0; i < types.length; i++) {
            String type = types[i];
            TextView chip = Ui.filterChip(this, labels[i], type.equals(selectedType), colours[i]);
            // Re-rendering the rail moves the highlight to the tapped chip, and the list is
            // rebuilt under the new filter. type is a fresh local on each pass, so each listener
            // keeps its own value.
            chip.setOnClickListener(v -> { selectedType = type; renderFilterRail(); renderSelectedMaterials(); });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // The outer chips get no outside margin and neighbours get 4dp each, which leaves an
            // 8dp gap between chips.
            lp.setMargins(i == 0 ? 0 : Ui.dp(this, 4), 0, i == types.length - 1 ? 0 : Ui.dp(this, 4), 0);
            filterRail.addView(chip, lp);
        }
    }

    private void renderSelectedMaterials() {
        if (materialList == null) return;
        materialList.removeAllViews();
        // Cards from the previous filter may hold video WebViews, which are released here before
        // new ones are created.
        destroyWebViews();
        int visible = 0;
        for (int i = 0; i < materials.length(); i++) {
            JSONObject material = materials.optJSONObject(i);
            // Entries that are not objects are skipped and are not counted.
            if (material == null || !matches(material, selectedType)) continue;
            materialList.addView(materialCard(material));
            visible++;
        }
        if (visibleCount != null) visibleCount.setText(visible + " material(s) shown");
        // Added only when nothing matched, so the count line above then reads "0 material(s)
        // shown".
        if (visible == 0) materialList.addView(Ui.emptyState(this, "▣", "No materials available", "No materials are available in this category for your course.", Ui.GREEN));
    }

    private LinearLayout materialCard(JSONObject material) {
        LinearLayout card = Ui.card(this);
        TextView tag = Ui.text(this, "LEARNING MATERIAL", 8, ThemePrefs.accent(this), true);
        tag.setLetterSpacing(.1f);
        card.addView(tag);
        TextView title = Ui.text(this, material.optString("title", "Study Material"), 17, ThemePrefs.text(this), true);
        title.setPadding(0, Ui.dp(this, 6), 0, 0);
        card.addView(title);
        String description = material.optString("description");
        if (!description.isEmpty()) {
            TextView meta = Ui.text(this, description, 12, ThemePrefs.muted(this), false);
            meta.setPadding(0, Ui.dp(this, 5), 0, 0);
            card.addView(meta);
        }

        LinearLayout chipRow = new LinearLayout(this);
        chipRow.setOrientation(LinearLayout.HORIZONTAL);
        chipRow.setGravity(android.view.Gravity.CENTER_VERTICAL);
        JSONArray types = material.optJSONArray("types");
        if (contains(types, "images")) addBadge(chipRow, "PHOTO / IMAGE", Ui.CYAN);
        if (contains(types, "videos")) addBadge(chipRow, "VIDEO", Ui.PINK);
        if (contains(types, "documents")) addBadge(chipRow, "DOCUMENT", Ui.GREEN);
        // The coding badge shows the file extension in capitals, so py becomes "PY CODING", and it
        // falls back to CODE.
        if (contains(types, "codings")) addBadge(chipRow, material.optString("file_extension", "CODE").toUpperCase() + " CODING", Ui.PURPLE);
        if (chipRow.getChildCount() > 0) {
            chipRow.setPadding(0, Ui.dp(this, 9), 0, 0);
            card.addView(chipRow);
        }

        // A preview appears only when the current filter allows its kind and the material has that
        // kind. A material typed both images and videos shows only the image under the images
        // filter, and both previews under all.
        boolean allowImages = ("all".equals(selectedType) || "images".equals(selectedType)) && contains(types, "images");
        boolean allowVideos = ("all".equals(selectedType) || "videos".equals(selectedType)) && contains(types, "videos");
        boolean allowCodes = ("all".equals(selectedType) || "codings".equals(selectedType)) && contains(types, "codings");
        String fileUrl = material.optString("file_url");

        // The tile stays as a placeholder until loadRemoteImage sets the bitmap. Tapping it opens
        // the file URL in another app.
        if (allowImages && !fileUrl.isEmpty()) {
            ImageView preview = new ImageView(this);
            preview.setScaleType(ImageView.ScaleType.CENTER_CROP);
            preview.setBackground(Ui.softTile(this, Ui.CYAN));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 190));
            lp.setMargins(0, Ui.dp(this, 11), 0, 0);
            card.addView(preview, lp);
            preview.setOnClickListener(v -> openUrl(fileUrl));
            loadRemoteImage(preview, fileUrl);
        }

        String embedUrl = material.optString("embed_url");
        if (allowVideos && !embedUrl.isEmpty()) {
            WebView video = new WebView(this);
            video.setBackgroundColor(ThemePrefs.card(this));
            WebSettings settings = video.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            // JavaScript and DOM storage are on for the embedded player, but playback still waits
            // for a tap.
            settings.setMediaPlaybackRequiresUserGesture(true);
            video.setWebViewClient(new WebViewClient());
            video.setWebChromeClient(new WebChromeClient());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 205));
            lp.setMargins(0, Ui.dp(this, 11), 0, 0);
            card.addView(video, lp);
            // Registered before loading, so destroyWebViews can release it even while its page is
            // still loading.
            activeWebViews.add(video);
            video.loadUrl(embedUrl);
        }

        String preview = material.optString("code_preview");
        if (allowCodes && !preview.isEmpty()) {
            TextView code = Ui.text(this, preview, 11, ThemePrefs.text(this), false);
            code.setTypeface(Typeface.MONOSPACE);
            code.setTextIsSelectable(true);
            code.setHorizontallyScrolling(true);
            code.setMovementMethod(new ScrollingMovementMethod());
            code.setPadding(Ui.dp(this, 12), Ui.dp(this, 11), Ui.dp(this, 12), Ui.dp(this, 11));
            code.setBackground(Ui.outlineTile(this, Ui.PURPLE));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 245));
            lp.setMargins(0, Ui.dp(this, 11), 0, 0);
            card.addView(code, lp);
        }

        String meta = material.optString("course_name");
        String date = material.optString("created_at_display");
        // Joins course and date with a bullet only when both are present. Either one alone is
        // shown as it is.
        if (!date.isEmpty()) meta += (meta.isEmpty() ? "" : "  •  ") + date;
        if (!meta.isEmpty()) {
            TextView metaText = Ui.text(this, meta, 10, ThemePrefs.muted(this), false);
            metaText.setPadding(0, Ui.dp(this, 9), 0, 0);
            card.addView(metaText);
        }

        if (!fileUrl.isEmpty() && shouldShowFileAction(types)) {
            String extension = material.optString("file_extension", "FILE").toUpperCase();
            String actionLabel;
            // Images take priority over codings, so a material with both gets the image label.
            // Every other material gets the generic file label with its extension.
            if (contains(types, "images")) actionLabel = "View / Download Image";
            else if (contains(types, "codings")) actionLabel = "Open / Download " + extension + " Code";
            else actionLabel = "Open / Download " + extension + " File";
            Button open = Ui.button(this, actionLabel, false);
            open.setOnClickListener(v -> openUrl(fileUrl));
            card.addView(open);
        }
        return card;
    }

    private void addBadge(LinearLayout row, String text, int colour) {
        TextView chip = Ui.chip(this, text, colour);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, Ui.dp(this, 5), 0);
        row.addView(chip, lp);
    }

    private boolean shouldShowFileAction(JSONArray types) {
        // Under all, the button appears whenever a file URL exists. Under videos it never appears.
        // Under any other filter the material has already passed matches, so the contains check
        // holds.
        if ("all".equals(selectedType)) return true;
        return contains(types, selectedType) && !"videos".equals(selectedType);
    }

    private boolean matches(JSONObject material, String type) {
        return "all".equals(type) || contains(material.optJSONArray("types"), type);
    }

    private boolean contains(JSONArray types, String needle) {
        // A missing types array matches no specific filter, only all through matches.
        if (types == null) return false;
        // The comparison ignores case, so IMAGES in the data matches the images filter.
        for (int i = 0; i < types.length(); i++) if (needle.equalsIgnoreCase(types.optString(i))) return true;
        return false;
    }

    private String typeForPosition(int position) {
        switch (position) {
            case 1: return "images";
            case 2: return "videos";
            case 3: return "documents";
            case 4: return "codings";
            default: return "all";
        }
    }

    private void openUrl(String url) {
        // A null or blank URL does nothing, so no intent is started with an empty address.
        if (url == null || url.trim().isEmpty()) return;
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.trim()));
            startActivity(intent);
        } catch (Exception error) {
            toast("Unable to open this material.");
        }
    }

    private void loadRemoteImage(ImageView target, String imageUrl) {
        final String url = imageUrl.trim();
        // The tag records the URL this view expects. A finished download is applied only if the
        // tag still equals it and the screen is not finishing.
        target.setTag(url);
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                // Connecting waits up to 9 seconds and reading up to 12 seconds. A stalled host
                // therefore ends in the ignored catch and leaves the placeholder.
                connection.setConnectTimeout(9000);
                connection.setReadTimeout(12000);
                connection.setInstanceFollowRedirects(true);
                connection.connect();
                try (InputStream input = connection.getInputStream()) {
                    Bitmap bitmap = BitmapFactory.decodeStream(input);
                    // decodeStream returns null when the body is not a decodable image, and in
                    // that case nothing is set.
                    if (bitmap != null) {
                        runOnUiThread(() -> {
                            if (url.equals(target.getTag()) && !isFinishing()) target.setImageBitmap(bitmap);
                        });
                    }
                }
            } catch (Exception ignored) {
                // Leave the placeholder tile when the image can't be loaded.
            } finally {
                // Runs on success and failure alike, so the connection is always released.
                if (connection != null) connection.disconnect();
            }
        }).start();
    }

    private void destroyWebViews() {
        for (WebView webView : activeWebViews) {
            try {
                ViewParent parent = webView.getParent();
                // Detaching first keeps a destroyed WebView from staying in a layout.
                if (parent instanceof ViewGroup) ((ViewGroup) parent).removeView(webView);
                webView.stopLoading();
                // Loading a blank page stops any playing media before destroy.
                webView.loadUrl("about:blank");
                webView.destroy();
            } catch (Exception ignored) {
                // WebView cleanup must never crash the app.
            }
        }
        // Clearing the list keeps the next call from touching views that are already destroyed.
        activeWebViews.clear();
    }

    @Override protected void onDestroy() {
        // Released before super.onDestroy. After this, load's isDestroyed check keeps render from
        // creating new WebViews.
        destroyWebViews();
        super.onDestroy();
    }
}
