/*
 * Base for requests with no result. The body is read only to check it for a service error; that
 * error is thrown unless it is flagged as success, and otherwise null is returned as the Void
 * result.
 */
package ru.galvarix.data.net.requests;

import okhttp3.Response;

import ru.galvarix.data.net.IgapiException;

abstract public class NetworkRequestVoid<B> implements NetworkRequest<Void, Response, B> {
    @Override
    public Void parseResponse(Response response) throws Exception {
        String body = response.body().string();

        if (IgapiException.hasIgapiException(response.code(), body)) {
            IgapiException e = IgapiException.getIgapiException(body);

            if (e.isSuccess()) {
                return null;
            } else {
                throw e;
            }
        } else {
            return null;
        }
    }
}
