package com.evmelor.userapp;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import backendstub.BackendStub;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs each test against a fresh backend stand-in on a free loopback port, and drives screens
 * by the text a user sees.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected BackendStub backend;

    @Before public void startBackend() throws Exception {
        backend = new BackendStub(new File("stubs"), 0);
        System.setProperty("userapp.api_base", backend.baseUrl());
    }

    @After public void stopBackend() {
        backend.stop();
        System.clearProperty("userapp.api_base");
    }

    /** Signs the seeded student in, as LoginActivity does, and keeps the session. */
    protected void signIn() throws Exception {
        JSONObject body = new JSONObject().put("username", "CVT2026014").put("password", "orbit-2026");
        JSONObject data = ApiClient.json(RuntimeEnvironment.getApplication(), "POST", "login.php", body).getJSONObject("data");
        JSONObject user = data.getJSONObject("user");
        new SessionManager(RuntimeEnvironment.getApplication()).saveLogin(data.getString("token"), user.getString("name"),
                user.getString("reg_no"), user.getString("email"), user.getString("course"));
    }

    protected static <T extends Activity> T launch(Class<T> screen) {
        return Robolectric.buildActivity(screen).setup().get();
    }

    /** Starts the screen that from asked for last, with its intent. */
    protected static Activity next(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) fail("no screen was started");
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Runs the main looper until the condition holds, while the app's threads talk to the backend. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try { Thread.sleep(15); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        fail("timed out; last toast: " + ShadowToast.getTextOfLatestToast());
    }

    protected static void waitForText(Activity activity, String text) {
        waitFor(() -> shows(activity, text));
    }

    protected static boolean shows(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text, false) != null;
    }

    /** Every shown view under root, depth first. */
    private static List<View> shown(View root) {
        List<View> views = new ArrayList<>();
        if (root.getVisibility() != View.VISIBLE) return views;
        views.add(root);
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) views.addAll(shown(((ViewGroup) root).getChildAt(i)));
        return views;
    }

    /** The first shown TextView whose text is text (or, not exact, contains it), or null. */
    protected static TextView find(View root, String text, boolean exact) {
        for (View view : shown(root)) {
            if (!(view instanceof TextView)) continue;
            String value = ((TextView) view).getText().toString();
            if (exact ? value.equals(text) : value.contains(text)) return (TextView) view;
        }
        return null;
    }

    /** Fails unless view is laid out with a height and ends inside the activity's window. */
    protected static void assertInWindow(Activity activity, View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        assertTrue(view.getHeight() > 0 && at[1] + view.getHeight() <= activity.getWindow().getDecorView().getHeight());
    }

    /** Taps the first view that shows exactly text and reacts to a tap, or has a parent that does. */
    protected static void tap(Activity activity, String text) {
        for (View view : shown(activity.getWindow().getDecorView())) {
            if (view instanceof TextView && ((TextView) view).getText().toString().equals(text) && tappable(view) != null) { tap(view); return; }
        }
        fail("nothing to tap shows " + text);
    }

    private static View tappable(View view) {
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
        return view.hasOnClickListeners() ? view : null;
    }

    protected static void tap(View view) {
        tappable(view).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first shown view of the type, or null. */
    protected static <T extends View> T firstOf(View root, Class<T> type) {
        for (View view : shown(root)) if (type.isInstance(view)) return type.cast(view);
        return null;
    }

    /** A file the user picks, made in the app's cache folder. */
    protected static Uri file(String name, String content) throws Exception {
        File made = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(made.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return Uri.fromFile(made);
    }

    /** Answers the picker or camera that from opened last, as the user would; gives its request. */
    protected static Intent answer(Activity from, int resultCode, Intent result) {
        Intent request = shadowOf(from).getNextStartedActivity();
        shadowOf(from).receiveResult(request, resultCode, result);
        return request;
    }

    /** A multi-select answer holding each of uris. */
    protected static Intent picked(Uri... uris) {
        Intent result = new Intent();
        ClipData clip = ClipData.newRawUri("picked", uris[0]);
        for (int i = 1; i < uris.length; i++) clip.addItem(new ClipData.Item(uris[i]));
        result.setClipData(clip);
        return result;
    }

    /** The bottom bar that Ui.page puts under the screen. */
    protected static ViewGroup navBar(Activity activity) {
        ViewGroup frame = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return (ViewGroup) frame.getChildAt(frame.getChildCount() - 1);
    }

    /** The class name of the screen that from started last, or null. */
    protected static String started(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return intent == null || intent.getComponent() == null ? null : intent.getComponent().getClassName();
    }

    /** Types into the shown field with that hint. */
    protected static void type(Activity activity, String hint, String text) {
        for (View view : shown(activity.getWindow().getDecorView())) {
            if (view instanceof TextView && ((TextView) view).getHint() != null && hint.equals(((TextView) view).getHint().toString())) { ((TextView) view).setText(text); return; }
        }
        fail("no field " + hint);
    }
}
