/*
 * Loads songs one page at a time from a pageable use case into a GiftMelodyAdapter. setDataId or
 * reloadData resets to the first page and requests it. Each response replaces the adapter's
 * contents on the first page or is appended on later pages. The observer registered on the adapter
 * asks for the next page each time the footer is bound, until an empty page sets everythingLoaded.
 * The shared paging field is read when a response arrives, to tell whether it belongs to the first
 * page.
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

public class GiftReceiverPageable<A> implements Clearable {
    /**
     * The subscriber checks for the first page by reference against this instance, not by value.
     */
    private static final Paging DEFAULT_PAGING = new Paging(0, 4);

    private ZGUseCasePageable<List<Song>, A> useCasePageable;
    private GiftMelodyAdapter melodyAdapter;
    private Observer<Throwable> throwableObserver;
    private Observer<Boolean> dataReceievedSuccessObserver;
    private Paging paging = DEFAULT_PAGING;
    private A dataId;
    private boolean everythingLoaded = false;
    private boolean purchasedDetailsEnabled = true;

    private Observer<Void> lastItemSetObserver = new SimpleObserver<Void>() {
        @Override
        public void onNext(Void aVoid) {
            // After an empty page, binding the footer no longer sends requests.
            if (!everythingLoaded) {
                // The page is advanced before the request, so the subscriber sees the new page
                // when the response comes back.
                paging = paging.getNextPage();
                useCasePageable.execute(getSongsSubscriber(), dataId, paging);
            }
        }
    };

    public GiftReceiverPageable(ZGUseCasePageable<List<Song>, A> useCasePageable,
                                  GiftMelodyAdapter melodyAdapter,
                                  Observer<Throwable> throwableObserver) throws NullPointerException {
        // When no use case is given, no field is set and the adapter gets no hook.
        if (useCasePageable != null){
            this.useCasePageable = useCasePageable;
            this.melodyAdapter = melodyAdapter;
            this.throwableObserver = throwableObserver;
            // This replaces any last-item observer that was given to the adapter's constructor.
            melodyAdapter.setLastItemSetObserver(lastItemSetObserver);
        }
    }

    /***
     * передаем статус загрузки данных
     * статус передается только для первой страницы: false передается, если
     * возникла ошибка или вернулся пустой массив данных, true - после обновления адаптера
     * @param dataReceievedSuccessObserver получатель статуса загрузки
     */
    public void setDataReceievedSuccessObserver(Observer<Boolean> dataReceievedSuccessObserver) {
        this.dataReceievedSuccessObserver = dataReceievedSuccessObserver;
    }

    public void setPurchasedDetailsEnabled(boolean purchasedDetailsEnabled) {
        this.purchasedDetailsEnabled = purchasedDetailsEnabled;
    }

    public void setDataId(A dataId) {
        this.dataId = dataId;
        // The adapter is cleared before the request starts.
        clear();
        reloadData();
    }

    public void reloadData() {
        paging = DEFAULT_PAGING;
        everythingLoaded = false;
        // Each request gets a new subscriber that reads the shared paging, everythingLoaded and
        // adapter fields.
        useCasePageable.execute(getSongsSubscriber(), dataId, paging);
    }

    private Subscriber<List<Song>> getSongsSubscriber() {
        return new ThrowableSubscriber<List<Song>>(throwableObserver) {
            @Override
            public void onError(Throwable e) {
                super.onError(e);
                // Errors on later pages are not reported as a load status; only a first-page
                // failure sends false.
                if (paging == DEFAULT_PAGING) {
                    if (dataReceievedSuccessObserver != null)
                        dataReceievedSuccessObserver.onNext(false);
                }
            }

            @Override
            public void onNext(List<Song> songs) {
                // An empty page still reaches the adapter below, so an empty first page leaves the
                // adapter empty.
                if (songs.size() == 0) {
                    everythingLoaded = true;
                    // An empty first page reports false, and no true is sent for it later in this
                    // method.
                    if (paging == DEFAULT_PAGING) {
                        if (dataReceievedSuccessObserver != null)
                            dataReceievedSuccessObserver.onNext(false);
                    }
                }
                if (paging == DEFAULT_PAGING) {
                    // The first page replaces the list; later pages are appended, with items
                    // already shown dropped by the adapter.
                    melodyAdapter.setMelodyDatas(MelodyData.fromSongs(songs, purchasedDetailsEnabled));
                } else {
                    melodyAdapter.addMelodyDatas(MelodyData.fromSongs(songs, purchasedDetailsEnabled));
                }
                // Needed because the adapter's set and add methods do not notify the view
                // themselves.
                melodyAdapter.notifyDataSetChanged();
                if (paging == DEFAULT_PAGING && songs.size() != 0) {
                    if (dataReceievedSuccessObserver != null)
                        dataReceievedSuccessObserver.onNext(true);
                }
            }
        };
    }

    public boolean isPurchasedDetailsEnabled() {
        return purchasedDetailsEnabled;
    }

    @Override
    public void clear() {
        // Resets the paging state and empties the adapter without starting a request; reloadData
        // does that.
        paging = DEFAULT_PAGING;
        everythingLoaded = false;
        melodyAdapter.clear();
        melodyAdapter.notifyDataSetChanged();
    }
}
