/*
 * Fills the injected fields of TabsActivity: injectMembers first lets the BaseActivity injector
 * fill inherited members, then assigns getTabData, bundleSongs and loginAPN from their providers.
 * A null activity raises NullPointerException, and the constructor's non-null checks run only when
 * assertions are enabled. The static create method just forwards to the constructor.
 */
package ru.galvarix.rbt.view.activity;

import dagger.MembersInjector;

import javax.inject.Provider;

import ru.galvarix.domain.interactor.BundleSongs;
import ru.galvarix.domain.interactor.GetTabData;
import ru.galvarix.domain.interactor.LoginAPN;

public final class TabsActivity_MembersInjector implements MembersInjector<TabsActivity> {
  private final MembersInjector<BaseActivity> supertypeInjector;
  private final Provider<GetTabData> getTabDataProvider;
  private final Provider<BundleSongs> bundleSongsProvider;
  private final Provider<LoginAPN> loginAPNProvider;

  public TabsActivity_MembersInjector(MembersInjector<BaseActivity> supertypeInjector,
      Provider<GetTabData> getTabDataProvider, Provider<BundleSongs> bundleSongsProvider,
      Provider<LoginAPN> loginAPNProvider) {
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert getTabDataProvider != null;
    this.getTabDataProvider = getTabDataProvider;
    assert bundleSongsProvider != null;
    this.bundleSongsProvider = bundleSongsProvider;
    assert loginAPNProvider != null;
    this.loginAPNProvider = loginAPNProvider;
  }

  @Override
  public void injectMembers(TabsActivity instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    this.supertypeInjector.injectMembers(instance);
    // The fields are package-private, which lets this class in the same package assign them
    // directly; each call takes a value from its provider, so whether it is shared depends on that
    // provider.
    instance.getTabData = getTabDataProvider.get();
    instance.bundleSongs = bundleSongsProvider.get();
    instance.loginAPN = loginAPNProvider.get();
  }

  public static MembersInjector<TabsActivity> create(
      MembersInjector<BaseActivity> supertypeInjector, Provider<GetTabData> getTabDataProvider,
      Provider<BundleSongs> bundleSongsProvider, Provider<LoginAPN> loginAPNProvider) {
    return new TabsActivity_MembersInjector(
        supertypeInjector, getTabDataProvider, bundleSongsProvider, loginAPNProvider);
  }
}
