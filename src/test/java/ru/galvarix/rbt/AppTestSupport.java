/*
 * Tests and the start command share static state here: current holds the last activity started,
 * and settle compares its shown texts, so every start sets it before settling. The view helpers
 * walk the tree depth-first and skip anything not shown. click and tapCenter settle afterwards, so
 * the result of a tap is on screen when they return.
 */
package ru.galvarix.rbt;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import ru.galvarix.data.datastore.PreferenceProvider;
import ru.galvarix.data.net.RestApiImpl;
import ru.galvarix.domain.data.Account;
import ru.galvarix.rbt.view.activity.TabsActivity;
import stubs.backend.BackendStub;

/**
 * Shared steps of the app's Robolectric tests and the start command: the backend stand-in on a
 * free port with the app pointed at it, TabsActivity started as Android starts it, letting the
 * main looper and the use-case threads settle, finding shown views by text or id and clicking
 * them, and the stored branch and account the app's own flows store.
 */
public final class AppTestSupport {
    /** Upper bound for one settle, in milliseconds. */
    public static final long SETTLE_MILLIS = 15000;

    /** The activity last started here; settle watches its screen. */
    private static Activity current;

    /**
     * Only static members, so it is never instantiated.
     */
    private AppTestSupport() {
    }

    /** Starts the backend stand-in on a free port and points the app's api host at it. */
    public static BackendStub startBackend() throws IOException {
        BackendStub backend = BackendStub.start(0);
        System.setProperty(RestApiImpl.API_ADDRESS_SETTING, "http://127.0.0.1:" + backend.port());
        return backend;
    }

    /** Stops the stand-in (null is allowed) and clears the setting. */
    public static void stopBackend(BackendStub backend) {
        // The property is cleared first, so it goes away even when backend is null.
        System.clearProperty(RestApiImpl.API_ADDRESS_SETTING);
        if (backend != null) {
            backend.stop();
        }
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Stores a branch as the region screen does (so the tabs, not the region choice, open). */
    public static void storeBranch(String code) {
        PreferenceProvider.setBranch(context(), code);
    }

    /** Stores an account as a successful login does; the app logs in with it when it needs a session. */
    public static void storeAccount(String login, String password) {
        PreferenceProvider.setAccount(new Account(login, password), context());
    }

    /** Starts the launcher activity as Android does and waits until it settles. */
    public static TabsActivity startTabs() throws InterruptedException {
        // setup() takes the activity through create, start and resume to visible. current is set
        // before settle so settle watches this screen.
        TabsActivity activity = Robolectric.buildActivity(TabsActivity.class).setup().get();
        current = activity;
        settle();
        return activity;
    }

    /** Starts the activity that {@code from} asked to start (null if none) and lets it settle. */
    public static Activity startNext(Activity from) throws Exception {
        // getNextStartedActivity removes the intent from the shadow's queue, so a later call sees
        // only newer starts.
        Intent next = shadowOf(from).getNextStartedActivity();
        // Intents with no explicit component cannot be mapped to a class here, so they count as
        // none.
        if (next == null || next.getComponent() == null) {
            return null;
        }
        // asSubclass throws if the named class is not an Activity.
        Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        // The intent is passed on so the new activity sees its extras.
        Activity activity = Robolectric.buildActivity(type, next).setup().get();
        current = activity;
        settle();
        return activity;
    }

    /**
     * Runs the main looper until it and the use-case threads have had nothing to do for half a
     * second, or the shown texts of the current activity have not changed for a second (screens
     * that keep polling), at most SETTLE_MILLIS.
     */
    public static void settle() throws InterruptedException {
        // The cast requires the application component's thread executor to be a
        // ThreadPoolExecutor, which settle needs for its active count and queue.
        ThreadPoolExecutor executor = (ThreadPoolExecutor) ((RBTApplication) RuntimeEnvironment.getApplication())
                .getApplicationComponent().threadExecutor();
        long end = System.currentTimeMillis() + SETTLE_MILLIS;
        int quiet = 0;
        int same = 0;
        String shown = null;
        // With 100 ms per round, 5 quiet rounds are about half a second and 10 unchanged rounds
        // about one second. A screen that polls every 200 ms keeps resetting quiet, but its texts
        // stay the same, so it ends after about 10 rounds.
        while (quiet < 5 && same < 10 && System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(100);
            // Still-pending main-looper messages after the sleep count as busy, because background
            // threads may have posted to it during the sleep.
            boolean busy = executor.getActiveCount() > 0 || !executor.getQueue().isEmpty()
                    || !shadowOf(getMainLooper()).isIdle();
            quiet = busy ? 0 : quiet + 1;
            String now = current == null ? null : screenTexts(root(current));
            // same returns to 0 whenever the text changes or there is no activity; the first round
            // compares with null and also counts 0.
            same = now != null && now.equals(shown) ? same + 1 : 0;
            shown = now;
        }
        // A last idle runs anything posted during the final sleep.
        shadowOf(getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (at most SETTLE_MILLIS); returns its last value. */
    public static boolean waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + SETTLE_MILLIS;
        // The condition is checked before each sleep and once more at the end, so it may run one
        // extra time; the caller gets that final value.
        while (!condition.call() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
        return condition.call();
    }

    public static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /** The shown TextViews whose text contains {@code text}, in layout order. */
    public static List<TextView> findTexts(View root, String text) {
        List<TextView> found = new ArrayList<>();
        collect(root, text, found);
        return found;
    }

    /** The first shown TextView whose text contains {@code text}, or null. */
    public static TextView findText(View root, String text) {
        List<TextView> found = findTexts(root, text);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The first shown view with this id, or null (findViewById also returns hidden views). */
    @SuppressWarnings("unchecked")
    public static <T extends View> T findShown(View root, int id) {
        // A hidden view hides its whole subtree, so the search stops here; isShown also checks the
        // ancestors.
        if (!root.isShown()) {
            return null;
        }
        // The root itself may match before any child is searched.
        if (root.getId() == id) {
            return (T) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T view = findShown(group.getChildAt(i), id);
                if (view != null) {
                    return view;
                }
            }
        }
        return null;
    }

    /**
     * The view with this id nearest to {@code view}: searched in its parent, then the parent's
     * parent (e.g. the buttons of the list row showing a text); null if none.
     */
    public static <T extends View> T near(View view, int id) {
        // The climb stops at the top, whose parent is not a View. Each level searches its whole
        // shown subtree again, so matches closer to view are found first.
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            T found = findShown(v, id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A tap (down and up) at the centre of the view, as a finger does; then settles. */
    public static void tapCenter(View view) throws InterruptedException {
        // dispatchTouchEvent takes coordinates local to the view, so the centre is half its size.
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        long now = android.os.SystemClock.uptimeMillis();
        for (int action : new int[]{android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP}) {
            // Down and up share one down time and event time, which makes a tap with no movement
            // or hold.
            android.view.MotionEvent event = android.view.MotionEvent.obtain(now, now, action, x, y, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        settle();
    }

    /** Clicks the view, or its nearest ancestor that takes clicks, as a tap does; then settles. */
    public static void click(View view) throws InterruptedException {
        View target = view;
        // Climbs to the nearest ancestor with a click listener, or to the top if none has one.
        while (!target.hasOnClickListeners() && target.getParent() instanceof View) {
            target = (View) target.getParent();
        }
        if (!target.hasOnClickListeners()) {
            throw new AssertionError("nothing takes a click at " + view);
        }
        // Visibility and enabled state are checked on the view that takes the click, not on the
        // one passed in.
        requireTappable(target);
        // performClick calls the listener directly, bypassing touch handling, which is why the
        // reachability check comes first.
        target.performClick();
        settle();
    }

    /** Fails for a view that a user's tap cannot reach: hidden, or disabled. */
    public static void requireTappable(View view) {
        if (!view.isShown() || !view.isEnabled()) {
            throw new AssertionError((view.isShown() ? "disabled: " : "not shown: ") + view);
        }
    }

    /** Clicks the first shown text containing {@code text}; fails when it is not on screen. */
    public static void clickText(View root, String text) throws InterruptedException {
        TextView view = findText(root, text);
        if (view == null) {
            throw new AssertionError("not on screen: " + text + "\n" + screenTexts(root));
        }
        click(view);
    }

    /** The shown texts, one a line. */
    public static String screenTexts(View root) {
        StringBuilder out = new StringBuilder();
        // Every string contains the empty string, so this lists all shown texts that are not
        // blank.
        for (TextView view : findTexts(root, "")) {
            out.append("  ").append(view.getText()).append('\n');
        }
        return out.toString();
    }

    private static void collect(View view, String text, List<TextView> found) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence shown = ((TextView) view).getText();
            // Blank or whitespace-only texts are skipped, so empty labels never match a search or
            // show up in screen dumps.
            if (shown != null && shown.toString().trim().length() > 0 && shown.toString().contains(text)) {
                found.add((TextView) view);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), text, found);
            }
        }
    }
}
