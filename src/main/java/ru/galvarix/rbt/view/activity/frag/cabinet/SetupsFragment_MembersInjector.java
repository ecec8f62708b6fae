/*
 * Dagger members injector for SetupsFragment. injectMembers runs the Fragment supertype injector
 * first and then sets the deleteSetup field from its provider, calling the provider once per
 * injection. create builds an injector from these two collaborators.
 */
package ru.galvarix.rbt.view.activity.frag.cabinet;

import android.support.v4.app.Fragment;

import dagger.MembersInjector;

import javax.inject.Provider;

import ru.galvarix.domain.interactor.DeleteSetup;

public final class SetupsFragment_MembersInjector implements MembersInjector<SetupsFragment> {
  private final MembersInjector<Fragment> supertypeInjector;
  private final Provider<DeleteSetup> deleteSetupProvider;

  public SetupsFragment_MembersInjector(MembersInjector<Fragment> supertypeInjector,
      Provider<DeleteSetup> deleteSetupProvider) {
    // These asserts run only when the JVM has assertions enabled. Otherwise null arguments are
    // stored.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert deleteSetupProvider != null;
    this.deleteSetupProvider = deleteSetupProvider;
  }

  @Override
  public void injectMembers(SetupsFragment instance) {
    // A null instance fails here at once, before any injector runs.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Supertype members are injected before this class's own field.
    supertypeInjector.injectMembers(instance);
    instance.deleteSetup = deleteSetupProvider.get();
  }

  public static MembersInjector<SetupsFragment> create(MembersInjector<Fragment> supertypeInjector,
      Provider<DeleteSetup> deleteSetupProvider) {
    return new SetupsFragment_MembersInjector(supertypeInjector, deleteSetupProvider);
  }
}
