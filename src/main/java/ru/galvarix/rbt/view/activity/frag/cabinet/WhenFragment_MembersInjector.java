/*
 * Dagger member injector for WhenFragment: it runs the Fragment injector first, then fills
 * editSetup from its provider.
 */
package ru.galvarix.rbt.view.activity.frag.cabinet;

import android.support.v4.app.Fragment;

import dagger.MembersInjector;

import javax.inject.Provider;

import ru.galvarix.domain.interactor.EditSetup;

public final class WhenFragment_MembersInjector implements MembersInjector<WhenFragment> {
  private final MembersInjector<Fragment> supertypeInjector;
  private final Provider<EditSetup> editSetupProvider;

  public WhenFragment_MembersInjector(MembersInjector<Fragment> supertypeInjector,
      Provider<EditSetup> editSetupProvider) {
    // These checks run only when assertions are enabled.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert editSetupProvider != null;
    this.editSetupProvider = editSetupProvider;
  }

  @Override
  public void injectMembers(WhenFragment instance) {
    // A null instance is rejected before any injection starts.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Supertype members are injected before this class's own field.
    supertypeInjector.injectMembers(instance);
    instance.editSetup = editSetupProvider.get();
  }

  public static MembersInjector<WhenFragment> create(
      MembersInjector<Fragment> supertypeInjector, Provider<EditSetup> editSetupProvider) {
    return new WhenFragment_MembersInjector(supertypeInjector, editSetupProvider);
  }
}
