/*
 * Shows a pageable list of melodies, an optional header melody over a blurred cover background,
 * and a history of viewed header melodies that back presses walk through. Row clicks arrive in
 * clickObserver as melody/button pairs. It stops playback for details, asks for storage
 * permissions for play, and starts the purchase chain for buy. It then forwards every pair to the
 * outside song observer. The purchase chain checks the "zg" status, then the "pg" status, and ends
 * either on the EULA screen or in the purchase use case. The use case must be set before onCreate
 * and the songs id before onCreateView, because those steps build the receiver and reload from
 * them.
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
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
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
import ru.galvarix.rbt.RBTApplication;
import ru.galvarix.rbt.view.activity.MelodyClickObservable;
import ru.galvarix.rbt.view.activity.TabsActivity;
import ru.galvarix.rbt.view.activity.ThrowableSubscriber;
import ru.galvarix.rbt.view.activity.ZgFragments;
import ru.galvarix.rbt.view.activity.frag.contacts.DisplayNamePhone;
import ru.galvarix.rbt.view.activity.presenter.HeaderData;
import ru.galvarix.rbt.view.activity.presenter.HeaderPresenter;
import ru.galvarix.rbt.view.activity.presenter.MelodyPresenter;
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
import ru.galvarix.ui.view.melody.MelodyData;
import ru.galvarix.ui.view.melody.MelodyReceiverPageable;
import ru.galvarix.ui.view.melody.MelodyStateObserver;
import ru.galvarix.ui.view.melody.MelodyViewHolder;

import rx.Observer;
import rx.Subscriber;

/**
 * A is the id type handed to the song use case and the pageable receiver to pick which songs get
 * loaded.
 */
public class MelodyFragment<A> extends Fragment implements StackFragment, ButtonIdObservable, MelodyReadyToPlay,
        MelodyClickObservable, ThrowableObservable, BackButtonManager, AccountChangeObserver, NamePhoneReceiver {
    RxPermissions rxPermissions;
    private MelodyData currentMelody;
    private Handler handler;
    private RecyclerView recyclerView;
    /**
     * The top entry is the melody now in the header; back presses pop it and replay the one
     * beneath.
     */
    private Stack<MelodyData> melodyDataHistory = new Stack<>();
    private MelodyData headerMelodyData;

    private View contentView;
    private ImageView blurBg;
    private MelodyPresenter melodyPresenter;

    private Observer<FragmentId> fragmentIdObserver;
    private Observer<Throwable> externalThrowableObserver;
    private List<Observer<Purchaseable>> purchaseableObservers = new ArrayList<>();


    @Inject
    GetServiceStatus getServiceStatus;
    @Inject
    MakePurchase makePurchase;
    RBTApplication rbtApplication;

    /**
     * Set by the receiver's success callback; initPresenters keeps reloading while it is false.
     */
    private boolean firstPageLoaded = false;
    private Observer<MelodyData> phoneObserver = new SimpleObserver<MelodyData>() {
        @Override
        public void onNext(MelodyData melodyData) {
            melodyPresenter.addData(melodyData);
        }
    };

    private Observer<Pair<MelodyData, ButtonId>> clickObserver = new SimpleObserver<Pair<MelodyData, ButtonId>>() {
        @Override
        public void onNext(Pair<MelodyData, ButtonId> melodyButton) {
            ButtonId buttonId = melodyButton.second;
            // Kept so that later callbacks act on the last clicked melody: the purchase
            // subscribers and the contact-picked phone observer.
            currentMelody = melodyButton.first;
            if (buttonId == MelodyViewHolder.DETAILS_BUTTON) {
                melodyPresenter.stopPlaying(currentMelody);
            }
            if (buttonId == MelodyViewHolder.PLAY_BUTTON) {

                rbtApplication.sendGAEvent( R.string.ga_category_player,
                                            R.string.ga_event_tone,
                                            R.string.ga_label_tone);

                // The cast requires the host activity to be a TabsActivity; any other host makes
                // it throw ClassCastException.
                rxPermissions = ((TabsActivity) getActivity()).getRxPermission();
                rxPermissions
                        .request(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
                        .subscribe(new SimpleObserver<Boolean>() {
                            @Override
                            public void onNext(Boolean granted) {
                            }
                        });


            }
            // Purchase chain: observers get the song first, then the "zg" status query runs, and
            // its subscriber decides between a purchase and the "pg" fallback.
            if (buttonId == MelodyViewHolder.BUY_BUTTON) {
                for (Observer<Purchaseable> observer : purchaseableObservers) {
                    observer.onNext(currentMelody.getSong());
                }
                getServiceStatus.execute(getZGStatusSubscriber(), "zg");
            }

            // Runs after local handling for every button, including the PREVIOUS_DETAILS_BUTTON
            // pairs replayed by propagateBackButtonPressed.
            if ( songObserver != null ) songObserver.onNext(melodyButton);

        }
    };
    private Observer<MelodyData> melodyReadyToPlay = new SimpleObserver<MelodyData>() {
        @Override
        public void onNext(MelodyData melodyData) {
            if (melodyPresenter != null) {
                melodyPresenter.startPlaying(melodyData);
            }
        }
    };

    private HeaderPresenter headerPresenter = new HeaderPresenter();
    /**
     * Touches preloader and recyclerView, so it only works once onCreateView has assigned them.
     */
    private Observer<Boolean> loadSuccessObserver = new SimpleObserver<Boolean>() {
        @Override
        public void onNext(Boolean loaded) {
            firstPageLoaded = loaded;
            if (preloader.getVisibility() == View.VISIBLE) {
                preloader.setVisibility(View.GONE);
            }
            if (recyclerView.getVisibility() != View.VISIBLE) {
                recyclerView.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Only marks the data stale; the list is cleared and reloaded on the next initPresenters call.
     */
    private Observer<Void> accountChangeObserver = new SimpleObserver<Void>() {
        @Override
        public void onNext(Void aVoid) {
            dataChanged = true;
        }
    };
    /**
     * Attached to the header melody in setMelodyData, so a state change there redraws the whole
     * list.
     */
    private MelodyStateObserver melodyStateObserver = new MelodyStateObserver() {
        @Override
        public void onMelodyUpdated() {
            melodyPresenter.notifyDataSetChanged();
        }
    };
    private boolean dataChanged = false;
    private boolean initiated = false;
    /**
     * Relays receiver and purchase errors; setThrowableObserver must run before any error arrives,
     * or this throws NullPointerException.
     */
    private Observer<Throwable> throwableObserver = new SimpleObserver<Throwable>() {
        @Override
        public void onNext(Throwable throwable) {
            externalThrowableObserver.onNext(throwable);
        }
    };
    /**
     * Turns the last clicked melody into a gift for the picked phone number and adds it to the
     * list.
     */
    private Observer<DisplayNamePhone> displayNamePhoneObserver = new SimpleObserver<DisplayNamePhone>() {
        @Override
        public void onNext(DisplayNamePhone displayNamePhone) {
            currentMelody.setPhoneNumber(displayNamePhone.getPhone());
            currentMelody.setGift(true);
            melodyPresenter.addData(currentMelody);
        }
    };
    private Observer<Pair<MelodyData, ButtonId>> songObserver;
    private ZGUseCasePageable<List<Song>, A> songProviderUseCase;
    private MelodyReceiverPageable<A> melodyReceiverPageable;
    private A songsId;
    private View preloader;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler(Looper.getMainLooper());
        // Builds the presenter and receiver once per instance, so a repeated onCreate keeps the
        // already loaded data.
        if (!initiated) {
            handler = new Handler(Looper.getMainLooper());
            melodyPresenter = new MelodyPresenter(getActivity(), null);
            melodyPresenter.setItemClickObserver(clickObserver);
            // The use case is captured here, so a later setUseCase call never reaches this
            // receiver.
            melodyReceiverPageable = new MelodyReceiverPageable<>(songProviderUseCase,
                    melodyPresenter.getMelodyAdapter(),
                    throwableObserver);
            melodyReceiverPageable.setDataReceievedSuccessObserver(loadSuccessObserver);
            initiated = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The order matters: the views must be assigned before initPresenters. melodyPresenter
        // comes from onCreate.
        contentView = inflater.inflate(R.layout.melody, container, false);
        blurBg = (ImageView) contentView.findViewById(R.id.blur_bg);
        updateBlurBg();
        recyclerView = (RecyclerView) contentView.findViewById(R.id.recycler_view);
        preloader = contentView.findViewById(R.id.preloader);
        melodyPresenter.setView(recyclerView);
        initPresenters();
        // Assigned after initPresenters; the play and purchase-success handlers rely on it, so
        // clicks must come after view creation.
        rbtApplication = (RBTApplication) getActivity().getApplication();
        return contentView;
    }

    private void updateBlurBg() {
        // Nothing loads without a header melody or when its cover is the literal "default_url";
        // the background then stays as it is.
        if (headerMelodyData != null && !"default_url".equals(headerMelodyData.getCoverImage())) {
            BlurColorOverlayTransformation transformation = new BlurColorOverlayTransformation(getActivity(),
                    getResources().getColor(R.color.zg_blur_overlay));
            // The cover goes through a blur with a colour overlay; skipMemoryCache(true) keeps
            // this request out of Glide's memory cache.
            Glide.with(getActivity()).load(headerMelodyData.getCoverImage()).transform(new BitmapTransformation[]{transformation}).skipMemoryCache(true).into(blurBg);
        }
    }

    public void initPresenters() {
        if (headerPresenter != null) {
            headerPresenter.setView((ViewGroup) contentView.findViewById(R.id.header));
            // Data kept from an earlier view is shown at once instead of the preloader.
            if (melodyPresenter.hasData()) {
                recyclerView.setVisibility(View.VISIBLE);
                preloader.setVisibility(View.GONE);
            }
            if (!headerPresenter.isVisible()) {
                HeaderPresenter.addPaddingForStatusBar(recyclerView);
            }
            // After a new songs id or an account change, the list restarts. With a header melody,
            // that melody becomes the first item and its details flag goes to the receiver.
            // Without one, the preloader shows until the first page arrives.
            if (dataChanged) {
                melodyPresenter.clear();
                melodyReceiverPageable.setDataId(songsId);
                if (headerMelodyData != null) {
                    melodyPresenter.setFirstItemAsHeader(true);
                    melodyPresenter.addData(headerMelodyData);
                    melodyReceiverPageable.setPurchasedDetailsEnabled(headerMelodyData.isDetailsButtonEnabled());
                }
                else {
                    preloader.setVisibility(View.VISIBLE);
                }
                dataChanged = false;
            } else if (melodyPresenter.hasData() || !firstPageLoaded) {
                melodyReceiverPageable.reloadData();
            }

        }
    }

    public void setSongsId(A songsId) {
        // songsId must not be null, or equals throws. The first call always marks the data
        // changed, because the stored id starts as null.
        if (!songsId.equals(this.songsId)) {
            dataChanged = true;
        }
        this.songsId = songsId;
    }

    public void clearMelodyHistoryExceptLast() {
        // The history must not be empty, since Stack.pop then throws EmptyStackException;
        // afterwards only the former top remains.
        MelodyData data = melodyDataHistory.pop();
        melodyDataHistory.clear();
        melodyDataHistory.add(data);
    }


    public void setUseCase(ZGUseCasePageable<List<Song>, A> useCase) {
        this.songProviderUseCase =  useCase;
    }

    public void setHeaderData(HeaderData headerData) {
        headerPresenter.setHeaderData(headerData);
    }

    @Override
    public void setButtonIdObserver(Observer< ButtonId > buttonIdObserver) {
        headerPresenter.setButtonClickObserver(buttonIdObserver);
    }

    @Override
    public void setMelodyClickObserver(Observer<Pair<MelodyData, ButtonId>> observer) {
        songObserver = observer ;
    }

    public Observer<MelodyData> getPhoneAddedObserver() {
        return phoneObserver;
    }

    public void setMelodyData(MelodyData melodyData, boolean setToHistory) {
        headerMelodyData = melodyData;
        // Hooks the melody's state changes to a list refresh, see melodyStateObserver.
        melodyData.setStateObserver(melodyStateObserver);
        HeaderData headerData = HeaderData.getTrackHeader(melodyData);
        headerPresenter.setHeaderData(headerData);
        if (melodyPresenter != null) {
            melodyPresenter.notifyDataSetChanged();
        }
        // Skips a push when the reference equals the top's. Example: history top has reference 5,
        // so setting reference 5 again adds nothing, while 7 is pushed.
        if (setToHistory && melodyData.getReference() != getLastMelodyReference()) {
            melodyDataHistory.push(melodyData);
        }
        // When the fragment is not visible, onCreateView applies the blur later instead.
        if (isVisible()) {
            updateBlurBg();
        }
        // Pushes the details flag to the receiver only when it differs from the one already set.
        if (melodyReceiverPageable != null && (melodyReceiverPageable.isPurchasedDetailsEnabled() != melodyData.isDetailsButtonEnabled())) {
            melodyReceiverPageable.setPurchasedDetailsEnabled(melodyData.isDetailsButtonEnabled());
        }
    }

    public int getLastMelodyReference() {
        // -1 marks an empty history.
        return melodyDataHistory.isEmpty() ? -1 : melodyDataHistory.peek().getReference();
    }

    public void clear() {
        if (melodyPresenter != null) {
            melodyPresenter.clear();
            melodyPresenter.notifyDataSetChanged();
        }
    }

    public void addPurchaseableObserver(Observer<Purchaseable> observer) {
        this.purchaseableObservers.add(observer);
    }

    @Override
    public boolean addToBackStack() {
        return true;
    }

    @Override
    public void setFragmentIdObserver(Observer<FragmentId> observer) {
        fragmentIdObserver = observer;
    }

    @Override
    public void setThrowableObserver(Observer<Throwable> observer) {
        externalThrowableObserver = observer;
    }

    @Override
    public Observer<MelodyData> getMelodyReadyToPlayObserver() {
        return melodyReadyToPlay;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Stops any playing melody when the page is hidden from the user.
        if (!isVisibleToUser && melodyPresenter != null) {
            melodyPresenter.getMelodyAdapter().stopPlaying();
        }
    }

    @Override
    public boolean propagateBackButtonPressed() {
        // Example: history [A, B] pops B, replays A as a previous-details click and returns false.
        // History [A] pops A and returns true, so the host handles back itself.
        if (!melodyDataHistory.isEmpty()) {
            melodyDataHistory.pop();
        }
        boolean isBackPropagate = melodyDataHistory.isEmpty();
        if (!isBackPropagate) {
            MelodyData melodyData = melodyDataHistory.peek();
            clickObserver.onNext(new Pair<MelodyData, ButtonId>(melodyData, MelodyViewHolder.PREVIOUS_DETAILS_BUTTON));
        }
        return isBackPropagate;
    }

    @Override
    public Observer<Void> getAccountChangeObserver() {
        return accountChangeObserver;
    }

    private Subscriber<Success> getPurchaseSuccessSubscriber() {
        return new ThrowableSubscriber<Success>(throwableObserver) {
            @Override
            public void onNext(Success success) {
                currentMelody.getSong().setPurchased(true);
                rbtApplication.sendGAEvent( R.string.ga_category_navi,
                                            R.string.ga_event_order_tone,
                                            R.string.ga_label_order_tone);
                fragmentIdObserver.onNext(ZgFragments.CONTENT_ADDED);
            }
        };
    }

    public Subscriber<String> getZGStatusSubscriber() {
        return   new ThrowableSubscriber<String>(throwableObserver) {
            @Override
            public void onNext(String status) {
                // Only the exact string "OFF" counts as off; any other status goes straight to the
                // purchase.
                if (status.equals("OFF")) {
                    getServiceStatus.execute(getPGStatusSubscriber(), "pg");
                } else {
                    makePurchase.execute(getPurchaseSuccessSubscriber(), currentMelody.getSong());
                }
            }

        };
    }

    public Subscriber<String>  getPGStatusSubscriber() {
        return new ThrowableSubscriber<String>(throwableObserver) {
            @Override
            public void onNext(String status) {
                // With both services off, the EULA screen is requested instead of a purchase.
                if (status.equals("OFF")) {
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
