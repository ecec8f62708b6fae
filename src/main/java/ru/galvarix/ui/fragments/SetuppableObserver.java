/*
 * Exposes an observer that accepts Setuppable values from callers.
 */
package ru.galvarix.ui.fragments;

import ru.galvarix.domain.data.Setuppable;

import rx.Observer;

public interface SetuppableObserver
{
    Observer<Setuppable> getSetuppableObserver();
}
