/*
 * Implements RestApi over OkHttp and RxJava 1, so each call returns an Observable that makes a
 * blocking HTTP exchange on subscription and maps the JSON reply into entity or domain objects.
 * Public catalogue reads either call ApiConnection.createGET after a connectivity check, or are
 * built as NetworkRequestPageable objects that PurchaseableContentManager runs. Account operations
 * are SessionRequest or NetworkRequest objects: getData builds and sends the request, and
 * parseBody or parseResponse reads the reply. SessionRequestManager runs these and supplies the
 * Session whose id fills the x-session-id header. One OkHttpClient, built in the constructor, is
 * shared by ApiConnection and both managers.
 */
package ru.galvarix.data.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.util.Pair;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.galvarix.data.datastore.DataBaseHelper;
import ru.galvarix.data.datastore.PreferenceProvider;
import ru.galvarix.data.entity.BranchEntity;
import ru.galvarix.data.entity.MelodyChildEntity;
import ru.galvarix.data.entity.MelodyEntity;
import ru.galvarix.data.entity.ServiceEntity;
import ru.galvarix.data.entity.ToolbarItemsEntity;
import ru.galvarix.data.exception.NetworkConnectionException;
import ru.galvarix.data.mapper.BranchSongsMapper;
import ru.galvarix.data.mapper.ChannelsEntityMapper;
import ru.galvarix.data.mapper.MusicBoxesEntityMapper;
import ru.galvarix.data.mapper.ParseUtil;
import ru.galvarix.data.mapper.RBTJsonMapper;
import ru.galvarix.data.net.requests.NetworkRequestBody;
import ru.galvarix.data.net.requests.NetworkRequestPageable;
import ru.galvarix.data.net.requests.NetworkRequestSuccess;
import ru.galvarix.data.net.requests.SessionRequestBody;
import ru.galvarix.data.net.requests.SessionRequestList;
import ru.galvarix.data.net.requests.SessionRequestPass;
import ru.galvarix.data.net.requests.SessionRequestSuccess;
import ru.galvarix.data.net.requests.SessionRequestVoid;
import ru.galvarix.domain.data.Account;
import ru.galvarix.domain.data.CaptchaData;
import ru.galvarix.domain.data.CatalogueData;
import ru.galvarix.domain.data.Purchaseable;
import ru.galvarix.domain.data.PurchaseableUtil;
import ru.galvarix.domain.data.RecoverPasswordData;
import ru.galvarix.domain.data.Referencable;
import ru.galvarix.domain.data.SearchData;
import ru.galvarix.domain.data.ServiceState;
import ru.galvarix.domain.data.ServiceType;
import ru.galvarix.domain.data.Session;
import ru.galvarix.domain.data.Setup;
import ru.galvarix.domain.data.Song;
import ru.galvarix.domain.data.SubscribeData;
import ru.galvarix.domain.data.Success;
import ru.galvarix.domain.data.Target;
import ru.galvarix.domain.data.TargetContact;
import ru.galvarix.domain.data.TargetGroup;

import rx.Observable;

/**
 * Every Observable here is created with Observable.create, so nothing is sent until subscription,
 * and the blocking network work runs on the subscribing thread. On Android that means callers have
 * to subscribe off the main thread, which does not allow network access.
 */
public class RestApiImpl implements RestApi {
    /** System property: address (e.g. http://127.0.0.1:8089) that receives the api host's requests. */
    public static final String API_ADDRESS_SETTING = "ru.galvarix.api.address";

    /**
     * Used for the connectivity service, PreferenceProvider reads and writes, and DataBaseHelper
     * lookups, so it has to be set before any returned Observable is subscribed.
     */
    private Context context;
    /**
     * Built once in the two-argument constructor. Most getData implementations below call this
     * field instead of their client argument.
     */
    private OkHttpClient okHttpClient;
    /**
     * This field has the same name as its type. In expressions inside this class, the simple name
     * RBTJsonMapper resolves to this field, not the class, so every RBTJsonMapper.transform call
     * below is an instance call on whatever mapper the constructor received.
     */
    private RBTJsonMapper RBTJsonMapper;
    /**
     * Holds the current account and session and runs session and network requests. login and
     * loginAPN push a new session and account into it, and logout clears it.
     */
    private SessionRequestManager sessionRequestManager;
    /**
     * Gets items added after a purchase, removed after a refusal and marked from other-user lists.
     * It is cleared on login, loginAPN and logout, so one account's entries do not carry over to
     * the next.
     */
    private PurchaseableContentManager purchaseableContentManager;

    //region network checking

    private NetworkChecker networkChecker = () -> isThereInternetConnection();

    //endregion

    public RestApiImpl(Context context) {
        this.context = context;
    }

    /**
     * Only context is null-checked. The body then has to run in this order: build the client,
     * register it with ApiConnection, create the session manager seeded with the stored account,
     * and finally create the purchase manager, which wraps that session manager.
     */
    public RestApiImpl(Context context, RBTJsonMapper RBTJsonMapper) {
        if (context == null) {
            throw new IllegalArgumentException("The constructor parameters cannot be null!!!");
        }
        this.context = context;
        this.RBTJsonMapper = RBTJsonMapper;
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // Read and write timeouts are each 10000 ms, that is 10 seconds. A reply that stalls
        // longer makes execute throw inside getData or createGET, and the Observable turns that
        // into an error.
        builder.readTimeout(10000, TimeUnit.MILLISECONDS);
        builder.writeTimeout(10000, TimeUnit.MILLISECONDS);
        // With retries off, a failed connection is reported once instead of OkHttp re-sending the
        // request on its own. This matters for POSTs such as purchases, presents and
        // subscriptions, which a silent resend could repeat.
        builder.retryOnConnectionFailure(false);
        // When the system property is not set, or does not parse as an http or https URL,
        // HttpUrl.parse returns null, no interceptor is added, and every request goes to the host
        // written in its own URL.
        HttpUrl apiAddress = HttpUrl.parse(System.getProperty(API_ADDRESS_SETTING, ""));
        if (apiAddress != null) {
            // requests for the api host go to the address this setting names (a local stand-in)
            String apiHost = HttpUrl.parse(API_BASE_URL).host();
            builder.addInterceptor(chain -> {
                Request request = chain.request();
                // Requests for any other host are left untouched. The host comparison is exact, so
                // a subdomain does not match.
                if (!apiHost.equals(request.url().host())) {
                    return chain.proceed(request);
                }
                // Only scheme, host and port are replaced; path, query, method, headers and body
                // stay the same. Example: with a setting whose scheme is http and port is 8089, a
                // request to the API host at /igapi2/session/login is sent over http to the
                // setting's host on port 8089 at the same path.
                HttpUrl url = request.url().newBuilder().scheme(apiAddress.scheme())
                        .host(apiAddress.host()).port(apiAddress.port()).build();
                return chain.proceed(request.newBuilder().url(url).build());
            });
        }
        okHttpClient = builder.build();
        // The same client instance is also handed to both managers below, so they all share this
        // interceptor and these timeouts.
        ApiConnection.setClient(okHttpClient);
        Account account = PreferenceProvider.getAccount(context);
        // networkChecker is a field initialized before this constructor body runs. Its lambda
        // reads context only when it is invoked, and by then context has been set.
        sessionRequestManager = new SessionRequestManager(context, okHttpClient, networkChecker, account);
        // This has to come after the session manager is created, because the purchase manager is
        // built around it.
        purchaseableContentManager = new PurchaseableContentManager(okHttpClient, sessionRequestManager);
    }

    private boolean isThereInternetConnection() {
        // Looked up on each call, not cached, so the answer reflects the network state at the
        // moment of the request.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo is null when there is no default network, which counts as offline.
        // A network that is still connecting counts as online, so a request can still fail
        // afterwards with a connection error.
        return (networkInfo != null && networkInfo.isConnectedOrConnecting());
    }

    // region service RX calls

    @Override
    public Observable<List<ToolbarItemsEntity>> toolbarItems() {
        // Every direct GET here follows the same flow: check connectivity, make a synchronous GET
        // through ApiConnection with the stored branch, map the body, and emit it once. No
        // connection, a null body and any thrown exception all end in NetworkConnectionException.
        return Observable.create(subscriber -> {
            if (isThereInternetConnection()) {
                try {
                    String url = "https://api.tones.example/igapi2/showcase/bundles";
                    // The selected branch is read from preferences on every subscription, so
                    // changing the branch affects the next request without rebuilding this object.
                    String responseBundle = ApiConnection.createGET(url, PreferenceProvider.getSelectedBranch(context)).requestSyncCall();
                    if (responseBundle != null) {
                        subscriber.onNext(RBTJsonMapper.transformBundleEntity(responseBundle));
                    } else {
                        subscriber.onError(new NetworkConnectionException());
                    }
                } catch (Exception e) {
                    // The wrapper takes e.getCause(), not e itself. An exception that has no cause
                    // therefore arrives as a NetworkConnectionException with a null cause.
                    subscriber.onError(new NetworkConnectionException(e.getCause()));
                }
            } else {
                subscriber.onError(new NetworkConnectionException());
            }
        });
    }

    /**
     * Same flow as toolbarItems. The body goes through transformBranchesEntity and is emitted as
     * branch entities.
     */
    @Override
    public Observable<List<BranchEntity>> branches() {
        return Observable.create(subscriber -> {
            if (isThereInternetConnection()) {
                try {
                    String url = "https://api.tones.example/igapi2/showcase/branches";
                    String responseBundle = ApiConnection.createGET(url, PreferenceProvider.getSelectedBranch(context)).requestSyncCall();
                    if (responseBundle != null) {
                        subscriber.onNext(RBTJsonMapper.transformBranchesEntity(responseBundle));
                    } else {
                        subscriber.onError(new NetworkConnectionException());
                    }
                } catch (Exception e) {
                    subscriber.onError(new NetworkConnectionException(e.getCause()));
                }
            } else {
                subscriber.onError(new NetworkConnectionException());
            }
        });
    }

    /**
     * Same flow as toolbarItems, on the catalogues path, mapped by transformMelodyEntity into
     * top-level melody entities.
     */
    @Override
    public Observable<List<MelodyEntity>> melodies() {
        return Observable.create(subscriber -> {
            if (isThereInternetConnection()) {
                try {
                    String url = "https://api.tones.example/igapi2//showcase/catalogues";
                    String responseBundle = ApiConnection.createGET(url, PreferenceProvider.getSelectedBranch(context)).requestSyncCall();
                    if (responseBundle != null) {
                        subscriber.onNext(RBTJsonMapper.transformMelodyEntity(responseBundle));
                    } else {
                        subscriber.onError(new NetworkConnectionException());
                    }
                } catch (Exception e) {
                    subscriber.onError(new NetworkConnectionException(e.getCause()));
                }
            } else {
                subscriber.onError(new NetworkConnectionException());
            }
        });
    }

    /**
     * A paged request: page and size go into the query string. For example, bundleId 12, page 0
     * and size 20 request /bundle/12/tones?page=0&size=20. PurchaseableContentManager runs the
     * request object and calls parseBody on the reply.
     */
    @Override
    public Observable<List<Song>> bundleSongs(int bundleId, int page, int size) {
        NetworkRequestPageable<Song, Void> request = new NetworkRequestPageable<Song, Void>() {
            @Override
            public List<Song> parseBody(String body) throws Exception {
                // The favorite melodies list is read from the local database on each parse, so
                // songs are paired with the favorites as they are at that moment.
                return BranchSongsMapper.transform(RBTJsonMapper.transformSongsEntity(body), DataBaseHelper.getInstance(context).getFavoriteMelodiesList());
            }

            @Override
            public Response getData(OkHttpClient client, Void data) throws Exception {
                String url = "https://api.tones.example/igapi2/showcase/bundle/" + bundleId + "/tones?page=" + page
                        + "&size=" + size;
                Request request = new Request.Builder()
                        .url(url)
                        .addHeader("Content-Type", "application/json; charset=utf-8")
                        .addHeader("x-branch-id", PreferenceProvider.getSelectedBranch(context))
                        .get()
                        .build();
                // Sends through the shared field; the client argument is ignored here.
                return okHttpClient.newCall(request).execute();
            }
        };
        return purchaseableContentManager.getIgapiRequestObservable(request);
    }

    /**
     * concatMap subscribes to one favoriteSongs Observable at a time, in input order. toList then
     * emits a single list in that same order. An empty input gives an empty list, and a failure
     * for any id ends the whole stream with that error.
     */
    @Override
    public Observable<List<Song>> favoriteSongsList(List<Integer> favSongsList) {
        return Observable.from(favSongsList)
                .concatMap(favSong -> {
                    return favoriteSongs(favSong);
                })
                .toList();
    }

    /**
     * Works like favoriteSongsList but for channels. Results keep input order, and one failed id
     * fails the whole list.
     */
    @Override
    public Observable<List<CatalogueData>> favoriteChannelsList(List<Integer> favChannelsList) {
        return Observable.from(favChannelsList)
                .concatMap(favChannel -> {
                    return favoriteChannel(favChannel);
                })
                .toList();
    }

    /**
     * Fetches one tone by id. This Observable, unlike the list fetches above, completes after its
     * single item, which concatMap in favoriteSongsList needs before it can move to the next id.
     */
    @Override
    public Observable<Song> favoriteSongs(final Integer favSong) {
        return Observable.create(subscriber -> {
            if (isThereInternetConnection()) {
                try {
                    String url = "https://api.tones.example/igapi2/showcase/tone/" + favSong;
                    Response response = ApiConnection.createGET(url, PreferenceProvider.getSelectedBranch(context)).executeRequest();

                    if (response != null) {
                        // The body is read once into a string. An OkHttp body can only be consumed
                        // once, so it is not read again.
                        String bodyString = response.body().string();
                        subscriber.onNext(BranchSongsMapper.transformFavorite(RBTJsonMapper.transformSongEntity(bodyString)));
                        // Without onCompleted, concatMap would wait on this tone forever and
                        // toList would never emit.
                        subscriber.onCompleted();
                    } else {
                        subscriber.onError(new NetworkConnectionException());
                    }
                } catch (Exception e) {
                    subscriber.onError(new NetworkConnectionException(e.getCause()));
                }
            } else {
                subscriber.onError(new NetworkConnectionException());
            }
        });
    }

    /**
     * Same shape as favoriteSongs. The channel is mapped with the current favorite channels list,
     * and the Observable completes after its one item so favoriteChannelsList can move on.
     */
    @Override
    public Observable<CatalogueData> favoriteChannel(final Integer favChannel) {
        return Observable.create(subscriber -> {
            if (isThereInternetConnection()) {
                try {
                    String url = "https://api.tones.example/igapi2//showcase/channel/" + favChannel;
                    Response response = ApiConnection.createGET(url, PreferenceProvider.getSelectedBranch(context)).executeRequest();

                    if (response != null) {
                        String bodyString = response.body().string();
                        subscriber.onNext(ChannelsEntityMapper.transform(RBTJsonMapper.transformFavoriteChannelEntity(bodyString), DataBaseHelper.getInstance(context).getFavoriteChannelsList()));
                        subscriber.onCompleted();
                    } else {
                        subscriber.onError(new NetworkConnectionException());
                    }
                } catch (Exception e) {
                    subscriber.onError(new NetworkConnectionException(e.getCause()));
                }
            } else {
                subscriber.onError(new NetworkConnectionException());
            }
        });
    }

    /**
     * Paged music box listing. parseBody maps the boxes with the favorite melodies list, not the
     * favorite channels list, before returning them as CatalogueData.
     */
    @Override
    public Observable<List<CatalogueData>> musicBoxes(int page, int size) {
        NetworkRequestPageable<CatalogueData, Void> request = new NetworkRequestPageable<CatalogueData, Void>() {
            @Override
            public Response getData(OkHttpClient client, Void data) throws Exception {
                String url = "https://api.tones.example/igapi2//showcase/box/all?page=" + page + "&size=" + size;
                Request request = new Request.Builder()
                        .url(url)
                        .addHeader("x-branch-id", PreferenceProvider.getSelectedBranch(context))
                        .addHeader("Content-Type", "application/json; charset=utf-8")
                        .get()
                        .build();
                // This request uses the client argument passed in by the manager, not the field.
                return client.newCall(request).execute();
            }

            @Override
            public List<CatalogueData> parseBody(String body) throws Exception {
                return MusicBoxesEntityMapper.transform(RBTJsonMapper.transformMusicBoxEntity(body), DataBaseHelper.getInstance(context).getFavoriteMelodiesList());
            }
        };
        return purchaseableContentManager.getIgapiRequestObservable(request);
    }

    /**
     * Paged channel listing. Each channel is mapped with the favorite channels list read at parse
     * time.
     */
    @Override
    public Observable<List<CatalogueData>> channels(int page, int size) {
        NetworkRequestPageable<CatalogueData, Void> request = new NetworkRequestPageable<CatalogueData, Void>() {
            @Override
            public List<CatalogueData> parseBody(String body) throws Exception {
                return ChannelsEntityMapper.transform(RBTJsonMapper.transformChannelEntity(body), DataBaseHelper.getInstance(context).getFavoriteChannelsList());
            }

            @Override
            public Response getData(OkHttpClient client, Void data) throws Exception {
                String url = "https://api.tones.example/igapi2//showcase/channel/all?page=" + page + "&size=" + size;
                Request request = new Request.Builder()
                        .url(url)
                        .addHeader("x-branch-id", PreferenceProvider.getSelectedBranch(context))
                        .addHeader("Content-Type", "application/json; charset=utf-8")
                        .get()
                        .build();
                return client.newCall(request).execute();
            }

        };
        return purchaseableContentManager.getIgapiRequestObservable(request);
    }

    /**
     * Same flow as toolbarItems, for the child catalogues of parentId. The body goes through
     * transformMelodyChildEntity.
     */
    @Override
    public Observable<List<MelodyChildEntity>> melodiesChild(int parentId) {
        return Observable.create(subscriber -> {
            if (isThereInternetConnection()) {
                try {
                    String url = "https://api.tones.example/igapi2//showcase/catalogue/" + parentId + "/children";
                    String responseBundle = ApiConnection.createGET(url, PreferenceProvider.getSelectedBranch(context)).requestSyncCall();
                    if (responseBundle != null) {
                        subscriber.onNext(RBTJsonMapper.transformMelodyChildEntity(responseBundle));
                    } else {
                        subscriber.onError(new NetworkConnectionException());
                    }
                } catch (Exception e) {
                    subscriber.onError(new NetworkConnectionException(e.getCause()));
                }
            } else {
                subscriber.onError(new NetworkConnectionException());
            }
        });
    }

    /**
     * Paged tones of one catalogue. It builds and parses like bundleSongs, on the catalogue path
     * with catalogId.
     */
    @Override
    public Observable<List<Song>> catalogueSongs(int catalogId, int page, int size) {
        NetworkRequestPageable<Song, Void> request = new NetworkRequestPageable<Song, Void>() {
            @Override
            public List<Song> parseBody(String body) throws Exception {
                return BranchSongsMapper.transform(RBTJsonMapper.transformSongsEntity(body), DataBaseHelper.getInstance(context).getFavoriteMelodiesList());
            }

            @Override
            public Response getData(OkHttpClient client, Void data) throws Exception {
                String url = "https://api.tones.example/igapi2//showcase/catalogue//" + catalogId + "/tones?page=" + page
                        + "&size=" + size;
                Request request = new Request.Builder()
                        .url(url)
                        .addHeader("x-branch-id", PreferenceProvider.getSelectedBranch(context))
                        .addHeader("Content-Type", "application/json; charset=utf-8")
                        .get()
                        .build();
                return okHttpClient.newCall(request).execute();
            }
        };
        return purchaseableContentManager.getIgapiRequestObservable(request);
    }

    @Override
    public Observable<List<Song>> search(final SearchData data, final int page, final int size) {
        NetworkRequestPageable<Song, Void> request = new NetworkRequestPageable<Song, Void>() {
            @Override
            public List<Song> parseBody(String body) throws Exception {
                // If the search carries a song, that song is taken out of every page and put first
                // only on page 0. Example: page 0 returns [B, A, C] with song A, giving [A, B, C];
                // page 1 returns [D, A], giving [D]. remove uses equals and drops only the first
                // match.
                List<Song> searchList = new ArrayList<>();
                List<Song> searchResultList = new ArrayList<>();
                searchResultList.addAll(BranchSongsMapper.transform(RBTJsonMapper.transformSongsEntity(body), DataBaseHelper.getInstance(context).getFavoriteMelodiesList()));
                if (data.getSong() != null) {
                    searchResultList.remove(data.getSong());
                    if (page == 0) {
                        searchList.add(data.getSong());
                    }
                }
                searchList.addAll(searchResultList);
                return searchList;
            }

            @Override
            public Response getData(OkHttpClient client, Void aVoid) throws Exception {
                // The POST body has the form {fields, query, ignorecase, like, paginator}, and
                // page and size are nested under paginator.
                JSONObject paginator = new JSONObject();
                paginator.put("page", page);
                paginator.put("size", size);

                JSONArray fields = new JSONArray();
                // The fields array lists which song attributes the query is matched against. If
                // neither flag is set, an empty array is sent.
                if (data.searchByName()) {
                    fields.put("name");
                }
                if (data.searchByArtist()) {
                    fields.put("artist");
                }
                JSONObject requestObject = new JSONObject();
                requestObject.put("fields", fields);
                requestObject.put("query", data.getQuery());
                // These make the match case-insensitive and allow the query to appear anywhere in
                // the text, not only at the start.
                requestObject.put("ignorecase", true);
                requestObject.put("like", "anywhere");
                requestObject.put("paginator", paginator);

                RequestBody body = RequestBody.create(JSON, requestObject.toString());
                // The branch header comes from the SearchData, not from the stored selected
                // branch, so a search can target a branch other than the current one.
                Request request = new Request.Builder()
                        .url("https://api.tones.example/igapi2/search/tones/text")
                        .addHeader("x-branch-id", data.getBranch())
                        .addHeader("Content-Type", "application/json; charset=utf-8")
                        .post(body)
                        .build();
                return okHttpClient.newCall(request).execute();
            }
        };
        return purchaseableContentManager.getIgapiRequestObservable(request);
    }

    @Override
    public Observable<CaptchaData> getCaptcha(String locale) {
        return Observable.create(subscriber -> {
            if (isThereInternetConnection()) {
                try {
                    String url = "https://api.tones.example/igapi2/captcha/random?locale=" + locale;
                    Response response = ApiConnection.createGET(url, PreferenceProvider.getSelectedBranch(context)).executeRequest();
                    if (response != null) {
                        ResponseBody body = response.body();
                        // header returns null if X-Captcha-Key is missing, and CaptchaData then
                        // holds a null key.
                        String key = response.header("X-Captcha-Key");
                        subscriber.onNext(new CaptchaData(body.bytes(), key));
                    } else {
                        subscriber.onError(new NetworkConnectionException());
                    }
                } catch (Exception e) {
                    subscriber.onError(new NetworkConnectionException(e.getCause()));
                }
            } else {
                subscriber.onError(new NetworkConnectionException());
            }
        });
    }

    @Override
    public Observable<Success> validateCaptcha(final CaptchaData data, final String text) {
        NetworkRequestSuccess<Void> request = new NetworkRequestSuccess<Void>() {
            @Override
            public Response getData(OkHttpClient client, Void aVoid) throws Exception {
                JSONObject object = new JSONObject();
                JSONObject captcha = new JSONObject();
                captcha.put("key", data.getKey());
                captcha.put("answer", text);
                object.put("captcha", captcha);

                RequestBody body = RequestBody.create(JSON, object.toString());
                Request request = new Request.Builder()
                        .url("https://api.tones.example/igapi2/captcha/validate")
                        .post(body)
                        .build();
                Response response = okHttpClient.newCall(request).execute();
                return response;
            }
        };
        // The two-argument form passes null as the Void data argument that getData receives.
        return sessionRequestManager.getRequestObservable(request, null);
    }

    @Override
    public Observable<Success> subscribe(final SubscribeData subscribeData) {
        NetworkRequestSuccess<Void> request = new NetworkRequestSuccess<Void>() {
            @Override
            public Response getData(OkHttpClient client, Void data) throws Exception {
                JSONObject captcha = new JSONObject();
                captcha.put("key", subscribeData.getCaptchaData().getKey());
                captcha.put("answer", subscribeData.getAnswer());

                RequestBody body = RequestBody.create(JSON, captcha.toString());
                Request request = new Request.Builder()
                        .url("https://api.tones.example/igapi2/" + String.format("/services/%s/subscribe/captcha/%s", subscribeData.getServiceType().getCode(), subscribeData.getPhone()))
                        .addHeader("Content-Type", "application/json; charset=utf-8")
                        .post(body)
                        .build();
                Response response;
                response = okHttpClient.newCall(request).execute();
                return response;
            }
        };
        return sessionRequestManager.getRequestObservable(request, null);
    }

    @Override
    public Observable<Success> login(final Account account) {
        NetworkRequestBody<Success, Void> request = new NetworkRequestBody<Success, Void>() {
            @Override
            public Response getData(OkHttpClient client, Void data) throws Exception {
                JSONObject msisdn = new JSONObject();
                // The JSON sent is {"credentials": {"msisdn": {"value": login}, "password":
                // password}}.
                msisdn.put("value", account.getLogin());

                JSONObject credentials = new JSONObject();
                credentials.put("msisdn", msisdn);
                credentials.put("password", account.getPassword());

                JSONObject loginObject = new JSONObject();
                loginObject.put("credentials", credentials);

                RequestBody body = RequestBody.create(JSON, loginObject.toString());
                Request request = new Request.Builder()
                        .url("https://api.tones.example/igapi2/session/login")
                        .addHeader("x-igapi-agent", "zg_android")
                        .post(body)
                        .build();
                Response response = okHttpClient.newCall(request).execute();
                return response;
            }

            @Override
            public Success parseBody(String body) throws Exception {
                JSONObject sessionObj = new JSONObject(body).getJSONObject("session");
                String id = sessionObj.getString("id");
                String branch = sessionObj.getJSONObject("user").getJSONObject("branch").getString("code");
                Session session = new Session(id, branch);
                // The stored account is compared before setAccount overwrites it. If the
                // comparison came later, it would always see the new account and the visitation
                // reset would never run.
                Account currentAccount = PreferenceProvider.getAccount(context);
                if (!currentAccount.equals(account)) {
                    PreferenceProvider.resetInfoScreenVisitations(context);
                }
                // Account, session and branch are saved to preferences and pushed into the session
                // manager, so later session requests use the new session id without reading
                // preferences again.
                PreferenceProvider.setAccount(account, context);
                PreferenceProvider.setSession(session, context);
                PreferenceProvider.setBranch(context, session.getBranch());
                sessionRequestManager.setSession(session);
                sessionRequestManager.setAccount(account);
                // Purchased items recorded for the previous account are cleared so they do not
                // show for the new one.
                purchaseableContentManager.clear();
                return Success.SUCCESS;
            }
        };
        return sessionRequestManager.getRequestObservable(request, null);
    }

    @Override
    public Observable<Success> recoverPassword(final RecoverPasswordData recoverPasswordData) {
        NetworkRequestSuccess<Void> request = new NetworkRequestSuccess<Void>() {
            @Override
            public Response getData(OkHttpClient client, Void data) throws Exception {
                JSONObject captcha = new JSONObject();
                captcha.put("key", recoverPasswordData.getCaptchaData().getKey());
                captcha.put("answer", recoverPasswordData.getAnswer());

                JSONObject msisdn = new JSONObject();
                msisdn.put("value", recoverPasswordData.getPhone());

                JSONObject restorePass = new JSONObject();
                restorePass.put("captcha", captcha);
                restorePass.put("msisdn", msisdn);

                JSONObject restoreObject = new JSONObject();
                restoreObject.put("restorepass", restorePass);

                RequestBody body = RequestBody.create(JSON, restoreObject.toString());
                Request request = new Request.Builder()
                        .url("https://api.tones.example/igapi2/user/restorepass")
                        .addHeader("Content-Type", "application/json; charset=utf-8")
                        .post(body)
                        .build();
                Response response = okHttpClient.newCall(request).execute();
                return response;
            }
        };
        return sessionRequestManager.getRequestObservable(request, null);
    }

    @Override
    public Observable<Success> makePurchase(final Purchaseable purchaseable) {
        SessionRequest<Success, Response> songRequest = new SessionRequest<Success, Response>() {
            @Override
            public Response getData(OkHttpClient client, Session session) throws Exception {
                // Only Song instances use the tone path. Every other Purchaseable is treated as a
                // box.
                String type = purchaseable instanceof Song ? "tone/" : "box/";
                Request request = new Request.Builder()
                        .url("https://api.tones.example/igapi2/store/purchase/" + type + purchaseable.getReference())
                        .addHeader("x-session-id", session.getId())
                        .post(EMPTY_BODY)
                        .build();
                Response response = okHttpClient.newCall(request).execute();
                return response;
            }

            @Override
            public Success parseResponse(Response response) throws Exception {
                // The reply body is read and turned into an IgapiException. When isSuccess is
                // false, that exception is thrown so the Observable fails with the server's error.
                IgapiException exception = IgapiException.getIgapiException(response.body().string());
                if (!exception.isSuccess()) {
                    throw exception;
                }
                purchaseableContentManager.addItem(purchaseable);
                return Success.SUCCESS;
            }
        };
        return sessionRequestManager.getRequestObservable(songRequest);
    }

    @Override
    public Observable<Map<ServiceType, ServiceState>> getAccountServices() {
        SessionRequest<Map<ServiceType, ServiceState>, Response> sessionRequest = new SessionRequestBody<Map<ServiceType, ServiceState>>() {
            @Override
            public Response getData(OkHttpClient client, Session session) throws Exception {
                Request request = new Request.Builder()
                        .url("https://api.tones.example/igapi2/services/all/state")
                        .addHeader("x-session-id", session.getId())
                        .get()
                        .build();
                Response response = okHttpClient.newCall(request).execute();
                return response;
            }

            @Override
            public Map<ServiceType, ServiceState> parseBody(String body) throws Exception {
                JSONObject object = new JSONObject(body);
                Map<ServiceType, ServiceState> map = new HashMap<>();
                // getString throws JSONException if a key is missing, so a reply without either
                // key fails the whole call.
                map.put(ServiceType.PERSONALNY_GOODOK, ServiceState.parse(object.getString("pg")));
                map.put(ServiceType.ZAMENI_GOODOK, ServiceState.parse(object.getString("zg")));
                return map;
            }
        };
        return sessionRequestManager.getRequestObservable(sessionRequest);
    }

    @Override
    public Observable<Success> sendGiftMelody(final Song songRef, final String friendPhone) {
        SessionRequest<Success, Response> songRequest = new SessionRequest<Success, Response>() {
            @Override
            public Response getData(OkHttpClient client, Session session) throws Exception {
                Request request = new Request.Builder()
                        .url("https://api.tones.example/igapi2/store/present/" + songRef.getReference() + "/" + friendPhone)
                        .addHeader("x-igapi-agent", "zg_android")
                        .addHeader("x-session-id", session.getId())
                        .post(EMPTY_BODY)
                        .build();
                Response response = okHttpClient.newCall(request).execute();
                return response;
            }

            @Override
            public Success parseResponse(Response response) throws Exception {
                String bodyString = response.body().string();
                // The raw reply is logged under the ZG tag before it is checked.
                Log.d("ZG", "present melody data response:" + bodyString);
                IgapiException exception = IgapiException.getIgapiException(bodyString);
                if (!exception.isSuccess()) {
                    throw exception;
                }
                return Success.SUCCESS;
            }
        };
        return sessionRequestManager.getRequestObservable(songRequest);
    }

    @Override
    public Observable<String> downloadMelody(final String directory, final Song song, final String branch) {
        return Observable.create(subscriber -> {
            if (isThereInternetConnection()) {
                try {
                    // The branch is lowercased before it goes into the path. The song's remoteId,
                    // not its reference, identifies the tone.
                    String url = "https://api.tones.example/igapi2/listen/" + branch.toLowerCase() + "/" + song.getRemoteId()
                            + "/mp3";
                    Response response = ApiConnection.createGET(url, PreferenceProvider.getSelectedBranch(context)).executeRequest();
                    if (response != null) {
                        FileOutputStream fos = new FileOutputStream(directory);
                        // bytes() loads the whole file into memory before writing.
                        fos.write(response.body().bytes());
                        fos.close();
                        subscriber.onNext(directory);
                    } else {
                        subscriber.onError(new NetworkConnectionException());
                    }
                } catch (Exception e) {
                    subscriber.onError(new NetworkConnectionException(e.getCause()));
                }
            } else {
                subscriber.onError(new NetworkConnectionException());
            }
        });
    }

    /**
     * A reusable request for the account's tones of one service. getAccountSongs uses it once per
     * service, and refusePurchaseable uses it with null. A null type appends no service code to
     * the path.
     */
    public static SessionRequest<List<Song>, Response> getAccountSongsRequest(final ServiceType serviceType) {
        return new SessionRequestList<Song>() {
            @Override
            public Response getData(OkHttpClient client, Session session) throws Exception {
                String serviceCode = serviceType == null ? "" : serviceType.getCode();
                Request request = new Request.Builder()
                        .url("https://api.tones.example/igapi2/user/list/tone/" + serviceCode)
                        .addHeader("x-session-id", session.getId())
                        .get()
                        .build();
                Response response = client.newCall(request).execute();
                return response;
            }

            @Override
            public List<Song> parseBody(String body) throws Exception {
                return ParseUtil.parseSongsObject(new JSONArray(body), true);
            }
        };
    }

    /**
     * Combines the account's tones from both services into one list. There is one session lookup
     * for the pair, and Setup.merge builds the result.
     */
    @Override
    public Observable<List<Song>> getAccountSongs() {
        SessionRequest<List<Song>, List<Response>> songRequest = new SessionRequest<List<Song>, List<Response>>() {

            // Both sub-requests are created once per composite request and reused by its getData
            // and parseResponse.
            SessionRequest<List<Song>, Response> pgRequest = getAccountSongsRequest(ServiceType.PERSONALNY_GOODOK);
            SessionRequest<List<Song>, Response> zgRequest = getAccountSongsRequest(ServiceType.ZAMENI_GOODOK);

            @Override
            public List<Response> getData(OkHttpClient client, Session session) throws Exception {
                List<Response> responses = new ArrayList<>();
                // PERSONALNY_GOODOK is always fetched first and ZAMENI_GOODOK second.
                // parseResponse relies on indices 0 and 1 following this order, so reordering
                // these lines would parse each reply with the wrong service.
                responses.add(pgRequest.getData(client, session));
                responses.add(zgRequest.getData(client, session));
                return responses;
            }

            @Override
            public List<Song> parseResponse(List<Response> responses) throws Exception {
                List<Song> pgSongs = pgRequest.parseResponse(responses.get(0));
                List<Song> zgSongs = zgRequest.parseResponse(responses.get(1));
                return Setup.merge(pgSongs, zgSongs);
            }
        };
        return sessionRequestManager.getRequestObservable(songRequest);
    }

    /**
     * Same as getAccountSongsRequest, but for boxes: it lists the account's boxes for one service,
     * and null leaves out the code.
     */
    public static SessionRequest<List<CatalogueData>, Response> getAccountCatalogueDatasRequest(final ServiceType serviceType) {
        return new SessionRequestList<CatalogueData>() {
            @Override
            public Response getData(OkHttpClient client, Session session) throws Exception {
                String serviceCode = serviceType == null ? "" : serviceType.getCode();
                Request request = new Request.Builder()
                        .url("https://api.tones.example/igapi2/user/list/box/" + serviceCode)
                        .addHeader("x-session-id", session.getId())
                        .get()
                        .build();
                Response response = client.newCall(request).execute();
                return response;
            }

            @Override
            public List<CatalogueData> parseBody(String body) throws Exception {
                return ParseUtil.parseCatalogueDatas(new JSONArray(body), true);
            }
        };
    }

    /**
     * Works like getAccountSongs for boxes: it fetches both services in a fixed order and merges
     * the two lists with Setup.merge.
     */
    @Override
    public Observable<List<CatalogueData>> getAccountCatalogueDatas() {
        SessionRequest<List<CatalogueData>, List<Response>> songRequest = new SessionRequest<List<CatalogueData>, List<Response>>() {

            SessionRequest<List<CatalogueData>, Response> pgRequest = getAccountCatalogueDatasRequest(ServiceType.PERSONALNY_GOODOK);
            SessionRequest<List<CatalogueData>, Response> zgRequest = getAccountCatalogueDatasRequest(ServiceType.ZAMENI_GOODOK);

            @Override
            public List<Response> getData(OkHttpClient client, Session session) throws Exception {
                List<Response> responses = new ArrayList<>();
                responses.add(pgRequest.getData(client, session));
                responses.add(zgRequest.getData(client, session));
                return responses;
            }

            @Override
            public List<CatalogueData> parseResponse(List<Response> responses) throws Exception {
                List<CatalogueData> pgDatas = pgRequest.parseResponse(responses.get(0));
                List<CatalogueData> zgDatas = zgRequest.parseResponse(responses.get(1));
                return Setup.merge(pgDatas, zgDatas);
            }
        };
        return sessionRequestManager.getRequestObservable(songRequest);
    }

    @Override
    public Observable<Success> logout() {
        // Entirely local, with no network call. It clears both managers' in-memory state and then
        // the stored account and session, and emits SUCCESS even when nobody is logged in.
        return Observable.create(subscriber -> {
            purchaseableContentManager.clear();
            sessionRequestManager.clear();
            PreferenceProvider.removeAccount(context);
            PreferenceProvider.removeSession(context);
            subscriber.onNext(Success.SUCCESS);
        });
    }

    @Override
    public Observable<Setup> editSetup(final Referencable referencable, final Setup setup) {
        SessionRequest<Setup, Response> request = new SessionRequestPass<Setup>(setup) {
            @Override
            public Response getData(OkHttpClient client, Session session) throws Exception {
                JSONObject object = ParseUtil.fromSetup(setup);
                RequestBody body = RequestBody.create(JSON, object.toString());
                // CatalogueData uses the box path and everything else the tone path. For service
                // code S and reference 42, a box gives user/setup/S/box/42.
                String urlPattern = referencable instanceof CatalogueData ? "user/setup/%s/box/%s" : "user/setup/%s/tone/%s";
                Request request = new Request.Builder()
                        .url("https://api.tones.example/igapi2/" + String.format(urlPattern, setup.getServiceType().getCode(), referencable.getReference()))
                        .addHeader("x-session-id", session.getId())
                        .addHeader("Content-Type", "application/json; charset=utf-8")
                        .post(body)
                        .build();
                Response response = client.newCall(request).execute();
                return response;
            }
        };
        return sessionRequestManager.getRequestObservable(request);
    }

    @Override
    public Observable<Success> deleteSetup(final Referencable referencable, final Setup setup) {
        SessionRequest<Success, Response> request = new SessionRequestSuccess() {
            @Override
            public Response getData(OkHttpClient client, Session session) throws Exception {
                JSONObject object = new JSONObject();
                object.put("id", setup.getId());
                object.put("group", ParseUtil.fromGroup(setup.getGroup()));
                RequestBody body = RequestBody.create(JSON, object.toString());
                String pathPrefix = referencable instanceof CatalogueData ? "user/setup/box/" : "user/setup/tone/";
                Request request = new Request.Builder()
                        .url("https://api.tones.example/igapi2/" + pathPrefix + referencable.getReference())
                        .addHeader("x-session-id", session.getId())
                        .addHeader("Content-Type", "application/json; charset=utf-8")
                        .delete(body)
                        .build();
                Response response = client.newCall(request).execute();
                return response;
            }
        };
        return sessionRequestManager.getRequestObservable(request);
    }

    @Override
    public Observable<Setup> createSetup(final Referencable referencable, final Setup setup) {
        SessionRequest<Setup, Response> request = new SessionRequestBody<Setup>() {
            @Override
            public Response getData(OkHttpClient client, Session session) throws Exception {
                JSONObject object = ParseUtil.getSetupParams(setup);
                RequestBody body = RequestBody.create(JSON, object.toString());
                String urlPattern = referencable instanceof CatalogueData ? "user/setup/%s/box/%s" : "user/setup/%s/tone/%s";
                Request request = new Request.Builder()
                        .url("https://api.tones.example/igapi2/" + String.format(urlPattern, setup.getServiceType().getCode(), referencable.getReference()))
                        .addHeader("x-session-id", session.getId())
                        .addHeader("Content-Type", "application/json; charset=utf-8")
                        .put(body)
                        .build();
                Response response = client.newCall(request).execute();
                return response;
            }

            @Override
            public Setup parseBody(String body) throws Exception {
                Setup newSetup = ParseUtil.parseSetupObject(new JSONObject(body));
                Target newTarget = newSetup.getTarget();
                // If the server returns the same target code under a different name, the caller's
                // target is kept. Example: sent code g1 named Family, returned code g1 named
                // Group, so the result uses Family. A different code keeps the server's target.
                if (newTarget.getCode().equals(setup.getTarget().getCode()) && !newTarget.getName().equals(setup.getTarget().getName())) {
                    return newSetup.changeTarget(setup.getTarget());
                } else {
                    return newSetup;
                }
            }
        };
        return sessionRequestManager.getRequestObservable(request);
    }

    /**
     * Creates an empty phonebook group. The name is a query parameter, and HttpUrl.Builder
     * percent-encodes it. The reply is parsed without contacts.
     */
    private SessionRequest<TargetGroup, Response> getCreateTargetGroupRequest(final TargetGroup group) {
        return new SessionRequestBody<TargetGroup>() {
            @Override
            public Response getData(OkHttpClient client, Session session) throws Exception {
                HttpUrl beginning = HttpUrl.parse("https://api.tones.example/igapi2/phonebook/groups");
                HttpUrl.Builder builder = beginning.newBuilder();
                builder.addQueryParameter("name", group.getName());

                Request request = new Request.Builder()
                        .url(builder.build().toString())
                        .addHeader("x-session-id", session.getId())
                        .put(EMPTY_BODY)
                        .build();
                Response response = client.newCall(request).execute();
                return response;
            }

            @Override
            public TargetGroup parseBody(String body) throws Exception {
                return ParseUtil.parseGroupWithoutContacts(new JSONObject(body));
            }
        };
    }

    @Override
    public Observable<TargetGroup> createContactGroup(final TargetGroup group) {
        return NetUtil.getNetErrorObservable(input -> {
            TargetGroup created = sessionRequestManager.executeSessionRequest(getCreateTargetGroupRequest(group));
            for (TargetContact contact : group.getContacts()) {
                sessionRequestManager.executeSessionRequest(addContactToGroup(created, contact));
            }
            // The returned group uses the caller's contact list, not a re-read from the server.
            TargetGroup updated = created.getCopyWithContacts(group.getContacts());
            return updated;
        }, null);
    }

    /**
     * Lists groups without their contacts. getContactGroups fills the contacts in afterwards.
     */
    private SessionRequest<List<TargetGroup>, Response> getGroupsWithoutContacts() {
        SessionRequest<List<TargetGroup>, Response> request = new SessionRequestList<TargetGroup>() {
            @Override
            public Response getData(OkHttpClient client, Session session) throws Exception {
                Request request = new Request.Builder()
                        .url("https://api.tones.example/igapi2/phonebook/groups")
                        .addHeader("x-session-id", session.getId())
                        .get()
                        .build();
                Response response = client.newCall(request).execute();
                return response;
            }

            @Override
            public List<TargetGroup> parseBody(String body) throws Exception {
                return ParseUtil.getGroupsWithoutContacts(new JSONArray(body));
            }
        };
        return request;
    }

    /**
     * Lists the contacts of one group by its code.
     */
    private SessionRequest<List<TargetContact>, Response> getGroupContacts(final TargetGroup group) {
        SessionRequest<List<TargetContact>, Response> request = new SessionRequestList<TargetContact>() {
            @Override
            public Response getData(OkHttpClient client, Session session) throws Exception {
                Request request = new Request.Builder()
                        .url("https://api.tones.example/igapi2/phonebook/groups/" + group.getCode() + "/contacts")
                        .addHeader("x-session-id", session.getId())
                        .get()
                        .build();
                Response response = client.newCall(request).execute();
                return response;
            }

            @Override
            public List<TargetContact> parseBody(String body) throws Exception {
                return ParseUtil.getContactsFromGroup(new JSONArray(body));
            }
        };
        return request;
    }

    @Override
    public Observable<List<TargetGroup>> getContactGroups() {
        return NetUtil.getNetErrorObservable(input -> {
            List<TargetGroup> groupsWithoutContacts = sessionRequestManager.executeSessionRequest(getGroupsWithoutContacts());
            List<TargetGroup> result = new ArrayList<>();
            for (TargetGroup group : groupsWithoutContacts) {
                List<TargetContact> contacts = sessionRequestManager.executeSessionRequest(getGroupContacts(group));
                result.add(group.getCopyWithContacts(contacts));
            }
            return result;
        }, null);
    }

    /**
     * Reads one group's current code and name. throwIgapiExceptionIfAny checks the status and body
     * before the JSON is parsed.
     */
    private SessionRequest<Pair<String, String>, Response> getGroupData(final String code) {
        return new SessionRequest<Pair<String, String>, Response>() {
            @Override
            public Response getData(OkHttpClient client, Session session) throws Exception {
                Request request = new Request.Builder()
                        .url("https://api.tones.example/igapi2/phonebook/groups/" + code)
                        .addHeader("x-session-id", session.getId())
                        .get()
                        .build();
                Response response = client.newCall(request).execute();
                return response;
            }

            @Override
            public Pair<String, String> parseResponse(Response response) throws Exception {
                String body = response.body().string();
                IgapiException.throwIgapiExceptionIfAny(response.code(), body);
                JSONObject object = new JSONObject(body);
                String code = object.getString("code");
                String name = object.getString("name");
                return new Pair<>(code, name);
            }
        };
    }

    /**
     * Renames a group with an empty POST. The new name is an encoded query parameter.
     */
    private SessionRequest<Void, Response> updateGroupName(final TargetGroup group) {
        return new SessionRequestVoid() {
            @Override
            public Response getData(OkHttpClient client, Session session) throws Exception {
                HttpUrl beginning = HttpUrl.parse("https://api.tones.example/igapi2/phonebook/groups/" + group.getCode());
                HttpUrl.Builder builder = beginning.newBuilder();
                builder.addQueryParameter("name", group.getName());
                String url = builder.build().toString();
                Request request = new Request.Builder()
                        .url(url)
                        .addHeader("x-session-id", session.getId())
                        .post(EMPTY_BODY)
                        .build();
                Response response = client.newCall(request).execute();
                return response;
            }
        };
    }

    /**
     * Adds one contact. The phone goes in as the msisdn query parameter and the name as the name
     * parameter, both encoded, on a PUT with an empty body.
     */
    private SessionRequest<Void, Response> addContactToGroup(final TargetGroup group, final TargetContact contact) {
        return new SessionRequestVoid() {
            @Override
            public Response getData(OkHttpClient client, Session session) throws Exception {
                HttpUrl beginning = HttpUrl.parse("https://api.tones.example/igapi2/phonebook/groups/" + group.getCode()
                        + "/contacts");
                HttpUrl.Builder builder = beginning.newBuilder();
                builder.addQueryParameter("msisdn", contact.getPhone());
                builder.addQueryParameter("name", contact.getName());
                Request request = new Request.Builder()
                        .url(builder.build())
                        .addHeader("x-session-id", session.getId())
                        .put(EMPTY_BODY)
                        .build();
                Response response = client.newCall(request).execute();
                return response;
            }
        };
    }

    private SessionRequest<Void, Response> removeContactFromGroup(final TargetGroup group, final TargetContact contact) {
        return new SessionRequestVoid() {
            @Override
            public Response getData(OkHttpClient client, Session session) throws Exception {
                HttpUrl beginning = HttpUrl.parse("https://api.tones.example/igapi2/phonebook/groups/" + group.getCode()
                        + "/contacts");
                HttpUrl.Builder builder = beginning.newBuilder();
                // addPathSegment encodes the phone as a single segment, so characters such as a
                // slash in it cannot split the path.
                builder.addPathSegment(contact.getPhone());
                Request request = new Request.Builder()
                        .url(builder.build())
                        .addHeader("x-session-id", session.getId())
                        .delete()
                        .build();
                Response response = client.newCall(request).execute();
                return response;
            }
        };
    }

    @Override
    public Observable<TargetGroup> updateContactGroup(final TargetGroup data) {

        // The group parameter is the same data object passed to getNetErrorObservable below. The
        // rename goes out only when the trimmed names differ, so whitespace-only edits cost no
        // request.
        NetFunction<TargetGroup, TargetGroup> function = group -> {
            Pair<String, String> groupInfo = sessionRequestManager.executeSessionRequest(getGroupData(group.getCode()));
            if (!group.getName().trim().equals(groupInfo.second.trim())) {
                sessionRequestManager.executeSessionRequest(updateGroupName(group));
            }
            List<TargetContact> contacts = sessionRequestManager.executeSessionRequest(getGroupContacts(group));
            List<TargetContact> newContacts = data.getContacts();
            List<TargetContact> toAdd = new ArrayList<>();
            List<TargetContact> toRemove = new ArrayList<>();
            // Both diffs rely on TargetContact.equals. Example: server has {A, B} and the edit has
            // {B, C}, so toAdd is {C} and toRemove is {A}.
            toAdd.addAll(newContacts);
            toAdd.removeAll(contacts);
            toRemove.addAll(contacts);
            toRemove.removeAll(newContacts);

            // All additions run before any removal, one request each. A failure stops the loop,
            // and earlier calls are not undone.
            for (TargetContact contact : toAdd) {
                sessionRequestManager.executeSessionRequest(addContactToGroup(data, contact));
            }

            for (TargetContact contact : toRemove) {
                sessionRequestManager.executeSessionRequest(removeContactFromGroup(data, contact));
            }

            // The caller's edited group is returned as it was given, not a re-read from the
            // server.
            return data;
        };

        return NetUtil.getNetErrorObservable(function, data);
    }

    @Override
    public Observable<TargetGroup> deleteContactGroup(final TargetGroup group) {
        SessionRequest<TargetGroup, Response> request = new SessionRequestPass<TargetGroup>(group) {
            @Override
            public Response getData(OkHttpClient client, Session session) throws Exception {
                HttpUrl beginning = HttpUrl.parse("https://api.tones.example/igapi2/phonebook/groups/" + group.getCode());
                HttpUrl.Builder builder = beginning.newBuilder();
                Request request = new Request.Builder()
                        .url(builder.build().toString())
                        .addHeader("x-session-id", session.getId())
                        .delete()
                        .build();
                Response response = client.newCall(request).execute();
                return response;
            }
        };
        return sessionRequestManager.getRequestObservable(request);
    }

    /**
     * Refuses a purchase by its order number, not its reference. refusePurchaseable makes sure the
     * order is set before this runs.
     */
    public static SessionRequest<Success, Response> getRefusePurchaseableRequest(final Purchaseable purchaseable) {
        return new SessionRequestSuccess() {
            @Override
            public Response getData(OkHttpClient client, Session session) throws Exception {
                HttpUrl beginning = HttpUrl.parse("https://api.tones.example/igapi2/store/refuse/" + purchaseable.getOrder());
                HttpUrl.Builder builder = beginning.newBuilder();
                Request request = new Request.Builder()
                        .url(builder.build().toString())
                        .addHeader("x-session-id", session.getId())
                        .delete()
                        .build();
                Response response = client.newCall(request).execute();
                return response;
            }
        };
    }

    @Override
    public Observable<Purchaseable> refusePurchaseable(final Purchaseable item) {
        SessionRequest<Purchaseable, Response> request = new SessionRequest<Purchaseable, Response>() {
            boolean isCatalogue;
            // Both lookup requests are built with null, so they list the account's items without a
            // service code, and only the one matching the item's type is sent.
            SessionRequest<List<Song>, Response> songRequest = getAccountSongsRequest(null);
            SessionRequest<List<CatalogueData>, Response> catalogueRequest = getAccountCatalogueDatasRequest(null);

            @Override
            public Response getData(OkHttpClient client, Session data) throws Exception {
                // look up the order number from the account lists when it is not known yet
                if (item.getOrder() <= 0) {
                    int order;
                    isCatalogue = item instanceof CatalogueData;
                    if (isCatalogue) {
                        Response dataResponse = catalogueRequest.getData(client, data);
                        order = PurchaseableUtil.getOrderByReference(catalogueRequest.parseResponse(dataResponse), item);
                    } else {
                        Response dataResponse = songRequest.getData(client, data);
                        order = PurchaseableUtil.getOrderByReference(songRequest.parseResponse(dataResponse), item);
                    }
                    // This sets the order on the caller's item object, so a later refusal of the
                    // same object skips the lookup.
                    item.setOrder(order);
                }
                // Runs within the same getData call, so the lookup and the refusal share one
                // session.
                return getRefusePurchaseableRequest(item).getData(client, data);
            }

            @Override
            public Purchaseable parseResponse(Response response) throws Exception {
                // Drops the item from the purchase manager and sets purchased to false on the same
                // object that is then emitted.
                purchaseableContentManager.removeItem(item);
                item.setPurchased(false);
                return item;
            }
        };
        return sessionRequestManager.getRequestObservable(request);
    }

    @Override
    public Observable<ServiceEntity> getServiceStatus(final String service, final String phone) {
        SessionRequest<ServiceEntity, Response> statusRequest = new SessionRequest<ServiceEntity, Response>() {
            @Override
            public Response getData(OkHttpClient client, Session session) throws Exception {
                String url = "https://api.tones.example/igapi2/" + String.format("user/check/service/%s?msisdn=%s", service, phone);
                // With no method set, Request.Builder defaults to GET.
                Request request = new Request.Builder()
                        .url(url)
                        .addHeader("x-session-id", session.getId())
                        .build();
                Response response = okHttpClient.newCall(request).execute();
                return response;
            }

            @Override
            public ServiceEntity parseResponse(Response response) throws Exception {
                String bodyString = response.body().string();
                // An error status or error body throws IgapiException before the service entity is
                // mapped.
                IgapiException.throwIgapiExceptionIfAny(response.code(), bodyString);
                return RBTJsonMapper.transformServiceEntity(bodyString);
            }
        };
        return sessionRequestManager.getRequestObservable(statusRequest);
    }

    @Override
    public Observable<ServiceEntity> getServiceStatusByPhone(final String service, final String phone) {
        return Observable.create(subscriber -> {
            if (isThereInternetConnection()) {
                try {
                    String url = "https://api.tones.example/igapi2/" + String.format("user/check/service/%s?msisdn=%s", service, phone);
                    Response response = ApiConnection.createGET(url, PreferenceProvider.getSelectedBranch(context)).executeRequest();

                    if (response != null) {
                        String bodyString = response.body().string();
                        IgapiException.throwIgapiExceptionIfAny(response.code(), bodyString);
                        subscriber.onNext(RBTJsonMapper.transformServiceEntity(bodyString));
                    } else {
                        subscriber.onError(new NetworkConnectionException());
                    }
                } catch (IgapiException e) {
                    // This catch is listed before the general one so that server errors reach
                    // subscribers unchanged, while other failures are wrapped as
                    // NetworkConnectionException.
                    subscriber.onError(e);
                } catch (Exception e) {
                    subscriber.onError(new NetworkConnectionException(e.getCause()));
                }
            } else {
                subscriber.onError(new NetworkConnectionException());
            }
        });
    }

    @Override
    public Observable<Success> unsubsribeService(final String service) {
        SessionRequest<Success, Response> songRequest = new SessionRequest<Success, Response>() {
            @Override
            public Response getData(OkHttpClient client, Session session) throws Exception {
                Request request = new Request.Builder()
                        .url("https://api.tones.example/igapi2/services/" + service)
                        .addHeader("x-session-id", session.getId())
                        .delete(EMPTY_BODY)
                        .build();
                Response response = okHttpClient.newCall(request).execute();
                return response;
            }

            @Override
            public Success parseResponse(Response response) throws Exception {
                String bodyString = response.body().string();
                IgapiException exception = IgapiException.getIgapiException(bodyString);
                if (!exception.isSuccess()) {
                    throw exception;
                }
                return Success.SUCCESS;
            }
        };
        return sessionRequestManager.getRequestObservable(songRequest);
    }

    @Override
    public Observable<Success> subsribeService(final String service) {
        SessionRequest<Success, Response> songRequest = new SessionRequest<Success, Response>() {
            @Override
            public Response getData(OkHttpClient client, Session session) throws Exception {
                Request request = new Request.Builder()
                        .url("https://api.tones.example/igapi2/" + String.format("services/%s/subscribe", service))
                        .addHeader("x-session-id", session.getId())
                        .post(EMPTY_BODY)
                        .build();
                Response response = okHttpClient.newCall(request).execute();
                return response;
            }

            @Override
            public Success parseResponse(Response response) throws Exception {
                String bodyString = response.body().string();
                IgapiException exception = IgapiException.getIgapiException(bodyString);
                if (!exception.isSuccess()) {
                    throw exception;
                }
                return Success.SUCCESS;
            }
        };
        return sessionRequestManager.getRequestObservable(songRequest);
    }

    @Override
    public Observable<Success> pauseResumeService(final ServiceType type, final String action) {
        SessionRequest<Success, Response> songRequest = new SessionRequest<Success, Response>() {
            @Override
            public Response getData(OkHttpClient client, Session session) throws Exception {
                String serviceCode = type == null ? "" : type.getCode();
                Request request = new Request.Builder()
                        .url("https://api.tones.example/igapi2/" + String.format("services/%s/%s", serviceCode, action))
                        .addHeader("x-session-id", session.getId())
                        .post(EMPTY_BODY)
                        .build();
                Response response = okHttpClient.newCall(request).execute();
                return response;
            }

            @Override
            public Success parseResponse(Response response) throws Exception {
                String bodyString = response.body().string();
                IgapiException exception = IgapiException.getIgapiException(bodyString);
                if (!exception.isSuccess()) {
                    throw exception;
                }
                return Success.SUCCESS;
            }
        };
        return sessionRequestManager.getRequestObservable(songRequest);
    }

    @Override
    public Observable<Success> loginAPN() {
        NetworkRequestBody<Success, Void> request = new NetworkRequestBody<Success, Void>() {
            @Override
            public Response getData(OkHttpClient client, Void data) throws Exception {
                Request request = new Request.Builder()
                        .url("http://api.tones.example/igapi2/session/apn/login")
                        .addHeader("x-branch-id", PreferenceProvider.getSelectedBranch(context))
                        .addHeader("x-igapi-agent", "zg_android")
                        .post(EMPTY_BODY)
                        .build();
                Response response = okHttpClient.newCall(request).execute();
                return response;
            }

            @Override
            public Success parseBody(String body) throws Exception {
                JSONObject sessionObj = new JSONObject(body).getJSONObject("session");
                String id = sessionObj.getString("id");
                JSONObject userObj = sessionObj.getJSONObject("user");
                String login = userObj.getJSONObject("msisdn").getString("value");
                String branch = userObj.getJSONObject("branch").getString("code");
                Session session = new Session(id, branch);
                // Unlike login, the stored account is not compared first, so info-screen
                // visitations are never reset here.
                Account account = new Account(login, "");
                PreferenceProvider.setAccount(account, context);
                PreferenceProvider.setSession(session, context);
                PreferenceProvider.setBranch(context, session.getBranch());
                // This updates the same state as login: preferences, both session-manager fields,
                // and a cleared purchase manager.
                sessionRequestManager.setSession(session);
                sessionRequestManager.setAccount(account);
                purchaseableContentManager.clear();
                return Success.SUCCESS;
            }
        };
        return sessionRequestManager.getRequestObservable(request, null);
    }

    @Override
    public Observable<Success> copyTone(String phone) {
        return null;
    }

    @Override
    public Observable<List<Song>> getOtherTonesList(final String phone) {
        SessionRequest<List<Song>, Response> songRequest = new SessionRequest<List<Song>, Response>() {
            @Override
            public Response getData(OkHttpClient client, Session session) throws Exception {
                Request request = new Request.Builder()
                        .url("https://api.tones.example/igapi2/" + String.format("user/list/tone/other/%s", phone))
                        .addHeader("x-session-id", session.getId())
                        .get()
                        .build();
                Response response = okHttpClient.newCall(request).execute();
                return response;
            }

            @Override
            public List<Song> parseResponse(Response response) throws Exception {
                String bodyString = response.body().string();
                IgapiException.throwIgapiExceptionIfAny(response.code(), bodyString);
                List<Song> songsList = BranchSongsMapper.transform(RBTJsonMapper.transformOtherSongsEntity(bodyString), DataBaseHelper.getInstance(context).getFavoriteMelodiesList());
                purchaseableContentManager.markPurchased(songsList);
                return songsList;
            }
        };
        return sessionRequestManager.getRequestObservable(songRequest);
    }

    @Override
    public Observable<List<CatalogueData>> getOtherBoxes(final String phone) {
        SessionRequest<List<CatalogueData>, Response> songRequest = new SessionRequest<List<CatalogueData>, Response>() {
            @Override
            public Response getData(OkHttpClient client, Session session) throws Exception {
                Request request = new Request.Builder()
                        .url("https://api.tones.example/igapi2/" + String.format("user/list/box/other/%s", phone))
                        .addHeader("x-session-id", session.getId())
                        .get()
                        .build();
                Response response = okHttpClient.newCall(request).execute();
                return response;
            }

            @Override
            public List<CatalogueData> parseResponse(Response response) throws Exception {
                String bodyString = response.body().string();
                IgapiException.throwIgapiExceptionIfAny(response.code(), bodyString);
                List<CatalogueData> catalogueDataList = ChannelsEntityMapper.transform(RBTJsonMapper.transformOtherChannelEntity(bodyString), DataBaseHelper.getInstance(context).getFavoriteChannelsList());
                purchaseableContentManager.markPurchased(catalogueDataList);
                return catalogueDataList;
            }
        };
        return sessionRequestManager.getRequestObservable(songRequest);
    }

    // endregion
}
