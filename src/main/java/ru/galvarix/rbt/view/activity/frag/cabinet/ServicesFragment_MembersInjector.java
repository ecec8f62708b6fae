/*
 * Fills the @Inject field of a ServicesFragment. injectMembers first runs the injector for the
 * Fragment supertype, then stores whatever servicesPresenterProvider.get() returns in
 * servicesPresenter. It must run before the fragment's onCreateView, which calls setView on that
 * presenter.
 */
package ru.galvarix.rbt.view.activity.frag.cabinet;

import android.support.v4.app.Fragment;

import dagger.MembersInjector;

import javax.inject.Provider;

import ru.galvarix.rbt.view.activity.presenter.ServicesPresenter;

public final class ServicesFragment_MembersInjector implements MembersInjector<ServicesFragment> {
  private final MembersInjector<Fragment> supertypeInjector;
  private final Provider<ServicesPresenter> servicesPresenterProvider;

  public ServicesFragment_MembersInjector(
      MembersInjector<Fragment> supertypeInjector,
      Provider<ServicesPresenter> servicesPresenterProvider) {
    // These asserts check only when the JVM runs with assertions enabled.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert servicesPresenterProvider != null;
    this.servicesPresenterProvider = servicesPresenterProvider;
  }

  @Override
  public void injectMembers(ServicesFragment instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    supertypeInjector.injectMembers(instance);
    // Each call takes a fresh get() from the provider. Whether that yields a new presenter depends
    // on how the provider is scoped.
    instance.servicesPresenter = servicesPresenterProvider.get();
  }

  public static MembersInjector<ServicesFragment> create(
      MembersInjector<Fragment> supertypeInjector,
      Provider<ServicesPresenter> servicesPresenterProvider) {
    return new ServicesFragment_MembersInjector(supertypeInjector, servicesPresenterProvider);
  }
}
