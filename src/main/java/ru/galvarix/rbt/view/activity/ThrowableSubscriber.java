/*
 * Subscriber base that sends any error to the supplied Throwable observer as an onNext item and
 * ignores completion; subclasses supply onNext.
 */
package ru.galvarix.rbt.view.activity;

import rx.Observer;
import rx.Subscriber;

public abstract class ThrowableSubscriber<A> extends Subscriber<A> {
  private Observer<Throwable> throwableObserver;

  public ThrowableSubscriber(Observer<Throwable> throwableObserver) {
    this.throwableObserver = throwableObserver;
  }

  @Override
  public void onCompleted() {

  }

  @Override
  public void onError(Throwable e) {
    throwableObserver.onNext(e);
  }
}
