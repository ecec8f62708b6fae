/*
 * Wraps a text id for a button; the class has no equals or hashCode, so two instances with the
 * same text stay different.
 */
package ru.galvarix.ui.button;

/**
 * Names one button of the screens. Buttons are compared by instance (==); the id is the text sent
 * to analytics and kept in the saved state.
 */
public class ButtonId {
    private final String id;

    public ButtonId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return id;
    }
}
