/*
 * Contact source: contacts are pushed to a subscriber the caller supplies, while one contact's
 * typed phones come back as an observable list.
 */
package ru.galvarix.domain.repository;

import java.util.List;

import ru.galvarix.domain.data.AlphabeticContact;
import ru.galvarix.domain.data.TypedPhone;

import rx.Observable;
import rx.Subscriber;

/**
 * Contacts repository
 */
public interface ContactsRepository {

    Observable<List<TypedPhone>> getPhones(AlphabeticContact alphabeticContact);

    /**
     * Returns nothing, so results arrive through the subscriber.
     */
    void getContacts(Subscriber<? super AlphabeticContact> subscriber);
}
