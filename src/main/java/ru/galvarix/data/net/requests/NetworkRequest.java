/*
 * Contract for an HTTP call: getData uses an OkHttpClient and an input to fetch a response, and
 * parseResponse turns that response into the result.
 */
package ru.galvarix.data.net.requests;

import okhttp3.OkHttpClient;

public interface NetworkRequest<A, B, C> {
    int SUCCESS = 200;
    B getData(OkHttpClient client, C data) throws Exception;
    A parseResponse(B resp) throws Exception;
}
