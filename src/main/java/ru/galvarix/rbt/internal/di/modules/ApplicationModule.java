/*
 * Supplies the application-lifetime objects: the application as the Context, a JobExecutor for
 * background work, a UIThread for result delivery, and one DataRepository exposed as both
 * repository interfaces. DaggerApplicationComponent wraps every method in a scoped provider, so
 * each object is created once.
 */
package ru.galvarix.rbt.internal.di.modules;

import android.content.Context;

import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;

import ru.galvarix.data.DataRepository;
import ru.galvarix.domain.executor.PostExecutionThread;
import ru.galvarix.domain.executor.ThreadExecutor;
import ru.galvarix.domain.repository.ContactsRepository;
import ru.galvarix.domain.repository.RBTRepository;
import ru.galvarix.rbt.JobExecutor;
import ru.galvarix.rbt.RBTApplication;
import ru.galvarix.rbt.UIThread;

/**
 * Objects that live as long as the application.
 */
@Module
public class ApplicationModule {
    private final RBTApplication application;

    public ApplicationModule(RBTApplication application) {
        this.application = application;
    }

    /**
     * Returns the application itself rather than an activity, so the context outlives any single
     * screen.
     */
    @Provides @Singleton Context provideApplicationContext() {
        return application;
    }

    @Provides @Singleton ThreadExecutor provideThreadExecutor() {
        return new JobExecutor();
    }

    @Provides @Singleton PostExecutionThread providePostExecutionThread() {
        return new UIThread();
    }

    /**
     * Returns the injected DataRepository unchanged, typed as RBTRepository.
     * provideContactsRepository below does the same, so both interfaces point at one object.
     */
    @Provides @Singleton RBTRepository provideUserRepository(DataRepository dataRepository) {
        return dataRepository;
    }

    @Provides @Singleton ContactsRepository provideContactsRepository(DataRepository dataRepository) {
        return dataRepository;
    }
}
