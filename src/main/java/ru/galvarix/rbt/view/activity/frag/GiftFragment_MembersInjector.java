/*
 * Fills GiftFragment's two @Inject fields. injectMembers first runs the Fragment supertype
 * injector, then assigns one value from each provider. The constructor asserts that each argument
 * is non-null, which is checked only when Java assertions are enabled. create is a static factory
 * that passes its arguments straight to the constructor.
 */
package ru.galvarix.rbt.view.activity.frag;

import android.support.v4.app.Fragment;

import dagger.MembersInjector;

import javax.inject.Provider;

import ru.galvarix.domain.interactor.GetServiceStatus;
import ru.galvarix.domain.interactor.MakePurchase;

public final class GiftFragment_MembersInjector<A> implements MembersInjector<GiftFragment<A>> {
  private final MembersInjector<Fragment> supertypeInjector;
  private final Provider<MakePurchase> makePurchaseProvider;
  private final Provider<GetServiceStatus> getServiceStatusProvider;

  public GiftFragment_MembersInjector(MembersInjector<Fragment> supertypeInjector,
      Provider<MakePurchase> makePurchaseProvider, Provider<GetServiceStatus> getServiceStatusProvider) {  
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert makePurchaseProvider != null;
    this.makePurchaseProvider = makePurchaseProvider;
    assert getServiceStatusProvider != null;
    this.getServiceStatusProvider = getServiceStatusProvider;
  }

  @Override
  public void injectMembers(GiftFragment<A> instance) {  
    // Fails fast with an explicit message instead of a later NullPointerException on field
    // assignment.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    supertypeInjector.injectMembers(instance);
    // Each provider is called once per injection; whether instances are shared depends on the
    // provider's scope.
    instance.makePurchase = makePurchaseProvider.get();
    instance.getServiceStatus = getServiceStatusProvider.get();
  }

  public static <A> MembersInjector<GiftFragment<A>> create(MembersInjector<Fragment> supertypeInjector, Provider<MakePurchase> makePurchaseProvider, Provider<GetServiceStatus> getServiceStatusProvider) {  
      return new GiftFragment_MembersInjector<A>(supertypeInjector, makePurchaseProvider, getServiceStatusProvider);
  }
}
