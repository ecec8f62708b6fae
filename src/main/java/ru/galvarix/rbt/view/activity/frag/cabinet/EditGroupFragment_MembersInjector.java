/*
 * Fills the injected GroupUseCase field of an EditGroupFragment. The Fragment supertype injector
 * runs first, then the field is assigned from the provider, so each injection takes whatever
 * instance the provider returns at that moment.
 */
package ru.galvarix.rbt.view.activity.frag.cabinet;

import android.support.v4.app.Fragment;

import dagger.MembersInjector;

import javax.inject.Provider;

import ru.galvarix.domain.interactor.GroupUseCase;

public final class EditGroupFragment_MembersInjector
    implements MembersInjector<EditGroupFragment> {
  private final MembersInjector<Fragment> supertypeInjector;
  private final Provider<GroupUseCase> groupUseCaseProvider;

  public EditGroupFragment_MembersInjector(
      MembersInjector<Fragment> supertypeInjector,
      Provider<GroupUseCase> groupUseCaseProvider) {
    // These asserts check only when assertions are enabled; otherwise null arguments pass through.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert groupUseCaseProvider != null;
    this.groupUseCaseProvider = groupUseCaseProvider;
  }

  @Override
  public void injectMembers(EditGroupFragment instance) {
    // A null fragment fails fast, before either injector step runs.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    supertypeInjector.injectMembers(instance);
    instance.groupUseCase = groupUseCaseProvider.get();
  }

  /**
   * Static factory with the same effect as the constructor.
   */
  public static MembersInjector<EditGroupFragment> create(
      MembersInjector<Fragment> supertypeInjector,
      Provider<GroupUseCase> groupUseCaseProvider) {
    return new EditGroupFragment_MembersInjector(
        supertypeInjector, groupUseCaseProvider);
  }
}
