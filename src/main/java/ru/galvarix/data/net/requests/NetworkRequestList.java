/*
 * Base for requests that return a list. parseResponse reads the body once. A not-found service
 * error becomes an empty, mutable ArrayList, and any other service error is rethrown. When there
 * is no error, the body goes to the subclass's parseBody.
 */
package ru.galvarix.data.net.requests;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;

import ru.galvarix.data.net.IgapiException;

abstract public class NetworkRequestList<A, B> implements NetworkRequest<List<A>, Response, B> {
    @Override
    public List<A> parseResponse(Response response) throws Exception {
        String body = response.body().string();

        List<A> list;
        if (IgapiException.hasIgapiException(response.code(), body)) {
            IgapiException e = IgapiException.getIgapiException(body);

            if (e.isNotFoundError()) {
                list = new ArrayList<>();
            } else {
                throw e;
            }
        } else {
            list = parseBody(body);
        }

        return list;
    }

    abstract public List<A> parseBody(String body) throws Exception;
}
