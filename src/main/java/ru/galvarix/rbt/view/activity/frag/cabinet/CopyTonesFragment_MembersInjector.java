/*
 * Fills the two interactor fields of CopyTonesFragment from providers, after the Fragment injector
 * has handled the supertype's members. The constructor and create take the same three arguments,
 * and injectMembers asks each provider for a value on every call.
 */
package ru.galvarix.rbt.view.activity.frag.cabinet;

import android.support.v4.app.Fragment;

import dagger.MembersInjector;

import javax.inject.Provider;

import ru.galvarix.domain.interactor.GetOtherBoxes;
import ru.galvarix.domain.interactor.GetOtherTones;

public final class CopyTonesFragment_MembersInjector implements MembersInjector<CopyTonesFragment> {
  private final MembersInjector<Fragment> supertypeInjector;
  private final Provider<GetOtherTones> friendsSongsListProvider;
  private final Provider<GetOtherBoxes> friendsChannelsListProvider;

  public CopyTonesFragment_MembersInjector(
      MembersInjector<Fragment> supertypeInjector,
      Provider<GetOtherTones> friendsSongsListProvider,
      Provider<GetOtherBoxes> friendsChannelsListProvider) {
    // These checks run only when assertions are enabled; otherwise a null argument is stored as
    // is.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert friendsSongsListProvider != null;
    this.friendsSongsListProvider = friendsSongsListProvider;
    assert friendsChannelsListProvider != null;
    this.friendsChannelsListProvider = friendsChannelsListProvider;
  }

  @Override
  public void injectMembers(CopyTonesFragment instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // The supertype is injected first, then the fragment's own fields; a null instance is rejected
    // before either step.
    supertypeInjector.injectMembers(instance);
    instance.friendsSongsList = friendsSongsListProvider.get();
    instance.friendsChannelsList = friendsChannelsListProvider.get();
  }

  public static MembersInjector<CopyTonesFragment> create(
      MembersInjector<Fragment> supertypeInjector,
      Provider<GetOtherTones> friendsSongsListProvider,
      Provider<GetOtherBoxes> friendsChannelsListProvider) {
    return new CopyTonesFragment_MembersInjector(
        supertypeInjector, friendsSongsListProvider, friendsChannelsListProvider);
  }
}
