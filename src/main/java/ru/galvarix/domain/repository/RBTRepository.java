package ru.galvarix.domain.repository;

import java.util.List;
import java.util.Map;

import ru.galvarix.domain.data.Account;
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

import rx.Observable;

/**
 * RBT repository methods
 */
public interface RBTRepository {
    /**
     * Get list of toolbar items
     *
     * @return Observable of list of tab data items
     */
    Observable<List<TabData>> getToolbarItems();

    /**
     * Login in application
     *
     * @return Observable of success result
     */
    Observable<Success> login(Account account);

    /**
     * Logout from application
     *
     * @return Observable of success result
     */
    Observable<Success> logout();

    /**
     * Get authorization user data
     *
     * @return Observable of authorize user
     */
    Observable<AuthorizationSuccess> getAuthorizeUserObservable();

    /**
     * Register in application
     *
     * @return Observable
     */
    Observable<Success> subscribe(SubscribeData subscribeData);

    /**
     * Restore password
     *
     * @return Observable of Success
     */
    Observable<Success> restorePassword(RecoverPasswordData recoverPasswordData);

    /**
     * Validate captcha call
     *
     * @return Observable of success
     */
    Observable<Success> validateCaptcha(CaptchaData captchaData, String inputText);

    /**
     * Captcha call
     *
     * @return Observable of captcha data
     */
    Observable<CaptchaData> getCaptcha(String lifesign);

    /**
     * Get music boxes call
     *
     * @param firstPosition first box position
     * @param boxCount box count
     * @return Observable of catalogues data
     */
    Observable<List<CatalogueData>> getMusicBoxes(int firstPosition, int boxCount);

    /**
     * Get channel data
     * @param firstPosition first channel position
     * @param cahnnelCount channel count
     *
     * @return Observable of catalogues data
     */
    Observable<List<CatalogueData>> getChannelData(int firstPosition, int cahnnelCount);

    /**
     * Get catalogue songs by id
     * @param id catalogue data id
     * @param firstPosition first song position
     * @param songCount song count
     * @return Observable of songs
     */
    Observable<List<Song>> getCatalogueSongs(int id, int firstPosition, int songCount);

    /**
     * Play song
     * @return Observable of Success
     */
    Observable<Success> playSong(Song song, String encoding);

    /**
     * Stop song
     *
     * @return Observable
     */
    Observable<Success> stopSong();

    /**
     * Send melody as gift
     *
     * @return Observable
     */
    Observable<Success> sendMelodyGift(Song melody, String phone);

    /**
     * Get branches
     *
     * @return Observable of Branch list
     */
    Observable<List<Branch>> getBranches();

    /**
     * Get account songs list
     *
     * @return Observable of list of songs
     */
    Observable<List<Song>> getAccountSongs();

    /**
     * Get account services
     */
    Observable<Map<ServiceType, ServiceState>> getAccountServices();

    /**
     * Get service status
     *
     * @param serviceId
     */
    Observable<String> getServiceStatus(String serviceId);

    /**
     * Get service status
     *
     * @param serviceId
     * @param phone
     */
    Observable<String> getServiceStatus(String serviceId, String phone);

    /**
     * Make purchase
     *
     * @param purchaseable
     * @return Observable of Success
     */
    Observable<Success> makePurchase(Purchaseable purchaseable);

    /**
     * Refuse purchaseable data
     *
     * @param purchaseable data
     * @return Observable of empty purchaseable
     */
    Observable<Purchaseable> refusePurchaseable(Purchaseable purchaseable);

    /**
     * Login via APN
     *
     * @return Observable of success
     */
    Observable<Success> loginAPN();

    /**
     * Get account catalogue data
     *
     * @return Observable of catalogues data
     */
    Observable<List<CatalogueData>> getAccountCatalogueDatas();

    /**
     * Get contact groups
     *
     * @return Observable of target group list
     */
    Observable<List<TargetGroup>> getContactGroups();

    /**
     * Update contact group
     *
     * @param contactGroup
     * @return Observable of updated target group
     */
    Observable<TargetGroup> updateContactGroup(TargetGroup contactGroup);

    /**
     * Create contact group
     *
     * @param contactGroup
     * @return Observable of created target group
     */
    Observable<TargetGroup> createContactGroup(TargetGroup contactGroup);

    /**
     * Get melodies
     *
     * @return Observable of melodies list
     */
    Observable<List<Melody>> getMelodies();

    /**
     * Get child melodies of melody
     *
     * @param melodyId
     * @return Observable of melodies list
     */
    Observable<List<Melody>> getChildMelodies(int melodyId);

    /**
     * Delete contact group
     *
     * @param contactGroup
     * @return Observable of deleted contact group
     */
    Observable<TargetGroup> deleteContactGroup(TargetGroup contactGroup);

    /**
     * pause resume service call
     *
     * @param serviceType
     * @param phoneNumber
     * @return Observable of success
     */
    Observable<Success> pauseResumeService(ServiceType serviceType, String phoneNumber);

    /**
     * Get favorite songs
     *
     * @return Observable of favorite songs list
     */
    Observable<List<Song>> getFavSongsList();

    /**
     * Get favorite song references
     *
     * @return Observable of favorite references list
     */
    Observable<List<Integer>> getFavSongsReferences();

    /**
     * Add favorite song
     *
     * @param song
     * @return Observable of success
     */
    Observable<Success> addFavSong(Song song);

    /**
     * Delete favorite song
     *
     * @param song
     * @return Observable of success
     */
    Observable<Success> deleteFavSong(Song song);

    /**
     * Switch favorite song
     *
     * @param song
     * @return Observable of boolean
     */
    Observable<Boolean> switchFavSong(Song song);

    /**
     * Create setup
     *
     * @param referencable
     * @param setup
     * @return Observable of created setup
     */
    Observable<Setup> createSetup(Referencable referencable, Setup setup);

    /**
     * Edit setup
     *
     * @param referencable
     * @param setup
     * @return Observable of edited setup
     */
    Observable<Setup> editSetup(Referencable referencable, Setup setup);

    /**
     * Delete setup
     *
     * @param referencable
     * @param setup
     * @return Observable of success
     */
    Observable<Success> deleteSetup(Referencable referencable, Setup setup);

    /**
     * Get notification channels
     *
     * @return Observable of favorite notification channels list
     */
    Observable<List<CatalogueData>> getFavChannelsList();

    /**
     * Switch favorite notification channels
     *
     * @param catalogueData
     * @return Observable of boolean
     */
    Observable<Boolean> switchFavChannel(CatalogueData catalogueData);

    /**
     * Get other box catalogues
     *
     * @param parentBoxName parent box name
     * @return Observable of catalogue data list
     */
    Observable<List<CatalogueData>> getOtherBoxes(String parentBoxName);

    /**
     * Get other tones
     *
     * @param parentBoxName parent box name
     * @return Observable of songs list
     */
    Observable<List<Song>> getOtherTones(String parentBoxName);

    /**
     * Get songs for gift
     *
     * @param firstPosition first song position
     * @param songCount song count
     * @param boxId box id
     * @return Observable of songs list
     */
    Observable<List<Song>> getBundleSongs(int boxId, int firstPosition, int songCount);

    /**
     * Subscribes the account to the service with this id.
     */
    Observable<Success> subscribeService(String id);

    /**
     * Unsubscribes the account from the service with this id.
     */
    Observable<Success> unsubscribeService(String id);

    /**
     * Search songs for gift
     *
     * @param args search args
     * @param firstPosition first song position
     * @param songCount song count
     * @return Observable of songs list
     */
    Observable<List<Song>> search(SearchData args, int firstPosition, int songCount);
}
