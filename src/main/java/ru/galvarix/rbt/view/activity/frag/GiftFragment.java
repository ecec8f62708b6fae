/*
 * Shows a paged list of songs for gifting, headed by an optional melody, and runs a purchase
 * through a service-status check. The host configures it through setters (use case, songs id,
 * header melody, observers). onCreate builds the GiftPresenter and GiftReceiverPageable once, and
 * onCreateView and onStart call initPresenters to reset or reload the list. List clicks go to
 * clickObserver, which stops playback, requests storage permissions or starts a purchase. A status
 * of "OFF" routes to the EULA fragment; any other status runs makePurchase. Back presses walk the
 * melodyDataHistory stack, and errors are forwarded to the externally set throwable observer.
 */
package ru.galvarix.rbt.view.activity.frag;

import android.Manifest;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.tbruyelle.rxpermissions.RxPermissions;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import javax.inject.Inject;

import ru.galvarix.domain.data.Purchaseable;
import ru.galvarix.domain.data.Song;
import ru.galvarix.domain.data.Success;
import ru.galvarix.domain.interactor.GetServiceStatus;
import ru.galvarix.domain.interactor.MakePurchase;
import ru.galvarix.domain.interactor.ZGUseCasePageable;
import ru.galvarix.rbt.R;
import ru.galvarix.rbt.view.activity.MelodyClickObservable;
import ru.galvarix.rbt.view.activity.TabsActivity;
import ru.galvarix.rbt.view.activity.ThrowableSubscriber;
import ru.galvarix.rbt.view.activity.ZgFragments;
import ru.galvarix.rbt.view.activity.frag.contacts.DisplayNamePhone;
import ru.galvarix.rbt.view.activity.presenter.GiftPresenter;
import ru.galvarix.rbt.view.activity.presenter.HeaderData;
import ru.galvarix.rbt.view.activity.presenter.HeaderPresenter;
import ru.galvarix.ui.button.ButtonId;
import ru.galvarix.ui.fragments.AccountChangeObserver;
import ru.galvarix.ui.fragments.BackButtonManager;
import ru.galvarix.ui.fragments.ButtonIdObservable;
import ru.galvarix.ui.fragments.FragmentId;
import ru.galvarix.ui.fragments.MelodyReadyToPlay;
import ru.galvarix.ui.fragments.NamePhoneReceiver;
import ru.galvarix.ui.fragments.StackFragment;
import ru.galvarix.ui.fragments.ThrowableObservable;
import ru.galvarix.ui.view.catalog.SimpleObserver;
import ru.galvarix.ui.view.melody.BlurColorOverlayTransformation;
import ru.galvarix.ui.view.melody.GiftReceiverPageable;
import ru.galvarix.ui.view.melody.MelodyData;
import ru.galvarix.ui.view.melody.MelodyStateObserver;
import ru.galvarix.ui.view.melody.MelodyViewHolder;

import rx.Observer;
import rx.Subscriber;

public class GiftFragment<A> extends Fragment implements StackFragment, ButtonIdObservable, MelodyReadyToPlay, MelodyClickObservable, ThrowableObservable, BackButtonManager, AccountChangeObserver, NamePhoneReceiver {

    /**
     * Fetched from the host on each play click, so the host activity must be a TabsActivity.
     */
    RxPermissions rxPermissions;
    @Inject
    MakePurchase makePurchase;
    @Inject
    GetServiceStatus getServiceStatus;
    /**
     * Created eagerly so setHeaderData and setButtonIdObserver work before the view or presenter
     * exists.
     */
    private HeaderPresenter headerPresenter = new HeaderPresenter();
    private GiftPresenter melodyPresenter;
    private GiftReceiverPageable<A> melodyReceiverPageable;
    private ImageView blurBg;
    private View contentView;
    private RecyclerView recyclerView;
    private View preloader;
    /**
     * Header melodies in navigation order: setMelodyData pushes and propagateBackButtonPressed
     * pops.
     */
    private Stack<MelodyData> melodyDataHistory = new Stack<>();
    /**
     * Each registered observer gets the song on every buy click, in registration order; an
     * observer added twice is called twice.
     */
    private List<Observer<Purchaseable>> purchaseableObservers = new ArrayList<>();
    private boolean firstPageLoaded = false;
    private Observer<Throwable> externalThrowableObserver;
    private Observer<FragmentId> fragmentIdObserver;
    /**
     * Dereferences melodyPresenter without a null check, so it may only fire after onCreate.
     */
    private Observer<MelodyData> phoneObserver = new SimpleObserver<MelodyData>() {
        @Override
        public void onNext(MelodyData melody) {
            melodyPresenter.addData(melody);
        }
    };
    /**
     * Stores the clicked melody in currentMelody before branching. The purchase subscribers read
     * that field later, so they act on the most recently clicked melody rather than this pair.
     */
    private Observer<Pair<MelodyData, ButtonId>> clickObserver = new SimpleObserver<Pair<MelodyData, ButtonId>>() {
        @Override
        public void onNext(Pair<MelodyData, ButtonId> pair) {
            ButtonId clickedButton = pair.second;
            currentMelody = pair.first;
            if (clickedButton == MelodyViewHolder.DETAILS_BUTTON) {
                melodyPresenter.stopPlaying(currentMelody);
            }
            if (clickedButton == MelodyViewHolder.PLAY_BUTTON) {
                // Requests both storage permissions; the click still falls through to songObserver
                // below whatever the answer.
                rxPermissions = (((TabsActivity) getActivity()).getRxPermission());
                rxPermissions.request(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
                        .subscribe(new SimpleObserver<Boolean>() {
                            @Override
                            public void onNext(Boolean granted) {
                            }
                        });
            }
            if (clickedButton == MelodyViewHolder.BUY_BUTTON) {
                // Purchaseable observers are told first; the status check and purchase follow
                // asynchronously.
                for (Observer<Purchaseable> purchaseableObserver : purchaseableObservers) {
                    purchaseableObserver.onNext(currentMelody.getSong());
                }
                // getStatusSubscriber decides between the EULA screen and the actual purchase.
                getServiceStatus.execute(getStatusSubscriber(), "zg");

            }

            // Every click, whatever the button, is forwarded to the external observer when one has
            // been set.
            if (songObserver != null) {
                songObserver.onNext(pair);
            }
        }
    };
    /**
     * Null-checked because the observer can be handed out before onCreate builds the presenter.
     */
    private Observer<MelodyData> melodyReadyToPlay = new SimpleObserver<MelodyData>() {
        @Override
        public void onNext(MelodyData melody) {
            if (melodyPresenter != null) {
                melodyPresenter.startPlaying(melody);
            }
        }
    };
    private MelodyData currentMelody;
    private ZGUseCasePageable<List<Song>, A> songProviderUseCase;
    /**
     * Called by the receiver after a page arrives: hides the preloader and shows the list. The
     * flag kept in firstPageLoaded steers initPresenters.
     */
    private Observer<Boolean> loadSuccessObserver = new SimpleObserver<Boolean>() {
        @Override
        public void onNext(Boolean aBoolean) {
            GiftFragment.this.firstPageLoaded = aBoolean;
            if (preloader.getVisibility() == View.VISIBLE) {
                preloader.setVisibility(View.GONE);
            }
            if (recyclerView.getVisibility() != View.VISIBLE)
                recyclerView.setVisibility(View.VISIBLE);

        }
    };
    /**
     * Only marks the data dirty; the list is rebuilt at the next initPresenters.
     */
    private Observer<Void> accountChangeObserver = new SimpleObserver<Void>() {
        @Override
        public void onNext(Void aVoid) {
            dataChanged = true;
        }
    };
    private A songsId;
    private Handler handler;
    /**
     * Attached to the header melody in setMelodyData so its state changes redraw the list.
     */
    private MelodyStateObserver melodyStateObserver = new MelodyStateObserver() {
        @Override
        public void onMelodyUpdated() {
            if (melodyPresenter != null) {
                melodyPresenter.notifyDataSetChanged();
            }
        }
    };
    private MelodyData headerMelodyData;
    /**
     * Set when the songs id or account changes; initPresenters then clears the list and resets the
     * receiver instead of reloading.
     */
    private boolean dataChanged = false;
    /**
     * Keeps the presenter and receiver from being rebuilt if onCreate runs again on this same
     * instance.
     */
    private boolean initiated = false;
    /**
     * Lets onStart reinitialize only after a real stop; the first start is already covered by
     * onCreateView.
     */
    private boolean stopped = false;
    /**
     * Requires setThrowableObserver to have been called before any error arrives.
     */
    private Observer<Throwable> throwableObserver = new SimpleObserver<Throwable>() {
        @Override
        public void onNext(Throwable throwable) {
            externalThrowableObserver.onNext(throwable);

        }
    };

    private Observer<Pair<MelodyData, ButtonId>> songObserver;

    private Observer<DisplayNamePhone> displayNamePhoneObserver = new SimpleObserver<DisplayNamePhone>() {
        @Override
        public void onNext(DisplayNamePhone displayNamePhone) {
            melodyPresenter.setFriendsPhone(displayNamePhone);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler(Looper.getMainLooper());
        if(!initiated) {
            handler = new Handler(Looper.getMainLooper());
            melodyPresenter = new GiftPresenter(getActivity(), null);
            melodyPresenter.setItemClickObserver(clickObserver);
            // The use case is captured here, so setUseCase must be called before onCreate; later
            // calls do not reach the receiver.
            melodyReceiverPageable = new GiftReceiverPageable<>(songProviderUseCase, melodyPresenter.getMelodyAdapter(), throwableObserver);
            melodyReceiverPageable.setDataReceievedSuccessObserver(loadSuccessObserver);

            initiated = true;
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        if (stopped) {
            stopped = false;
            initPresenters();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        melodyPresenter.clear();
        // The cleared list is loaded again in onStart, or when the view is created again.
        firstPageLoaded = false;
        stopped = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.melody, container, false);
        blurBg = (ImageView) contentView.findViewById(R.id.blur_bg);
        // Uses headerMelodyData if setMelodyData ran before the view existed.
        updateBlurBg();
        recyclerView = (RecyclerView) contentView.findViewById(R.id.recycler_view);
        preloader = contentView.findViewById(R.id.preloader);
        melodyPresenter.setView(recyclerView);
        stopped = false;
        initPresenters();
        return contentView;
    }

    private void updateBlurBg() {
        // Leaves blurBg untouched when there is no header melody or its cover is the literal
        // "default_url". The blurred cover is not kept in Glide's memory cache.
        if (headerMelodyData != null && !"default_url".equals(headerMelodyData.getCoverImage())) {
            BlurColorOverlayTransformation blurOverlay = new BlurColorOverlayTransformation(getActivity(), (getResources().getColor(R.color.zg_blur_overlay)));
            Glide.with(getActivity())
                    .load(headerMelodyData.getCoverImage())
                    .transform(blurOverlay)
                    .skipMemoryCache(true)
                    .into(blurBg);
        }
    }

    /**
     * Three cases. If dataChanged, the list is cleared, the receiver gets the new id, and either
     * the header melody becomes the first item or the preloader is shown. Otherwise, if the list
     * has data or no first page has loaded yet, the receiver reloads. Only an empty list after a
     * successful first load triggers nothing.
     */
    public void initPresenters() {
        headerPresenter.setView((ViewGroup) contentView.findViewById(R.id.header));
        if (melodyPresenter.hasData()) {
            recyclerView.setVisibility(View.VISIBLE);
            preloader.setVisibility(View.GONE);
        }

        if (!headerPresenter.isVisible()) {
            // Pads the list for the status bar when no header is shown above it.
            HeaderPresenter.addPaddingForStatusBar(recyclerView);

        }
        if (dataChanged) {
            melodyPresenter.clear();
            melodyReceiverPageable.setDataId(songsId);
            if (headerMelodyData != null) {
                melodyPresenter.setFirstItemAsHeader(true);
                melodyPresenter.addData(headerMelodyData);
                melodyReceiverPageable.setPurchasedDetailsEnabled(headerMelodyData.isDetailsButtonEnabled());
            } else {
                preloader.setVisibility(View.VISIBLE);
            }
            dataChanged = false;
        } else if (melodyPresenter.hasData() || !firstPageLoaded) {
            melodyReceiverPageable.reloadData();
        }
    }

    public void setSongsId(A songsId) {
        // A null argument throws here. The first non-null id always counts as a change because it
        // is compared with a null field: setSongsId(7) on a fresh fragment sets dataChanged, and a
        // second setSongsId(7) does not.
        if (!songsId.equals(this.songsId)) {
            dataChanged = true;
        }
        this.songsId = songsId;
    }

    public void clearMelodyHistoryExceptLast() {
        // Stack.pop throws EmptyStackException when the history is empty, so at least one entry
        // must exist.
        MelodyData last = melodyDataHistory.pop();
        melodyDataHistory.clear();
        melodyDataHistory.add(last);
    }

    public void setUseCase(ZGUseCasePageable<List<Song>, A> songProviderUseCase) {
        this.songProviderUseCase = songProviderUseCase;
    }


    public void setHeaderData(HeaderData headerData) {
        headerPresenter.setHeaderData(headerData);
    }

    @Override
    public void setButtonIdObserver(Observer<ButtonId> buttonObserver) {
        headerPresenter.setButtonClickObserver(buttonObserver);
    }

    @Override
    public void setMelodyClickObserver(Observer<Pair<MelodyData, ButtonId>> songObserver) {
        this.songObserver = songObserver;
    }

    public Observer<MelodyData> getPhoneAddedObserver() {
        return phoneObserver;
    }

    public void setMelodyData(MelodyData melodyData, boolean addToBackStack) {
        this.headerMelodyData = melodyData;

        melodyData.setStateObserver(melodyStateObserver);

        HeaderData headerData = HeaderData.getTrackHeader(melodyData);

        headerPresenter.setHeaderData(headerData);

        if (melodyPresenter != null) {
            melodyPresenter.notifyDataSetChanged();
        }
        // Skips the push when the melody's reference equals the top's (-1 when the stack is
        // empty). With top reference 5, setting melody 5 again leaves the stack unchanged.
        if (addToBackStack && melodyData.getReference() != getLastMelodyReference()) {
            melodyDataHistory.push(melodyData);
        }

        // isVisible is false before the view is attached; onCreateView calls updateBlurBg itself.
        if (isVisible()) {
            updateBlurBg();
        }
        // The receiver is null before onCreate; it is updated only when the flag actually differs.
        if (melodyReceiverPageable != null) {
            if (melodyReceiverPageable.isPurchasedDetailsEnabled() != melodyData.isDetailsButtonEnabled())
                melodyReceiverPageable.setPurchasedDetailsEnabled(melodyData.isDetailsButtonEnabled());
        }
    }

    public int getLastMelodyReference() {
        return melodyDataHistory.isEmpty() ? -1 : melodyDataHistory.peek().getReference();
    }

    public void clear() {
        if (melodyPresenter != null) {
            melodyPresenter.clear();
            melodyPresenter.notifyDataSetChanged();
        }
    }

    public void addPurchaseableObserver(Observer<Purchaseable> purchaseableObserver) {
        purchaseableObservers.add(purchaseableObserver);
    }

    @Override
    public boolean addToBackStack() {
        return true;
    }


    @Override
    public void setFragmentIdObserver(Observer<FragmentId> fragmentIdObserver) {
        this.fragmentIdObserver = fragmentIdObserver;
    }

    @Override
    public void setThrowableObserver(Observer<Throwable> throwableObserver) {
        this.externalThrowableObserver = throwableObserver;
    }

    @Override
    public Observer<MelodyData> getMelodyReadyToPlayObserver() {
        return melodyReadyToPlay;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (!isVisibleToUser && melodyPresenter != null) {
            melodyPresenter.getMelodyAdapter().stopPlaying();
        }
    }

    @Override
    public boolean propagateBackButtonPressed() {
        if (!melodyDataHistory.isEmpty()) {
            melodyDataHistory.pop();
        }
        boolean propagateBackButton = melodyDataHistory.isEmpty();
        if (!propagateBackButton) {
            MelodyData data = melodyDataHistory.peek();
            clickObserver.onNext(new Pair<>(data, MelodyViewHolder.PREVIOUS_DETAILS_BUTTON));
        }
        return propagateBackButton;
    }

    @Override
    public Observer<Void> getAccountChangeObserver() {
        return accountChangeObserver;
    }

    private Subscriber<Success> getPurchaseSuccessSubscriber() {
        // On success the clicked song is marked purchased and the CONTENT_ADDED fragment is
        // requested.
        return new ThrowableSubscriber<Success>(throwableObserver) {
            @Override
            public void onNext(Success success) {
                currentMelody.getSong().setPurchased(true);
                fragmentIdObserver.onNext(ZgFragments.CONTENT_ADDED);
            }


        };
    }

    public Subscriber<String> getStatusSubscriber() {
        return new ThrowableSubscriber<String>(throwableObserver) {
            @Override
            public void onNext(String s) {
                // An exact, case-sensitive match on "OFF"; every other status string goes on to
                // the purchase.
                if (s.equals("OFF")) {
                    fragmentIdObserver.onNext(ZgFragments.EULA);
                } else {
                    makePurchase.execute(getPurchaseSuccessSubscriber(), currentMelody.getSong());
                }
            }
        };
    }

    @Override
    public Observer<DisplayNamePhone> getDisplayNamePhoneObserver() {
        return displayNamePhoneObserver;
    }
}
