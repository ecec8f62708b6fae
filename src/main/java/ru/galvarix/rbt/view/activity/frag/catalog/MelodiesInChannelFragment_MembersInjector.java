/*
 * Fills the three interactor fields of MelodiesInChannelFragment. Before injecting, it delegates
 * to the Fragment supertype injector. Each injection calls get() on that field's provider, so
 * whether instances are shared depends on the providers.
 */
package ru.galvarix.rbt.view.activity.frag.catalog;

import android.support.v4.app.Fragment;

import dagger.MembersInjector;

import javax.inject.Provider;

import ru.galvarix.domain.interactor.GetServiceStatus;
import ru.galvarix.domain.interactor.MakePurchase;
import ru.galvarix.domain.interactor.RefusePurchaseable;

public final class MelodiesInChannelFragment_MembersInjector implements MembersInjector<MelodiesInChannelFragment> {
  private final MembersInjector<Fragment> supertypeInjector;
  private final Provider<RefusePurchaseable> refusePurchaseableProvider;
  private final Provider<MakePurchase> makePurchaseProvider;
  private final Provider<GetServiceStatus> getServiceStatusProvider;

  public MelodiesInChannelFragment_MembersInjector(
      MembersInjector<Fragment> supertypeInjector,
      Provider<RefusePurchaseable> refusePurchaseableProvider,
      Provider<MakePurchase> makePurchaseProvider,
      Provider<GetServiceStatus> getServiceStatusProvider) {
    // These checks run only when Java assertions are enabled; otherwise a null provider fails
    // later in injectMembers.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert refusePurchaseableProvider != null;
    this.refusePurchaseableProvider = refusePurchaseableProvider;
    assert makePurchaseProvider != null;
    this.makePurchaseProvider = makePurchaseProvider;
    assert getServiceStatusProvider != null;
    this.getServiceStatusProvider = getServiceStatusProvider;
  }

  @Override
  public void injectMembers(MelodiesInChannelFragment instance) {
    // A null fragment fails fast here, before any injector runs.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Supertype members are injected first, then this class's own fields.
    supertypeInjector.injectMembers(instance);
    instance.refusePurchaseable = refusePurchaseableProvider.get();
    instance.makePurchase = makePurchaseProvider.get();
    instance.getServiceStatus = getServiceStatusProvider.get();
  }

  /**
   * A static factory that passes the four arguments straight to the constructor.
   */
  public static MembersInjector<MelodiesInChannelFragment> create(
      MembersInjector<Fragment> supertypeInjector,
      Provider<RefusePurchaseable> refusePurchaseableProvider,
      Provider<MakePurchase> makePurchaseProvider,
      Provider<GetServiceStatus> getServiceStatusProvider) {  
      return new MelodiesInChannelFragment_MembersInjector(
          supertypeInjector, refusePurchaseableProvider, makePurchaseProvider, getServiceStatusProvider);
  }
}
