/*
 * Value key for a screen: the name is its whole identity, and toString gives that name back
 * unchanged.
 */
package ru.galvarix.ui.fragments;

/**
 * Identifies a screen by name; equality uses only the name, so separate instances with the same
 * name find the same fragment.
 */
public class FragmentId {
    private final String name;

    public FragmentId(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        // Null or another type as the argument gives false; a null name makes both equals and
        // hashCode throw, since both call methods on it.
        return (o instanceof FragmentId) && ((FragmentId) o).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
