/*
 * Fills FaqFragment's injectable field for Dagger. injectMembers rejects a null instance, runs the
 * Fragment supertype injector, then assigns a Logout taken from logoutProvider to the
 * package-private logout field. The provider is asked again on every call, so its scoping decides
 * whether instances share a Logout.
 */
package ru.galvarix.rbt.view.activity.frag.cabinet;

import android.support.v4.app.Fragment;

import dagger.MembersInjector;

import javax.inject.Provider;

import ru.galvarix.domain.interactor.Logout;

public final class FaqFragment_MembersInjector implements MembersInjector<FaqFragment> {
  private final MembersInjector<Fragment> supertypeInjector;
  private final Provider<Logout> logoutProvider;

  public FaqFragment_MembersInjector(
      MembersInjector<Fragment> supertypeInjector, Provider<Logout> logoutProvider) {
    // These checks run only when Java assertions are enabled, so in other builds a null provider
    // is stored and fails later in injectMembers.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert logoutProvider != null;
    this.logoutProvider = logoutProvider;
  }

  @Override
  public void injectMembers(FaqFragment instance) {
    // A null instance fails at once with a NullPointerException rather than partway through
    // injection.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    supertypeInjector.injectMembers(instance);
    instance.logout = logoutProvider.get();
  }

  public static MembersInjector<FaqFragment> create(
      MembersInjector<Fragment> supertypeInjector, Provider<Logout> logoutProvider) {
    return new FaqFragment_MembersInjector(supertypeInjector, logoutProvider);
  }
}
