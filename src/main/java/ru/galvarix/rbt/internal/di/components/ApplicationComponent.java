/*
 * Singleton Dagger component built from ApplicationModule. It injects BaseActivity and exposes the
 * context, both executors and both repositories, so activity-scoped components that depend on it
 * can reuse them.
 */
package ru.galvarix.rbt.internal.di.components;

import android.content.Context;

import dagger.Component;

import javax.inject.Singleton;

import ru.galvarix.domain.executor.PostExecutionThread;
import ru.galvarix.domain.executor.ThreadExecutor;
import ru.galvarix.domain.repository.ContactsRepository;
import ru.galvarix.domain.repository.RBTRepository;
import ru.galvarix.rbt.internal.di.modules.ApplicationModule;
import ru.galvarix.rbt.view.activity.BaseActivity;

/**
 * A component whose lifetime is the life of the application.
 * 
 */
@Singleton
@Component(modules = {ApplicationModule.class})
public interface ApplicationComponent {
    void inject(BaseActivity baseActivity);

    // Exposed to sub-graphs.
    Context context();

    // Dependent components see only bindings exposed by provision methods like these. If one is
    // dropped, RBTComponent and ContactsComponent can no longer inject that type.
    ThreadExecutor threadExecutor();

    PostExecutionThread postExecutionThread();

    RBTRepository rbtRepository();

    ContactsRepository contactsRepository();
}
