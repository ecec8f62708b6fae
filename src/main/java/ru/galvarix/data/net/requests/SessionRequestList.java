/*
 * List request base whose getData input is a Session; not-found errors still give empty lists.
 */
package ru.galvarix.data.net.requests;

import java.util.List;

import okhttp3.Response;

import ru.galvarix.data.net.SessionRequest;
import ru.galvarix.domain.data.Session;

abstract public class SessionRequestList<A> extends NetworkRequestList<A, Session> implements SessionRequest<List<A>, Response> {
}
