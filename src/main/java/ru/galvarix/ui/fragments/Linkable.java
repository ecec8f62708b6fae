/*
 * Accepts any object to link to; Linkable$.link calls it in both directions.
 */
package ru.galvarix.ui.fragments;

public interface Linkable
{
    void link(Object object);
}
