package ru.galvarix.ui.fragments;

/**
 * Lets the visible fragment consume the back press before the stack manager handles it.
 */
public interface BackButtonManager
{
    /**
     * @return Whenever should event be propagated to activity
     */
    boolean propagateBackButtonPressed();
}
