/*
 * Dagger members injector for SetupFragment: runs the Fragment supertype injector first, then sets
 * the createSetup field from its provider. The create factory builds an injector from the same
 * pair of dependencies.
 */
package ru.galvarix.rbt.view.activity.frag.cabinet;

import android.support.v4.app.Fragment;

import dagger.MembersInjector;

import javax.inject.Provider;

import ru.galvarix.domain.interactor.CreateSetup;

public final class SetupFragment_MembersInjector implements MembersInjector<SetupFragment> {
  private final MembersInjector<Fragment> supertypeInjector;
  private final Provider<CreateSetup> createSetupProvider;

  public SetupFragment_MembersInjector(
      MembersInjector<Fragment> supertypeInjector, Provider<CreateSetup> createSetupProvider) {  
    // Java assertions run only when enabled, so a null dependency may otherwise surface later in
    // injectMembers.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert createSetupProvider != null;
    this.createSetupProvider = createSetupProvider;
  }

  @Override
  public void injectMembers(SetupFragment instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Supertype injection runs before the fragment's own field is set.
    supertypeInjector.injectMembers(instance);
    // Takes a fresh value from the provider on each injection; whether it is shared depends on the
    // provider's scope.
    instance.createSetup = createSetupProvider.get();
  }

  public static MembersInjector<SetupFragment> create(
      MembersInjector<Fragment> supertypeInjector, Provider<CreateSetup> createSetupProvider) {  
    return new SetupFragment_MembersInjector(supertypeInjector, createSetupProvider);
  }
}
