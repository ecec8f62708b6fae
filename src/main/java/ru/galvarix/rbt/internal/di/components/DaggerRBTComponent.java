/*
 * Builds and holds the dependency graph for the RBT screens. The Builder collects an
 * ActivityModule, an ApplicationComponent and an optional RBTModule. The private constructor then
 * wires every provider and members injector once, first through initialize and then through
 * initialize1. The repository, thread executor and post-execution thread are pulled on demand from
 * the application component, and each use-case factory built here receives that same trio in that
 * order. Each inject overload hands the given activity or fragment to a prebuilt Dagger
 * MembersInjector, which fills its fields from these providers. Only the two RBTModule use cases
 * are wrapped in ScopedProvider, so they are the only objects this component caches.
 */
package ru.galvarix.rbt.internal.di.components;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;
import dagger.internal.ScopedProvider;

import javax.inject.Provider;

import ru.galvarix.domain.data.SearchData;
import ru.galvarix.domain.data.ServiceType;
import ru.galvarix.domain.data.Success;
import ru.galvarix.domain.executor.PostExecutionThread;
import ru.galvarix.domain.executor.ThreadExecutor;
import ru.galvarix.domain.interactor.AccountServices;
import ru.galvarix.domain.interactor.AccountServices_Factory;
import ru.galvarix.domain.interactor.AddFavoriteMelody;
import ru.galvarix.domain.interactor.AddFavoriteMelody_Factory;
import ru.galvarix.domain.interactor.Branches;
import ru.galvarix.domain.interactor.Branches_Factory;
import ru.galvarix.domain.interactor.BundleSongs;
import ru.galvarix.domain.interactor.BundleSongs_Factory;
import ru.galvarix.domain.interactor.CatalogChildMelodies;
import ru.galvarix.domain.interactor.CatalogChildMelodies_Factory;
import ru.galvarix.domain.interactor.CatalogMelodies;
import ru.galvarix.domain.interactor.CatalogMelodies_Factory;
import ru.galvarix.domain.interactor.CreateSetup;
import ru.galvarix.domain.interactor.CreateSetup_Factory;
import ru.galvarix.domain.interactor.DeleteFavoriteMelody;
import ru.galvarix.domain.interactor.DeleteFavoriteMelody_Factory;
import ru.galvarix.domain.interactor.DeleteSetup;
import ru.galvarix.domain.interactor.DeleteSetup_Factory;
import ru.galvarix.domain.interactor.EditSetup;
import ru.galvarix.domain.interactor.EditSetup_Factory;
import ru.galvarix.domain.interactor.GetAccountCatalogueDatas;
import ru.galvarix.domain.interactor.GetAccountCatalogueDatas_Factory;
import ru.galvarix.domain.interactor.GetAccountSongs;
import ru.galvarix.domain.interactor.GetAccountSongs_Factory;
import ru.galvarix.domain.interactor.GetAnonymousFavSongsList;
import ru.galvarix.domain.interactor.GetAnonymousFavSongsList_Factory;
import ru.galvarix.domain.interactor.GetCaptcha;
import ru.galvarix.domain.interactor.GetCaptcha_Factory;
import ru.galvarix.domain.interactor.GetCatalogueSongs;
import ru.galvarix.domain.interactor.GetCatalogueSongs_Factory;
import ru.galvarix.domain.interactor.GetChannelsData;
import ru.galvarix.domain.interactor.GetChannelsData_Factory;
import ru.galvarix.domain.interactor.GetFavoriteChannelsList;
import ru.galvarix.domain.interactor.GetFavoriteChannelsList_Factory;
import ru.galvarix.domain.interactor.GetFavoriteMelodies;
import ru.galvarix.domain.interactor.GetFavoriteMelodies_Factory;
import ru.galvarix.domain.interactor.GetFavoriteSongsList;
import ru.galvarix.domain.interactor.GetFavoriteSongsList_Factory;
import ru.galvarix.domain.interactor.GetMusicBoxesData;
import ru.galvarix.domain.interactor.GetMusicBoxesData_Factory;
import ru.galvarix.domain.interactor.GetOtherBoxes;
import ru.galvarix.domain.interactor.GetOtherBoxes_Factory;
import ru.galvarix.domain.interactor.GetOtherTones;
import ru.galvarix.domain.interactor.GetOtherTones_Factory;
import ru.galvarix.domain.interactor.GetServiceStatus;
import ru.galvarix.domain.interactor.GetServiceStatusByPhone;
import ru.galvarix.domain.interactor.GetServiceStatusByPhone_Factory;
import ru.galvarix.domain.interactor.GetServiceStatus_Factory;
import ru.galvarix.domain.interactor.GetTabData;
import ru.galvarix.domain.interactor.GetTabData_Factory;
import ru.galvarix.domain.interactor.GroupUseCase;
import ru.galvarix.domain.interactor.GroupUseCase_Factory;
import ru.galvarix.domain.interactor.Login;
import ru.galvarix.domain.interactor.LoginAPN;
import ru.galvarix.domain.interactor.LoginAPN_Factory;
import ru.galvarix.domain.interactor.Login_Factory;
import ru.galvarix.domain.interactor.Logout;
import ru.galvarix.domain.interactor.Logout_Factory;
import ru.galvarix.domain.interactor.MakePurchase;
import ru.galvarix.domain.interactor.MakePurchase_Factory;
import ru.galvarix.domain.interactor.PlaySong;
import ru.galvarix.domain.interactor.PlaySong_Factory;
import ru.galvarix.domain.interactor.RecoverPassword;
import ru.galvarix.domain.interactor.RecoverPassword_Factory;
import ru.galvarix.domain.interactor.RefusePurchaseable;
import ru.galvarix.domain.interactor.RefusePurchaseable_Factory;
import ru.galvarix.domain.interactor.Search;
import ru.galvarix.domain.interactor.Search_Factory;
import ru.galvarix.domain.interactor.SendMelodyGift;
import ru.galvarix.domain.interactor.SendMelodyGift_Factory;
import ru.galvarix.domain.interactor.StopSong;
import ru.galvarix.domain.interactor.StopSong_Factory;
import ru.galvarix.domain.interactor.Subscribe;
import ru.galvarix.domain.interactor.SubscribeService;
import ru.galvarix.domain.interactor.SubscribeService_Factory;
import ru.galvarix.domain.interactor.Subscribe_Factory;
import ru.galvarix.domain.interactor.SwitchFavChannel;
import ru.galvarix.domain.interactor.SwitchFavChannel_Factory;
import ru.galvarix.domain.interactor.SwitchFavSong;
import ru.galvarix.domain.interactor.SwitchFavSong_Factory;
import ru.galvarix.domain.interactor.UnSubscribeService;
import ru.galvarix.domain.interactor.UnSubscribeService_Factory;
import ru.galvarix.domain.interactor.ZGUseCaseParametric;
import ru.galvarix.domain.interactor.ZGUseCaseParametric2;
import ru.galvarix.domain.repository.RBTRepository;
import ru.galvarix.rbt.internal.di.modules.ActivityModule;
import ru.galvarix.rbt.internal.di.modules.ActivityModule_ActivityFactory;
import ru.galvarix.rbt.internal.di.modules.RBTModule;
import ru.galvarix.rbt.internal.di.modules.RBTModule_ProvideGetServiceStatusUseCaseFactory;
import ru.galvarix.rbt.internal.di.modules.RBTModule_ProvidePauseResumeServiceUseCaseFactory;
import ru.galvarix.rbt.navigator.Navigator_Factory;
import ru.galvarix.rbt.view.activity.BaseActivity;
import ru.galvarix.rbt.view.activity.BaseActivity_MembersInjector;
import ru.galvarix.rbt.view.activity.FirstLaunchActivity;
import ru.galvarix.rbt.view.activity.TabsActivity;
import ru.galvarix.rbt.view.activity.TabsActivity_MembersInjector;
import ru.galvarix.rbt.view.activity.TestActivity;
import ru.galvarix.rbt.view.activity.TestActivity_MembersInjector;
import ru.galvarix.rbt.view.activity.ZgFragments;
import ru.galvarix.rbt.view.activity.ZgFragments_MembersInjector;
import ru.galvarix.rbt.view.activity.frag.BaseFragment;
import ru.galvarix.rbt.view.activity.frag.BranchListFragment;
import ru.galvarix.rbt.view.activity.frag.BranchListFragment_MembersInjector;
import ru.galvarix.rbt.view.activity.frag.GiftFragment;
import ru.galvarix.rbt.view.activity.frag.GiftFragment_MembersInjector;
import ru.galvarix.rbt.view.activity.frag.MelodyFragment;
import ru.galvarix.rbt.view.activity.frag.MelodyFragment_MembersInjector;
import ru.galvarix.rbt.view.activity.frag.authorization.AuthorizationFragment;
import ru.galvarix.rbt.view.activity.frag.authorization.AuthorizationFragment_MembersInjector;
import ru.galvarix.rbt.view.activity.frag.authorization.RegistrationFragment;
import ru.galvarix.rbt.view.activity.frag.authorization.RegistrationFragment_MembersInjector;
import ru.galvarix.rbt.view.activity.frag.cabinet.CabinetFragment;
import ru.galvarix.rbt.view.activity.frag.cabinet.CabinetFragment_MembersInjector;
import ru.galvarix.rbt.view.activity.frag.cabinet.CopySetPhoneFragment;
import ru.galvarix.rbt.view.activity.frag.cabinet.CopyTonesFragment;
import ru.galvarix.rbt.view.activity.frag.cabinet.CopyTonesFragment_MembersInjector;
import ru.galvarix.rbt.view.activity.frag.cabinet.EditGroupFragment;
import ru.galvarix.rbt.view.activity.frag.cabinet.EditGroupFragment_MembersInjector;
import ru.galvarix.rbt.view.activity.frag.cabinet.FavoritesFragment;
import ru.galvarix.rbt.view.activity.frag.cabinet.FavoritesFragment_MembersInjector;
import ru.galvarix.rbt.view.activity.frag.cabinet.MelodySettingsFragment;
import ru.galvarix.rbt.view.activity.frag.cabinet.MelodySettingsFragment_MembersInjector;
import ru.galvarix.rbt.view.activity.frag.cabinet.MyMelodiesFragment;
import ru.galvarix.rbt.view.activity.frag.cabinet.MyMelodiesFragment_MembersInjector;
import ru.galvarix.rbt.view.activity.frag.cabinet.RefuseServiceFragment;
import ru.galvarix.rbt.view.activity.frag.cabinet.RefuseServiceFragment_MembersInjector;
import ru.galvarix.rbt.view.activity.frag.cabinet.ServicesFragment;
import ru.galvarix.rbt.view.activity.frag.cabinet.ServicesFragment_MembersInjector;
import ru.galvarix.rbt.view.activity.frag.cabinet.SetupFragment;
import ru.galvarix.rbt.view.activity.frag.cabinet.SetupFragment_MembersInjector;
import ru.galvarix.rbt.view.activity.frag.cabinet.SetupsFragment;
import ru.galvarix.rbt.view.activity.frag.cabinet.SetupsFragment_MembersInjector;
import ru.galvarix.rbt.view.activity.frag.cabinet.SubscribeServiceFragment;
import ru.galvarix.rbt.view.activity.frag.cabinet.SubscribeServiceFragment_MembersInjector;
import ru.galvarix.rbt.view.activity.frag.cabinet.TargetFragment;
import ru.galvarix.rbt.view.activity.frag.cabinet.TargetFragment_MembersInjector;
import ru.galvarix.rbt.view.activity.frag.cabinet.WhenFragment;
import ru.galvarix.rbt.view.activity.frag.cabinet.WhenFragment_MembersInjector;
import ru.galvarix.rbt.view.activity.frag.catalog.MelodiesInChannelFragment;
import ru.galvarix.rbt.view.activity.frag.catalog.MelodiesInChannelFragment_MembersInjector;
import ru.galvarix.rbt.view.activity.frag.catalog.MelodiesInMusicboxFragment;
import ru.galvarix.rbt.view.activity.frag.catalog.MelodiesInMusicboxFragment_MembersInjector;
import ru.galvarix.rbt.view.activity.frag.catalog.MelodySearchFragment;
import ru.galvarix.rbt.view.activity.frag.catalog.MelodySearchFragment_MembersInjector;
import ru.galvarix.rbt.view.activity.frag.catalog.MusicCatalogFragment;
import ru.galvarix.rbt.view.activity.frag.catalog.MusicCatalogFragment_MembersInjector;
import ru.galvarix.rbt.view.activity.frag.shopping.AgreementFragment;
import ru.galvarix.ui.fragments.ConnectedFragments;
import ru.galvarix.rbt.view.activity.presenter.ServicesPresenter;
import ru.galvarix.rbt.view.activity.presenter.ServicesPresenter_Factory;

/**
 * The only way to get an instance is Builder.build(), because the constructor is private. Every
 * field is assigned during construction and never reassigned, so activity() and the inject
 * overloads only read fields and never build wiring lazily.
 */
public final class DaggerRBTComponent implements RBTComponent {
  /**
   * Built from the ActivityModule held by the builder. It is not wrapped in ScopedProvider, so
   * this component keeps no copy of the Activity; each activity() call goes back to the module
   * factory.
   */
  private Provider<Activity> activityProvider;
  /**
   * Has no injector of its own: it forwards to baseActivityMembersInjector, so a
   * FirstLaunchActivity receives exactly what a BaseActivity would.
   */
  private MembersInjector<FirstLaunchActivity> firstLaunchActivityMembersInjector;
  private MembersInjector<BaseActivity> baseActivityMembersInjector;
  private Provider<Branches> branchesProvider;
  private MembersInjector<BranchListFragment> branchListFragmentMembersInjector;
  private Provider<GetTabData> getTabDataProvider;
  private Provider<BundleSongs> bundleSongsProvider;
  private Provider<LoginAPN> loginAPNProvider;
  private MembersInjector<TabsActivity> tabsActivityMembersInjector;
  private Provider<GetChannelsData> getChannelsDataProvider;
  private Provider<GetMusicBoxesData> getMusicBoxesDataProvider;
  private Provider<CatalogMelodies> catalogMelodiesProvider;
  private Provider<CatalogChildMelodies> catalogChildMelodiesProvider;
  private MembersInjector<MusicCatalogFragment> musicCatalogFragmentMembersInjector;
  private Provider<Search> searchProvider;
  private MembersInjector<MelodySearchFragment> melodySearchFragmentMembersInjector;
  private Provider<GetCaptcha> getCaptchaProvider;
  private Provider<Subscribe> subscribeProvider;
  private Provider<GetServiceStatusByPhone> getServiceStatusByPhoneProvider;
  private Provider<RecoverPassword> recoverPasswordProvider;
  private MembersInjector<RegistrationFragment> registrationFragmentMembersInjector;
  private Provider<Login> loginProvider;
  private MembersInjector<AuthorizationFragment> authorizationFragmentMembersInjector;
  private Provider<SendMelodyGift> sendMelodyGiftProvider;
  private Provider<GetCatalogueSongs> getCatalogueSongsProvider;
  private Provider<PlaySong> playSongProvider;
  private Provider<StopSong> stopSongProvider;
  private Provider<AddFavoriteMelody> addFavoriteMelodyProvider;
  private Provider<DeleteFavoriteMelody> deleteFavoriteMelodyProvider;
  private Provider<GetFavoriteMelodies> getFavoriteMelodiesProvider;
  private Provider<SwitchFavSong> switchFavSongProvider;
  private Provider<SwitchFavChannel> switchFavChannelProvider;
  private Provider<RefusePurchaseable> refusePurchaseableProvider;
  private MembersInjector<ZgFragments> zgFragmentsMembersInjector;
  private Provider<MakePurchase> makePurchaseProvider;
  private Provider<GetServiceStatus> getServiceStatusProvider;
  private MembersInjector<MelodiesInChannelFragment> melodiesInChannelFragmentMembersInjector;
  private MembersInjector<MelodiesInMusicboxFragment> melodiesInMusicboxFragmentMembersInjector;
  /**
   * Typed to MelodyFragment<SearchData>, so the matching inject overload accepts only that
   * parameterisation and not MelodyFragment with another type argument.
   */
  private MembersInjector<MelodyFragment<SearchData>> melodyFragmentMembersInjector;
  private Provider<GetFavoriteSongsList> getFavoriteSongsListProvider;
  private MembersInjector<TestActivity> testActivityMembersInjector;
  private Provider<GetAccountSongs> getAccountSongsProvider;
  private Provider<GetAccountCatalogueDatas> getAccountCatalogueDatasProvider;
  private MembersInjector<MyMelodiesFragment> myMelodiesFragmentMembersInjector;
  private Provider<Logout> logoutProvider;
  private MembersInjector<CabinetFragment> cabinetFragmentMembersInjector;
  private Provider<EditSetup> editSetupProvider;
  private MembersInjector<WhenFragment> whenFragmentMembersInjector;
  private Provider<GroupUseCase> groupUseCaseProvider;
  private MembersInjector<TargetFragment> targetFragmentMembersInjector;
  private Provider<GetAnonymousFavSongsList> getAnonymousFavSongsListProvider;
  private Provider<GetFavoriteChannelsList> getFavoriteChannelsListProvider;
  private MembersInjector<FavoritesFragment> favoritesFragmentMembersInjector;
  private Provider<DeleteSetup> deleteSetupProvider;
  private MembersInjector<SetupsFragment> setupsFragmentMembersInjector;
  private Provider<CreateSetup> createSetupProvider;
  private MembersInjector<SetupFragment> setupFragmentMembersInjector;
  private MembersInjector<EditGroupFragment> editGroupFragmentMembersInjector;
  private Provider<AccountServices> accountServicesProvider;
  private MembersInjector<MelodySettingsFragment> melodySettingsFragmentMembersInjector;
  /**
   * This field and the next are the only providers wrapped in ScopedProvider. Each holds one
   * instance from RBTModule for the life of this component, and ServicesPresenter_Factory reads
   * both.
   */
  private Provider<ZGUseCaseParametric<String, String, RBTRepository>>
      provideGetServiceStatusUseCaseProvider;
  private Provider<ZGUseCaseParametric2<Success, ServiceType, String>>
      providePauseResumeServiceUseCaseProvider;
  private Provider<ServicesPresenter> servicesPresenterProvider;
  private MembersInjector<ServicesFragment> servicesFragmentMembersInjector;
  private Provider<UnSubscribeService> unSubscribeServiceProvider;
  private MembersInjector<RefuseServiceFragment> refuseServiceFragmentMembersInjector;
  private Provider<SubscribeService> subscribeServiceProvider;
  private MembersInjector<SubscribeServiceFragment> subscribeServiceFragmentMembersInjector;
  private Provider<GetOtherTones> getOtherTonesProvider;
  private Provider<GetOtherBoxes> getOtherBoxesProvider;
  private MembersInjector<CopyTonesFragment> copyTonesFragmentMembersInjector;
  /**
   * Built from the same makePurchase and getServiceStatus providers as
   * melodyFragmentMembersInjector, and it is likewise fixed to the SearchData type argument.
   */
  private MembersInjector<GiftFragment<SearchData>> giftFragmentMembersInjector;
  /**
   * These three fields are declared last, but initialize assigns them before any use-case factory
   * reads them. The order of assignment matters; the order of declaration does not.
   */
  private Provider<RBTRepository> rbtRepositoryProvider;
  private Provider<ThreadExecutor> threadExecutorProvider;
  private Provider<PostExecutionThread> postExecutionThreadProvider;

  /**
   * Reached only from build(), which passes its own builder, so the assert can fail only if
   * another caller is added. It is checked only when JVM assertions are enabled.
   */
  private DaggerRBTComponent(Builder builder) {
    assert builder != null;
    // initialize must run before initialize1. The second half reads fields the first half sets,
    // such as the repository, executor and thread providers, searchProvider, loginAPNProvider,
    // playSongProvider and baseActivityMembersInjector. Reversing the calls would hand those
    // factories null fields.
    initialize(builder);
    initialize1(builder);
  }

  /**
   * Returns a fresh Builder on each call, so two components built from separate builders share no
   * module or application-component state unless the caller passes the same objects.
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Wires the first half of the graph. The order of statements is a dependency order: each create
   * call captures the current value of the fields it is given, so a provider must be assigned
   * before any line that passes it on.
   */
  private void initialize(final Builder builder) {
    // build() has already rejected a null activityModule, so this factory is always created with a
    // module.
    this.activityProvider = ActivityModule_ActivityFactory.create(builder.activityModule);
    // The noOp for AppCompatActivity means nothing is injected at that superclass level.
    // Navigator_Factory.create() takes no arguments, so whatever navigator BaseActivity receives
    // needs nothing from this graph.
    this.baseActivityMembersInjector = BaseActivity_MembersInjector.create(MembersInjectors.<AppCompatActivity>noOp(), Navigator_Factory.create());
    // Must follow the line above, because delegatingTo receives the field's value at this moment.
    // Moved earlier, it would be handed the still-null baseActivityMembersInjector.
    this.firstLaunchActivityMembersInjector = MembersInjectors.delegatingTo(baseActivityMembersInjector);
    // Each get() asks the application component again, so this provider keeps nothing itself. A
    // null from rbtRepository() fails here with a NullPointerException, not later inside a use
    // case.
    this.rbtRepositoryProvider = new Factory<RBTRepository>() {
      // Copies builder.applicationComponent when initialize runs. If the builder is later pointed
      // at another application component and built again, this component keeps using the first
      // one.
      private final ApplicationComponent applicationComponent = builder.applicationComponent;

      @Override
      public RBTRepository get() {
        RBTRepository provided = applicationComponent.rbtRepository();
        if (provided == null) {
          throw new NullPointerException("Cannot return null from a non-@Nullable component method");
        }
        return provided;
      }
    };
    // Same on-demand lookup for the executor. Because the null check runs only inside get(),
    // build() cannot detect an application component that returns a null executor; the
    // NullPointerException appears when the first use case that needs one is created.
    this.threadExecutorProvider = new Factory<ThreadExecutor>() {
      private final ApplicationComponent applicationComponent = builder.applicationComponent;

      @Override
      public ThreadExecutor get() {
        ThreadExecutor provided = applicationComponent.threadExecutor();
        if (provided == null) {
          throw new NullPointerException("Cannot return null from a non-@Nullable component method");
        }
        return provided;
      }
    };
    // Completes the trio that every use-case factory below takes. It checks for null in the same
    // way, so a missing post-execution thread also surfaces only when a dependent object is first
    // created.
    this.postExecutionThreadProvider = new Factory<PostExecutionThread>() {
      private final ApplicationComponent applicationComponent = builder.applicationComponent;

      @Override
      public PostExecutionThread get() {
        PostExecutionThread provided = applicationComponent.postExecutionThread();
        if (provided == null) {
          throw new NullPointerException("Cannot return null from a non-@Nullable component method");
        }
        return provided;
      }
    };
    // First use-case factory. The pattern repeats for almost every use case in this class: a noOp
    // injector for the use case itself, then the repository, executor and post-execution-thread
    // providers in that order. That is why the three anonymous factories above must be assigned
    // before this line.
    this.branchesProvider = Branches_Factory.create(MembersInjectors.<Branches>noOp(), rbtRepositoryProvider, threadExecutorProvider, postExecutionThreadProvider);
    // BranchListFragment's superclass level is BaseFragment, and that level gets a noOp, so only
    // the Branches provider is applied to the fragment.
    this.branchListFragmentMembersInjector = BranchListFragment_MembersInjector.create(MembersInjectors.<BaseFragment>noOp(), branchesProvider);
    this.getTabDataProvider = GetTabData_Factory.create(MembersInjectors.<GetTabData>noOp(), rbtRepositoryProvider, threadExecutorProvider, postExecutionThreadProvider);
    this.bundleSongsProvider = BundleSongs_Factory.create(MembersInjectors.<BundleSongs>noOp(), rbtRepositoryProvider, threadExecutorProvider, postExecutionThreadProvider);
    this.loginAPNProvider = LoginAPN_Factory.create(MembersInjectors.<LoginAPN>noOp(), rbtRepositoryProvider, threadExecutorProvider, postExecutionThreadProvider);
    // Unlike the fragments, which pass a noOp, this passes baseActivityMembersInjector as the
    // superclass injector, so a TabsActivity also gets BaseActivity's members. The three providers
    // it uses are the ones assigned just above.
    this.tabsActivityMembersInjector = TabsActivity_MembersInjector.create(baseActivityMembersInjector, getTabDataProvider, bundleSongsProvider, loginAPNProvider);
    this.getChannelsDataProvider = GetChannelsData_Factory.create(MembersInjectors.<GetChannelsData>noOp(), rbtRepositoryProvider, threadExecutorProvider, postExecutionThreadProvider);
    this.getMusicBoxesDataProvider = GetMusicBoxesData_Factory.create(MembersInjectors.<GetMusicBoxesData>noOp(), rbtRepositoryProvider, threadExecutorProvider, postExecutionThreadProvider);
    this.catalogMelodiesProvider = CatalogMelodies_Factory.create(MembersInjectors.<CatalogMelodies>noOp(), rbtRepositoryProvider, threadExecutorProvider, postExecutionThreadProvider);
    this.catalogChildMelodiesProvider = CatalogChildMelodies_Factory.create(MembersInjectors.<CatalogChildMelodies>noOp(), rbtRepositoryProvider, threadExecutorProvider, postExecutionThreadProvider);
    // MusicCatalogFragment takes four use cases: channels, music boxes, catalog melodies and child
    // melodies. All four were assigned on the preceding lines, and the argument order must match
    // that create method's parameters.
    this.musicCatalogFragmentMembersInjector = MusicCatalogFragment_MembersInjector.create(MembersInjectors.<Fragment>noOp(), getChannelsDataProvider, getMusicBoxesDataProvider, catalogMelodiesProvider, catalogChildMelodiesProvider);
    // searchProvider serves two injectors: MelodySearchFragment here, and
    // zgFragmentsMembersInjector in initialize1.
    this.searchProvider = Search_Factory.create(MembersInjectors.<Search>noOp(), rbtRepositoryProvider, threadExecutorProvider, postExecutionThreadProvider);
    this.melodySearchFragmentMembersInjector = MelodySearchFragment_MembersInjector.create(MembersInjectors.<Fragment>noOp(), searchProvider);
    this.getCaptchaProvider = GetCaptcha_Factory.create(MembersInjectors.<GetCaptcha>noOp(), rbtRepositoryProvider, threadExecutorProvider, postExecutionThreadProvider);
    this.subscribeProvider = Subscribe_Factory.create(MembersInjectors.<Subscribe>noOp(), rbtRepositoryProvider, threadExecutorProvider, postExecutionThreadProvider);
    this.getServiceStatusByPhoneProvider = GetServiceStatusByPhone_Factory.create(MembersInjectors.<GetServiceStatusByPhone>noOp(), rbtRepositoryProvider, threadExecutorProvider, postExecutionThreadProvider);
    this.recoverPasswordProvider = RecoverPassword_Factory.create(MembersInjectors.<RecoverPassword>noOp(), rbtRepositoryProvider, threadExecutorProvider, postExecutionThreadProvider);
    // RegistrationFragment gets the captcha, subscribe, status-by-phone and password-recovery use
    // cases. GetServiceStatusByPhone is a separate provider from the GetServiceStatus one used by
    // the melody fragments.
    this.registrationFragmentMembersInjector = RegistrationFragment_MembersInjector.create(MembersInjectors.<Fragment>noOp(), getCaptchaProvider, subscribeProvider, getServiceStatusByPhoneProvider, recoverPasswordProvider);
    this.loginProvider = Login_Factory.create(MembersInjectors.<Login>noOp(), rbtRepositoryProvider, threadExecutorProvider, postExecutionThreadProvider);
    this.authorizationFragmentMembersInjector = AuthorizationFragment_MembersInjector.create(MembersInjectors.<Fragment>noOp(), loginProvider);
    // The providers from here to the end of initialize are consumed by zgFragmentsMembersInjector
    // in initialize1. playSongProvider is also consumed by TestActivity's injector. They therefore
    // have to exist before initialize1 starts.
    this.sendMelodyGiftProvider = SendMelodyGift_Factory.create(MembersInjectors.<SendMelodyGift>noOp(), rbtRepositoryProvider, threadExecutorProvider, postExecutionThreadProvider);
    this.getCatalogueSongsProvider = GetCatalogueSongs_Factory.create(MembersInjectors.<GetCatalogueSongs>noOp(), rbtRepositoryProvider, threadExecutorProvider, postExecutionThreadProvider);
    this.playSongProvider = PlaySong_Factory.create(MembersInjectors.<PlaySong>noOp(), rbtRepositoryProvider, threadExecutorProvider, postExecutionThreadProvider);
    this.stopSongProvider = StopSong_Factory.create(MembersInjectors.<StopSong>noOp(), rbtRepositoryProvider, threadExecutorProvider, postExecutionThreadProvider);
    this.addFavoriteMelodyProvider = AddFavoriteMelody_Factory.create(MembersInjectors.<AddFavoriteMelody>noOp(), rbtRepositoryProvider, threadExecutorProvider, postExecutionThreadProvider);
    this.deleteFavoriteMelodyProvider = DeleteFavoriteMelody_Factory.create(MembersInjectors.<DeleteFavoriteMelody>noOp(), rbtRepositoryProvider, threadExecutorProvider, postExecutionThreadProvider);
  }

  /**
   * Wires the second half of the graph. It assumes initialize has already set the shared
   * repository, executor and thread providers and every provider it passes on by field.
   */
  private void initialize1(final Builder builder) {
    this.getFavoriteMelodiesProvider = GetFavoriteMelodies_Factory.create(MembersInjectors.<GetFavoriteMelodies>noOp(), rbtRepositoryProvider, threadExecutorProvider, postExecutionThreadProvider);
    this.switchFavSongProvider = SwitchFavSong_Factory.create(MembersInjectors.<SwitchFavSong>noOp(), rbtRepositoryProvider, threadExecutorProvider, postExecutionThreadProvider);
    this.switchFavChannelProvider = SwitchFavChannel_Factory.create(MembersInjectors.<SwitchFavChannel>noOp(), rbtRepositoryProvider, threadExecutorProvider, postExecutionThreadProvider);
    this.refusePurchaseableProvider = RefusePurchaseable_Factory.create(MembersInjectors.<RefusePurchaseable>noOp(), rbtRepositoryProvider, threadExecutorProvider, postExecutionThreadProvider);
    // ZgFragments takes eleven use-case providers. Seven come from initialize, and three are
    // assigned just above. refusePurchaseableProvider, on the line before, is also given to
    // MelodiesInChannelFragment. The superclass level ConnectedFragments gets a noOp.
    this.zgFragmentsMembersInjector = ZgFragments_MembersInjector.create(MembersInjectors.<ConnectedFragments>noOp(), sendMelodyGiftProvider, getCatalogueSongsProvider, searchProvider, playSongProvider, stopSongProvider, addFavoriteMelodyProvider, deleteFavoriteMelodyProvider, getFavoriteMelodiesProvider, switchFavSongProvider, switchFavChannelProvider, refusePurchaseableProvider);
    // makePurchaseProvider and getServiceStatusProvider are shared by four injectors:
    // MelodiesInChannel, MelodiesInMusicbox, MelodyFragment and GiftFragment. Changing either one
    // changes all four screens.
    this.makePurchaseProvider = MakePurchase_Factory.create(MembersInjectors.<MakePurchase>noOp(), rbtRepositoryProvider, threadExecutorProvider, postExecutionThreadProvider);
    this.getServiceStatusProvider = GetServiceStatus_Factory.create(MembersInjectors.<GetServiceStatus>noOp(), rbtRepositoryProvider, threadExecutorProvider, postExecutionThreadProvider);
    // Differs from the next two injectors only by also taking refusePurchaseableProvider, as its
    // first use-case argument.
    this.melodiesInChannelFragmentMembersInjector = MelodiesInChannelFragment_MembersInjector.create(MembersInjectors.<Fragment>noOp(), refusePurchaseableProvider, makePurchaseProvider, getServiceStatusProvider);
    this.melodiesInMusicboxFragmentMembersInjector = MelodiesInMusicboxFragment_MembersInjector.create(MembersInjectors.<Fragment>noOp(), makePurchaseProvider, getServiceStatusProvider);
    this.melodyFragmentMembersInjector = MelodyFragment_MembersInjector.create(MembersInjectors.<Fragment>noOp(), makePurchaseProvider, getServiceStatusProvider);
    this.getFavoriteSongsListProvider = GetFavoriteSongsList_Factory.create(MembersInjectors.<GetFavoriteSongsList>noOp(), rbtRepositoryProvider, threadExecutorProvider, postExecutionThreadProvider);
    // Like TabsActivity, TestActivity uses baseActivityMembersInjector as its superclass injector.
    // It reuses playSongProvider and loginAPNProvider from initialize and
    // getFavoriteSongsListProvider from the line above.
    this.testActivityMembersInjector = TestActivity_MembersInjector.create(baseActivityMembersInjector, playSongProvider, getFavoriteSongsListProvider, loginAPNProvider);
    this.getAccountSongsProvider = GetAccountSongs_Factory.create(MembersInjectors.<GetAccountSongs>noOp(), rbtRepositoryProvider, threadExecutorProvider, postExecutionThreadProvider);
    this.getAccountCatalogueDatasProvider = GetAccountCatalogueDatas_Factory.create(MembersInjectors.<GetAccountCatalogueDatas>noOp(), rbtRepositoryProvider, threadExecutorProvider, postExecutionThreadProvider);
    // MyMelodiesFragment reads the account's songs and the account catalogue data through two
    // providers assigned on the two lines above.
    this.myMelodiesFragmentMembersInjector = MyMelodiesFragment_MembersInjector.create(MembersInjectors.<Fragment>noOp(), getAccountSongsProvider, getAccountCatalogueDatasProvider);
    this.logoutProvider = Logout_Factory.create(MembersInjectors.<Logout>noOp(), rbtRepositoryProvider, threadExecutorProvider, postExecutionThreadProvider);
    // CabinetFragment needs only the logout use case.
    this.cabinetFragmentMembersInjector = CabinetFragment_MembersInjector.create(MembersInjectors.<Fragment>noOp(), logoutProvider);
    this.editSetupProvider = EditSetup_Factory.create(MembersInjectors.<EditSetup>noOp(), rbtRepositoryProvider, threadExecutorProvider, postExecutionThreadProvider);
    // editSetupProvider is shared: WhenFragment gets it here, and TargetFragment gets it two lines
    // below.
    this.whenFragmentMembersInjector = WhenFragment_MembersInjector.create(MembersInjectors.<Fragment>noOp(), editSetupProvider);
    this.groupUseCaseProvider = GroupUseCase_Factory.create(MembersInjectors.<GroupUseCase>noOp(), rbtRepositoryProvider, threadExecutorProvider, postExecutionThreadProvider);
    // TargetFragment takes groupUseCaseProvider before editSetupProvider. groupUseCaseProvider is
    // also the only use case given to EditGroupFragment.
    this.targetFragmentMembersInjector = TargetFragment_MembersInjector.create(MembersInjectors.<Fragment>noOp(), groupUseCaseProvider, editSetupProvider);
    this.getAnonymousFavSongsListProvider = GetAnonymousFavSongsList_Factory.create(MembersInjectors.<GetAnonymousFavSongsList>noOp(), rbtRepositoryProvider, threadExecutorProvider, postExecutionThreadProvider);
    this.getFavoriteChannelsListProvider = GetFavoriteChannelsList_Factory.create(MembersInjectors.<GetFavoriteChannelsList>noOp(), rbtRepositoryProvider, threadExecutorProvider, postExecutionThreadProvider);
    // FavoritesFragment gets three list use cases. The first, getFavoriteSongsListProvider, is the
    // same provider TestActivity receives.
    this.favoritesFragmentMembersInjector = FavoritesFragment_MembersInjector.create(MembersInjectors.<Fragment>noOp(), getFavoriteSongsListProvider, getAnonymousFavSongsListProvider, getFavoriteChannelsListProvider);
    this.deleteSetupProvider = DeleteSetup_Factory.create(MembersInjectors.<DeleteSetup>noOp(), rbtRepositoryProvider, threadExecutorProvider, postExecutionThreadProvider);
    // SetupsFragment gets only DeleteSetup, and SetupFragment below gets only CreateSetup. Edits
    // go through EditSetup in the When and Target fragments.
    this.setupsFragmentMembersInjector = SetupsFragment_MembersInjector.create(MembersInjectors.<Fragment>noOp(), deleteSetupProvider);
    this.createSetupProvider = CreateSetup_Factory.create(MembersInjectors.<CreateSetup>noOp(), rbtRepositoryProvider, threadExecutorProvider, postExecutionThreadProvider);
    this.setupFragmentMembersInjector = SetupFragment_MembersInjector.create(MembersInjectors.<Fragment>noOp(), createSetupProvider);
    this.editGroupFragmentMembersInjector = EditGroupFragment_MembersInjector.create(MembersInjectors.<Fragment>noOp(), groupUseCaseProvider);
    this.accountServicesProvider = AccountServices_Factory.create(MembersInjectors.<AccountServices>noOp(), rbtRepositoryProvider, threadExecutorProvider, postExecutionThreadProvider);
    // MelodySettingsFragment is the only consumer of accountServicesProvider.
    this.melodySettingsFragmentMembersInjector = MelodySettingsFragment_MembersInjector.create(MembersInjectors.<Fragment>noOp(), accountServicesProvider);
    // builder.rBTModule is never null here, because build() creates a default RBTModule when none
    // was set. ScopedProvider runs the module factory on the first get() and returns that same
    // object on later calls for this component's lifetime.
    this.provideGetServiceStatusUseCaseProvider = ScopedProvider.create(RBTModule_ProvideGetServiceStatusUseCaseFactory.create(builder.rBTModule, rbtRepositoryProvider, threadExecutorProvider, postExecutionThreadProvider));
    // Scoped in the same way. Its type arguments differ from the provider above: Success,
    // ServiceType and String, against String, String and RBTRepository. The two cannot be swapped
    // in the presenter factory.
    this.providePauseResumeServiceUseCaseProvider = ScopedProvider.create(RBTModule_ProvidePauseResumeServiceUseCaseFactory.create(builder.rBTModule, rbtRepositoryProvider, threadExecutorProvider, postExecutionThreadProvider));
    // The presenter factory itself is not scoped here. Still, every ServicesPresenter obtained
    // through it is handed the same two cached use-case providers, so presenters from one
    // component share those use-case instances.
    this.servicesPresenterProvider = ServicesPresenter_Factory.create(provideGetServiceStatusUseCaseProvider, providePauseResumeServiceUseCaseProvider);
    // ServicesFragment receives a presenter provider rather than use cases, unlike the other
    // cabinet fragments.
    this.servicesFragmentMembersInjector = ServicesFragment_MembersInjector.create(MembersInjectors.<Fragment>noOp(), servicesPresenterProvider);
    this.unSubscribeServiceProvider = UnSubscribeService_Factory.create(MembersInjectors.<UnSubscribeService>noOp(), rbtRepositoryProvider, threadExecutorProvider, postExecutionThreadProvider);
    // RefuseServiceFragment and SubscribeServiceFragment, two lines below, each get a single
    // provider: unsubscribe and subscribe respectively.
    this.refuseServiceFragmentMembersInjector = RefuseServiceFragment_MembersInjector.create(MembersInjectors.<Fragment>noOp(), unSubscribeServiceProvider);
    this.subscribeServiceProvider = SubscribeService_Factory.create(MembersInjectors.<SubscribeService>noOp(), rbtRepositoryProvider, threadExecutorProvider, postExecutionThreadProvider);
    this.subscribeServiceFragmentMembersInjector = SubscribeServiceFragment_MembersInjector.create(MembersInjectors.<Fragment>noOp(), subscribeServiceProvider);
    this.getOtherTonesProvider = GetOtherTones_Factory.create(MembersInjectors.<GetOtherTones>noOp(), rbtRepositoryProvider, threadExecutorProvider, postExecutionThreadProvider);
    this.getOtherBoxesProvider = GetOtherBoxes_Factory.create(MembersInjectors.<GetOtherBoxes>noOp(), rbtRepositoryProvider, threadExecutorProvider, postExecutionThreadProvider);
    // CopyTonesFragment's two providers are assigned on the two lines above and are used by no
    // other injector.
    this.copyTonesFragmentMembersInjector = CopyTonesFragment_MembersInjector.create(MembersInjectors.<Fragment>noOp(), getOtherTonesProvider, getOtherBoxesProvider);
    // Last assignment, and nothing reads giftFragmentMembersInjector during wiring, so appending
    // new wiring after it cannot break an earlier dependency.
    this.giftFragmentMembersInjector = GiftFragment_MembersInjector.create(MembersInjectors.<Fragment>noOp(), makePurchaseProvider, getServiceStatusProvider);
  }

  @Override
  public Activity activity() {
    return activityProvider.get();
  }

  @Override
  public void inject(FirstLaunchActivity firstLaunchActivity) {
    firstLaunchActivityMembersInjector.injectMembers(firstLaunchActivity);
  }

  @Override
  public void inject(BranchListFragment branchListFragment) {
    branchListFragmentMembersInjector.injectMembers(branchListFragment);
  }

  @Override
  public void inject(TabsActivity activity) {
    tabsActivityMembersInjector.injectMembers(activity);
  }

  @Override
  public void inject(MusicCatalogFragment fragment) {
    musicCatalogFragmentMembersInjector.injectMembers(fragment);
  }

  @Override
  public void inject(MelodySearchFragment fragment) {
    melodySearchFragmentMembersInjector.injectMembers(fragment);
  }

  @Override
  public void inject(RegistrationFragment fragment) {
    registrationFragmentMembersInjector.injectMembers(fragment);
  }

  @Override
  public void inject(AuthorizationFragment fragment) {
    authorizationFragmentMembersInjector.injectMembers(fragment);
  }

  @Override
  public void inject(ZgFragments zgFragments) {
    zgFragmentsMembersInjector.injectMembers(zgFragments);
  }

  @Override
  public void inject(AgreementFragment fragment) {
    // Has no injector field: a fresh noOp is used, so nothing is set on an AgreementFragment. The
    // overload only accepts the call.
    MembersInjectors.<AgreementFragment>noOp().injectMembers(fragment);
  }

  @Override
  public void inject(MelodiesInChannelFragment fragment) {
    melodiesInChannelFragmentMembersInjector.injectMembers(fragment);
  }

  @Override
  public void inject(MelodiesInMusicboxFragment fragment) {
    melodiesInMusicboxFragmentMembersInjector.injectMembers(fragment);
  }

  /**
   * Only the SearchData type argument is accepted. The fragment gets the makePurchase and
   * getServiceStatus use cases wired in initialize1.
   */
  @Override
  public void inject(MelodyFragment<SearchData> fragment) {
    melodyFragmentMembersInjector.injectMembers(fragment);
  }

  @Override
  public void inject(TestActivity activity) {
    // Uses the injector that also handles BaseActivity's members, as the TabsActivity overload
    // does.
    testActivityMembersInjector.injectMembers(activity);
  }

  @Override
  public void inject(MyMelodiesFragment fragment) {
    myMelodiesFragmentMembersInjector.injectMembers(fragment);
  }

  @Override
  public void inject(CabinetFragment fragment) {
    cabinetFragmentMembersInjector.injectMembers(fragment);
  }

  @Override
  public void inject(WhenFragment fragment) {
    whenFragmentMembersInjector.injectMembers(fragment);
  }

  @Override
  public void inject(TargetFragment targetFragment) {
    targetFragmentMembersInjector.injectMembers(targetFragment);
  }

  @Override
  public void inject(FavoritesFragment favoritesFragment) {
    favoritesFragmentMembersInjector.injectMembers(favoritesFragment);
  }

  @Override
  public void inject(SetupsFragment setupsFragment) {
    setupsFragmentMembersInjector.injectMembers(setupsFragment);
  }

  @Override
  public void inject(SetupFragment setupFragment) {
    setupFragmentMembersInjector.injectMembers(setupFragment);
  }

  @Override
  public void inject(EditGroupFragment editGroupFragment) {
    editGroupFragmentMembersInjector.injectMembers(editGroupFragment);
  }

  @Override
  public void inject(MelodySettingsFragment melodySettingsFragment) {
    melodySettingsFragmentMembersInjector.injectMembers(melodySettingsFragment);
  }

  @Override
  public void inject(ServicesFragment servicesFragment) {
    // Sets the fragment's ServicesPresenter provider. This is the only screen that reaches the two
    // scoped RBTModule use cases.
    servicesFragmentMembersInjector.injectMembers(servicesFragment);
  }

  @Override
  public void inject(RefuseServiceFragment refuseService) {
    refuseServiceFragmentMembersInjector.injectMembers(refuseService);
  }

  @Override
  public void inject(SubscribeServiceFragment subscribeServiceFragment) {
    subscribeServiceFragmentMembersInjector.injectMembers(subscribeServiceFragment);
  }

  @Override
  public void inject(CopySetPhoneFragment copySetPhoneFragment) {
    // A noOp again, so a CopySetPhoneFragment gets nothing from this component. This differs from
    // CopyTonesFragment below, which gets two use cases.
    MembersInjectors.<CopySetPhoneFragment>noOp().injectMembers(copySetPhoneFragment);
  }

  @Override
  public void inject(CopyTonesFragment copyTonesFragment) {
    copyTonesFragmentMembersInjector.injectMembers(copyTonesFragment);
  }

  @Override
  public void inject(GiftFragment<SearchData> giftFragment) {
    // Shares its injected use cases with MelodyFragment, through the same two providers.
    giftFragmentMembersInjector.injectMembers(giftFragment);
  }

  /**
   * Collects the three inputs for one component. activityModule and applicationComponent are
   * required; rBTModule is optional.
   */
  public static final class Builder {
    private ActivityModule activityModule;
    private RBTModule rBTModule;
    private ApplicationComponent applicationComponent;

    private Builder() {
    }

    /**
     * Checks activityModule before applicationComponent, so a builder missing both reports
     * "activityModule must be set". Each call constructs a new component from the builder's
     * current fields.
     */
    public RBTComponent build() {
      if (activityModule == null) {
        throw new IllegalStateException("activityModule must be set");
      }
      if (rBTModule == null) {
        // The default is stored on the builder itself, so a second build() from the same builder
        // reuses this RBTModule instead of creating another.
        this.rBTModule = new RBTModule();
      }
      if (applicationComponent == null) {
        throw new IllegalStateException("applicationComponent must be set");
      }
      return new DaggerRBTComponent(this);
    }

    /**
     * Rejects null right away with a NullPointerException, so the null check in build() only
     * catches a setter that was never called. Calling it twice keeps the later module, and it
     * returns the builder for chaining.
     */
    public Builder activityModule(ActivityModule activityModule) {
      if (activityModule == null) {
        throw new NullPointerException("activityModule");
      }
      this.activityModule = activityModule;
      return this;
    }

    /**
     * Optional: if this is never called, build() supplies a new RBTModule. A null argument still
     * throws instead of falling back to that default.
     */
    public Builder rBTModule(RBTModule rBTModule) {
      if (rBTModule == null) {
        throw new NullPointerException("rBTModule");
      }
      this.rBTModule = rBTModule;
      return this;
    }

    /**
     * Required. This component reads the repository, thread executor and post-execution thread
     * through the value set here, and the anonymous factories copy it when the component is built.
     */
    public Builder applicationComponent(ApplicationComponent applicationComponent) {
      if (applicationComponent == null) {
        throw new NullPointerException("applicationComponent");
      }
      this.applicationComponent = applicationComponent;
      return this;
    }
  }
}
