/*
 * Fills the eleven use-case fields of a ZgFragments instance. injectMembers rejects a null target,
 * lets the ConnectedFragments injector fill the inherited fields first, and then assigns each
 * field from its own Provider in declaration order. The providers are captured once, by the
 * constructor or the create factory, and reused on every injection. Each call therefore pulls
 * values afresh, and whether that yields new objects depends on each provider. No field is read
 * here, only written, so any earlier values on the instance are overwritten.
 */
package ru.galvarix.rbt.view.activity;

import dagger.MembersInjector;

import javax.inject.Provider;

import ru.galvarix.domain.interactor.AddFavoriteMelody;
import ru.galvarix.domain.interactor.DeleteFavoriteMelody;
import ru.galvarix.domain.interactor.GetCatalogueSongs;
import ru.galvarix.domain.interactor.GetFavoriteMelodies;
import ru.galvarix.domain.interactor.PlaySong;
import ru.galvarix.domain.interactor.RefusePurchaseable;
import ru.galvarix.domain.interactor.Search;
import ru.galvarix.domain.interactor.SendMelodyGift;
import ru.galvarix.domain.interactor.StopSong;
import ru.galvarix.domain.interactor.SwitchFavChannel;
import ru.galvarix.domain.interactor.SwitchFavSong;
import ru.galvarix.ui.fragments.ConnectedFragments;

public final class ZgFragments_MembersInjector implements MembersInjector<ZgFragments> {
  /**
   * Covers the fields declared on ConnectedFragments, which this injector does not assign itself.
   */
  private final MembersInjector<ConnectedFragments> supertypeInjector;
  /**
   * Each provider below feeds exactly one field in injectMembers; the field name is the provider
   * name without the Provider suffix, so sendGiftProvider sets sendGift.
   */
  private final Provider<SendMelodyGift> sendGiftProvider;
  private final Provider<GetCatalogueSongs> getCatalogueSongsProvider;
  private final Provider<Search> searchProvider;
  private final Provider<PlaySong> playSongProvider;
  private final Provider<StopSong> stopSongProvider;
  private final Provider<AddFavoriteMelody> addFavoriteMelodyProvider;
  private final Provider<DeleteFavoriteMelody> deleteFavoriteMelodyProvider;
  private final Provider<GetFavoriteMelodies> getFavoriteMelodiesProvider;
  private final Provider<SwitchFavSong> switchFavSongProvider;
  private final Provider<SwitchFavChannel> switchFavChannelProvider;
  private final Provider<RefusePurchaseable> refusePurchaseableProvider;

  /**
   * Every provider has a distinct type argument, so passing two of them in the wrong order fails
   * to compile instead of wiring the wrong use case.
   */
  public ZgFragments_MembersInjector(
      MembersInjector<ConnectedFragments> supertypeInjector,
      Provider<SendMelodyGift> sendGiftProvider,
      Provider<GetCatalogueSongs> getCatalogueSongsProvider,
      Provider<Search> searchProvider,
      Provider<PlaySong> playSongProvider,
      Provider<StopSong> stopSongProvider,
      Provider<AddFavoriteMelody> addFavoriteMelodyProvider,
      Provider<DeleteFavoriteMelody> deleteFavoriteMelodyProvider,
      Provider<GetFavoriteMelodies> getFavoriteMelodiesProvider,
      Provider<SwitchFavSong> switchFavSongProvider,
      Provider<SwitchFavChannel> switchFavChannelProvider,
      Provider<RefusePurchaseable> refusePurchaseableProvider) {  
    // These asserts check only when assertions are enabled; without them a null provider passes
    // construction and fails with a NullPointerException when injectMembers calls get on it.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert sendGiftProvider != null;
    this.sendGiftProvider = sendGiftProvider;
    assert getCatalogueSongsProvider != null;
    this.getCatalogueSongsProvider = getCatalogueSongsProvider;
    assert searchProvider != null;
    this.searchProvider = searchProvider;
    assert playSongProvider != null;
    this.playSongProvider = playSongProvider;
    assert stopSongProvider != null;
    this.stopSongProvider = stopSongProvider;
    assert addFavoriteMelodyProvider != null;
    this.addFavoriteMelodyProvider = addFavoriteMelodyProvider;
    assert deleteFavoriteMelodyProvider != null;
    this.deleteFavoriteMelodyProvider = deleteFavoriteMelodyProvider;
    assert getFavoriteMelodiesProvider != null;
    this.getFavoriteMelodiesProvider = getFavoriteMelodiesProvider;
    assert switchFavSongProvider != null;
    this.switchFavSongProvider = switchFavSongProvider;
    assert switchFavChannelProvider != null;
    this.switchFavChannelProvider = switchFavChannelProvider;
    assert refusePurchaseableProvider != null;
    this.refusePurchaseableProvider = refusePurchaseableProvider;
  }

  @Override
  public void injectMembers(ZgFragments instance) {  
    // Checked before any provider is called, so nothing is fetched for a null target.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Inherited fields come first; if this call throws, none of this class's fields are assigned.
    supertypeInjector.injectMembers(instance);
    // Fields are written directly, so ZgFragments must keep them accessible from this package;
    // each provider's get is called exactly once per injection.
    instance.sendGift = sendGiftProvider.get();
    instance.getCatalogueSongs = getCatalogueSongsProvider.get();
    instance.search = searchProvider.get();
    instance.playSong = playSongProvider.get();
    instance.stopSong = stopSongProvider.get();
    instance.addFavoriteMelody = addFavoriteMelodyProvider.get();
    instance.deleteFavoriteMelody = deleteFavoriteMelodyProvider.get();
    instance.getFavoriteMelodies = getFavoriteMelodiesProvider.get();
    instance.switchFavSong = switchFavSongProvider.get();
    instance.switchFavChannel = switchFavChannelProvider.get();
    // If a provider throws partway through, the fields before it are already set while the rest
    // keep their earlier values.
    instance.refusePurchaseable = refusePurchaseableProvider.get();
  }

  /**
   * Static factory that only forwards its arguments to the constructor, in the same shape as the
   * TestActivity injector.
   */
  public static MembersInjector<ZgFragments> create(
      MembersInjector<ConnectedFragments> supertypeInjector,
      Provider<SendMelodyGift> sendGiftProvider,
      Provider<GetCatalogueSongs> getCatalogueSongsProvider,
      Provider<Search> searchProvider,
      Provider<PlaySong> playSongProvider,
      Provider<StopSong> stopSongProvider,
      Provider<AddFavoriteMelody> addFavoriteMelodyProvider,
      Provider<DeleteFavoriteMelody> deleteFavoriteMelodyProvider,
      Provider<GetFavoriteMelodies> getFavoriteMelodiesProvider,
      Provider<SwitchFavSong> switchFavSongProvider,
      Provider<SwitchFavChannel> switchFavChannelProvider,
      Provider<RefusePurchaseable> refusePurchaseableProvider) {  
    return new ZgFragments_MembersInjector(supertypeInjector, sendGiftProvider, getCatalogueSongsProvider, searchProvider, playSongProvider, stopSongProvider, addFavoriteMelodyProvider, deleteFavoriteMelodyProvider, getFavoriteMelodiesProvider, switchFavSongProvider, switchFavChannelProvider, refusePurchaseableProvider);
  }
}
