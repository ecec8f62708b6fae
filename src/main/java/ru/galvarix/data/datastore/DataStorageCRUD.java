package ru.galvarix.data.datastore;

import java.util.List;

import ru.galvarix.domain.data.Song;
import ru.galvarix.domain.data.Success;

import rx.Observable;

/**
 * Data storage Create, Read, Update, Delete operations interface
 */
interface DataStorageCRUD {

    /**
     * Returns the references of stored favorite melodies; the list is empty, not null, when none
     * are stored.
     */
    List<Integer> getFavoriteMelodiesList();

    /**
     * Each returned Observable emits SUCCESS once per subscription.
     */
    Observable<Success> addFavoriteMelody(Song song);

    Observable<Success> removeFavoriteMelody(Song song);

}
