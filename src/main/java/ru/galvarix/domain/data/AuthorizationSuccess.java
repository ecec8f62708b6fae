package ru.galvarix.domain.data;

/**
 * Immutable class to signal successful authorization
 */
public class AuthorizationSuccess {
    /**
     * Single shared instance; callers may compare against it by reference.
     */
    static public final AuthorizationSuccess INSTANCE = new AuthorizationSuccess();

    /**
     * Private constructor to avoid non-singleton usage
     */
    private AuthorizationSuccess() {
        // Nothing to do
    }
}
