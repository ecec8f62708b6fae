/*
 * Base for requests whose result is a value fixed at construction. parseResponse reads the body
 * and checks it for a service error but never parses it. It returns the stored value when no error
 * is reported or when the reported error is flagged as success, and throws any other error.
 */
package ru.galvarix.data.net.requests;

import okhttp3.Response;

import ru.galvarix.data.net.IgapiException;

abstract public class NetworkRequestPass<A, B> implements NetworkRequest<A, Response, B> {
    private final A data;

    public NetworkRequestPass(A data) {
        this.data = data;
    }

    @Override
    public A parseResponse(Response response) throws Exception {
        String body = response.body().string();

        if (IgapiException.hasIgapiException(response.code(), body)) {
            IgapiException e = IgapiException.getIgapiException(body);

            if (e.isSuccess()) {
                return data;
            } else {
                throw e;
            }
        } else {
            return data;
        }
    }
}
