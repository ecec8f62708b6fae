/*
 * Fetches the application component from RBTApplication and injects the navigator as part of
 * onCreate.
 */
package ru.galvarix.rbt.view.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import javax.inject.Inject;

import ru.galvarix.rbt.RBTApplication;
import ru.galvarix.rbt.internal.di.components.ApplicationComponent;
import ru.galvarix.rbt.internal.di.modules.ActivityModule;
import ru.galvarix.rbt.navigator.Navigator;

/**
 * Base of the app's activities: injected from the application component when created.
 */
public abstract class BaseActivity extends AppCompatActivity {

    @Inject Navigator navigator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, so the navigator is still null during that call. A subclass
        // that calls super.onCreate first can use it afterwards.
        getApplicationComponent().inject(this);
    }

    protected ApplicationComponent getApplicationComponent() {
        // Casts getApplication, so the app must run with RBTApplication as its application class
        // or this throws ClassCastException.
        return ((RBTApplication) getApplication()).getApplicationComponent();
    }

    /**
     * Makes a new ActivityModule on every call, each holding this activity.
     */
    protected ActivityModule getActivityModule() {
        return new ActivityModule(this);
    }
}
