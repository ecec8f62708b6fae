/*
 * Shows one catalogue channel: a header, the channel's melodies in a list, and purchase and refuse
 * buttons that switch the channel's purchased state. A purchase click first notifies every
 * registered purchaseable observer, then asks GetServiceStatus for "zg". A status of "OFF" routes
 * to the EULA fragment; any other status runs MakePurchase, and its success swaps the buttons. The
 * refuse button runs RefusePurchaseable and swaps them back. Callers must call setCatalogueData
 * before the view is created, and must set the observers before the events that use them arrive.
 */
package ru.galvarix.rbt.view.activity.frag.catalog;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import ru.galvarix.domain.data.CatalogueData;
import ru.galvarix.domain.data.Purchaseable;
import ru.galvarix.domain.data.Song;
import ru.galvarix.domain.data.Success;
import ru.galvarix.domain.interactor.GetServiceStatus;
import ru.galvarix.domain.interactor.MakePurchase;
import ru.galvarix.domain.interactor.RefusePurchaseable;
import ru.galvarix.rbt.R;
import ru.galvarix.rbt.RBTApplication;
import ru.galvarix.rbt.view.activity.MelodyClickObservable;
import ru.galvarix.rbt.view.activity.ThrowableSubscriber;
import ru.galvarix.rbt.view.activity.ZgFragments;
import ru.galvarix.rbt.view.activity.presenter.HeaderData;
import ru.galvarix.rbt.view.activity.presenter.HeaderPresenter;
import ru.galvarix.ui.button.ButtonId;
import ru.galvarix.ui.fragments.ButtonIdObservable;
import ru.galvarix.ui.fragments.FragmentId;
import ru.galvarix.ui.fragments.MelodyReadyToPlay;
import ru.galvarix.ui.fragments.StackFragment;
import ru.galvarix.ui.fragments.ThrowableObservable;
import ru.galvarix.ui.view.catalog.SimpleObserver;
import ru.galvarix.ui.view.melody.MelodyAdapter;
import ru.galvarix.ui.view.melody.MelodyClickObserver;
import ru.galvarix.ui.view.melody.MelodyData;
import ru.galvarix.ui.view.melody.animation.MelodyControllerData;

import rx.Observer;
import rx.Subscriber;

public class MelodiesInChannelFragment extends Fragment implements StackFragment, ButtonIdObservable, MelodyClickObservable, MelodyReadyToPlay, ThrowableObservable{

    /**
     * Sent to the external button observer through buttonIdObserver, so listeners can compare it
     * by identity.
     */
    public static final ButtonId PURCHASE_BUTTON = new ButtonId("Purchase button");

    private HeaderPresenter headerPresenter = new HeaderPresenter();
    private Button purchaseButton;
    private Button refuseButton;
    private CatalogueData catalogueData;

    private MelodyAdapter melodyAdapter;
    private Observer<Throwable> throwableObserver;
    private Observer<Pair<MelodyData, ButtonId>> songObserver;
    private Observer<ButtonId> externalButtonIdObserver;
    private Observer<FragmentId> fragmentIdObserver;
    private List<MelodyData> melodyDatas;

    /**
     * Display settings for list items, built in onCreate from resources and the tiny track size,
     * then shared with the adapter.
     */
    private MelodyControllerData itemData;
    private RBTApplication rbtApplication;

    @Inject
    MakePurchase makePurchase;
    @Inject
    RefusePurchaseable refusePurchaseable;
    @Inject
    GetServiceStatus getServiceStatus;

    /**
     * Forwards melody clicks to the observer given in setMelodyClickObserver; clicks are dropped
     * while none is set.
     */
    private MelodyClickObserver melodyClickObserver = new MelodyClickObserver() {
        @Override
        public void onMelodyClicked(Pair<MelodyData, ButtonId> data) {
            if(songObserver != null) {
                songObserver.onNext(data);
            }
        }
    };

    /**
     * Every entry gets the channel on each purchase click, before the service status is checked,
     * so each is told of an attempt and not of a completed purchase.
     */
    private List<Observer<Purchaseable>> purchaseableObservers = new ArrayList<>();

    /**
     * Receives header clicks and relays them outward: FAVE and UNFAVE both become
     * FAVCHANNEL_BUTTON, and all other ids pass through unchanged; externalButtonIdObserver must
     * already be set.
     */
    private Observer<ButtonId> buttonIdObserver = new SimpleObserver<ButtonId>() {
        @Override
        public void onNext(ButtonId buttonId) {
            if(buttonId == HeaderPresenter.FAVE_BUTTON || buttonId == HeaderPresenter.UNFAVE_BUTTON) {
                externalButtonIdObserver.onNext(HeaderPresenter.FAVCHANNEL_BUTTON);
            }
            else {
                externalButtonIdObserver.onNext(buttonId);
            }
        }
    };

    /**
     * Starts a melody and redraws the list; rbtApplication is only assigned in onCreateView, so
     * this expects the view to exist.
     */
    private Observer<MelodyData> melodyReadyToPlay = new SimpleObserver<MelodyData>(){

        @Override
        public void onNext(MelodyData melody) {
            if(melodyAdapter != null) {
                melody.startPlaying();
                rbtApplication.sendGAEvent(R.string.ga_category_player, R.string.ga_event_tone_in_channel, R.string.ga_label_tone_in_channel);
                melodyAdapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Resources resources = getResources();
        int itemPicSide = resources.getDimensionPixelSize(R.dimen.track_tiny_size);
        // Item artwork is square, with its side taken from R.dimen.track_tiny_size in pixels.
        itemData = MelodyControllerData.getMelodyControllerData(resources, getActivity(), itemPicSide);
        // Two buy labels, daily then monthly, in the order the adapter receives them.
        String[] buyTexts = {getString(R.string.add_payment_per_day), getString(R.string.add_payment_per_month)};
        melodyAdapter = new MelodyAdapter(null, itemData, melodyClickObserver, null, false, R.layout.track_line_item, buyTexts);
        melodyClickObserver.setMelodyAdapter(melodyAdapter);
        // setCatalogueData may run before onCreate, when no adapter exists yet, so the melodies it
        // stored are applied here.
        if (melodyDatas != null) {
            melodyAdapter.setMelodyDatas(melodyDatas);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.melodies_in_channel, container, false);

        purchaseButton = (Button) view.findViewById(R.id.action_purchase);
        purchaseButton.setOnClickListener(v -> buttonIdObserver.onNext(PURCHASE_BUTTON));
        refuseButton = (Button) view.findViewById(R.id.action_refuse);
        // Each click builds a new subscriber whose result resets the purchased flag and the
        // buttons.
        refuseButton.setOnClickListener(v -> refusePurchaseable.execute(getRemoveSongSubscriber(), catalogueData));
        HeaderData headerData = HeaderData.getChannelHeader(catalogueData);
        headerPresenter.setHeaderData(headerData);
        ViewGroup header = (ViewGroup) view.findViewById(R.id.header);
        headerPresenter.setView(header);
        // The channel price is formatted into the button label, so catalogueData must already be
        // set.
        purchaseButton.setText(String.format(getString(R.string.melodies_in_channel_button), catalogueData.getPriceInRoubles()));
        // Observers are notified first; the status request's subscriber then decides between the
        // EULA screen and the actual purchase.
        purchaseButton.setOnClickListener((v) -> {
            for(Observer<Purchaseable> purchaseableObserver : purchaseableObservers) {
                purchaseableObserver.onNext(catalogueData);
            }
            getServiceStatus.execute(getStatusSubscriber(), "zg");
        });
        // Already purchased channels show only the refuse button.
        if(catalogueData.isPurchased()) {
            purchaseButton.setVisibility(View.GONE);
            refuseButton.setVisibility(View.VISIBLE);
        }

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        // use a linear layout manager
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(melodyAdapter);
        recyclerView.setVisibility(View.VISIBLE);

        // The list is filled from data passed in and nothing is loaded here, so the preloader is
        // hidden at once.
        View preloader = view.findViewById(R.id.preloader);
        preloader.setVisibility(View.GONE);
        // Kept for the analytics events sent on playback and on a successful purchase.
        rbtApplication = (RBTApplication) getActivity().getApplication();
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Stops playback when the page goes out of view; the adapter may not exist yet if this is
        // called before onCreate.
        if(!isVisibleToUser && melodyAdapter != null) {
            melodyAdapter.stopPlaying();
        }
    }


    private Subscriber<Purchaseable> getRemoveSongSubscriber() {
        return new ThrowableSubscriber<Purchaseable>(throwableObserver) {
            @Override
            public void onNext(Purchaseable purchaseable) {
                // Only a CatalogueData result changes the flag and the buttons; other Purchaseable
                // types are ignored.
                if(purchaseable instanceof CatalogueData) {
                    purchaseable.setPurchased(false);
                    purchaseButton.setVisibility(View.VISIBLE);
                    refuseButton.setVisibility(View.GONE);
                }
            }
        };
    }

    private Subscriber<Success> getPurchaseSuccessSubscriber() {
        return new ThrowableSubscriber<Success>(throwableObserver) {
            @Override
            public void onNext(Success success) {
                // The flag is set even if no view exists; the buttons and the analytics event are
                // only touched when the view has been created.
                catalogueData.setPurchased(true);
                if(purchaseButton != null) {
                    purchaseButton.setVisibility(View.GONE);
                    refuseButton.setVisibility(View.VISIBLE);
                    rbtApplication.sendGAEvent(R.string.ga_category_orders, R.string.ga_event_order_channel, R.string.ga_label_order_channel);
                }
            }
        };
    }

    @Override
    public void setButtonIdObserver(Observer<ButtonId> buttonId) {
        this.externalButtonIdObserver = buttonId;
        // Header clicks go through buttonIdObserver, which maps the fave ids before they reach the
        // external observer.
        headerPresenter.setButtonClickObserver(buttonIdObserver);
    }

    public void setCatalogueData(CatalogueData catalogueData) {
        this.catalogueData = catalogueData;
        // If the channel has no song list, melodyDatas keeps its previous value and the adapter is
        // left as it is.
        List<Song> songs = catalogueData.getSongs();
        if(songs != null) {
            melodyDatas = MelodyData.fromSongs(songs);
            // Covers a call made after onCreate; a call made before is handled in onCreate.
            if(melodyAdapter != null) {
                melodyAdapter.setMelodyDatas(melodyDatas);
            }
        }
    }

    @Override
    public void setMelodyClickObserver(Observer<Pair<MelodyData, ButtonId>> songObserver) {
        this.songObserver = songObserver;
    }

    public void addPurchaseableObserver(Observer<Purchaseable> purchaseableObserver) {
        this.purchaseableObservers.add(purchaseableObserver);
    }

    @Override
    public boolean addToBackStack() {
        // This fragment is never put on the back stack.
        return false;
    }

    @Override
    public void setFragmentIdObserver(Observer<FragmentId> fragmentIdObserver) {
        this.fragmentIdObserver = fragmentIdObserver;
    }

    @Override
    public Observer<MelodyData> getMelodyReadyToPlayObserver() {
        return melodyReadyToPlay;
    }

    @Override
    public void setThrowableObserver(Observer<Throwable> throwableObserver) {
        this.throwableObserver = throwableObserver;
    }

    public Subscriber<String> getStatusSubscriber() {
        return new ThrowableSubscriber<String>(throwableObserver) {
            @Override
            public void onNext(String status) {
                // Compares exactly with "OFF"; a null status would throw here. The EULA path needs
                // fragmentIdObserver, and any other status goes on to the purchase.
                if (status.equals("OFF")) {
                    fragmentIdObserver.onNext(ZgFragments.EULA);
                }
                else {
                    makePurchase.execute(getPurchaseSuccessSubscriber(), catalogueData);
                }
            }
        };
    }
}
