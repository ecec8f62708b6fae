/*
 * Converts one value to another; apply may throw any exception.
 */
package ru.galvarix.data.net;

public interface NetFunction<A,B> {
    B apply(A response) throws Exception;
}
