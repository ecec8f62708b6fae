/*
 * StringType subclass whose toString returns the wrapped string unchanged, so string concatenation
 * shows the name.
 */
package ru.galvarix.domain.data;

/**
 * Name of a tab; prints as its name.
 */
public class TabName extends StringType {

    public TabName(String name) {
        super(name);
    }

    @Override
    public String toString() {
        return getType();
    }
}
