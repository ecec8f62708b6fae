/*
 * Fills the three injected interactor fields of a FavoritesFragment for Dagger. injectMembers runs
 * the Fragment supertype injector first, then takes one value from each Provider and assigns it
 * straight to the package-private fields. The constructor only stores its four arguments; its
 * asserts reject nulls only when Java assertions are enabled. create is a static factory that
 * calls the constructor.
 */
package ru.galvarix.rbt.view.activity.frag.cabinet;

import android.support.v4.app.Fragment;

import dagger.MembersInjector;

import javax.inject.Provider;

import ru.galvarix.domain.interactor.GetAnonymousFavSongsList;
import ru.galvarix.domain.interactor.GetFavoriteChannelsList;
import ru.galvarix.domain.interactor.GetFavoriteSongsList;

public final class FavoritesFragment_MembersInjector
    implements MembersInjector<FavoritesFragment> {
  private final MembersInjector<Fragment> supertypeInjector;
  private final Provider<GetFavoriteSongsList> favoriteSongsListProvider;
  private final Provider<GetAnonymousFavSongsList> favoriteAnonSongsListProvider;
  private final Provider<GetFavoriteChannelsList> favoriteChannelsListProvider;
  
  public FavoritesFragment_MembersInjector(
      MembersInjector<Fragment> supertypeInjector, 
      Provider<GetFavoriteSongsList> favoriteSongsListProvider, 
      Provider<GetAnonymousFavSongsList> favoriteAnonSongsListProvider, 
      Provider<GetFavoriteChannelsList> favoriteChannelsListProvider) {
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert favoriteSongsListProvider != null;
    this.favoriteSongsListProvider = favoriteSongsListProvider;
    assert favoriteAnonSongsListProvider != null;
    this.favoriteAnonSongsListProvider = favoriteAnonSongsListProvider;
    assert favoriteChannelsListProvider != null;
    this.favoriteChannelsListProvider = favoriteChannelsListProvider;
  }

  @Override
  public void injectMembers(FavoritesFragment instance) {
    // A null instance fails here, before any provider is asked for a value.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Runs first, so members declared by Fragment are injected before the subclass fields.
    supertypeInjector.injectMembers(instance);
    // Provider.get is called on every injection; whether it returns a shared or a new object
    // depends on the binding's scope.
    instance.favoriteSongsList = favoriteSongsListProvider.get();
    instance.favoriteAnonSongsList = favoriteAnonSongsListProvider.get();
    instance.favoriteChannelsList = favoriteChannelsListProvider.get();
  }

  public static MembersInjector<FavoritesFragment> create(
      MembersInjector<Fragment> supertypeInjector, 
      Provider<GetFavoriteSongsList> favoriteSongsListProvider, 
      Provider<GetAnonymousFavSongsList> favoriteAnonSongsListProvider, 
      Provider<GetFavoriteChannelsList> favoriteChannelsListProvider) {  
    return new FavoritesFragment_MembersInjector(supertypeInjector, favoriteSongsListProvider, favoriteAnonSongsListProvider, favoriteChannelsListProvider);
  }
}
