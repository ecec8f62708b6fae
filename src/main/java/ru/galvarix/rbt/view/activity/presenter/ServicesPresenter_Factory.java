/*
 * Dagger factory for ServicesPresenter. Each get() takes fresh values from both providers and
 * builds a new presenter, so nothing is cached here. The null checks are Java asserts, which run
 * only when assertions are enabled. create is the static entry point that wraps the two providers.
 */
package ru.galvarix.rbt.view.activity.presenter;

import dagger.internal.Factory;

import javax.inject.Provider;

import ru.galvarix.domain.data.ServiceType;
import ru.galvarix.domain.data.Success;
import ru.galvarix.domain.interactor.ZGUseCaseParametric;
import ru.galvarix.domain.interactor.ZGUseCaseParametric2;
import ru.galvarix.domain.repository.RBTRepository;

public final class ServicesPresenter_Factory implements Factory<ServicesPresenter> {
  private final Provider<ZGUseCaseParametric<String, String, RBTRepository>> getServiceStatusProvider;
  private final Provider<ZGUseCaseParametric2<Success, ServiceType, String>> pauseResumeServiceProvider;
  public ServicesPresenter_Factory(
      Provider<ZGUseCaseParametric<String, String, RBTRepository>> getServiceStatusProvider, 
      Provider<ZGUseCaseParametric2<Success, ServiceType, String>> pauseResumeServiceProvider) {
    assert getServiceStatusProvider != null;
    this.getServiceStatusProvider = getServiceStatusProvider;
    assert pauseResumeServiceProvider != null;
    this.pauseResumeServiceProvider = pauseResumeServiceProvider;
  }
  @Override
  public ServicesPresenter get() {
    return new ServicesPresenter(getServiceStatusProvider.get(), pauseResumeServiceProvider.get());
  }
  public static Factory<ServicesPresenter> create(
      Provider<ZGUseCaseParametric<String, String, RBTRepository>> getServiceStatusProvider, 
      Provider<ZGUseCaseParametric2<Success, ServiceType, String>> pauseResumeServiceProvider) {  
      return new ServicesPresenter_Factory(getServiceStatusProvider, pauseResumeServiceProvider);
  }
}
