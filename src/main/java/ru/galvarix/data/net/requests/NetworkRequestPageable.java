/*
 * Base for paged list requests, handled like the plain list base except for one more error case.
 */
package ru.galvarix.data.net.requests;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;

import ru.galvarix.data.net.IgapiException;

abstract public class NetworkRequestPageable<A, B> implements NetworkRequest<List<A>, Response, B> {
    @Override
    public List<A> parseResponse(Response response) throws Exception {
        String body = response.body().string();

        List<A> list;
        if (IgapiException.hasIgapiException(response.code(), body)) {
            IgapiException e = IgapiException.getIgapiException(body);

            // Both the not-found and the invalid-pagination errors produce an empty list. A caller
            // stepping through pages therefore gets an empty list rather than an exception when
            // the server reports either error.
            if (e.isNotFoundError() || e.isInvalidPaginationError()) {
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
