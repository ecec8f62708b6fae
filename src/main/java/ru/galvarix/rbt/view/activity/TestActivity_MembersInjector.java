/*
 * Fills the injectable fields of a TestActivity. injectMembers rejects a null target, lets the
 * BaseActivity injector set the inherited fields, then assigns playSong, favoriteSongsList and
 * loginAPN from the providers captured at construction. Each call asks every provider again, so
 * whether a fresh object arrives depends on that provider.
 */
package ru.galvarix.rbt.view.activity;

import dagger.MembersInjector;

import javax.inject.Provider;

import ru.galvarix.domain.interactor.GetFavoriteSongsList;
import ru.galvarix.domain.interactor.LoginAPN;
import ru.galvarix.domain.interactor.PlaySong;

public final class TestActivity_MembersInjector implements MembersInjector<TestActivity> {
  private final MembersInjector<BaseActivity> supertypeInjector;
  private final Provider<PlaySong> playSongProvider;
  private final Provider<GetFavoriteSongsList> favoriteSongsListProvider;
  private final Provider<LoginAPN> loginAPNProvider;

  public TestActivity_MembersInjector(
      MembersInjector<BaseActivity> supertypeInjector,
      Provider<PlaySong> playSongProvider,
      Provider<GetFavoriteSongsList> favoriteSongsListProvider,
      Provider<LoginAPN> loginAPNProvider) {  
    // These asserts check only when assertions are enabled; otherwise a null provider is accepted
    // here and fails with a NullPointerException on the first injectMembers call.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert playSongProvider != null;
    this.playSongProvider = playSongProvider;
    assert favoriteSongsListProvider != null;
    this.favoriteSongsListProvider = favoriteSongsListProvider;
    assert loginAPNProvider != null;
    this.loginAPNProvider = loginAPNProvider;
  }

  @Override
  public void injectMembers(TestActivity instance) {  
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    supertypeInjector.injectMembers(instance);
    // Fields are written directly, so TestActivity must keep them accessible from this package.
    instance.playSong = playSongProvider.get();
    instance.favoriteSongsList = favoriteSongsListProvider.get();
    instance.loginAPN = loginAPNProvider.get();
  }

  /**
   * Static factory that only forwards its arguments to the constructor.
   */
  public static MembersInjector<TestActivity> create(
      MembersInjector<BaseActivity> supertypeInjector,
      Provider<PlaySong> playSongProvider,
      Provider<GetFavoriteSongsList> favoriteSongsListProvider,
      Provider<LoginAPN> loginAPNProvider) {  
    return new TestActivity_MembersInjector(supertypeInjector, playSongProvider, favoriteSongsListProvider, loginAPNProvider);
  }
}
