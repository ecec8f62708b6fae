/*
 * Checked exception with an optional cause, so callers must catch or declare it; both constructors
 * pass straight to Exception.
 */
package ru.galvarix.data.exception;

/**
 * No network connection, or a request that failed on its way to the server.
 */
public class NetworkConnectionException extends Exception {

    public NetworkConnectionException() {
        super();
    }

    public NetworkConnectionException(final Throwable cause) {
        super(cause);
    }
}
