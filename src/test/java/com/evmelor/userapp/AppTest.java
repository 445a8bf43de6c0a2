package com.evmelor.userapp;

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

import org.robolectric.RuntimeEnvironment;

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
        fail("timed out; last toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    protected static void waitForText(Activity activity, String text) {
        waitFor(() -> shows(activity, text));
    }

    protected static boolean shows(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text, false) != null;
    }

    /** The first shown TextView whose text is text (or, not exact, contains it), or null. */
    protected static TextView find(View view, String text, boolean exact) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView) {
            String shown = ((TextView) view).getText().toString();
            if (exact ? shown.equals(text) : shown.contains(text)) return (TextView) view;
        }
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text, exact);
            if (found != null) return found;
        }
        return null;
    }

    /** Taps the first view that shows exactly text and reacts to a tap, or has a parent that does. */
    protected static void tap(Activity activity, String text) {
        List<TextView> all = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), text, all);
        for (TextView view : all) if (tappable(view) != null) { tap(view); return; }
        fail("nothing to tap shows " + text);
    }

    private static void collect(View view, String text, List<TextView> into) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) into.add((TextView) view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), text, into);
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
    protected static <T extends View> T firstOf(View view, Class<T> type) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            T found = firstOf(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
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

    protected static void type(Activity activity, String hint, String text) {
        TextView field = findHint(activity.getWindow().getDecorView(), hint);
        if (field == null) fail("no field " + hint);
        field.setText(text);
    }

    private static TextView findHint(View view, String hint) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && ((TextView) view).getHint() != null && ((TextView) view).getHint().toString().equals(hint)) return (TextView) view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = findHint(((ViewGroup) view).getChildAt(i), hint);
            if (found != null) return found;
        }
        return null;
    }
}
