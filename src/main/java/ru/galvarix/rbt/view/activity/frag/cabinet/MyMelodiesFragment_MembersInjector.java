/*
 * Injects MyMelodiesFragment's two interactor fields. It first runs the Fragment supertype
 * injector, then sets getAccountSongs and getAccountCatalogueDatas from their providers. A null
 * instance throws NullPointerException before anything is set. Each injection calls get() on both
 * providers anew. The null checks in the constructor are asserts, so they run only when assertions
 * are enabled. create is a static factory over the same constructor.
 */
package ru.galvarix.rbt.view.activity.frag.cabinet;

import android.support.v4.app.Fragment;

import dagger.MembersInjector;

import javax.inject.Provider;

import ru.galvarix.domain.interactor.GetAccountCatalogueDatas;
import ru.galvarix.domain.interactor.GetAccountSongs;

public final class MyMelodiesFragment_MembersInjector implements MembersInjector<MyMelodiesFragment> {
  private final MembersInjector<Fragment> supertypeInjector;
  private final Provider<GetAccountSongs> getAccountSongsProvider;
  private final Provider<GetAccountCatalogueDatas> getAccountCatalogueDatasProvider;

  public MyMelodiesFragment_MembersInjector(
      MembersInjector<Fragment> supertypeInjector,
      Provider<GetAccountSongs> getAccountSongsProvider,
      Provider<GetAccountCatalogueDatas> getAccountCatalogueDatasProvider) {
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert getAccountSongsProvider != null;
    this.getAccountSongsProvider = getAccountSongsProvider;
    assert getAccountCatalogueDatasProvider != null;
    this.getAccountCatalogueDatasProvider = getAccountCatalogueDatasProvider;
  }

  @Override
  public void injectMembers(MyMelodiesFragment instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    supertypeInjector.injectMembers(instance);
    instance.getAccountSongs = getAccountSongsProvider.get();
    instance.getAccountCatalogueDatas = getAccountCatalogueDatasProvider.get();
  }

  public static MembersInjector<MyMelodiesFragment> create(
      MembersInjector<Fragment> supertypeInjector,
      Provider<GetAccountSongs> getAccountSongsProvider,
      Provider<GetAccountCatalogueDatas> getAccountCatalogueDatasProvider) {
    return new MyMelodiesFragment_MembersInjector(supertypeInjector, getAccountSongsProvider, getAccountCatalogueDatasProvider);
  }
}
