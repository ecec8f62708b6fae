/*
 * Exposes a group value of the generic type A.
 */
package ru.galvarix.ui.fragments;

public interface Groupable<A>
{
    A getGroup();
}
