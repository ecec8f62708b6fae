/*
 * Immutable contact entry holding a display name, an id, and a flag and a letter for an optional
 * first-letter label.
 */
package ru.galvarix.domain.data;

public class AlphabeticContact {
    private final String displayName;
    private final int id;
    private final boolean displayFirstLetter;
    private final char firstLetter;

    public AlphabeticContact(String displayName, int id, boolean displayFirstLetter, char firstLetter) {
        this.displayName = displayName;
        this.id = id;
        this.displayFirstLetter = displayFirstLetter;
        this.firstLetter = firstLetter;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getId() {
        return id;
    }

    public boolean displayFirstLetter() {
        return displayFirstLetter;
    }

    public char getFirstLetter() {
        return firstLetter;
    }

    /**
     * Hashing by id alone stays consistent with equals, because equal contacts always share an id.
     */
    @Override
    public int hashCode() {
        return id;
    }

    /**
     * Compares name, id and the display flag but not firstLetter, so two contacts that differ only
     * in letter are equal. The other contact's displayName must be non-null.
     */
    @Override
    public boolean equals(Object o) {
        boolean result;
        if (o instanceof AlphabeticContact) {
            AlphabeticContact c = (AlphabeticContact) o;
            result = c.displayName.equals(displayName) && c.id == id
                && c.displayFirstLetter == displayFirstLetter;
        } else {
            result = false;
        }

        return result;
    }
}
