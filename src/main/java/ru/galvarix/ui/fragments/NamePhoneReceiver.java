/*
 * Exposes an observer into which DisplayNamePhone values can be pushed.
 */
package ru.galvarix.ui.fragments;

import ru.galvarix.rbt.view.activity.frag.contacts.DisplayNamePhone;

import rx.Observer;

public interface NamePhoneReceiver
{
    Observer<DisplayNamePhone> getDisplayNamePhoneObserver();
}
