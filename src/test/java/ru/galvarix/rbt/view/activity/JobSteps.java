/*
 * Shared helpers for the job tests: cabinet navigation, typing into fields, clicking by resource
 * id, raw touches, and a login flow built from these. The UI helpers look views up from the
 * activity's current root, and most end by settling through AppTestSupport so that each step's
 * effects exist before the next step runs. serverGet and serverCall go around the app. They open
 * their own session with the backend stub over OkHttp and return the raw response body, so tests
 * can check what the server holds after a UI step.
 */
package ru.galvarix.rbt.view.activity;

import static ru.galvarix.rbt.AppTestSupport.click;
import static ru.galvarix.rbt.AppTestSupport.clickText;
import static ru.galvarix.rbt.AppTestSupport.findShown;
import static ru.galvarix.rbt.AppTestSupport.root;
import static ru.galvarix.rbt.AppTestSupport.settle;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import org.json.JSONObject;

import ru.galvarix.rbt.AppTestSupport;
import ru.galvarix.rbt.R;
import stubs.backend.BackendStub;

/** Steps the account and billing job tests share: the cabinet tab, typing, the login form. */
final class JobSteps {
    /**
     * Holds only static helpers and is never instantiated.
     */
    private JobSteps() {
    }

    static void openCabinet(Activity activity) throws InterruptedException {
        // Finds the tab by its visible label, so this breaks if that label text changes.
        clickText(root(activity), "Кабинет");
    }

    /** Types into the shown view with this id (its watchers run as for typing). */
    static void type(Activity activity, int id, String text) {
        // Unlike clickId, the lookup result is not checked, so an id that is not shown ends the
        // test at setText with a NullPointerException.
        TextView view = findShown(root(activity), id);
        view.setText(text);
    }

    static void clickId(Activity activity, int id) throws InterruptedException {
        View view = findShown(root(activity), id);
        if (view == null) {
            // The message names the resource entry, so a failure says which view was missing
            // rather than giving a bare number.
            throw new AssertionError("not shown: " + activity.getResources().getResourceEntryName(id));
        }
        // A clickable view with no listener still acts inside its own performClick, so it takes
        // the else branch. Views with a listener, and views that are not clickable at all, go
        // through AppTestSupport.click.
        if (view.hasOnClickListeners() || !view.isClickable()) {
            click(view);
        } else {
            AppTestSupport.requireTappable(view);
            view.performClick();  // a check box toggles itself
            // Lets the toggle's consequences run before the caller's next step.
            settle();
        }
    }

    /** A finger down and up on the view (switches act on the touch); then settles. */
    static void touch(View view) throws InterruptedException {
        long now = SystemClock.uptimeMillis();
        // Both events carry the same time. The coordinates (1, 1) are in the view's own space, so
        // the touch lands just inside its top-left corner.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        settle();
    }

    /** Cabinet → login hint → the login form filled and sent. Phone without the leading 7. */
    static void logIn(Activity activity, String phone, String password) throws InterruptedException {
        // The steps must run in this order: the hint on the cabinet opens the form that the phone
        // and password fields belong to.
        openCabinet(activity);
        clickId(activity, R.id.cabinet_hint_color);
        type(activity, R.id.user_phone, phone);
        type(activity, R.id.user_password, password);
        clickId(activity, R.id.action_login);
    }

    /** What the stand-in holds: GET of the api path in a session of its own for the account. */
    static String serverGet(BackendStub backend, String msisdn, String password, String path) throws Exception {
        return serverCall(backend, msisdn, password, "GET", path);
    }

    /** A body-less request (GET, DELETE) to the api path in a session of its own for the account. */
    static String serverCall(BackendStub backend, String msisdn, String password, String method, String path) throws Exception {
        OkHttpClient client = new OkHttpClient();
        // The stub listens on loopback at its own port, and every api path is resolved under
        // igapi2/.
        String base = "http://127.0.0.1:" + backend.port() + "/igapi2/";
        // The JSON is built by concatenation without escaping, so msisdn and password must not
        // contain quotes or backslashes.
        String credentials = "{\"credentials\":{\"msisdn\":{\"value\":\"" + msisdn + "\"},\"password\":\"" + password + "\"}}";
        String session = client.newCall(new Request.Builder().url(base + "session/login")
                .post(RequestBody.create(MediaType.parse("application/json"), credentials)).build()).execute().body().string();
        // A refused login has no session object, so getJSONObject throws JSONException and the
        // test fails here.
        String id = new JSONObject(session).getJSONObject("session").getString("id");
        // The fresh session id goes in x-session-id. This session is separate from the one the app
        // stores, so the call leaves the app's login untouched.
        return client.newCall(new Request.Builder().url(base + path).header("x-session-id", id).method(method, null).build())
                .execute().body().string();
    }
}
