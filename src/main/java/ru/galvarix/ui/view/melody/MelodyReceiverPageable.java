/*
 * Loads songs page by page through a pageable use case and fills a MelodyAdapter with MelodyData
 * built from them. The first request comes from setDataId or reloadData; each later page is
 * requested when the adapter reports that its last item was set, until an empty page arrives. A
 * fresh subscriber per request replaces the adapter content for the first page and appends for
 * later ones. An optional observer hears whether the first page brought any songs.
 */
package ru.galvarix.ui.view.melody;

import java.util.List;

import ru.galvarix.domain.data.Paging;
import ru.galvarix.domain.data.Song;
import ru.galvarix.domain.interactor.ZGUseCasePageable;
import ru.galvarix.rbt.view.activity.ThrowableSubscriber;
import ru.galvarix.ui.fragments.Clearable;
import ru.galvarix.ui.view.catalog.SimpleObserver;

import rx.Observer;
import rx.Subscriber;

/**
 * Used for getting data page by page and passing it to the adapter
 * @param <A> input data type passed to the use case
 */
public class MelodyReceiverPageable<A> implements Clearable {
    /**
     * One shared instance; subscribers compare paging to it by reference to tell the first page
     * from later ones, which works because reloadData and clear assign this exact object.
     */
    private static final Paging DEFAULT_PAGING = new Paging(0, 4);

    private A dataId;
    private Paging paging = DEFAULT_PAGING;
    /**
     * Set when a page comes back empty; it stops further requests from lastItemSetObserver until
     * it is reset.
     */
    private boolean everythingLoaded = false;

    private Observer<Boolean> dataReceievedSuccessObserver;
    private ZGUseCasePageable<List<Song>, A> useCasePageable;
    private MelodyAdapter melodyAdapter;
    private Observer<Throwable> throwableObserver;
    private boolean purchasedDetailsEnabled = true;

    /**
     * With a null use case nothing is stored, so the adapter stays unset and no observer is
     * registered. lastItemSetObserver is already assigned here because field initializers run
     * before the constructor body.
     */
    public MelodyReceiverPageable(ZGUseCasePageable<List<Song>, A> useCasePageable,
                                  MelodyAdapter melodyAdapter, Observer<Throwable> throwableObserver) throws NullPointerException {
        if (useCasePageable != null) {
            this.useCasePageable = useCasePageable;
            this.melodyAdapter = melodyAdapter;
            this.throwableObserver = throwableObserver;
            melodyAdapter.setLastItemSetObserver(lastItemSetObserver);
        }
    }

    public void setDataReceievedSuccessObserver(Observer<Boolean> dataReceievedSuccessObserver) {
        this.dataReceievedSuccessObserver = dataReceievedSuccessObserver;
    }

    public void setPurchasedDetailsEnabled(boolean purchasedDetailsEnabled) {
        this.purchasedDetailsEnabled = purchasedDetailsEnabled;
    }

    /**
     * Clears the adapter, then resets paging and requests the first page.
     */
    public void setDataId(A dataId) {
        this.dataId = dataId;
        clear();
        reloadData();
    }

    /**
     * Resets paging but leaves the adapter content in place; the first-page response then replaces
     * it through setMelodyDatas.
     */
    public void reloadData() {
        paging = DEFAULT_PAGING;
        everythingLoaded = false;

        if (useCasePageable != null) {
            useCasePageable.execute(getSongsSubscriber(), dataId, paging);
        }
    }

    /**
     * Each signal advances paging before the request, so the new subscriber sees a later page and
     * appends instead of replacing.
     */
    private Observer<Void> lastItemSetObserver = new SimpleObserver<Void>() {
        @Override
        public void onNext(Void aVoid) {
            if (!everythingLoaded) {
                paging = paging.getNextPage();
                useCasePageable.execute(getSongsSubscriber(), dataId, paging);
            }
        }
    };

    private Subscriber<List<Song>> getSongsSubscriber()  {
        return new ThrowableSubscriber<List<Song>>(throwableObserver) {
            @Override
            public void onError(Throwable e) {
                // Beyond the base handling, only a failure on the first page also reports false to
                // the success observer.
                super.onError(e);

                if (paging == DEFAULT_PAGING
                        && dataReceievedSuccessObserver != null) {
                    dataReceievedSuccessObserver.onNext(false);
                }
            }

            @Override
            public void onNext(List<Song> songs) {
                // An empty page ends paging. On the first page the observer gets false here, and
                // true below only for a page with songs.
                if (songs.size() == 0) {
                    everythingLoaded = true;
                    if (paging == DEFAULT_PAGING
                            && dataReceievedSuccessObserver != null) {
                        dataReceievedSuccessObserver.onNext(false);
                    }
                }

                if (paging == DEFAULT_PAGING) {
                    melodyAdapter.setMelodyDatas(MelodyData
                            .fromSongs(songs, purchasedDetailsEnabled));
                }
                else {
                    melodyAdapter.addMelodyDatas(MelodyData
                            .fromSongs(songs, purchasedDetailsEnabled));
                }
                melodyAdapter.notifyDataSetChanged();

                if (paging == DEFAULT_PAGING && songs.size() > 0
                        && dataReceievedSuccessObserver != null) {
                    dataReceievedSuccessObserver.onNext(true);
                }
            }
        };
    }

    public boolean isPurchasedDetailsEnabled() {
        return purchasedDetailsEnabled;
    }

    /**
     * Unlike reloadData, this empties the adapter at once and issues no request.
     */
    @Override
    public void clear() {
        paging = DEFAULT_PAGING;
        everythingLoaded = false;
        melodyAdapter.clear();
        melodyAdapter.notifyDataSetChanged();
    }
}
