/*
 * Fills BranchListFragment's injected field: the BaseFragment injector handles inherited members
 * first, then branches is set from its provider. Both collaborators are given once at
 * construction, through create or the constructor, and reused for every fragment injected.
 */
package ru.galvarix.rbt.view.activity.frag;

import dagger.MembersInjector;

import javax.inject.Provider;

import ru.galvarix.domain.interactor.Branches;

public final class BranchListFragment_MembersInjector implements MembersInjector<BranchListFragment> {
  private final MembersInjector<BaseFragment> supertypeInjector;
  private final Provider<Branches> branchesProvider;

  public BranchListFragment_MembersInjector(
      MembersInjector<BaseFragment> supertypeInjector, Provider<Branches> branchesProvider) {
    // These checks run only when assertions are enabled; otherwise a null argument is stored and
    // fails later in injectMembers.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert branchesProvider != null;
    this.branchesProvider = branchesProvider;
  }

  @Override
  public void injectMembers(BranchListFragment instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Supertype members go first, so inherited fields are set before this class's own.
    supertypeInjector.injectMembers(instance);
    instance.branches = branchesProvider.get();
  }

  public static MembersInjector<BranchListFragment> create(
      MembersInjector<BaseFragment> supertypeInjector, Provider<Branches> branchesProvider) {
    return new BranchListFragment_MembersInjector(supertypeInjector, branchesProvider);
  }
}
