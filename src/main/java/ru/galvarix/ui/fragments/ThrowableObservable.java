/*
 * Takes an observer through which implementers can report Throwable values.
 */
package ru.galvarix.ui.fragments;

import rx.Observer;

public interface ThrowableObservable
{
    void setThrowableObserver(Observer<Throwable> throwableObserver);
}
