/*
 * Holds the activity given at construction and offers it to component graphs as a per-activity
 * object.
 */
package ru.galvarix.rbt.internal.di.modules;

import android.app.Activity;

import dagger.Module;
import dagger.Provides;

import ru.galvarix.rbt.internal.di.PerActivity;

/**
 * Provides the activity to the activity-scoped components.
 */
@Module
public class ActivityModule {
    private final Activity activity;

    public ActivityModule(Activity activity) {
        this.activity = activity;
    }

    /**
     * Returns the same activity on each call. A null activity is accepted here, but
     * ActivityModule_ActivityFactory rejects it when it calls this method.
     */
    @Provides @PerActivity Activity activity() {
        return this.activity;
    }
}
