/*
 * Injects a MelodySettingsFragment by first running the Fragment supertype injector and then
 * setting accountServices from the provider, which is asked again on each injectMembers call.
 * create is a static factory around the constructor.
 */
package ru.galvarix.rbt.view.activity.frag.cabinet;

import android.support.v4.app.Fragment;

import dagger.MembersInjector;

import javax.inject.Provider;

import ru.galvarix.domain.interactor.AccountServices;

public final class MelodySettingsFragment_MembersInjector implements MembersInjector<MelodySettingsFragment> {
  private final MembersInjector<Fragment> supertypeInjector;
  private final Provider<AccountServices> accountServicesProvider;

  public MelodySettingsFragment_MembersInjector(
      MembersInjector<Fragment> supertypeInjector,
      Provider<AccountServices> accountServicesProvider) {
    // These checks run only when Java assertions are enabled; otherwise null arguments are stored
    // unchecked.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert accountServicesProvider != null;
    this.accountServicesProvider = accountServicesProvider;
  }

  @Override
  public void injectMembers(MelodySettingsFragment instance) {
    // A null instance is rejected before either injector or the provider is touched.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    supertypeInjector.injectMembers(instance);
    instance.accountServices = accountServicesProvider.get();
  }

  public static MembersInjector<MelodySettingsFragment> create(
      MembersInjector<Fragment> supertypeInjector,
      Provider<AccountServices> accountServicesProvider) {
    return new MelodySettingsFragment_MembersInjector(supertypeInjector, accountServicesProvider);
  }
}
