/*
 * Dagger members injector for MelodySearchFragment. It first runs the Fragment supertype injector
 * on an instance, then fills the fragment's search field with a value taken from the Search
 * provider, and create builds it from those two dependencies.
 */
package ru.galvarix.rbt.view.activity.frag.catalog;

import android.support.v4.app.Fragment;

import dagger.MembersInjector;

import javax.inject.Provider;

import ru.galvarix.domain.interactor.Search;

public final class MelodySearchFragment_MembersInjector implements MembersInjector<MelodySearchFragment> {
  private final MembersInjector<Fragment> supertypeInjector;
  private final Provider<Search> searchProvider;

  public MelodySearchFragment_MembersInjector(MembersInjector<Fragment> supertypeInjector, Provider<Search> searchProvider) {  
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;  
    assert searchProvider != null;
    this.searchProvider = searchProvider;  
  }

  @Override
  public void injectMembers(MelodySearchFragment instance) {  
    if (instance == null) {  
      throw new NullPointerException("Cannot inject members into a null reference");  
    }  
    // Supertype members are injected first, so the subclass field is assigned last.
    supertypeInjector.injectMembers(instance);  
    // A new get() call is made on each injection, so the provider decides whether instances share
    // one Search.
    instance.search = searchProvider.get();  
  }

  public static MembersInjector<MelodySearchFragment> create(MembersInjector<Fragment> supertypeInjector, Provider<Search> searchProvider) {  
      return new MelodySearchFragment_MembersInjector(supertypeInjector, searchProvider);  
  }
}
