/*
 * Lets a fragment say whether showing it should record it in history.
 */
package ru.galvarix.ui.fragments;

public interface BackStackable
{
    boolean addToBackStack();
}
