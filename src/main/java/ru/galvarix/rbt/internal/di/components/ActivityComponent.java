package ru.galvarix.rbt.internal.di.components;

import android.app.Activity;

import dagger.Component;

import ru.galvarix.rbt.internal.di.PerActivity;
import ru.galvarix.rbt.internal.di.modules.ActivityModule;

/**
 * A base component upon which fragment's components may depend.
 * Activity-level components should extend this component.
 *
 * Subtypes of ActivityComponent should be decorated with annotation:
 * {@link PerActivity}
 * {@link dagger.Component#modules()}
 * 
 */
@PerActivity
@Component(dependencies = ApplicationComponent.class,
        modules = ActivityModule.class)
public interface ActivityComponent {
  /**
   * Exposes the activity so dependent components and the graph can inject it.
   */
  Activity activity();
}
