/*
 * Fixed-value request base whose getData input is a Session; the constructor only forwards the
 * value returned on success.
 */
package ru.galvarix.data.net.requests;

import okhttp3.Response;

import ru.galvarix.data.net.SessionRequest;
import ru.galvarix.domain.data.Session;

abstract public class SessionRequestPass<A> extends NetworkRequestPass<A, Session> implements SessionRequest<A, Response> {
    public SessionRequestPass(A data) {
        super(data);
    }
}
