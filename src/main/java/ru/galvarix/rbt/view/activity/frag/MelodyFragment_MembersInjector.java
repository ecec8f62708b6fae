/*
 * Fills MelodyFragment's injected use case fields for Dagger. The Fragment supertype injector runs
 * first, then each field gets a value from its provider. The static create method builds the
 * injector from the three collaborators. The constructor asserts that none of them is null, which
 * only takes effect when Java assertions are enabled.
 */
package ru.galvarix.rbt.view.activity.frag;

import android.support.v4.app.Fragment;

import dagger.MembersInjector;

import javax.inject.Provider;

import ru.galvarix.domain.interactor.GetServiceStatus;
import ru.galvarix.domain.interactor.MakePurchase;

public final class MelodyFragment_MembersInjector<A> implements MembersInjector<MelodyFragment<A>> {
  private final MembersInjector<Fragment> supertypeInjector;
  private final Provider<MakePurchase> makePurchaseProvider;
  private final Provider<GetServiceStatus> getServiceStatusProvider;

  public MelodyFragment_MembersInjector(
      MembersInjector<Fragment> supertypeInjector,
      Provider<MakePurchase> makePurchaseProvider,
      Provider<GetServiceStatus> getServiceStatusProvider) {
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert makePurchaseProvider != null;
    this.makePurchaseProvider = makePurchaseProvider;
    assert getServiceStatusProvider != null;
    this.getServiceStatusProvider = getServiceStatusProvider;
  }

  @Override
  public void injectMembers(MelodyFragment<A> instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    supertypeInjector.injectMembers(instance);
    // Each injectMembers call asks the providers anew, so whether instances are shared is decided
    // by their bindings.
    instance.makePurchase = makePurchaseProvider.get();
    instance.getServiceStatus = getServiceStatusProvider.get();
  }

  public static <A> MembersInjector<MelodyFragment<A>> create(
      MembersInjector<Fragment> supertypeInjector,
      Provider<MakePurchase> makePurchaseProvider,
      Provider<GetServiceStatus> getServiceStatusProvider) {
    return new MelodyFragment_MembersInjector<A>(
        supertypeInjector, makePurchaseProvider, getServiceStatusProvider);
  }
}
