/*
 * Injects four domain use cases into a RegistrationFragment, one field per provider, after a
 * supertype injector has handled the Fragment base class. The constructor stores the providers,
 * and each injectMembers call asks every provider for a value and writes it straight into the
 * instance's fields. create is a static factory that takes the same arguments and returns the same
 * result as calling the constructor.
 */
package ru.galvarix.rbt.view.activity.frag.authorization;

import android.support.v4.app.Fragment;

import dagger.MembersInjector;

import javax.inject.Provider;

import ru.galvarix.domain.interactor.GetCaptcha;
import ru.galvarix.domain.interactor.GetServiceStatusByPhone;
import ru.galvarix.domain.interactor.RecoverPassword;
import ru.galvarix.domain.interactor.Subscribe;

public final class RegistrationFragment_MembersInjector
    implements MembersInjector<RegistrationFragment> {
  private final MembersInjector<Fragment> supertypeInjector;

  private final Provider<GetCaptcha> getCaptchaProvider;

  private final Provider<Subscribe> subscribeProvider;

  private final Provider<GetServiceStatusByPhone> getServiceStatusProvider;

  private final Provider<RecoverPassword> recoverPasswordProvider;

  public RegistrationFragment_MembersInjector(
      MembersInjector<Fragment> supertypeInjector,
      Provider<GetCaptcha> getCaptchaProvider,
      Provider<Subscribe> subscribeProvider,
      Provider<GetServiceStatusByPhone> getServiceStatusProvider,
      Provider<RecoverPassword> recoverPasswordProvider) {
    // These asserts run only when JVM assertions are enabled; otherwise a null provider is stored
    // and fails later, at its get call inside injectMembers.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert getCaptchaProvider != null;
    this.getCaptchaProvider = getCaptchaProvider;
    assert subscribeProvider != null;
    this.subscribeProvider = subscribeProvider;
    assert getServiceStatusProvider != null;
    this.getServiceStatusProvider = getServiceStatusProvider;
    assert recoverPasswordProvider != null;
    this.recoverPasswordProvider = recoverPasswordProvider;
  }

  @Override
  public void injectMembers(RegistrationFragment instance) {
    // A null target is rejected before any provider is asked for a value, so nothing is created
    // for it.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // The base class is injected first, so its fields are in place before this subclass's fields
    // are assigned.
    supertypeInjector.injectMembers(instance);
    instance.getCaptcha = getCaptchaProvider.get();
    instance.subscribe = subscribeProvider.get();
    instance.getServiceStatus = getServiceStatusProvider.get();
    instance.recoverPassword = recoverPasswordProvider.get();
  }

  /**
   * Static entry point matching the constructor's parameters one for one.
   */
  public static MembersInjector<RegistrationFragment> create(
      MembersInjector<Fragment> supertypeInjector,
      Provider<GetCaptcha> getCaptchaProvider,
      Provider<Subscribe> subscribeProvider,
      Provider<GetServiceStatusByPhone> getServiceStatusProvider,
      Provider<RecoverPassword> recoverPasswordProvider) {
    return new RegistrationFragment_MembersInjector(
        supertypeInjector,
        getCaptchaProvider,
        subscribeProvider,
        getServiceStatusProvider,
        recoverPasswordProvider);
  }
}
