/*
 * Declares one no-argument clear method, with no result, for implementers.
 */
package ru.galvarix.ui.fragments;

public interface Clearable
{
    void clear();
}
