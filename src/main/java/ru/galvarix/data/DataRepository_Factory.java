/*
 * Builds each DataRepository in two steps: it calls the constructor with a Context from the
 * provider, then has the members injector fill the mapper fields.
 */
package ru.galvarix.data;

import android.content.Context;

import dagger.MembersInjector;
import dagger.internal.Factory;

import javax.inject.Provider;

public final class DataRepository_Factory implements Factory<DataRepository> {
  private final MembersInjector<DataRepository> membersInjector;
  private final Provider<Context> contextProvider;

  public DataRepository_Factory(
      MembersInjector<DataRepository> membersInjector, Provider<Context> contextProvider) {
    assert membersInjector != null;
    this.membersInjector = membersInjector;
    assert contextProvider != null;
    this.contextProvider = contextProvider;
  }

  @Override
  public DataRepository get() {
    // get returns the instance only after injectMembers, so no caller receives a repository whose
    // mapper fields are still null.
    DataRepository instance = new DataRepository(contextProvider.get());
    membersInjector.injectMembers(instance);
    return instance;
  }

  public static Factory<DataRepository> create(
      MembersInjector<DataRepository> membersInjector, Provider<Context> contextProvider) {
    return new DataRepository_Factory(membersInjector, contextProvider);
  }
}
