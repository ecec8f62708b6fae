/*
 * Lets a host supply the observer that receives the phone number text when a copy is requested.
 */
package ru.galvarix.rbt.view.activity.frag.cabinet;

import rx.Observer;

public interface CopyPhoneObservable {
    void setCopyPhoneObservable(Observer<String> observer);
}
