/*
 * Declares Dagger bindings that turn a shared repository, a background executor and a
 * post-execution thread into use-case objects. Every provider method takes the same three
 * dependencies and passes them in the same order straight to one use-case constructor, so the
 * bindings differ only in the concrete class built and the type exposed. Where two methods expose
 * the same generic type, the Named qualifier is the only thing that tells Dagger which one to
 * inject. A consumer must ask with the exact qualifier string, with spaces and case as written.
 */
package ru.galvarix.rbt.internal.di.modules;

import dagger.Provides;

import java.util.List;
import java.util.Map;

import javax.inject.Named;

import ru.galvarix.domain.data.Account;
import ru.galvarix.domain.data.CaptchaData;
import ru.galvarix.domain.data.CatalogueData;
import ru.galvarix.domain.data.Melody;
import ru.galvarix.domain.data.Paging;
import ru.galvarix.domain.data.Purchaseable;
import ru.galvarix.domain.data.RecoverPasswordData;
import ru.galvarix.domain.data.Referencable;
import ru.galvarix.domain.data.SearchData;
import ru.galvarix.domain.data.ServiceState;
import ru.galvarix.domain.data.ServiceType;
import ru.galvarix.domain.data.Setup;
import ru.galvarix.domain.data.Song;
import ru.galvarix.domain.data.SubscribeData;
import ru.galvarix.domain.data.Success;
import ru.galvarix.domain.data.TabData;
import ru.galvarix.domain.data.TargetGroup;
import ru.galvarix.domain.executor.PostExecutionThread;
import ru.galvarix.domain.executor.ThreadExecutor;
import ru.galvarix.domain.interactor.AccountServices;
import ru.galvarix.domain.interactor.AddFavoriteMelody;
import ru.galvarix.domain.interactor.AuthorizeUser;
import ru.galvarix.domain.interactor.Branches;
import ru.galvarix.domain.interactor.BundleSongs;
import ru.galvarix.domain.interactor.CatalogChildMelodies;
import ru.galvarix.domain.interactor.CatalogMelodies;
import ru.galvarix.domain.interactor.CreateSetup;
import ru.galvarix.domain.interactor.DeleteFavoriteMelody;
import ru.galvarix.domain.interactor.DeleteSetup;
import ru.galvarix.domain.interactor.EditSetup;
import ru.galvarix.domain.interactor.GetAccountCatalogueDatas;
import ru.galvarix.domain.interactor.GetAccountSongs;
import ru.galvarix.domain.interactor.GetAnonymousFavSongsList;
import ru.galvarix.domain.interactor.GetCaptcha;
import ru.galvarix.domain.interactor.GetCatalogueSongs;
import ru.galvarix.domain.interactor.GetChannelsData;
import ru.galvarix.domain.interactor.GetFavoriteChannelsList;
import ru.galvarix.domain.interactor.GetFavoriteMelodies;
import ru.galvarix.domain.interactor.GetFavoriteSongsList;
import ru.galvarix.domain.interactor.GetMusicBoxesData;
import ru.galvarix.domain.interactor.GetServiceStatus;
import ru.galvarix.domain.interactor.GetTabData;
import ru.galvarix.domain.interactor.GroupUseCase;
import ru.galvarix.domain.interactor.Login;
import ru.galvarix.domain.interactor.LoginAPN;
import ru.galvarix.domain.interactor.Logout;
import ru.galvarix.domain.interactor.MakePurchase;
import ru.galvarix.domain.interactor.PauseResumeService;
import ru.galvarix.domain.interactor.PlaySong;
import ru.galvarix.domain.interactor.RecoverPassword;
import ru.galvarix.domain.interactor.RefusePurchaseable;
import ru.galvarix.domain.interactor.Search;
import ru.galvarix.domain.interactor.SendMelodyGift;
import ru.galvarix.domain.interactor.StopSong;
import ru.galvarix.domain.interactor.Subscribe;
import ru.galvarix.domain.interactor.SubscribeService;
import ru.galvarix.domain.interactor.SwitchFavChannel;
import ru.galvarix.domain.interactor.SwitchFavSong;
import ru.galvarix.domain.interactor.UnSubscribeService;
import ru.galvarix.domain.interactor.ZGUseCase;
import ru.galvarix.domain.interactor.ZGUseCaseCRUD;
import ru.galvarix.domain.interactor.ZGUseCasePageable;
import ru.galvarix.domain.interactor.ZGUseCaseParametric;
import ru.galvarix.domain.interactor.ZGUseCaseParametric2;
import ru.galvarix.domain.repository.RBTRepository;
import ru.galvarix.rbt.internal.di.PerActivity;

/**
 * Dagger reads this class as a module; the provider methods are package-private, so the factory
 * classes that call them must sit in this same package, as the two below do.
 */
@dagger.Module
public class RBTModule {

    /**
     * Returns the raw ZGUseCase type, so callers get no compile-time check of the result type;
     * authenticateUser separates this key from the raw branches binding below, which has the
     * identical raw type.
     */
    @PerActivity
    @Named("authenticateUser")
    @Provides
    ZGUseCase provideAuthUserUseCase(RBTRepository rbtRepository,
                                     ThreadExecutor threadExecutor,
                                     PostExecutionThread postExecutionThread) {
        return new AuthorizeUser(rbtRepository, threadExecutor, postExecutionThread);
    }

    /**
     * GetTabData is the only binding of a TabData list here, so toolbarItems is a name consumers
     * must repeat rather than one forced by a type clash.
     */
    @PerActivity
    @Named("toolbarItems")
    @Provides
    ZGUseCase<List<TabData>> provideToolbarItemsUseCase(RBTRepository rbtRepository,
                                                        ThreadExecutor threadExecutor,
                                                        PostExecutionThread postExecutionThread) {
        return new GetTabData(rbtRepository, threadExecutor, postExecutionThread);
    }

    /**
     * This is the second raw ZGUseCase binding; if both this qualifier and authenticateUser were
     * removed, two providers would share one key and Dagger would reject the module as a duplicate
     * binding.
     */
    @PerActivity
    @Named("branches")
    @Provides
    ZGUseCase provideBranchesUseCase(RBTRepository rbtRepository,
                                     ThreadExecutor threadExecutor,
                                     PostExecutionThread postExecutionThread) {
        return new Branches(rbtRepository, threadExecutor, postExecutionThread);
    }

    /**
     * BundleSongs and GetCatalogueSongs further down both expose a pageable song list keyed by
     * Integer, so the strings songs and CatalogueSongs are the only difference between their keys.
     */
    @PerActivity
    @Named("songs")
    @Provides
    ZGUseCasePageable<List<Song>, Integer> provideBundleSongsUseCase(RBTRepository rbtRepository,
                                                                     ThreadExecutor threadExecutor,
                                                                     PostExecutionThread postExecutionThread) {
        return new BundleSongs(rbtRepository, threadExecutor, postExecutionThread);
    }

    /**
     * musicBoxes and Channels share the same two-Integer parametric type for catalogue lists, so
     * injecting either needs its qualifier, and the differing capitalisation of the two strings
     * must be matched exactly.
     */
    @PerActivity
    @Named("musicBoxes")
    @Provides
    ZGUseCaseParametric2<List<CatalogueData>, Integer, Integer> provideMusicBoxUseCase(RBTRepository rbtRepository,
                                                                                       ThreadExecutor threadExecutor,
                                                                                       PostExecutionThread postExecutionThread) {
        return new GetMusicBoxesData(rbtRepository, threadExecutor, postExecutionThread);
    }

    /**
     * GetChannelsData is the counterpart of the musicBoxes binding above and has an identical
     * exposed type, so Channels, with a capital C, is what picks it.
     */
    @PerActivity
    @Named("Channels")
    @Provides
    ZGUseCaseParametric2<List<CatalogueData>, Integer, Integer> provideChannelUseCase(RBTRepository rbtRepository,
                                                                                      ThreadExecutor threadExecutor,
                                                                                      PostExecutionThread postExecutionThread) {
        return new GetChannelsData(rbtRepository, threadExecutor, postExecutionThread);
    }


    /**
     * CatalogMelodies takes no parameter in its exposed type, while the child variant below takes
     * an Integer, so these two keys already differ apart from their qualifiers.
     */
    @PerActivity
    @Named("Melodies")
    @Provides
    ZGUseCase<List<Melody>> provideMelodiesUseCase(RBTRepository rbtRepository,
                                                   ThreadExecutor threadExecutor,
                                                   PostExecutionThread postExecutionThread) {
        return new CatalogMelodies(rbtRepository, threadExecutor, postExecutionThread);
    }

    /**
     * Here, as in every ZGUseCaseParametric binding in this module, the third type argument is
     * RBTRepository itself, so the repository appears both as a constructor argument and in the
     * exposed type.
     */
    @PerActivity
    @Named("MelodiesChildren")
    @Provides
    ZGUseCaseParametric<List<Melody>, Integer, RBTRepository> provideMelodiesChildrenUseCase(RBTRepository rbtRepository,
                                                                                             ThreadExecutor threadExecutor,
                                                                                             PostExecutionThread postExecutionThread) {
        return new CatalogChildMelodies(rbtRepository, threadExecutor, postExecutionThread);
    }

    /**
     * This binding shares its exposed type with the songs binding, so an injection point with
     * neither qualifier matches no binding and Dagger reports it as missing.
     */
    @PerActivity
    @Named("CatalogueSongs")
    @Provides
    ZGUseCasePageable<List<Song>, Integer> provideCatalogueSongsUseCase(RBTRepository rbtRepository,
                                                                        ThreadExecutor threadExecutor,
                                                                        PostExecutionThread postExecutionThread) {
        return new GetCatalogueSongs(rbtRepository, threadExecutor, postExecutionThread);
    }

    /**
     * Search is the only binding taking SearchData and Paging; Dagger ignores annotation order, so
     * putting Named first here changes nothing.
     */
    @Named("Search")
    @PerActivity
    @Provides
    ZGUseCaseParametric2<List<Song>, SearchData, Paging> provideSearchSongsUseCase(RBTRepository rbtRepository,
                                                                                    ThreadExecutor threadExecutor,
                                                                                    PostExecutionThread postExecutionThread) {
        return new Search(rbtRepository, threadExecutor, postExecutionThread);
    }

    /**
     * Unqualified bindings like this one are injected by type alone; GetCaptcha is the only
     * provider of a CaptchaData result keyed by String.
     */
    @PerActivity
    @Provides
    ZGUseCaseParametric<CaptchaData, String, RBTRepository> provideCaptchaUseCase(RBTRepository rbtRepository,
                                                                                  ThreadExecutor threadExecutor,
                                                                                  PostExecutionThread postExecutionThread) {
        return new GetCaptcha(rbtRepository, threadExecutor, postExecutionThread);
    }

    /**
     * Subscribe is the sole provider of this SubscribeData-parameterised type, so it needs no
     * qualifier.
     */
    @PerActivity
    @Provides
    ZGUseCaseParametric<Success, SubscribeData, RBTRepository> provideSubscribeUseCase(RBTRepository rbtRepository,
                                                                                       ThreadExecutor threadExecutor,
                                                                                       PostExecutionThread postExecutionThread) {
        return new Subscribe(rbtRepository, threadExecutor, postExecutionThread);
    }

    /**
     * Login takes an Account and is unqualified; its key differs from Subscribe and
     * RecoverPassword only in the second type argument.
     */
    @PerActivity
    @Provides
    ZGUseCaseParametric<Success, Account, RBTRepository> provideLoginUseCase(RBTRepository rbtRepository,
                                                                             ThreadExecutor threadExecutor,
                                                                             PostExecutionThread postExecutionThread) {
        return new Login(rbtRepository, threadExecutor, postExecutionThread);
    }

    /**
     * LoginAPN exposes a plain Success result, the same type as Logout and StopSong, so this
     * qualifier, including its space, must be copied exactly at the injection point.
     */
    @PerActivity
    @Named("Login APN")
    @Provides
    ZGUseCase<Success> provideLoginAPNUseCase(RBTRepository rbtRepository,
                                              ThreadExecutor threadExecutor,
                                              PostExecutionThread postExecutionThread) {
        return new LoginAPN(rbtRepository, threadExecutor, postExecutionThread);
    }

    /**
     * RecoverPassword needs no qualifier because its RecoverPasswordData parameter already makes
     * its key unique.
     */
    @PerActivity
    @Provides
    ZGUseCaseParametric<Success, RecoverPasswordData, RBTRepository> provideRecoverPasswordUseCase(RBTRepository rbtRepository,
                                                                                                   ThreadExecutor threadExecutor,
                                                                                                   PostExecutionThread postExecutionThread) {
        return new RecoverPassword(rbtRepository, threadExecutor, postExecutionThread);
    }

    /**
     * SendMelodyGift and PlaySong share the Song-and-String parametric type, and this one is
     * unqualified, so an injection point that leaves out the PlaySong qualifier receives the gift
     * use case instead.
     */
    @PerActivity
    @Provides
    ZGUseCaseParametric2<Success, Song, String> provideSendGiftMelodyUseCase(RBTRepository rbtRepository,
                                                                             ThreadExecutor threadExecutor,
                                                                             PostExecutionThread postExecutionThread) {
        return new SendMelodyGift(rbtRepository, threadExecutor, postExecutionThread);
    }

    /**
     * The PlaySong qualifier is what separates this from the unqualified SendMelodyGift binding
     * above.
     */
    @PerActivity
    @Named("PlaySong")
    @Provides
    ZGUseCaseParametric2<Success, Song, String> providePlaySongUseCase(RBTRepository rbtRepository,
                                                                       ThreadExecutor threadExecutor,
                                                                       PostExecutionThread postExecutionThread) {
        return new PlaySong(rbtRepository, threadExecutor, postExecutionThread);
    }

    /**
     * Three bindings expose a parameterless list of songs; this unqualified one is
     * GetAccountSongs, while FavoriteSongsList and AnonymousFavSongsList are reached only through
     * their qualifiers.
     */
    @PerActivity
    @Provides
    ZGUseCase<List<Song>> provideGetAccountSongsUseCase(RBTRepository rbtRepository,
                                                        ThreadExecutor threadExecutor,
                                                        PostExecutionThread postExecutionThread) {
        return new GetAccountSongs(rbtRepository, threadExecutor, postExecutionThread);
    }

    /**
     * GetAccountCatalogueDatas is the unqualified parameterless list of CatalogueData;
     * FavoriteChannelsList shares this type.
     */
    @PerActivity
    @Provides
    ZGUseCase<List<CatalogueData>> provideGetAccountCatalogDatasCase(RBTRepository rbtRepository,
                                                                     ThreadExecutor threadExecutor,
                                                                     PostExecutionThread postExecutionThread) {
        return new GetAccountCatalogueDatas(rbtRepository, threadExecutor, postExecutionThread);
    }

    /**
     * Logout is the unqualified Success binding, so an unqualified request for that type gets
     * Logout rather than LoginAPN or StopSong.
     */
    @PerActivity
    @Provides
    ZGUseCase<Success> provideLogoutCase(RBTRepository rbtRepository,
                                         ThreadExecutor threadExecutor,
                                         PostExecutionThread postExecutionThread) {
        return new Logout(rbtRepository, threadExecutor, postExecutionThread);
    }

    /**
     * RBTModule_ProdiveStopSongUseCaseFactory calls this method by its exact name, so renaming the
     * method means changing that call as well.
     */
    @PerActivity
    @Named("StopSong")
    @Provides
    ZGUseCase<Success> prodiveStopSongUseCase(RBTRepository rbtRepository,
                                              ThreadExecutor threadExecutor,
                                              PostExecutionThread postExecutionThread) {
        return new StopSong(rbtRepository, threadExecutor, postExecutionThread);
    }

    /**
     * AddFavoriteMelody is unqualified and shares its type with DeleteFavoriteMelody, which is
     * picked out by the DeleteFavoriteSong qualifier.
     */
    @PerActivity
    @Provides
    ZGUseCaseParametric<Success, Song, RBTRepository> provideAddFavoriteSongUseCase(RBTRepository rbtRepository,
                                                                                    ThreadExecutor threadExecutor,
                                                                                    PostExecutionThread postExecutionThread) {
        return new AddFavoriteMelody(rbtRepository, threadExecutor, postExecutionThread);
    }

    @PerActivity
    @Named("DeleteFavoriteSong")
    @Provides
    ZGUseCaseParametric<Success, Song, RBTRepository> provideDeleteFavoriteSongUseCase(RBTRepository rbtRepository,
                                                                                       ThreadExecutor threadExecutor,
                                                                                       PostExecutionThread postExecutionThread) {
        return new DeleteFavoriteMelody(rbtRepository, threadExecutor, postExecutionThread);
    }

    /**
     * GetFavoriteMelodies yields a list of Integer rather than Song objects and is the only
     * binding of that type.
     */
    @PerActivity
    @Provides
    ZGUseCase<List<Integer>> provideFavoriteSongsCase(RBTRepository rbtRepository,
                                                      ThreadExecutor threadExecutor,
                                                      PostExecutionThread postExecutionThread) {
        return new GetFavoriteMelodies(rbtRepository, threadExecutor, postExecutionThread);
    }

    /**
     * SwitchFavSong and SwitchFavChannel both return Boolean and differ only in taking a Song or a
     * CatalogueData, which keeps their keys apart without qualifiers.
     */
    @PerActivity
    @Provides
    ZGUseCaseParametric<Boolean, Song, RBTRepository> provideSwitchFavoriteSongsCase(RBTRepository rbtRepository,
                                                                                     ThreadExecutor threadExecutor,
                                                                                     PostExecutionThread postExecutionThread) {
        return new SwitchFavSong(rbtRepository, threadExecutor, postExecutionThread);
    }

    @PerActivity
    @Provides
    ZGUseCaseParametric<Boolean, CatalogueData, RBTRepository> provideSwitchFavoriteChannelCase(RBTRepository rbtRepository,
                                                                                                ThreadExecutor threadExecutor,
                                                                                                PostExecutionThread postExecutionThread) {
        return new SwitchFavChannel(rbtRepository, threadExecutor, postExecutionThread);
    }

    /**
     * CreateSetup and EditSetup share a type returning Setup; this one is unqualified, so an
     * injection point without the EditSetup qualifier gets the create use case.
     */
    @PerActivity
    @Provides
    ZGUseCaseParametric2<Setup, Referencable, Setup> provideCreateSetupUseCase(RBTRepository rbtRepository,
                                                                               ThreadExecutor threadExecutor,
                                                                               PostExecutionThread postExecutionThread) {
        return new CreateSetup(rbtRepository, threadExecutor, postExecutionThread);
    }

    @PerActivity
    @Named("EditSetup")
    @Provides
    ZGUseCaseParametric2<Setup, Referencable, Setup> provideEditSetupUseCase(RBTRepository rbtRepository,
                                                                             ThreadExecutor threadExecutor,
                                                                             PostExecutionThread postExecutionThread) {
        return new EditSetup(rbtRepository, threadExecutor, postExecutionThread);
    }

    /**
     * DeleteSetup takes the same Referencable and Setup arguments as create and edit but returns
     * Success, so its key is already unique.
     */
    @PerActivity
    @Provides
    ZGUseCaseParametric2<Success, Referencable, Setup> provideDeleteSetupUseCase(RBTRepository rbtRepository,
                                                                                 ThreadExecutor threadExecutor,
                                                                                 PostExecutionThread postExecutionThread) {
        return new DeleteSetup(rbtRepository, threadExecutor, postExecutionThread);
    }

    /**
     * GroupUseCase is exposed through the CRUD interface for TargetGroup, the only binding here
     * that is not a plain, pageable or parametric use case.
     */
    @PerActivity
    @Provides
    ZGUseCaseCRUD<TargetGroup> provideContactGroupsUseCase(RBTRepository rbtRepository,
                                                           ThreadExecutor threadExecutor,
                                                           PostExecutionThread postExecutionThread) {
        return new GroupUseCase(rbtRepository, threadExecutor, postExecutionThread);
    }

    @PerActivity
    @Named("FavoriteSongsList")
    @Provides
    ZGUseCase<List<Song>> provideGetFavoriteSongsListUseCase(RBTRepository rbtRepository,
                                                             ThreadExecutor threadExecutor,
                                                             PostExecutionThread postExecutionThread) {
        return new GetFavoriteSongsList(rbtRepository, threadExecutor, postExecutionThread);
    }

    /**
     * This binding and FavoriteSongsList share one type, so each is reached only through its own
     * qualifier.
     */
    @PerActivity
    @Named("AnonymousFavSongsList")
    @Provides
    ZGUseCase<List<Song>> provideGAnonymousFavSongsListUseCase(RBTRepository rbtRepository,
                                                               ThreadExecutor threadExecutor,
                                                               PostExecutionThread postExecutionThread) {
        return new GetAnonymousFavSongsList(rbtRepository, threadExecutor, postExecutionThread);
    }

    /**
     * The FavoriteChannelsList qualifier separates this from the unqualified
     * GetAccountCatalogueDatas binding.
     */
    @PerActivity
    @Named("FavoriteChannelsList")
    @Provides
    ZGUseCase<List<CatalogueData>> provideGetFavoriteChannelsListUseCase(RBTRepository rbtRepository,
                                                                         ThreadExecutor threadExecutor,
                                                                         PostExecutionThread postExecutionThread) {
        return new GetFavoriteChannelsList(rbtRepository, threadExecutor, postExecutionThread);
    }

    /**
     * This builds RefusePurchaseable, which takes and returns a Purchaseable; it and MakePurchase
     * below differ only in their result type.
     */
    @PerActivity
    @Provides
    ZGUseCaseParametric<Purchaseable, Purchaseable, RBTRepository> provideRemovePurchaseableUseCase(RBTRepository rbtRepository,
                                                                                                    ThreadExecutor threadExecutor,
                                                                                                    PostExecutionThread postExecutionThread) {
        return new RefusePurchaseable(rbtRepository, threadExecutor, postExecutionThread);
    }

    @PerActivity
    @Provides
    ZGUseCaseParametric<Success, Purchaseable, RBTRepository> provideMakePurchaseUseCase(RBTRepository rbtRepository,
                                                                                         ThreadExecutor threadExecutor,
                                                                                         PostExecutionThread postExecutionThread) {
        return new MakePurchase(rbtRepository, threadExecutor, postExecutionThread);
    }

    /**
     * The qualifier Service status contains a space, even though the String-to-String type is
     * already unique among these bindings.
     */
    @PerActivity
    @Named("Service status")
    @Provides
    ZGUseCaseParametric<String, String, RBTRepository> provideGetServiceStatusUseCase(RBTRepository rbtRepository,
                                                                                      ThreadExecutor threadExecutor,
                                                                                      PostExecutionThread postExecutionThread) {
        return new GetServiceStatus(rbtRepository, threadExecutor, postExecutionThread);
    }

    /**
     * This builds SubscribeService, whose key matches UnSubscribeService below; as the unqualified
     * one, it is what an unqualified request receives.
     */
    @PerActivity
    @Provides
    ZGUseCaseParametric<Success, String, RBTRepository> provideSubscribeStatusUseCase(RBTRepository rbtRepository,
                                                                                      ThreadExecutor threadExecutor,
                                                                                      PostExecutionThread postExecutionThread) {
        return new SubscribeService(rbtRepository, threadExecutor, postExecutionThread);
    }

    @PerActivity
    @Named("UnSubscribeService")
    @Provides
    ZGUseCaseParametric<Success, String, RBTRepository> provideUnSubscribeStatusUseCase(RBTRepository rbtRepository,
                                                                                        ThreadExecutor threadExecutor,
                                                                                        PostExecutionThread postExecutionThread) {
        return new UnSubscribeService(rbtRepository, threadExecutor, postExecutionThread);
    }

    /**
     * PauseResumeService takes a ServiceType and a String, and its qualifier contains spaces that
     * must be matched character for character.
     */
    @PerActivity
    @Named("Pause resume service")
    @Provides
    ZGUseCaseParametric2<Success, ServiceType, String> providePauseResumeServiceUseCase(RBTRepository rbtRepository,
                                                                                        ThreadExecutor threadExecutor,
                                                                                        PostExecutionThread postExecutionThread) {
        return new PauseResumeService(rbtRepository, threadExecutor, postExecutionThread);
    }

    /**
     * AccountServices yields a map from ServiceType to ServiceState, the only map-typed binding in
     * the module.
     */
    @PerActivity
    @Provides
    ZGUseCase<Map<ServiceType, ServiceState>> provideAccountServicesUseCase(RBTRepository rbtRepository,
                                                                            ThreadExecutor threadExecutor,
                                                                            PostExecutionThread postExecutionThread) {
        return new AccountServices(rbtRepository, threadExecutor, postExecutionThread);
    }
}
