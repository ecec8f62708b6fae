/*
 * Builds a GET request that carries the branch header and runs it synchronously on a shared
 * OkHttpClient. The client is a static field set through setClient, so it must be set before any
 * executeRequest call, and every instance then shares it. executeRequest turns an IOException into
 * null. requestSyncCall reduces the response to its body string or null.
 */
package ru.galvarix.data.net;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import static ru.galvarix.data.net.RestApi.BRANCH_HEADER_TITLE;

/**
 * Synchronous GET with the branch header, sent through the client RestApiImpl builds.
 */
public class ApiConnection {

    private static OkHttpClient client;
    private final Request request;

    private ApiConnection(Request request) {
        this.request = request;
    }

    static void setClient(OkHttpClient okHttpClient) {
        client = okHttpClient;
    }

    public static ApiConnection createGET(String url, String branch) {
        Request request = new Request.Builder()
                .url(url)
                .addHeader(BRANCH_HEADER_TITLE, branch)
                .get()
                .build();
        return new ApiConnection(request);
    }

    /**
     * The response whatever its status, or null when the call failed.
     */
    public Response executeRequest() {
        Response response;
        try {
            response = client.newCall(request).execute();
        } catch (IOException e) {
            response = null;
        }
        return response;
    }

    /**
     * The body of a successful response, else null.
     */
    public String requestSyncCall() throws IOException {
        Response response = executeRequest();
        String body = null;
        if (response != null) {
            if (response.isSuccessful()) {
                // string() reads the whole body and closes it.
                body = response.body().string();
            } else {
                // Closing the unread body lets the client reuse the connection.
                response.body().close();
            }
        }
        return body;
    }
}
