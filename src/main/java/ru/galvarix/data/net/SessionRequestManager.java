/*
 * Wraps network requests in RxJava Observables and keeps the server session they need. Plain
 * requests go through executeRequest with caller-supplied data. Session requests go through
 * executeSessionRequest, which rejects a missing account, checks connectivity, and refreshes the
 * session, falling back to a fresh login with the stored account. It then hands the current
 * Session to the request. The session is loaded from PreferenceProvider at construction, read and
 * replaced under sessionLock, and written back to preferences when a refresh returns a different
 * one.
 */
package ru.galvarix.data.net;

import android.content.Context;
import android.support.annotation.NonNull;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import ru.galvarix.data.datastore.PreferenceProvider;
import ru.galvarix.data.exception.NetworkConnectionException;
import ru.galvarix.data.net.requests.NetworkRequest;
import ru.galvarix.domain.data.Account;
import ru.galvarix.domain.data.Session;

import rx.Observable;
import rx.Subscriber;

import static ru.galvarix.data.net.RestApi.API_BASE_URL;
import static ru.galvarix.data.net.RestApi.API_LOGIN;
import static ru.galvarix.data.net.RestApi.API_UPDATE_SESSION;
import static ru.galvarix.data.net.RestApi.BRANCH_HEADER_TITLE;
import static ru.galvarix.data.net.RestApi.CONTENT_TYPE_LABEL;
import static ru.galvarix.data.net.RestApi.CONTENT_TYPE_VALUE_JSON;
import static ru.galvarix.data.net.RestApi.IGAPI_AGENT_HEADER_LABEL;
import static ru.galvarix.data.net.RestApi.IGAPI_AGENT_HEADER_VALUE;
import static ru.galvarix.data.net.RestApi.JSON;

public class SessionRequestManager {

    /**
     * One shared instance that is thrown for a missing or unusable account, so callers can
     * recognise it by identity.
     */
    public static final Exception NEED_AUTHORISATION = new Exception("You need authorisation to make this request.");

    private OkHttpClient client;
    /**
     * Current session, read and replaced under sessionLock.
     */
    private Session session;
    private Context context;
    private NetworkChecker networkChecker;
    /**
     * Credentials for re-login when a refresh fails; Account.NO_ACCOUNT makes
     * executeSessionRequest fail at once.
     */
    private Account account;
    private final Object sessionLock = new Object();

    public SessionRequestManager(Context context, OkHttpClient client, NetworkChecker networkChecker, Account account) {
        this.client = new OkHttpClient();

        this.context = context;
        // Starts from the session last saved through PreferenceProvider, for example by
        // ensureSessionIsValid.
        session = PreferenceProvider.getSession(context);
        this.client = client;
        this.networkChecker = networkChecker;
        this.account = account;
    }


    private Session getSession() throws Exception {
        synchronized (sessionLock) {
            return session;
        }

    }

    public void setSession(@NonNull Session session) {
        synchronized (sessionLock) {
            this.session = session;
        }
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    /**
     * Refreshes by sending GET session/<id> with the branch and agent headers, then parses the new
     * session from the reply.
     */
    private Session getNewSession(OkHttpClient client, Session session) throws IOException, JSONException, IgapiException {
        Request request = new Request.Builder()
                .url(API_BASE_URL + API_UPDATE_SESSION + session.getId())
                .addHeader(BRANCH_HEADER_TITLE, PreferenceProvider.getSelectedBranch(context))
                .addHeader(IGAPI_AGENT_HEADER_LABEL, IGAPI_AGENT_HEADER_VALUE)
                .get()
                .build();

        Response response = client.newCall(request).execute();
        // The body is read in full before the status check, so the error check and the parser see
        // the same text; string() also closes the body.
        String responseBody = response.body().string();
        IgapiException.throwIgapiExceptionIfAny(response.code(), responseBody);
        Session newSession = sessionFromString(responseBody);
        return newSession;
    }


    // Refreshes the current session; if that fails, logs in again with the stored account (not possible for APN accounts).
    private void ensureSessionIsValid() throws Exception {

        synchronized (sessionLock) {

            Session newSession = null;
            try {
                // A refresh is tried first; IOException and JSONException from it propagate
                // unchanged, and only IgapiException leads to re-login.
                newSession = getNewSession(client, session);
            } catch (IgapiException e) {
                if (account.isAPN()) {
                    throw NEED_AUTHORISATION;
                }
                // Calls the Account overload; if the login also fails, its exception propagates
                // and the stored session stays as it was.
                newSession = getNewSession(client, account);
            }

            // Preferences are written only when Session.equals reports a change, so an identical
            // session causes no write.
            if (!session.equals(newSession)) {
                this.session = newSession;
                PreferenceProvider.setSession(this.session, context);
            }
        }
    }


    /**
     * Logs in by POST; for login L and password P the body is
     * {"credentials":{"msisdn":{"value":"L"},"password":"P"}}.
     */
    private Session getNewSession(OkHttpClient client, Account account) throws JSONException, IOException, IgapiException {
        JSONObject msisdn = new JSONObject().put("value", account.getLogin());

        JSONObject credentials = new JSONObject()
                .put("msisdn", msisdn)
                .put("password", account.getPassword());

        JSONObject params = new JSONObject().put("credentials", credentials);

        RequestBody body = RequestBody.create(JSON, params.toString());
        Request request = new Request.Builder()
                .url(API_BASE_URL + API_LOGIN)
                .addHeader(IGAPI_AGENT_HEADER_LABEL, IGAPI_AGENT_HEADER_VALUE)
                .addHeader(CONTENT_TYPE_LABEL, CONTENT_TYPE_VALUE_JSON)
                .post(body)
                .build();

        Response response = client.newCall(request).execute();
        String responseBody = response.body().string();
        IgapiException.throwIgapiExceptionIfAny(response.code(), responseBody);

        return sessionFromString(responseBody);
    }

    /**
     * The work runs on the subscribing thread for each subscription. With no network, it emits
     * NetworkConnectionException without touching the request. Any other failure, including
     * NEED_AUTHORISATION, goes to onError.
     */
    public <A, B> Observable<A> getRequestObservable(SessionRequest<A, B> sessionRequest) {
        // Emits one item and then completes.
        return Observable.create((Subscriber<? super A> subscriber) -> {
            if (networkChecker.isNetworkAvailable()) {
                try {
                    A networkResponse = executeSessionRequest(sessionRequest);
                    subscriber.onNext(networkResponse);
                    subscriber.onCompleted();
                } catch (Exception e) {
                    subscriber.onError(e);
                }

            } else {
                subscriber.onError(new NetworkConnectionException());
            }
        });


    }

    /**
     * Same pattern as the session variant, but no account or session is needed; data is passed
     * straight to the request.
     */
    public <A, B, C> Observable<A> getRequestObservable(NetworkRequest<A, B, C> sessionRequest, C data) {
        return Observable.create((Subscriber<? super A> subscriber) -> {
            if (networkChecker.isNetworkAvailable()) {
                try {
                    A networkResponse = executeRequest(sessionRequest, data);
                    subscriber.onNext(networkResponse);
                    subscriber.onCompleted();
                } catch (Exception e) {
                    subscriber.onError(e);
                }

            } else {
                subscriber.onError(new NetworkConnectionException());
            }
        });


    }

    public void checkNetwork() throws NetworkConnectionException {
        if (!networkChecker.isNetworkAvailable()) {
            throw new NetworkConnectionException();
        }
    }

    /**
     * getData performs the I/O with the shared client, and parseResponse converts the raw B into
     * the result A; exceptions propagate to the caller.
     */
    public <A, B, C> A executeRequest(NetworkRequest<A, B, C> networkRequest, C data) throws Exception {

        checkNetwork();

        B response = networkRequest.getData(client, data);

        return networkRequest.parseResponse(response);
    }

    public <A, B> A executeSessionRequest(SessionRequest<A, B> sessionRequest) throws Exception {

        // Checked before connectivity, so a signed-out user gets NEED_AUTHORISATION even while
        // offline.
        if (account.equals(Account.NO_ACCOUNT)) {
            throw NEED_AUTHORISATION;
        }

        checkNetwork();

        ensureSessionIsValid();

        // Connectivity is checked again because the refresh may have spent time on one or two
        // network calls.
        checkNetwork();

        // The session is read again here so the request uses whatever ensureSessionIsValid just
        // stored.
        B response = sessionRequest.getData(client, getSession());

        return sessionRequest.parseResponse(response);
    }


    @NonNull
    public static Session sessionFromString(String string) throws JSONException {


        JSONObject sessionObj = new JSONObject(string).getJSONObject("session");
        String id = sessionObj.getString("id");
        String branch = sessionObj.getJSONObject("user").getJSONObject("branch").getString("code");
        return new Session(id, branch);
    }

    /**
     * Resets under the lock so the reset cannot interleave with a refresh; preferences are not
     * changed here.
     */
    public void clear() {
        synchronized (sessionLock) {
            account = Account.NO_ACCOUNT;
            session = Session.NO_SESSION;
        }
    }


}
