/*
 * Lets a screen attach files from the camera, the gallery or any document provider. It then passes
 * the chosen Uris to the subclass through onAttachmentsPicked. openCamera, openImages and
 * openFiles each start a picker under a request code the caller chooses. onActivityResult gathers
 * the Uris from the result for that code. The camera is the odd case: it returns no Uri, so
 * cameraUri and cameraRequest keep the MediaStore entry made beforehand so the result can be
 * matched back to it.
 */
package com.evmelor.userapp;

import android.content.ClipData;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the screens that attach files: opens the camera, gallery or file picker and hands the
 * chosen Uris to onAttachmentsPicked. A cancelled pick hands nothing.
 */
public abstract class UploadActivity extends BaseActivity {
    /**
     * Where the camera writes its photo; the capture result carries no Uri of its own.
     */
    private Uri cameraUri;
    /**
     * Stays -1 until openCamera starts a capture, so no real result can take the camera fallback
     * before that.
     */
    private int cameraRequest = -1;

    /**
     * Called only after RESULT_OK, with at least one Uri, under the request code the picker was
     * opened with.
     */
    protected abstract void onAttachmentsPicked(int requestCode, List<Uri> uris);

    /**
     * The photo goes to a new MediaStore image entry, passed to the camera as EXTRA_OUTPUT.
     */
    protected void openCamera(int requestCode) {
        ContentValues values = new ContentValues();
        // The timestamp gives each capture its own display name in MediaStore.
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "camera_" + System.currentTimeMillis() + ".jpg");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        try {
            cameraUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            // A null insert becomes an exception so that it ends in the same "Camera is not
            // available." toast as a missing camera app.
            if (cameraUri == null) throw new IllegalStateException("Unable to create the photo file.");
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
            // The camera app runs in another process and needs these grants to write the photo
            // into the Uri this app created.
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Set before the launch so that onActivityResult can tell this capture's result from
            // the result of a picker.
            cameraRequest = requestCode;
            startActivityForResult(intent, requestCode);
        } catch (Exception error) {
            toast("Camera is not available.");
        }
    }

    protected void openImages(int requestCode, boolean multiple) {
        pick(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), requestCode, multiple);
    }

    protected void openFiles(int requestCode, boolean multiple) {
        pick(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*"), requestCode, multiple);
    }

    private void pick(Intent intent, int requestCode, boolean multiple) {
        // Asks only for items that can be opened as a stream.
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);
        try {
            // If no app handles the intent, the launch throws and the user sees a toast instead of
            // a crash.
            startActivityForResult(intent, requestCode);
        } catch (Exception error) {
            toast("No app can pick this file type.");
        }
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed pick ends here, and the subclass hears nothing.
        if (resultCode != RESULT_OK) return;
        List<Uri> uris = new ArrayList<>();
        // Sources are tried in order: the multi-select ClipData, then the single data Uri, and
        // last the camera's own Uri. For example, a capture with null data and a matching
        // cameraRequest yields just cameraUri.
        ClipData clip = data == null ? null : data.getClipData();
        if (clip != null) {
            // Clip items without a Uri are skipped, so the list can be shorter than getItemCount.
            for (int i = 0; i < clip.getItemCount(); i++) if (clip.getItemAt(i).getUri() != null) uris.add(clip.getItemAt(i).getUri());
        } else if (data != null && data.getData() != null) {
            uris.add(data.getData());
        } else if (requestCode == cameraRequest && cameraUri != null) {
            uris.add(cameraUri);
        }
        if (!uris.isEmpty()) onAttachmentsPicked(requestCode, uris);
    }
}
