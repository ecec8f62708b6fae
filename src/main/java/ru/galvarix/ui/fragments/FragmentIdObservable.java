package ru.galvarix.ui.fragments;

import rx.Observer;

/**
 * Receives the observer used to request display of another fragment by its id.
 */
public interface FragmentIdObservable
{
    void setFragmentIdObserver(Observer<FragmentId> fragmentIdObserver);
}
