/*
 * Wraps a NetFunction call in an Observable: each subscription runs apply with the captured data
 * on the subscribing thread, emitting the result through onNext or the exception through onError.
 */
package ru.galvarix.data.net;

import rx.Observable;
import rx.Subscriber;

public class NetUtil {

    public static  <A,B> Observable<A> getNetErrorObservable(final NetFunction<B,A> function, final B data) {

        return Observable.create(new Observable.OnSubscribe<A>() {
            @Override
            public void call(Subscriber<? super A> subscriber) {
                try {
                    A result = function.apply(data);
                    subscriber.onNext(result);
                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }
        });
    }
}
