/*
 * Body-parsing request base whose getData input is a Session, also typed as a SessionRequest.
 */
package ru.galvarix.data.net.requests;

import okhttp3.Response;

import ru.galvarix.data.net.SessionRequest;
import ru.galvarix.domain.data.Session;

abstract public class SessionRequestBody<A> extends NetworkRequestBody<A, Session> implements SessionRequest<A, Response> {
}
