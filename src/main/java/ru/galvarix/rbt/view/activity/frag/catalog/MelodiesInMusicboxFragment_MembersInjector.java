/*
 * Dagger members injector for MelodiesInMusicboxFragment: injectMembers runs the Fragment
 * supertype injector, then assigns the MakePurchase and GetServiceStatus fields from their
 * providers. create is a static factory that builds an injector from the same three arguments as
 * the constructor. A fragment must pass through injectMembers before its purchase button is used.
 */
package ru.galvarix.rbt.view.activity.frag.catalog;

import android.support.v4.app.Fragment;

import dagger.MembersInjector;

import javax.inject.Provider;

import ru.galvarix.domain.interactor.GetServiceStatus;
import ru.galvarix.domain.interactor.MakePurchase;

public final class MelodiesInMusicboxFragment_MembersInjector
    implements MembersInjector<MelodiesInMusicboxFragment> {
  private final MembersInjector<Fragment> supertypeInjector;
  private final Provider<MakePurchase> makePurchaseProvider;
  private final Provider<GetServiceStatus> getServiceStatusProvider;

  public MelodiesInMusicboxFragment_MembersInjector(
      MembersInjector<Fragment> supertypeInjector,
      Provider<MakePurchase> makePurchaseProvider,
      Provider<GetServiceStatus> getServiceStatusProvider) {
    // These checks only fail when assertions are enabled; otherwise a null argument is stored as
    // is and fails later, when it is used.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert makePurchaseProvider != null;
    this.makePurchaseProvider = makePurchaseProvider;
    assert getServiceStatusProvider != null;
    this.getServiceStatusProvider = getServiceStatusProvider;
  }

  @Override
  public void injectMembers(MelodiesInMusicboxFragment instance) {
    // A null fragment is rejected before anything is injected.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // The supertype members are injected first, then this class's two fields.
    supertypeInjector.injectMembers(instance);
    // get is called on each injection, so whether two fragments share a use case instance depends
    // on how the provider is scoped.
    instance.makePurchase = makePurchaseProvider.get();
    instance.getServiceStatus = getServiceStatusProvider.get();
  }

  public static MembersInjector<MelodiesInMusicboxFragment> create(
      MembersInjector<Fragment> supertypeInjector,
      Provider<MakePurchase> makePurchaseProvider,
      Provider<GetServiceStatus> getServiceStatusProvider) {
    return new MelodiesInMusicboxFragment_MembersInjector(
        supertypeInjector, makePurchaseProvider, getServiceStatusProvider);
  }
}
