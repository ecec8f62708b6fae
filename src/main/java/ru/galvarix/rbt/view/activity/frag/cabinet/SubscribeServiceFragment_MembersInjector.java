/*
 * Fills the injectable fields of a SubscribeServiceFragment. injectMembers first runs the injector
 * for the Fragment supertype and then sets subscribeService, so superclass fields are filled
 * before the subclass field. The provider's get is called on every injection, so whether each
 * fragment gets a shared or a new service is decided by that provider. The create factory only
 * passes both collaborators to the constructor, which stores them.
 */
package ru.galvarix.rbt.view.activity.frag.cabinet;

import android.support.v4.app.Fragment;

import dagger.MembersInjector;

import javax.inject.Provider;

import ru.galvarix.domain.interactor.SubscribeService;

public final class SubscribeServiceFragment_MembersInjector implements MembersInjector<SubscribeServiceFragment> {
  
  private final MembersInjector<Fragment> supertypeInjector;
  private final Provider<SubscribeService> subscribeServiceProvider;
  
  public SubscribeServiceFragment_MembersInjector(MembersInjector<Fragment> supertypeInjector,
      Provider<SubscribeService> subscribeServiceProvider) {  
                                                              // These asserts only check anything when JVM
                                                              // assertions are enabled. Otherwise a null
                                                              // collaborator is accepted here and only fails
                                                              // later, when injectMembers uses it.
                                                              assert supertypeInjector != null;
    this.supertypeInjector    = supertypeInjector;                     assert subscribeServiceProvider != null;
    this.subscribeServiceProvider = subscribeServiceProvider;
  }

  @Override
  public void injectMembers(SubscribeServiceFragment instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    supertypeInjector.injectMembers(instance);
    instance.subscribeService = subscribeServiceProvider.get();
  }

  public static MembersInjector<SubscribeServiceFragment> create(
      MembersInjector<Fragment> supertypeInjector,
      Provider<SubscribeService> subscribeServiceProvider) {
    return new SubscribeServiceFragment_MembersInjector(supertypeInjector, subscribeServiceProvider);
  }
}
