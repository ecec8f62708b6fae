/*
 * Exposes an observer of Void events that callers can push signals into.
 */
package ru.galvarix.ui.fragments;

import rx.Observer;

public interface AccountChangeObserver
{
    Observer<Void> getAccountChangeObserver();
}
