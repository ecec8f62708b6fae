/*
 * Injects RefuseServiceFragment's UnSubscribeService field from its provider after running the
 * Fragment supertype injector. A null instance throws NullPointerException before anything is set.
 * get() is called on each injection. The constructor's null checks are asserts and run only with
 * assertions enabled, and create wraps the constructor.
 */
package ru.galvarix.rbt.view.activity.frag.cabinet;

import android.support.v4.app.Fragment;

import dagger.MembersInjector;

import javax.inject.Provider;

import ru.galvarix.domain.interactor.UnSubscribeService;

public final class RefuseServiceFragment_MembersInjector implements MembersInjector<RefuseServiceFragment> {
  private final MembersInjector<Fragment> supertypeInjector;
  private final Provider<UnSubscribeService> unSubscribeServiceProvider;

  public RefuseServiceFragment_MembersInjector(
      MembersInjector<Fragment> supertypeInjector,
      Provider<UnSubscribeService> unSubscribeServiceProvider) {
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert unSubscribeServiceProvider != null;
    this.unSubscribeServiceProvider = unSubscribeServiceProvider;
  }

  @Override
  public void injectMembers(RefuseServiceFragment instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    supertypeInjector.injectMembers(instance);
    instance.unSubscribeService = unSubscribeServiceProvider.get();
  }

  public static MembersInjector<RefuseServiceFragment> create(
      MembersInjector<Fragment> supertypeInjector,
      Provider<UnSubscribeService> unSubscribeServiceProvider) {
    return new RefuseServiceFragment_MembersInjector(supertypeInjector, unSubscribeServiceProvider);
  }
}
