/*
 * Narrows NetworkRequest so the data passed to getData is a Session.
 */
package ru.galvarix.data.net;

import ru.galvarix.data.net.requests.NetworkRequest;
import ru.galvarix.domain.data.Session;

public interface SessionRequest<A, B> extends NetworkRequest<A, B, Session> {
}
