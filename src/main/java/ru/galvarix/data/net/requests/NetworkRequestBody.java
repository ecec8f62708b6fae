/*
 * Base for requests whose result is parsed from the whole response body. The body is read once
 * into a string, checked for a service error against the status code, and only then passed to the
 * subclass's parseBody.
 */
package ru.galvarix.data.net.requests;

import okhttp3.Response;

import ru.galvarix.data.net.IgapiException;

abstract public class NetworkRequestBody<A, B> implements NetworkRequest<A, Response, B> {
    @Override
    public A parseResponse(Response response) throws Exception {
        String body = response.body().string();
        IgapiException.throwIgapiExceptionIfAny(response.code(), body);

        return parseBody(body);
    }

    abstract public A parseBody(String body) throws Exception;
}
