/*
 * Fills TargetFragment's two injectable fields. injectMembers runs the Fragment supertype injector
 * first, then sets groupUseCase, then editSetup, calling each provider's get on every injection.
 * The create factory only passes the three collaborators to the constructor, which stores them.
 */
package ru.galvarix.rbt.view.activity.frag.cabinet;

import android.support.v4.app.Fragment;

import dagger.MembersInjector;

import javax.inject.Provider;

import ru.galvarix.domain.interactor.EditSetup;
import ru.galvarix.domain.interactor.GroupUseCase;

public final class TargetFragment_MembersInjector implements MembersInjector<TargetFragment> {
  
  private final MembersInjector<Fragment> supertypeInjector;
  private final Provider<GroupUseCase> groupUseCaseProvider;
  private final Provider<EditSetup> editSetupProvider;
  
  public TargetFragment_MembersInjector(MembersInjector<Fragment> supertypeInjector,
      Provider<GroupUseCase> groupUseCaseProvider,
      Provider<EditSetup> editSetupProvider) {  
                                                // Nulls are only rejected here when JVM assertions
                                                // are enabled. Otherwise a missing provider shows up
                                                // as a NullPointerException inside injectMembers.
                                                assert supertypeInjector != null;
    this.supertypeInjector  = supertypeInjector;   assert groupUseCaseProvider != null;
    this.groupUseCaseProvider = groupUseCaseProvider;      assert editSetupProvider != null;
    this.editSetupProvider  = editSetupProvider;
  }

  @Override
  public void injectMembers(TargetFragment instance) {
    // A null fragment is refused before any injector or provider is called.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    supertypeInjector.injectMembers(instance);
    instance.groupUseCase = groupUseCaseProvider.get();
    instance.editSetup = editSetupProvider.get();
  }

  public static MembersInjector<TargetFragment> create(
      MembersInjector<Fragment> supertypeInjector,
      Provider<GroupUseCase> groupUseCaseProvider,
      Provider<EditSetup> editSetupProvider) {
    return new TargetFragment_MembersInjector(supertypeInjector, groupUseCaseProvider, editSetupProvider);
  }
}
