/*
 * Injects AuthorizationFragment's loginUseCase. injectMembers first runs the injector for the
 * Fragment supertype, then sets the field from the Login provider, calling get() once per
 * injection.
 */
package ru.galvarix.rbt.view.activity.frag.authorization;

import android.support.v4.app.Fragment;

import dagger.MembersInjector;

import javax.inject.Provider;

import ru.galvarix.domain.interactor.Login;

public final class AuthorizationFragment_MembersInjector implements MembersInjector<AuthorizationFragment> {
  private final MembersInjector<Fragment> supertypeInjector;
  private final Provider<Login> loginUseCaseProvider;

  public AuthorizationFragment_MembersInjector(
      MembersInjector<Fragment> supertypeInjector, Provider<Login> loginUseCaseProvider) {  
    // These asserts act only when Java assertions are enabled; otherwise null arguments are stored
    // as given.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;  
    assert loginUseCaseProvider != null;
    this.loginUseCaseProvider = loginUseCaseProvider;
  }

  @Override
  public void injectMembers(AuthorizationFragment instance) {
    // A null fragment fails with a NullPointerException before any injection runs.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    supertypeInjector.injectMembers(instance);
    instance.loginUseCase = loginUseCaseProvider.get();
  }

  /**
   * Static factory with the same effect as calling the constructor.
   */
  public static MembersInjector<AuthorizationFragment> create(
      MembersInjector<Fragment> supertypeInjector, Provider<Login> loginUseCaseProvider) {  
    return new AuthorizationFragment_MembersInjector(supertypeInjector, loginUseCaseProvider);
  }
}
