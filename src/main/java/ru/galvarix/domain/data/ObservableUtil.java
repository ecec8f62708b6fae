/*
 * Pushes one value to every observer in a list, in list order.
 */
package ru.galvarix.domain.data;

import java.util.List;

import rx.Observer;

public class ObservableUtil {
    public static <A> void onNext(List<Observer<A>> observers, A data) {
        for (Observer<A> observer: observers) {
            observer.onNext(data);
        }
    }
}
