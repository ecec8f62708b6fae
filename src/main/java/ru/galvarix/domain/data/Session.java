/*
 * Immutable pair of session id and branch code that is equal to another only when both fields
 * match; NO_SESSION uses empty strings for both.
 */
package ru.galvarix.domain.data;

/**
 * Server session id with the branch the session belongs to.
 */
public class Session {
    public static final Session NO_SESSION = new Session("", "");
    private final String id;
    private final String branch;

    public Session(String id, String branch) {
        this.id = id;
        this.branch = branch;
    }

    public String getId() {
        return id;
    }

    public String getBranch() {
        return branch;
    }

    @Override
    public int hashCode() {
        // Concatenation keeps hashCode consistent with equals; both fields must be non-null.
        return (id + branch).hashCode();
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof Session) && ((Session) o).id.equals(id)
                && ((Session) o).branch.equals(branch);
    }
}
