/*
 * Takes an observer that implementers can feed MelodyData values to.
 */
package ru.galvarix.ui.fragments;

import ru.galvarix.ui.view.melody.MelodyData;

import rx.Observer;

public interface MelodyStopedObservable
{
    void setMelodyStopedObserver(Observer<MelodyData> melodyStopedObserver);
}
