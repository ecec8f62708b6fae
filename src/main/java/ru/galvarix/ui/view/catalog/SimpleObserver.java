/*
 * Observer that ignores completion and errors, leaving subclasses only onNext.
 */
package ru.galvarix.ui.view.catalog;

import rx.Observer;

public abstract class SimpleObserver<A> implements Observer<A> {
    @Override
    public void onCompleted() {

    }

    @Override
    public void onError(Throwable e) {

    }
}
