/*
 * Shows one music box catalogue entry, with a header carrying its name, a list of its melodies and
 * a purchase button whose label carries the price in roubles. setCatalogueData must be called
 * before onCreateView, which reads the name, price and purchased flag from it; melodies set before
 * onCreate are cached and handed to the adapter when it is built. A purchase click notifies each
 * registered Purchaseable observer, then asks GetServiceStatus for the service state: "OFF" opens
 * the EULA fragment, and any other state runs MakePurchase, whose success marks the entry
 * purchased and hides the button. Errors from both use cases go to the throwable observer set by
 * the host.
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

public class MelodiesInMusicboxFragment extends Fragment implements StackFragment,
        ButtonIdObservable, MelodyClickObservable, MelodyReadyToPlay, ThrowableObservable {

    //TODO move used by all fragment id to Fragments
    private Observer<FragmentId> fragmentIdObserver;

    /**
     * Filled by Dagger through MelodiesInMusicboxFragment_MembersInjector, together with
     * makePurchase; both must be injected before the first purchase click, which calls execute on
     * them.
     */
    @Inject
    GetServiceStatus getServiceStatus;
    @Inject
    MakePurchase makePurchase;


    private Observer<ButtonId> buttonIdObserver;
    public static final ButtonId PURCHASE_BUTTON = new ButtonId("Purchase button");
    private Observer<Throwable> throwableObserver;
    private MelodyControllerData itemData;
    /**
     * Melodies converted from the catalogue songs, kept so they can still reach the adapter when
     * setCatalogueData runs before onCreate has built it.
     */
    private List<MelodyData> melodyDatas;
    private CatalogueData catalogueData;
    private MelodyAdapter melodyAdapter;
    private HeaderPresenter headerPresenter = new HeaderPresenter();
    private Button purchaseButton;
    private Observer<Pair<MelodyData, ButtonId>> songObserver;

    /**
     * Each observer added here receives catalogueData on every purchase click, before the status
     * check; nothing filters duplicates, so an observer added twice is called twice per click.
     */
    private List<Observer<Purchaseable>> purchaseableObservers = new ArrayList<>();
    /**
     * Set only in onCreateView; the purchase success and playback callbacks send analytics through
     * it, so they rely on the view having been created.
     */
    private RBTApplication rbtApplication;


    private Observer<Song> itemClickObserver = new SimpleObserver<Song>() {
        @Override
        public void onNext(Song song) {
            //TODO implement
        }
    };

    /**
     * Forwards melody clicks from the adapter to the host's songObserver; clicks that arrive
     * before setMelodyClickObserver are dropped.
     */
    private MelodyClickObserver melodyClickObserver = new MelodyClickObserver() {
        @Override
        public void onMelodyClicked(Pair<MelodyData, ButtonId> songButtonIdPair) {
            if (songObserver != null) {
                songObserver.onNext(songButtonIdPair);
            }
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Resources resources = getResources();
        int playerAndSongNameSize = resources.getDimensionPixelSize(R.dimen.track_tiny_size);
        itemData = MelodyControllerData.getMelodyControllerData(resources, getActivity(), playerAndSongNameSize);
        String[] buyTexts = new String[] {getString(R.string.add_payment_per_day), getString(R.string.add_payment_per_month)};
        // The adapter is rebuilt on each onCreate with the line item layout and the per-day and
        // per-month buy labels.
        melodyAdapter = new MelodyAdapter(null, itemData, melodyClickObserver,
                null,
                false, R.layout.track_line_item, buyTexts);
        // The click observer gets its adapter reference before the adapter can be shown and
        // deliver any click.
        melodyClickObserver.setMelodyAdapter(melodyAdapter);
        // Covers setCatalogueData having run before onCreate, when there was no adapter to receive
        // the melodies.
        if (melodyDatas != null) {
            melodyAdapter.setMelodyDatas(melodyDatas);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.melodies_in_musicbox, container, false);
        purchaseButton = (Button) rootView.findViewById(R.id.action_purchase);
        purchaseButton.setOnClickListener(view -> buttonIdObserver.onNext(PURCHASE_BUTTON));

        // catalogueData must already be set here; a null entry makes view creation throw.
        HeaderData headerData = HeaderData.getTitleHeader(catalogueData.getName(), HeaderPresenter.NO_BUTTON);
        headerPresenter.setHeaderData(headerData);
        ViewGroup headerView = (ViewGroup) rootView.findViewById(R.id.header);
        headerPresenter.setView(headerView);
        // The catalogue price is formatted into the button label template from resources.
        purchaseButton.setText(String.format(getString(R.string.melodies_in_musicbox_button), catalogueData.getPriceInRoubles()));
        // A click first hands this entry to every purchaseable observer, then queries the service
        // status for "zg"; the purchase itself only starts from the status subscriber.
        purchaseButton.setOnClickListener(view -> {
            for (Observer<Purchaseable> observer: purchaseableObservers) {
                observer.onNext(catalogueData);
            }
            getServiceStatus.execute(getStatusSubscriber(), "zg");
        });
        // An entry that is already purchased shows neither the purchase button nor the help text.
        if (catalogueData.isPurchased()) {
            purchaseButton.setVisibility(View.GONE);
            rootView.findViewById(R.id.help_text).setVisibility(View.GONE);
        }

        RecyclerView melodies = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        melodies.setHasFixedSize(true);

        // use a linear layout manager
        RecyclerView.LayoutManager melodiesLayoutManager = new LinearLayoutManager(getActivity());
        melodies.setLayoutManager(melodiesLayoutManager);
        // specify an adapter
        melodies.setAdapter(melodyAdapter);
        // The list is shown and the preloader hidden straight away, because the melodies come from
        // catalogueData and no loading happens in this fragment.
        melodies.setVisibility(View.VISIBLE);
        View preloader = rootView.findViewById(R.id.preloader);
        preloader.setVisibility(View.GONE);

        rbtApplication = (RBTApplication) getActivity().getApplication();
        return rootView;
    }

    /**
     * Builds a new subscriber for each purchase, passing throwableObserver to ThrowableSubscriber
     * for errors. onNext marks the entry purchased, so a view created later hides the button;
     * hiding it now and sending the order analytics event happen only if the view already exists.
     */
    private Subscriber<Success> getPurchaseSuccessSubscriber() {
        return new ThrowableSubscriber<Success>(throwableObserver) {
            @Override
            public void onNext(Success success) {
                catalogueData.setPurchased(true);
                if (purchaseButton != null) {
                    purchaseButton.setVisibility(View.GONE);
                    rbtApplication.sendGAEvent(R.string.ga_category_orders, R.string.ga_event_order_box, R.string.ga_label_order_box);
                }
            }
        };
    }

    @Override
    public void setButtonIdObserver(Observer<ButtonId> buttonIdObserver) {
        this.buttonIdObserver = buttonIdObserver;
        headerPresenter.setButtonClickObserver(buttonIdObserver);
    }

    /**
     * Songs are converted to MelodyData and pushed to the adapter if it exists; with a null song
     * list the previous melodies stay in place. The entry itself is read again in onCreateView and
     * in the purchase flow.
     */
    public void setCatalogueData(CatalogueData catalogueData) {
        this.catalogueData = catalogueData;
        List<Song> songs = catalogueData.getSongs();
        if (songs != null) {
            melodyDatas = MelodyData.fromSongs(songs);
            if (melodyAdapter != null) {
                melodyAdapter.setMelodyDatas(melodyDatas);
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (!isVisibleToUser && melodyAdapter != null) {
            melodyAdapter.stopPlaying();
        }
    }

    @Override
    public void setMelodyClickObserver(Observer<Pair<MelodyData, ButtonId>> songObserver) {
        this.songObserver = songObserver;
    }

    @Override
    public boolean addToBackStack() {
        return true;
    }

    @Override
    public void setFragmentIdObserver(Observer<FragmentId> observer) {
        this.fragmentIdObserver = observer;
    }

    @Override
    public Observer<MelodyData> getMelodyReadyToPlayObserver() {
        return melodyReadyToPlay;
    }

    @Override
    public void setThrowableObserver(Observer<Throwable> throwableObserver) {
        this.throwableObserver = throwableObserver;
    }

    public void addPurchaseableObserver(Observer<Purchaseable> purchaseableObserver) {
        this.purchaseableObservers.add(purchaseableObserver);
    }

    /**
     * Handed to the host through getMelodyReadyToPlayObserver. It starts the melody, sends the
     * tone-in-box analytics event and refreshes the whole list so items redraw their play state;
     * it does nothing before onCreate has built the adapter.
     */
    private Observer<MelodyData> melodyReadyToPlay = new SimpleObserver<MelodyData>() {
        @Override
        public void onNext(MelodyData melodyData) {
            if (melodyAdapter != null) {
                melodyData.startPlaying();
                rbtApplication.sendGAEvent(R.string.ga_category_player, R.string.ga_event_tone_in_box, R.string.ga_label_tone_in_box);
                melodyAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Chooses the next step after the status query: only the exact string "OFF" opens the EULA
     * fragment through fragmentIdObserver, and any other value starts MakePurchase for this entry
     * with a fresh success subscriber. A null state throws in equals.
     */
    public Subscriber<String> getStatusSubscriber() {
        return new ThrowableSubscriber<String>(throwableObserver) {
            @Override
            public void onNext(String state) {
                if (state.equals("OFF")) { //NON-NLS
                    fragmentIdObserver.onNext(ZgFragments.EULA);
                } else {
                    makePurchase.execute(getPurchaseSuccessSubscriber(), catalogueData);
                }
            }
        };
    }
}
