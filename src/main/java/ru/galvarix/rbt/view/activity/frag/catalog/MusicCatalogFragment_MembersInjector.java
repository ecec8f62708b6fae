/*
 * Dagger members injector for MusicCatalogFragment. injectMembers first applies the Fragment
 * supertype injector, then fills the four interactor fields that onCreate passes to
 * CatalogPresenter, each from its own provider. The static create factory only forwards to the
 * constructor. Injection has to happen before the fragment's onCreate, because the presenter takes
 * these field values when it is built.
 */
package ru.galvarix.rbt.view.activity.frag.catalog;

import android.support.v4.app.Fragment;

import dagger.MembersInjector;

import javax.inject.Provider;

import ru.galvarix.domain.interactor.CatalogChildMelodies;
import ru.galvarix.domain.interactor.CatalogMelodies;
import ru.galvarix.domain.interactor.GetChannelsData;
import ru.galvarix.domain.interactor.GetMusicBoxesData;

public final class MusicCatalogFragment_MembersInjector implements MembersInjector<MusicCatalogFragment> {
  private final MembersInjector<Fragment> supertypeInjector;
  private final Provider<GetChannelsData> getChannelsDataProvider;
  private final Provider<GetMusicBoxesData> getMusicBoxesDataProvider;
  private final Provider<CatalogMelodies> catalogMelodiesProvider;
  private final Provider<CatalogChildMelodies> catalogChildMelodiesProvider;

  /**
   * The asserts reject null providers only when the JVM runs with assertions enabled; otherwise a
   * null is stored and fails later at get().
   */
  public MusicCatalogFragment_MembersInjector(MembersInjector<Fragment> supertypeInjector, Provider<GetChannelsData> getChannelsDataProvider, Provider<GetMusicBoxesData> getMusicBoxesDataProvider, Provider<CatalogMelodies> catalogMelodiesProvider, Provider<CatalogChildMelodies> catalogChildMelodiesProvider) {  
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;  
    assert getChannelsDataProvider != null;
    this.getChannelsDataProvider = getChannelsDataProvider;  
    assert getMusicBoxesDataProvider != null;
    this.getMusicBoxesDataProvider = getMusicBoxesDataProvider;  
    assert catalogMelodiesProvider != null;
    this.catalogMelodiesProvider = catalogMelodiesProvider;  
    assert catalogChildMelodiesProvider != null;
    this.catalogChildMelodiesProvider = catalogChildMelodiesProvider;  
  }

  @Override
  public void injectMembers(MusicCatalogFragment instance) {  
    // A null instance is rejected outright, before the supertype injector is called.
    if (instance == null) {  
      throw new NullPointerException("Cannot inject members into a null reference");  
    }  
    // The supertype goes first so that Fragment-level members are in place before the subclass
    // fields.
    supertypeInjector.injectMembers(instance);  
    // Each field takes a fresh get() on every injection; sharing across fragments depends on each
    // provider.
    instance.getChannelsData = getChannelsDataProvider.get();  
    instance.getMusicBoxesData = getMusicBoxesDataProvider.get();  
    instance.catalogMelodies = catalogMelodiesProvider.get();  
    instance.catalogChildMelodies = catalogChildMelodiesProvider.get();  
  }

  /**
   * Takes the same arguments in the same order as the constructor.
   */
  public static MembersInjector<MusicCatalogFragment> create(MembersInjector<Fragment> supertypeInjector, Provider<GetChannelsData> getChannelsDataProvider, Provider<GetMusicBoxesData> getMusicBoxesDataProvider, Provider<CatalogMelodies> catalogMelodiesProvider, Provider<CatalogChildMelodies> catalogChildMelodiesProvider) {  
      return new MusicCatalogFragment_MembersInjector(supertypeInjector, getChannelsDataProvider, getMusicBoxesDataProvider, catalogMelodiesProvider, catalogChildMelodiesProvider);  
  }
}
