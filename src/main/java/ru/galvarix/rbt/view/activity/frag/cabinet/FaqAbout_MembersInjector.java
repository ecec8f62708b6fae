/*
 * Fills FaqAbout's injectable field for Dagger. injectMembers first runs the injector for the
 * Fragment supertype, then asks logoutProvider for a Logout and assigns it to the package-private
 * logout field. The provider is asked on each injectMembers call, so whether fragments share a
 * Logout depends on how that provider is scoped.
 */
package ru.galvarix.rbt.view.activity.frag.cabinet;

import android.support.v4.app.Fragment;

import dagger.MembersInjector;

import javax.inject.Provider;

import ru.galvarix.domain.interactor.Logout;

public final class FaqAbout_MembersInjector implements MembersInjector<FaqAbout> {
  private final MembersInjector<Fragment> supertypeInjector;
  private final Provider<Logout> logoutProvider;

  public FaqAbout_MembersInjector(
      MembersInjector<Fragment> supertypeInjector, Provider<Logout> logoutProvider) {
    // These checks run only when Java assertions are enabled; otherwise null arguments are stored
    // as they are.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert logoutProvider != null;
    this.logoutProvider = logoutProvider;
  }

  @Override
  public void injectMembers(FaqAbout instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // The supertype injector runs before this class's own field is set.
    supertypeInjector.injectMembers(instance);
    instance.logout = logoutProvider.get();
  }

  public static MembersInjector<FaqAbout> create(
      MembersInjector<Fragment> supertypeInjector, Provider<Logout> logoutProvider) {
    return new FaqAbout_MembersInjector(supertypeInjector, logoutProvider);
  }
}
