/*
 * No-result request base whose getData input is a Session; it returns null on success.
 */
package ru.galvarix.data.net.requests;

import okhttp3.Response;

import ru.galvarix.data.net.SessionRequest;
import ru.galvarix.domain.data.Session;

abstract public class SessionRequestVoid extends NetworkRequestVoid<Session> implements SessionRequest<Void, Response> {
}
