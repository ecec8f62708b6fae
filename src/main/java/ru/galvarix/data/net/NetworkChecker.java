/*
 * A single query that reports whether network access is available.
 */
package ru.galvarix.data.net;

public interface NetworkChecker {
    boolean isNetworkAvailable();
}
