/*
 * Confirmation request base whose getData input is a Session; it returns Success.SUCCESS when no
 * error is thrown.
 */
package ru.galvarix.data.net.requests;

import okhttp3.Response;

import ru.galvarix.data.net.SessionRequest;
import ru.galvarix.domain.data.Session;
import ru.galvarix.domain.data.Success;

abstract public class SessionRequestSuccess extends NetworkRequestSuccess<Session> implements SessionRequest<Success, Response> {
}
