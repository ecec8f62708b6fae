/*
 * Builds the application-wide dependency graph once in onCreate and sends analytics event hits
 * through one lazily made Tracker. Activities reach the graph through getApplicationComponent,
 * which returns null if it is called before onCreate has run. The public sendGAEvent overloads
 * turn string resource ids into text with getString. All of them end in the private overload,
 * which builds the hit map and sends it.
 */
package ru.galvarix.rbt;

import android.app.Application;

import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

import ru.galvarix.rbt.internal.di.components.ApplicationComponent;
import ru.galvarix.rbt.internal.di.components.DaggerApplicationComponent;
import ru.galvarix.rbt.internal.di.modules.ApplicationModule;

/**
 * The application: builds the application-wide component and sends the analytics events.
 */
public class RBTApplication extends Application {
    private ApplicationComponent applicationComponent;
    private Tracker tracker;

    @Override
    public void onCreate() {
        super.onCreate();
        applicationComponent = DaggerApplicationComponent.builder()
                .applicationModule(new ApplicationModule(this))
                .build();
    }

    public ApplicationComponent getApplicationComponent() {
        return applicationComponent;
    }

    /**
     * Synchronized so that two threads calling at once cannot each create a Tracker; after the
     * first call the same instance is always returned.
     */
    public synchronized Tracker getDefaultTracker() {
        if (tracker == null) {
            tracker = new Tracker();
        }
        return tracker;
    }

    public void sendGAEvent(int category, int action, int label) {
        // An id that names no string resource makes getString throw before any hit is built.
        sendGAEvent(getString(category), getString(action), getString(label), null);
    }

    /**
     * Takes the action as ready text rather than as a resource id, for actions built at run time.
     */
    public void sendGAEvent(int category, String action, int label) {
        sendGAEvent(getString(category), action, getString(label), null);
    }

    /**
     * The long is boxed to a non-null Long, so only this overload adds a value to the hit.
     */
    public void sendGAEvent(int category, int action, int label, long value) {
        sendGAEvent(getString(category), getString(action), getString(label), value);
    }

    /**
     * One event hit: category, action, label and an optional value.
     */
    private void sendGAEvent(String category, String action, String label, Long value) {
        Map<String, String> hit = new HashMap<>();
        hit.put("&t", "event");
        hit.put("&ec", category);
        hit.put("&ea", action);
        hit.put("&el", label);
        // A null value leaves the &ev key out of the map entirely rather than sending an empty
        // value.
        if (value != null) {
            hit.put("&ev", String.valueOf(value));
        }
        getDefaultTracker().send(hit);
    }
}
