/*
 * Sets CabinetFragment's logout field from a provider after the supertype injector has handled the
 * Fragment base class; a null instance is rejected with a NullPointerException, and create is a
 * static factory equal to the constructor.
 */
package ru.galvarix.rbt.view.activity.frag.cabinet;

import android.support.v4.app.Fragment;

import dagger.MembersInjector;

import javax.inject.Provider;

import ru.galvarix.domain.interactor.Logout;

public final class CabinetFragment_MembersInjector
    implements MembersInjector<CabinetFragment> {
  private final MembersInjector<Fragment> supertypeInjector;

  private final Provider<Logout> logoutProvider;

  public CabinetFragment_MembersInjector(
      MembersInjector<Fragment> supertypeInjector, Provider<Logout> logoutProvider) {
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert logoutProvider != null;
    this.logoutProvider = logoutProvider;
  }

  @Override
  public void injectMembers(CabinetFragment instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Base-class injection runs first so the subclass field is assigned last.
    supertypeInjector.injectMembers(instance);
    instance.logout = logoutProvider.get();
  }

  public static MembersInjector<CabinetFragment> create(
      MembersInjector<Fragment> supertypeInjector, Provider<Logout> logoutProvider) {
    return new CabinetFragment_MembersInjector(supertypeInjector, logoutProvider);
  }
}
