/*
 * Activity-scoped Dagger component for the screens listed below. It combines ActivityModule and
 * RBTModule with the bindings ApplicationComponent exposes, such as RBTRepository and the
 * executors. Because it extends ActivityComponent, it also provides the Activity. Its scope
 * differs from the Singleton parent, which Dagger requires when one scoped component depends on
 * another.
 */
package ru.galvarix.rbt.internal.di.components;

import dagger.Component;

import ru.galvarix.domain.data.SearchData;
import ru.galvarix.rbt.internal.di.PerActivity;
import ru.galvarix.rbt.internal.di.modules.ActivityModule;
import ru.galvarix.rbt.internal.di.modules.RBTModule;
import ru.galvarix.rbt.view.activity.FirstLaunchActivity;
import ru.galvarix.rbt.view.activity.TabsActivity;
import ru.galvarix.rbt.view.activity.TestActivity;
import ru.galvarix.rbt.view.activity.ZgFragments;
import ru.galvarix.rbt.view.activity.frag.BranchListFragment;
import ru.galvarix.rbt.view.activity.frag.GiftFragment;
import ru.galvarix.rbt.view.activity.frag.MelodyFragment;
import ru.galvarix.rbt.view.activity.frag.authorization.AuthorizationFragment;
import ru.galvarix.rbt.view.activity.frag.authorization.RegistrationFragment;
import ru.galvarix.rbt.view.activity.frag.cabinet.CabinetFragment;
import ru.galvarix.rbt.view.activity.frag.cabinet.CopySetPhoneFragment;
import ru.galvarix.rbt.view.activity.frag.cabinet.CopyTonesFragment;
import ru.galvarix.rbt.view.activity.frag.cabinet.EditGroupFragment;
import ru.galvarix.rbt.view.activity.frag.cabinet.FavoritesFragment;
import ru.galvarix.rbt.view.activity.frag.cabinet.MelodySettingsFragment;
import ru.galvarix.rbt.view.activity.frag.cabinet.MyMelodiesFragment;
import ru.galvarix.rbt.view.activity.frag.cabinet.RefuseServiceFragment;
import ru.galvarix.rbt.view.activity.frag.cabinet.ServicesFragment;
import ru.galvarix.rbt.view.activity.frag.cabinet.SetupFragment;
import ru.galvarix.rbt.view.activity.frag.cabinet.SetupsFragment;
import ru.galvarix.rbt.view.activity.frag.cabinet.SubscribeServiceFragment;
import ru.galvarix.rbt.view.activity.frag.cabinet.TargetFragment;
import ru.galvarix.rbt.view.activity.frag.cabinet.WhenFragment;
import ru.galvarix.rbt.view.activity.frag.catalog.MelodiesInChannelFragment;
import ru.galvarix.rbt.view.activity.frag.catalog.MelodiesInMusicboxFragment;
import ru.galvarix.rbt.view.activity.frag.catalog.MelodySearchFragment;
import ru.galvarix.rbt.view.activity.frag.catalog.MusicCatalogFragment;
import ru.galvarix.rbt.view.activity.frag.shopping.AgreementFragment;

/**
 * RBT component, interface between presenter and repository
 */
@PerActivity
@Component(dependencies = ApplicationComponent.class, modules = {ActivityModule.class, RBTModule.class})
public interface RBTComponent extends ActivityComponent {

    // Members-injection methods: each call fills the @Inject fields of the object passed in. Hosts
    // call it during setup, before they touch those fields.
    void inject(FirstLaunchActivity firstLaunchActivity);

    void inject(TabsActivity tabsActivity);

    void inject(TestActivity testActivity);

    // Dagger picks the overload by the argument's static type and injects members of that type and
    // its supertypes only. A subclass therefore needs its own overload to get its extra fields
    // injected.
    void inject(MelodiesInChannelFragment melodiesInChannelFragment);

    void inject(MelodiesInMusicboxFragment melodiesInMusicboxFragment);

    void inject(MelodySearchFragment melodySearchFragment);

    void inject(MusicCatalogFragment musicCatalogFragment);

    // An object passed with static type ZgFragments lands here and gets only the fields that
    // ZgFragments and its supertypes declare.
    void inject(ZgFragments zgFragment);

    void inject(BranchListFragment branchListFragment);

    // Bound to the concrete type argument SearchData. A GiftFragment with another type argument
    // does not match this overload at compile time.
    void inject(GiftFragment<SearchData> giftFragment);

    // Same restriction: only MelodyFragment parameterized with SearchData is accepted.
    void inject(MelodyFragment<SearchData> melodyFragment);

    void inject(AgreementFragment agreementFragment);

    void inject(AuthorizationFragment authorizationFragment);

    void inject(RegistrationFragment registrationFragment);

    // The cabinet fragments below each get their own overload, for the static-type reason above.
    void inject(CabinetFragment cabinetFragment);

    void inject(CopySetPhoneFragment copySetPhoneFragment);

    void inject(CopyTonesFragment copyTonesFragment);

    void inject(EditGroupFragment editGroupFragment);

    void inject(FavoritesFragment favoritesFragment);

    void inject(MelodySettingsFragment melodySettingsFragment);

    void inject(MyMelodiesFragment myMelodiesFragment);

    void inject(RefuseServiceFragment myMelodiesFragment);

    void inject(ServicesFragment servicesFragment);

    void inject(SetupFragment setupFragment);

    void inject(SetupsFragment setupsFragment);

    void inject(SubscribeServiceFragment setupsFragment);

    void inject(TargetFragment targetFragment);

    // A new injectable screen needs an overload here. Otherwise nothing fills its @Inject fields.
    void inject(WhenFragment whenFragment);
}
