/*
 * Lets a caller hand in an observer that receives ButtonId values.
 */
package ru.galvarix.ui.fragments;

import ru.galvarix.ui.button.ButtonId;

import rx.Observer;

public interface ButtonIdObservable
{
    void setButtonIdObserver(Observer<ButtonId> songObserver);
}
