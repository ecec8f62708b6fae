/*
 * Defines the contract for the remote API client and the constants it shares. Each method returns
 * an RxJava Observable for one server operation, such as login, catalogue browsing, purchases,
 * setups, captcha or contact groups. The constants hold base URLs, relative path fragments, HTTP
 * header names and values, a JSON media type and an empty request body. Some path fragments are
 * String.format templates with %s placeholders. SessionRequestManager builds its session refresh
 * and login URLs by appending API_UPDATE_SESSION or API_LOGIN to API_BASE_URL, and it sends the
 * agent, branch and content-type headers declared here.
 */
package ru.galvarix.data.net;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import ru.galvarix.data.entity.BranchEntity;
import ru.galvarix.data.entity.MelodyChildEntity;
import ru.galvarix.data.entity.MelodyEntity;
import ru.galvarix.data.entity.ServiceEntity;
import ru.galvarix.data.entity.ToolbarItemsEntity;
import ru.galvarix.domain.data.Account;
import ru.galvarix.domain.data.CaptchaData;
import ru.galvarix.domain.data.CatalogueData;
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
import ru.galvarix.domain.data.TargetGroup;

import rx.Observable;

public interface RestApi {

    /**
     * HTTPS base address; the relative fragments below carry no scheme or host and are appended to
     * a base like this one.
     */
    String API_BASE_URL = "https://api.tones.example/igapi2/";
    /**
     * Same host and path as API_BASE_URL, but over plain HTTP.
     */
    String API_BASE_URL_HTTP = "http://api.tones.example/igapi2/";
    /**
     * Relative image folder paths, joined to a base address before use.
     */
    String API_TUNE_IMAGE_URL = "static/thumbs/singers/";
    String IAPI_TAB_IMAGE_URL = "static/thumbs/tabs/";
    /**
     * Unlike the image folders above, this is a complete URL with its own scheme and host.
     */
    String API_TOOLBAR_IMG_URL = "http://api.tones.example/static/thumbs/botmenu/";
    String API_BRANCHES_URL = "showcase/branches";
    String API_SEARCH_URL = "search/tones/text";
    String API_RESTORE_PASSWORD_URL = "user/restorepass";
    String API_LOGIN = "session/login";
    String API_LOGIN_APN = "session/apn/login";
    /**
     * Ends with a slash because the session id is appended directly, e.g. id abc123 gives
     * session/abc123.
     */
    String API_UPDATE_SESSION = "session/";
    String API_LISTEN_MELODY = "listen/";
    /**
     * Template with two %s placeholders filled in argument order, e.g.
     * String.format(API_SUBSCRIBE_URL, "a", "b") yields /services/a/subscribe/captcha/b.
     */
    String API_SUBSCRIBE_URL = "/services/%s/subscribe/captcha/%s";
    String API_SUBSCRIBE_BY_SESSION_URL = "services/%s/subscribe";
    /**
     * Prefix ending at the slash, so an identifier is appended right after it.
     */
    String API_UNSUBSCRIBE_URL = "services/";
    /**
     * Two placeholders, e.g. format with "x" and "y" yields services/x/y.
     */
    String API_PAUSE_RESUME_SUBSCRIBE_URL = "services/%s/%s";
    String API_CATALOGUE_URL = "/showcase/catalogues";
    String API_CATALOGUE_CHILD_URL = "/showcase/catalogue/";
    String API_BUNDLES_URL = "showcase/bundles";
    String API_CHANNELS_URL = "/showcase/channel";
    String API_MUSICBOX_URL = "/showcase/box";
    /**
     * Ends with the query parameter name, so the locale is appended as its value, e.g.
     * captcha/random?locale=en.
     */
    String API_CAPTCHA_URL = "captcha/random?locale=";
    String API_VALIDATE_CAPTCHA_URL = "captcha/validate";
    /**
     * The second %s fills the msisdn query parameter, so it is appended without URL encoding
     * unless the caller encodes it.
     */
    String API_CHECK_SERVICE = "user/check/service/%s?msisdn=%s";
    String API_CONTACTS = "/contacts";
    String API_GROUPS = "phonebook/groups";

    /**
     * Purchase, gift and refuse prefixes end in a slash so an identifier can be appended directly.
     */
    String PURCHASE = "store/purchase/";
    String PURCHASE_TONE = "store/purchase/tone/";
    String PURCHASE_CATALOGUE_DATA = "store/purchase/box/";
    String GIFT_MELODY = "store/present/";
    String API_BUNDLE_SONGS_URL = "showcase/bundle";
    String API_REFUSE = "store/refuse/";

    String API_URL_GET_USER_SEARCH_RESULTS = "https://api.tones.example/igapi2/something";
    String API_URL_GET_USER_TIMELINE = "https://api.tones.example/igapi2/something";

    String API_DELETE_TONE = "user/setup/tone/";
    /**
     * Setup templates take two placeholders each, while the delete prefixes take an appended
     * identifier.
     */
    String API_SETUP_TONE = "user/setup/%s/tone/%s";
    String API_DELETE_BOX = "user/setup/box/";
    String API_SETUP_BOX = "user/setup/%s/box/%s";
    String API_USER_TONES = "user/list/tone/";
    String API_USER_BOXES = "user/list/box/";
    String API_GET_TONE_INFO = "showcase/tone/";
    /**
     * Single-placeholder templates for listing another user's tones or boxes.
     */
    String API_GET_OTHER_TONES = "user/list/tone/other/%s";
    String API_GET_OTHER_BOXES = "user/list/box/other/%s";

    /**
     * HTTP 404 status, named for the case of a contact group that has no contacts.
     */
    int NO_CONTACTS_IN_GROUP = 404;

    @NonNull
    MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * Zero-length body with no media type, for HTTP methods that OkHttp requires to carry a body
     * even when nothing is sent. As an interface field it is one shared static instance.
     */
    @NonNull
    RequestBody EMPTY_BODY = RequestBody.create(null, new byte[0]);

    /**
     * The agent header pair is sent on both the session refresh and the login calls.
     */
    String IGAPI_AGENT_HEADER_LABEL = "x-igapi-agent";
    String IGAPI_AGENT_HEADER_VALUE = "zg_android";
    String CONTENT_TYPE_LABEL = "Content-Type";
    String CONTENT_TYPE_VALUE_JSON = "application/json; charset=utf-8";
    String SESSION_ID_HEADER_TITLE = "x-session-id";
    /**
     * On session refresh this header carries the branch stored by PreferenceProvider.
     */
    String BRANCH_HEADER_TITLE = "x-branch-id";
    /**
     * HTTP header names are case-insensitive, so the mixed case here is harmless.
     */
    String CAPTCHA_KEY = "X-Captcha-Key";

    @NonNull
    Observable<List<ToolbarItemsEntity>> toolbarItems();

    @NonNull
    Observable<Success> unsubsribeService(@NonNull String serviceId);

    @NonNull
    Observable<Success> pauseResumeService(@NonNull ServiceType serviceType, @NonNull String action);

    @NonNull
    Observable<Success> login(@NonNull Account account);

    /**
     * Takes no Account, unlike login, so no credentials are passed by the caller.
     */
    @NonNull
    Observable<Success> loginAPN();

    @NonNull
    Observable<Success> logout();

    @NonNull
    Observable<List<Song>> getAccountSongs();

    @NonNull
    Observable<Map<ServiceType, ServiceState>> getAccountServices();

    @NonNull
    Observable<List<CatalogueData>> getAccountCatalogueDatas();

    @NonNull
    Observable<List<CatalogueData>> musicBoxes(int pageCount, int page);

    @NonNull
    Observable<CatalogueData> favoriteChannel(@NonNull Integer channelId);

    @NonNull
    Observable<List<CatalogueData>> favoriteChannelsList(@NonNull List<Integer> songs);

    @NonNull
    Observable<Song> favoriteSongs(@NonNull Integer songId);

    @NonNull
    Observable<List<Song>> favoriteSongsList(@NonNull List<Integer> songs);

    @NonNull
    Observable<String> downloadMelody(@NonNull String songUrl, @NonNull Song song, @NonNull String extension);

    @NonNull
    Observable<Success> copyTone(@NonNull String serviceNumber);

    @NonNull
    Observable<List<Song>> getOtherTonesList(@Nullable String msisdn);

    @NonNull
    Observable<List<CatalogueData>> getOtherBoxes(@Nullable String msisdn);

    @NonNull
    Observable<List<BranchEntity>> branches();

    @NonNull
    Observable<List<Song>> search(@NonNull SearchData searchData, int pageCount, int page);

    @NonNull
    Observable<Success> recoverPassword(@NonNull RecoverPasswordData data);

    @NonNull
    Observable<Success> subscribe(@NonNull SubscribeData subscribeData);

    @NonNull
    Observable<Success> subsribeService(@NonNull String name);

    @NonNull
    Observable<List<CatalogueData>> channels(int pageCount, int page);

    @NonNull
    Observable<List<MelodyEntity>> melodies();

    @NonNull
    Observable<List<MelodyChildEntity>> melodiesChild(int catalogueId);

    @NonNull
    Observable<List<Song>> catalogueSongs(int catalogueId, int countByDevice, int pageNumber);

    @NonNull
    Observable<List<Song>> bundleSongs(int bundleId, int countByDevice, int pageNumber);

    @NonNull
    Observable<Purchaseable> refusePurchaseable(@NonNull Purchaseable purchaseable);

    /**
     * Setup operations take both the referenced item and the Setup; edit and create return the
     * resulting Setup, while delete returns only Success.
     */
    @NonNull
    Observable<Success> deleteSetup(@NonNull Referencable referencable, @NonNull Setup setup);

    @NonNull
    Observable<Setup> createSetup(@NonNull Referencable referencable, @NonNull Setup setup);

    @NonNull
    Observable<Setup> editSetup(@NonNull Referencable referencable, @NonNull Setup setup);

    @NonNull
    Observable<CaptchaData> getCaptcha(@NonNull String locale);

    @NonNull
    Observable<Success> validateCaptcha(@NonNull CaptchaData data, @NonNull String text);

    @NonNull
    Observable<Success> makePurchase(@NonNull Purchaseable purchaseable);

    @NonNull
    Observable<ServiceEntity> getServiceStatus(@NonNull String nickname, @NonNull String serviceName);

    /**
     * Parameters carry no nullness annotations, unlike the neighbouring methods.
     */
    @NonNull
    Observable<ServiceEntity> getServiceStatusByPhone(String userName, String phone);

    @NonNull
    Observable<Success> sendGiftMelody(@NonNull Song song, @NonNull String phone);

    @NonNull
    Observable<List<TargetGroup>> getContactGroups();

    /**
     * Contact group create, update and delete each return a TargetGroup, for example the group as
     * the server reports it.
     */
    @NonNull
    Observable<TargetGroup> createContactGroup(TargetGroup group);

    @NonNull
    Observable<TargetGroup> updateContactGroup(TargetGroup group);

    @NonNull
    Observable<TargetGroup> deleteContactGroup(TargetGroup group);

}
