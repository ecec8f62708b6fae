/*
 * Exposes an observer into which MelodyData values can be pushed.
 */
package ru.galvarix.ui.fragments;

import ru.galvarix.ui.view.melody.MelodyData;

import rx.Observer;

public interface MelodyReadyToPlay
{
    Observer<MelodyData> getMelodyReadyToPlayObserver();
}
