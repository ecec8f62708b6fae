/*
 * Wraps a single string and takes both equality and hash from it; equals accepts any StringType,
 * so instances of two different subclasses with the same string compare equal.
 */
package ru.galvarix.domain.data;

/**
 * Base of the types known by their wire string; equality uses only that string.
 */
public class StringType {
    private final String type;

    public StringType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    @Override
    public int hashCode() {
        return type.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StringType && ((StringType) o).type.equals(type);
    }
}
