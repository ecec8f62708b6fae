/*
 * Checks how igapi2 error bodies, a "response" object with a code and a message, become
 * IgapiException, and how list and pageable requests react to them. The first test calls the
 * static helpers with a status and a body. The second builds real OkHttp responses and runs them
 * through parseResponse of anonymous requests. Their parseBody wraps the raw body in a one-element
 * list, and their getData is never called.
 */
package ru.galvarix.data.net;

import org.junit.Test;

import java.util.Collections;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import ru.galvarix.data.net.requests.NetworkRequestList;
import ru.galvarix.data.net.requests.NetworkRequestPageable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class IgapiErrorsTest {

    /**
     * The message is inserted without escaping, so it must not contain quotes or backslashes.
     */
    private static String error(int code, String message) {
        return "{\"response\":{\"code\":" + code + ",\"message\":\"" + message + "\"}}";
    }

    /**
     * OkHttp's builder needs a request, protocol, code and message; the URL only has to parse,
     * since nothing is sent.
     */
    private static Response response(int status, String body) {
        return new Response.Builder()
                .request(new Request.Builder().url("http://localhost/igapi2/").build())
                .protocol(Protocol.HTTP_1_1)
                .code(status)
                .message("")
                .body(ResponseBody.create(MediaType.parse("application/json"), body))
                .build();
    }

    @Test
    public void errorBodyIsAnErrorOnlyOffStatus200AndUsesTheLocalText() throws Exception {
        // The same error body counts only when the status is not 200. A body that is not JSON is
        // no igapi error even at 500.
        assertFalse(IgapiException.hasIgapiException(200, error(302011, "bought")));
        assertTrue(IgapiException.hasIgapiException(400, error(302011, "bought")));
        assertFalse(IgapiException.hasIgapiException(500, "not json"));
        // For code 302011 the message is the local text, not the server's "bought".
        assertEquals("Этот контент был куплен ранее.", IgapiException.getIgapiException(error(302011, "bought")).getMessage());

        // At status 400, code 308023 does not throw, or the test would fail here.
        IgapiException.throwIgapiExceptionIfAny(400, error(308023, "gifted"));
        try {
            // Code 301003 is thrown with its code and the server's own message kept.
            IgapiException.throwIgapiExceptionIfAny(400, error(301003, "wrong password"));
            fail();
        } catch (IgapiException e) {
            assertEquals(301003, e.getCode());
            assertEquals("wrong password", e.getMessage());
        }
    }

    @Test
    public void notFoundGivesAnEmptyListAndOtherErrorsAreThrown() throws Exception {
        NetworkRequestList<String, Void> list = new NetworkRequestList<String, Void>() {
            @Override
            public List<String> parseBody(String body) {
                return Collections.singletonList(body);
            }

            @Override
            public Response getData(okhttp3.OkHttpClient client, Void data) {
                return null;
            }
        };
        NetworkRequestPageable<String, Void> pageable = new NetworkRequestPageable<String, Void>() {
            @Override
            public List<String> parseBody(String body) {
                return Collections.singletonList(body);
            }

            @Override
            public Response getData(okhttp3.OkHttpClient client, Void data) {
                return null;
            }
        };

        // A 200 body goes straight to parseBody, here giving the one-element list ["[]"].
        assertEquals(Collections.singletonList("[]"), list.parseResponse(response(200, "[]")));
        // A 404 gives an empty list for both request kinds instead of an exception.
        assertTrue(list.parseResponse(response(404, error(302003, "not found"))).isEmpty());
        assertTrue(pageable.parseResponse(response(404, error(301001, "not found"))).isEmpty());
        // A 400 with the invalid-pagination message gives an empty list only for the pageable
        // request; the plain list throws it, as the next block checks.
        assertTrue(pageable.parseResponse(response(400,
                error(302001, IgapiException.INVALID_PAGINATION))).isEmpty());
        try {
            list.parseResponse(response(400, error(302001, IgapiException.INVALID_PAGINATION)));
            fail();
        } catch (IgapiException e) {
            assertTrue(e.isInvalidPaginationError());
        }
        try {
            // 403 is thrown even by the pageable request and is recognised as a forbidden error.
            pageable.parseResponse(response(403, error(301005, "forbidden")));
            fail();
        } catch (IgapiException e) {
            assertTrue(e.isForbiddenError());
        }
    }
}
