/*
 * Fills FaqServicesFragment's injectable field for Dagger. injectMembers checks for a null
 * instance, runs the Fragment supertype injector, and then assigns a Logout from logoutProvider to
 * the package-private logout field. The provider is queried on every call, so its scoping decides
 * whether fragments share one Logout.
 */
package ru.galvarix.rbt.view.activity.frag.cabinet;

import android.support.v4.app.Fragment;

import dagger.MembersInjector;

import javax.inject.Provider;

import ru.galvarix.domain.interactor.Logout;

public final class FaqServicesFragment_MembersInjector
    implements MembersInjector<FaqServicesFragment> {
  private final MembersInjector<Fragment> supertypeInjector;
  private final Provider<Logout> logoutProvider;

  public FaqServicesFragment_MembersInjector(
      MembersInjector<Fragment> supertypeInjector, Provider<Logout> logoutProvider) {
    // These checks run only when Java assertions are enabled, so in other builds null arguments
    // are accepted here.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert logoutProvider != null;
    this.logoutProvider = logoutProvider;
  }

  @Override
  public void injectMembers(FaqServicesFragment instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // The supertype's members are injected before this class's own field.
    supertypeInjector.injectMembers(instance);
    instance.logout = logoutProvider.get();
  }

  public static MembersInjector<FaqServicesFragment> create(
      MembersInjector<Fragment> supertypeInjector, Provider<Logout> logoutProvider) {
    return new FaqServicesFragment_MembersInjector(supertypeInjector, logoutProvider);
  }
}
