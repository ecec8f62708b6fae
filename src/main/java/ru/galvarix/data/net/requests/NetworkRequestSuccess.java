/*
 * Base for requests that only confirm an action. A response with no service error, or with an
 * error flagged as success, maps to the shared Success.SUCCESS constant, and any other error is
 * thrown.
 */
package ru.galvarix.data.net.requests;

import okhttp3.Response;

import ru.galvarix.data.net.IgapiException;
import ru.galvarix.domain.data.Success;

abstract public class NetworkRequestSuccess<B> implements NetworkRequest<Success, Response, B> {
    @Override
    public Success parseResponse(Response response) throws Exception {
        String body = response.body().string();

        if (IgapiException.hasIgapiException(response.code(), body)) {
            IgapiException e = IgapiException.getIgapiException(body);

            if (e.isSuccess()) {
                return Success.SUCCESS;
            } else {
                throw e;
            }
        } else {
            return Success.SUCCESS;
        }
    }
}
