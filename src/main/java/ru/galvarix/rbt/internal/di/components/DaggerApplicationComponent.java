/*
 * Assembles the application-wide object graph from ApplicationModule and hands its objects out
 * through the ApplicationComponent accessors. initialize wires the providers in dependency order:
 * first the context and thread providers, then the DataRepository, built from its mappers and the
 * context, then the two repository interfaces. Scoped providers cache their first result, so each
 * accessor returns one instance for the life of the component. The component can only be made
 * through Builder, which refuses a missing module.
 */
package ru.galvarix.rbt.internal.di.components;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;

import dagger.MembersInjector;
import dagger.internal.MembersInjectors;
import dagger.internal.ScopedProvider;

import javax.inject.Provider;

import ru.galvarix.data.DataRepository;
import ru.galvarix.data.DataRepository_Factory;
import ru.galvarix.data.DataRepository_MembersInjector;
import ru.galvarix.data.mapper.BranchSongsMapper_Factory;
import ru.galvarix.data.mapper.BranchesEntityMapper_Factory;
import ru.galvarix.data.mapper.ChannelsEntityMapper_Factory;
import ru.galvarix.data.mapper.MelodyChildEntityMapper_Factory;
import ru.galvarix.data.mapper.MelodyEntityMapper_Factory;
import ru.galvarix.data.mapper.MusicBoxesEntityMapper_Factory;
import ru.galvarix.data.mapper.ServicesEntityMapper_Factory;
import ru.galvarix.data.mapper.ToolbarItemEntityMapper_Factory;
import ru.galvarix.domain.executor.PostExecutionThread;
import ru.galvarix.domain.executor.ThreadExecutor;
import ru.galvarix.domain.repository.ContactsRepository;
import ru.galvarix.domain.repository.RBTRepository;
import ru.galvarix.rbt.internal.di.modules.ApplicationModule;
import ru.galvarix.rbt.internal.di.modules.ApplicationModule_ProvideApplicationContextFactory;
import ru.galvarix.rbt.internal.di.modules.ApplicationModule_ProvideContactsRepositoryFactory;
import ru.galvarix.rbt.internal.di.modules.ApplicationModule_ProvidePostExecutionThreadFactory;
import ru.galvarix.rbt.internal.di.modules.ApplicationModule_ProvideThreadExecutorFactory;
import ru.galvarix.rbt.internal.di.modules.ApplicationModule_ProvideUserRepositoryFactory;
import ru.galvarix.rbt.navigator.Navigator_Factory;
import ru.galvarix.rbt.view.activity.BaseActivity;
import ru.galvarix.rbt.view.activity.BaseActivity_MembersInjector;

/**
 * The application-wide graph: context, threads and the one DataRepository behind both
 * repository interfaces, each made once.
 */
public final class DaggerApplicationComponent implements ApplicationComponent {
  private MembersInjector<BaseActivity> baseActivityMembersInjector;
  private Provider<Context> provideApplicationContextProvider;
  private Provider<ThreadExecutor> provideThreadExecutorProvider;
  private Provider<PostExecutionThread> providePostExecutionThreadProvider;
  private MembersInjector<DataRepository> dataRepositoryMembersInjector;
  private Provider<DataRepository> dataRepositoryProvider;
  private Provider<RBTRepository> provideUserRepositoryProvider;
  private Provider<ContactsRepository> provideContactsRepositoryProvider;

  private DaggerApplicationComponent(Builder builder) {
    assert builder != null;
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  private void initialize(final Builder builder) {
    // Navigator_Factory is not wrapped in a scoped provider, so each inject call gives the
    // activity a new Navigator. The AppCompatActivity supertype injector does nothing.
    this.baseActivityMembersInjector = BaseActivity_MembersInjector.create(MembersInjectors.<AppCompatActivity>noOp(), Navigator_Factory.create());
    this.provideApplicationContextProvider = ScopedProvider.create(ApplicationModule_ProvideApplicationContextFactory.create(builder.applicationModule));
    this.provideThreadExecutorProvider = ScopedProvider.create(ApplicationModule_ProvideThreadExecutorFactory.create(builder.applicationModule));
    this.providePostExecutionThreadProvider = ScopedProvider.create(ApplicationModule_ProvidePostExecutionThreadFactory.create(builder.applicationModule));
    // The mapper factories are unscoped, so they are asked each time the repository's members are
    // injected. Because the repository provider below is scoped, that happens once.
    this.dataRepositoryMembersInjector = DataRepository_MembersInjector.create(ToolbarItemEntityMapper_Factory.create(), BranchesEntityMapper_Factory.create(), BranchSongsMapper_Factory.create(), MusicBoxesEntityMapper_Factory.create(), MelodyEntityMapper_Factory.create(), MelodyChildEntityMapper_Factory.create(), ChannelsEntityMapper_Factory.create(), ServicesEntityMapper_Factory.create());
    // Must come after the context provider and the mapper injector are assigned, because the
    // factory keeps the references it is given. If the order changed, it would receive nulls.
    this.dataRepositoryProvider = ScopedProvider.create(DataRepository_Factory.create(dataRepositoryMembersInjector, provideApplicationContextProvider));
    // Both repository providers share dataRepositoryProvider, so rbtRepository() and
    // contactsRepository() return the same object.
    this.provideUserRepositoryProvider = ScopedProvider.create(ApplicationModule_ProvideUserRepositoryFactory.create(builder.applicationModule, dataRepositoryProvider));
    this.provideContactsRepositoryProvider = ScopedProvider.create(ApplicationModule_ProvideContactsRepositoryFactory.create(builder.applicationModule, dataRepositoryProvider));
  }

  @Override
  public void inject(BaseActivity baseActivity) {
    // The injector is typed to BaseActivity, so only the navigator is filled even when a subclass
    // is passed in. Fields declared in a subclass need their own component, as TestActivity does.
    baseActivityMembersInjector.injectMembers(baseActivity);
  }

  @Override
  public Context context() {
    // The first call creates the context and caches it; later calls return the cached instance.
    return provideApplicationContextProvider.get();
  }

  @Override
  public ThreadExecutor threadExecutor() {
    return provideThreadExecutorProvider.get();
  }

  @Override
  public PostExecutionThread postExecutionThread() {
    return providePostExecutionThreadProvider.get();
  }

  @Override
  public RBTRepository rbtRepository() {
    return provideUserRepositoryProvider.get();
  }

  @Override
  public ContactsRepository contactsRepository() {
    return provideContactsRepositoryProvider.get();
  }

  /**
   * Holds the module until build. build throws IllegalStateException if applicationModule was
   * never set.
   */
  public static final class Builder {
    private ApplicationModule applicationModule;

    private Builder() {
    }

    public ApplicationComponent build() {
      if (applicationModule == null) {
        throw new IllegalStateException("applicationModule must be set");
      }
      return new DaggerApplicationComponent(this);
    }

    /**
     * Rejects null at once with NullPointerException, so build only finds the module missing if
     * this was never called. A second call replaces the first module.
     */
    public Builder applicationModule(ApplicationModule applicationModule) {
      if (applicationModule == null) {
        throw new NullPointerException("applicationModule");
      }
      this.applicationModule = applicationModule;
      return this;
    }
  }
}
