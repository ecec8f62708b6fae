/*
 * Connects the domain repository interfaces to three local and remote sources: a REST client built
 * in the constructor, a database helper singleton that stores favorite references, and contact
 * utilities that read the device address book. Most methods pass their arguments straight to
 * RestApi and return its Observable unchanged, while a few run an injected mapper through map to
 * turn entity results into domain values. Playback goes through the MelodyPlayer singleton, which
 * receives the context and the same RestApi. The mapper fields are filled only after the
 * constructor returns, so mapping methods depend on field injection having run first. The two
 * favorite-list methods combine references read from the local database with a REST lookup of the
 * full data.
 */
package ru.galvarix.data;

import android.content.Context;

import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import ru.galvarix.data.contacts.ContactUtil;
import ru.galvarix.data.datastore.DataBaseHelper;
import ru.galvarix.data.datastore.PreferenceProvider;
import ru.galvarix.data.mapper.BranchSongsMapper;
import ru.galvarix.data.mapper.BranchesEntityMapper;
import ru.galvarix.data.mapper.ChannelsEntityMapper;
import ru.galvarix.data.mapper.MelodyChildEntityMapper;
import ru.galvarix.data.mapper.MelodyEntityMapper;
import ru.galvarix.data.mapper.MusicBoxesEntityMapper;
import ru.galvarix.data.mapper.RBTJsonMapper;
import ru.galvarix.data.mapper.ServicesEntityMapper;
import ru.galvarix.data.mapper.ToolbarItemEntityMapper;
import ru.galvarix.data.net.RestApi;
import ru.galvarix.data.net.RestApiImpl;
import ru.galvarix.domain.data.Account;
import ru.galvarix.domain.data.AlphabeticContact;
import ru.galvarix.domain.data.AuthorizationSuccess;
import ru.galvarix.domain.data.Branch;
import ru.galvarix.domain.data.CaptchaData;
import ru.galvarix.domain.data.CatalogueData;
import ru.galvarix.domain.data.Melody;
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
import ru.galvarix.domain.data.TypedPhone;
import ru.galvarix.domain.repository.ContactsRepository;
import ru.galvarix.domain.repository.RBTRepository;

import rx.Observable;
import rx.Subscriber;

@Singleton public class DataRepository implements RBTRepository, ContactsRepository {
    /**
     * Field-injected mappers stay null until the members injector runs after construction; each
     * map call below dereferences one of them when a response arrives.
     */
    @Inject BranchesEntityMapper branchesEntityMapper;
    @Inject ServicesEntityMapper servicesEntityMapper;
    @Inject ChannelsEntityMapper channelsEntityMapper;
    @Inject MusicBoxesEntityMapper musicBoxesEntityMapper;
    @Inject BranchSongsMapper branchSongsMapper;
    @Inject MelodyEntityMapper melodyEntityMapper;
    @Inject MelodyChildEntityMapper melodyChildEntityMapper;
    @Inject ToolbarItemEntityMapper toolbarItemEntityMapper;

    /**
     * Built once in the constructor rather than injected; every network method here and the player
     * share this client.
     */
    private RestApi restApi;
    /**
     * Held for the database helper, contact queries, preference reads and playback, each of which
     * is given it per call.
     */
    private Context context;

    /**
     * Only the Context comes in through the constructor; the client gets its own RBTJsonMapper
     * instance here, separate from the injected mappers.
     */
    @Inject DataRepository(Context context) {
        this.context = context;
        restApi = new RestApiImpl(context, new RBTJsonMapper());
    }


    @Override public Observable<AuthorizationSuccess> getAuthorizeUserObservable() {
        return null;
    }

    @Override public Observable<List<TabData>> getToolbarItems() {
        // map runs the mapper only on a successful emission, so a failed request reaches
        // subscribers as an error without touching the mapper.
        return restApi.toolbarItems().map(toolbarItemEntityMapper::transform);
    }

    @Override public Observable<List<Branch>> getBranches() {
        return restApi.branches().map(branchesEntityMapper::transform);
    }

    @Override public Observable<List<Song>> getBundleSongs(int bundleId, int authorId, int last) {
        // Unlike the mapped calls above, the client already emits domain Song lists, so its
        // Observable is returned as is.
        return restApi.bundleSongs(bundleId, authorId, last);
    }

    @Override public Observable<List<CatalogueData>> getMusicBoxes(int id, int last) {
        return restApi.musicBoxes(id, last);
    }

    @Override public Observable<List<CatalogueData>> getChannelData(int id, int last) {
        return restApi.channels(id, last);
    }

    @Override public Observable<List<Melody>> getMelodies() {
        return restApi.melodies().map(melodyEntityMapper::transform);
    }

    @Override public Observable<List<Melody>> getChildMelodies(int melodyId) {
        // Same pattern as getMelodies, but the child list for one melody goes through its own
        // mapper.
        return restApi.melodiesChild(melodyId).map(melodyChildEntityMapper::transform);
    }

    @Override public Observable<List<Song>> getCatalogueSongs(int id, int last, int toload) {
        return restApi.catalogueSongs(id, last, toload);
    }

    @Override public Observable<List<Song>> search(SearchData searchData, int from, int last) {
        return restApi.search(searchData, from, last);
    }

    @Override public Observable<CaptchaData> getCaptcha(String randomUid) {
        return restApi.getCaptcha(randomUid);
    }

    @Override public Observable<Success> validateCaptcha(CaptchaData captchaData, String s) {
        return restApi.validateCaptcha(captchaData, s);
    }

    @Override public Observable<Success> subscribe(SubscribeData subscribeData) {
        return restApi.subscribe(subscribeData);
    }

    @Override public Observable<Success> login(Account account) {
        return restApi.login(account);
    }

    @Override public Observable<Success> loginAPN() {
        return restApi.loginAPN();
    }

    @Override public Observable<Success> restorePassword(RecoverPasswordData recoverPasswordData) {
        return restApi.recoverPassword(recoverPasswordData);
    }

    @Override public Observable<Success> sendMelodyGift(Song song, String msisdn) {
        return restApi.sendGiftMelody(song, msisdn);
    }

    @Override public Observable<List<Song>> getAccountSongs() {
        return restApi.getAccountSongs();
    }

    @Override public Observable<List<CatalogueData>> getAccountCatalogueDatas() {
        return restApi.getAccountCatalogueDatas();
    }

    @Override public Observable<Success> logout() {
        return restApi.logout();
    }

    @Override public Observable<Setup> editSetup(Referencable setupContainer, Setup setup) {
        return restApi.editSetup(setupContainer, setup);
    }

    @Override public Observable<Success> deleteSetup(Referencable setupContainer, Setup setup) {
        return restApi.deleteSetup(setupContainer, setup);
    }

    @Override public Observable<Setup> createSetup(Referencable setupContainer, Setup setup) {
        return restApi.createSetup(setupContainer, setup);
    }

    @Override public Observable<TargetGroup> createContactGroup(TargetGroup targetGroup) {
        return restApi.createContactGroup(targetGroup);
    }

    @Override public Observable<List<TargetGroup>> getContactGroups() {
        return restApi.getContactGroups();
    }

    @Override public Observable<TargetGroup> updateContactGroup(TargetGroup targetGroup) {
        return restApi.updateContactGroup(targetGroup);
    }

    @Override public Observable<TargetGroup> deleteContactGroup(TargetGroup targetGroup) {
        return restApi.deleteContactGroup(targetGroup);
    }

    @Override public Observable<Purchaseable> refusePurchaseable(Purchaseable purchaseable) {
        return restApi.refusePurchaseable(purchaseable);
    }

    @Override public Observable<Success> makePurchase(Purchaseable purchaseable) {
        return restApi.makePurchase(purchaseable);
    }

    @Override public Observable<Map<ServiceType, ServiceState>> getAccountServices() {
        return restApi.getAccountServices();
    }

    @Override public Observable<Success> stopSong() {
        // Playback is reached through the MelodyPlayer singleton rather than a field, so stop and
        // play calls from any caller reach the same player.
        return MelodyPlayer.getInstance().stop();
    }

    @Override public Observable<Success> playSong(Song song,String branch) {
        // The player is handed the shared RestApi along with the song and branch name.
        return MelodyPlayer.getInstance().play(context, song,branch, restApi);
    }

    @Override public Observable<List<Integer>> getFavSongsReferences() {
        // Observable.just takes an already computed value, so the database is read when this
        // method is called, on the calling thread, and every later subscriber receives that same
        // snapshot.
        return Observable.just(DataBaseHelper.getInstance(context).getFavoriteMelodiesList());
    }

    @Override public Observable<Success> addFavSong(Song song) {
        // The DataBaseHelper singleton produces the Observable itself; this method adds nothing
        // around it.
        return DataBaseHelper.getInstance(context).addFavoriteMelody(song);
    }

    @Override public Observable<Success> deleteFavSong(Song song) {
        return DataBaseHelper.getInstance(context).removeFavoriteMelody(song);
    }

    @Override public Observable<Boolean> switchFavSong(Song song) {
        // Emits a Boolean instead of Success, so the caller learns the state that results from the
        // toggle rather than just that it finished.
        return DataBaseHelper.getInstance(context).switchFavoriteMelody(song);
    }

    @Override public Observable<Boolean> switchFavChannel(CatalogueData channel) {
        return DataBaseHelper.getInstance(context).switchFavoriteChannel(channel);
    }

    @Override public Observable<List<Song>> getFavSongsList() {
        // The stored references are read at call time and passed to the REST lookup; a favorite
        // added after this call but before subscription is not part of that request.
        return restApi.favoriteSongsList(DataBaseHelper.getInstance(context).getFavoriteMelodiesList());
    }

    @Override public Observable<List<CatalogueData>> getFavChannelsList() {
        // Same two-step shape as getFavSongsList, using the stored channel references.
        return restApi.favoriteChannelsList(DataBaseHelper.getInstance(context).getFavoriteChannelsList());
    }

    @Override public void getContacts(Subscriber<? super AlphabeticContact> subscriber) {
        // Not Observable-based: the caller supplies the Subscriber and ContactUtil pushes contacts
        // into it directly.
        ContactUtil.getContacts(context, subscriber);
    }

    @Override public Observable<String> getServiceStatus(String service) {
        // The login of the account in preferences is read at call time and sent as the identity;
        // the overload below takes the phone number from the caller instead.
        return restApi.getServiceStatus(service, PreferenceProvider.getAccount(context).getLogin())
                .map(servicesEntityMapper::transform);
    }

    @Override public Observable<String> getServiceStatus(String service, String phoneNumber) {
        // Both overloads share servicesEntityMapper, so they emit the same String form for a
        // status.
        return restApi.getServiceStatusByPhone(service, phoneNumber)
                .map(servicesEntityMapper::transform);
    }

    @Override public Observable<Success> subscribeService(String serviceId) {
        return restApi.subsribeService(serviceId);
    }

    @Override public Observable<Success> unsubscribeService(String serviceId) {
        return restApi.unsubsribeService(serviceId);
    }

    @Override public Observable<Success> pauseResumeService(ServiceType serviceType, String link) {
        return restApi.pauseResumeService(serviceType, link);
    }

    @Override public Observable<List<Song>> getOtherTones(String msisdn) {
        return restApi.getOtherTonesList(msisdn);
    }

    @Override public Observable<List<CatalogueData>> getOtherBoxes(String msisdn) {
        return restApi.getOtherBoxes(msisdn);
    }

    @Override public Observable<List<TypedPhone>> getPhones(AlphabeticContact contact) {
        // Observable.create defers the contact query until subscription, unlike the favorites
        // reads, and each new subscription runs the query again.
        return Observable.create(new Observable.OnSubscribe<List<TypedPhone>>() {
            @Override public void call(Subscriber<? super List<TypedPhone>> subscriber) {
                try {
                    // onNext is called once here and then onCompleted, so operators
                    // that wait for completion, such as toList, emit.
                    subscriber.onNext(ContactUtil.getPhonesList(context, contact));
                    subscriber.onCompleted();
                } catch (Exception e) {
                    // Any exception from the contact query is delivered through onError instead of
                    // propagating to the code that subscribed.
                    subscriber.onError(e);
                }
            }
        });
    }
}
