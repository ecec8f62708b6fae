/*
 * Shows the setup screen for one Setuppable, either a melody or a catalogue, and routes taps on
 * its outgoing-call and incoming-call buttons. The Setuppable must arrive through
 * setuppableObserver before onCreateView. onCreateView then picks the track view or the cover
 * image by the Setuppable's runtime type, builds the header and the two buttons, and starts one
 * AccountServices request. When the request delivers its map of service states, the preloader is
 * hidden and the buttons are shown. A tap then either notifies serviceTypeObservers and asks
 * fragmentIdObserver for SETUPS, or, if that service is OFF, opens a dialog whose OK leads to
 * SERVICES instead.
 */
package ru.galvarix.rbt.view.activity.frag.cabinet;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import ru.galvarix.domain.data.CatalogueData;
import ru.galvarix.domain.data.ObservableUtil;
import ru.galvarix.domain.data.ServiceState;
import ru.galvarix.domain.data.ServiceType;
import ru.galvarix.domain.data.Setuppable;
import ru.galvarix.domain.interactor.AccountServices;
import ru.galvarix.rbt.R;
import ru.galvarix.rbt.view.activity.MelodyClickObservable;
import ru.galvarix.rbt.view.activity.ThrowableSubscriber;
import ru.galvarix.rbt.view.activity.ZgAlertDialog;
import ru.galvarix.rbt.view.activity.ZgAlertDialogListener;
import ru.galvarix.rbt.view.activity.ZgFragments;
import ru.galvarix.rbt.view.activity.presenter.HeaderData;
import ru.galvarix.rbt.view.activity.presenter.HeaderPresenter;
import ru.galvarix.ui.button.ButtonId;
import ru.galvarix.ui.fragments.ButtonIdObservable;
import ru.galvarix.ui.fragments.FragmentId;
import ru.galvarix.ui.fragments.SetuppableObserver;
import ru.galvarix.ui.fragments.StackFragment;
import ru.galvarix.ui.fragments.ThrowableObservable;
import ru.galvarix.ui.view.TitleAndTextPresenter;
import ru.galvarix.ui.view.catalog.SimpleObserver;
import ru.galvarix.ui.view.melody.MelodyData;
import ru.galvarix.ui.view.melody.MelodyViewHolder;
import ru.galvarix.ui.view.melody.animation.MelodyControllerData;

import rx.Observer;
import rx.Subscriber;

/**
 * The set... methods are the hooks the host wires in, and their fields stay null until called; the
 * click paths call fragmentIdObserver without a null check, so the host must set it before the
 * user can tap.
 */
public class MelodySettingsFragment extends Fragment implements StackFragment, ButtonIdObservable, MelodyClickObservable, SetuppableObserver, ThrowableObservable {

    /**
     * Filled by MelodySettingsFragment_MembersInjector and executed in onCreateView, so injection
     * must happen before the view is built.
     */
    @Inject
    AccountServices accountServices;

    private Setuppable setuppable;
    private HeaderPresenter headerPresenter = new HeaderPresenter();
    private Observer<ButtonId> buttonIdObserver;
    private Observer<FragmentId> fragmentIdObserver;
    /**
     * Only stores the value; setuppable is read when the view is built, so a value sent after
     * onCreateView does not change the shown header, title or button texts.
     */
    private Observer<Setuppable> setuppableObserver = new SimpleObserver<Setuppable>() {
        @Override
        public void onNext(Setuppable melodyData) {
            MelodySettingsFragment.this.setuppable = melodyData;
        }
    };
    private MelodyViewHolder melodyViewHolder;
    /**
     * Built in onCreate from the track_big_art_size dimension and shared by every MelodyViewHolder
     * this fragment creates.
     */
    private MelodyControllerData mcd;
    /**
     * Last melody clicked; setUserVisibleHint uses it to stop playback when the fragment is
     * hidden.
     */
    private MelodyData melodyData;
    private Observer<Pair<MelodyData, ButtonId>> songObserver;
    private Observer<Pair<MelodyData, ButtonId>> melodyClickObserver = new SimpleObserver<Pair<MelodyData, ButtonId>>() {
        @Override
        public void onNext(Pair<MelodyData, ButtonId> melodyDataButtonIdPair) {
            // While no songObserver is set, clicks are dropped entirely: melodyData is not
            // recorded and playback is neither started nor stopped.
            if (songObserver != null) {
                MelodySettingsFragment.this.melodyData = melodyDataButtonIdPair.first;
                songObserver.onNext(melodyDataButtonIdPair);
                // The outer observer sees the click first, and only then is local playback changed
                // and the holder resynced; any ButtonId other than PLAY_BUTTON or STOP_BUTTON is
                // only forwarded.
                if (melodyDataButtonIdPair.second == MelodyViewHolder.PLAY_BUTTON) {
                    MelodySettingsFragment.this.melodyData.startPlaying();
                    melodyViewHolder.sync(MelodySettingsFragment.this.melodyData, false);
                } else if (melodyDataButtonIdPair.second == MelodyViewHolder.STOP_BUTTON) {
                    MelodySettingsFragment.this.melodyData.stop();
                    melodyViewHolder.sync(MelodySettingsFragment.this.melodyData, false);
                }
            }
        }
    };
    /**
     * The add_payment_per_day and add_payment_per_month strings, in that order, handed to each
     * MelodyViewHolder.
     */
    private String[] explanationTexts;

    private View.OnClickListener outgoingButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };

    private View.OnClickListener incomingButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };
    private Observer<Throwable> throwableObserver;
    private View contentView;
    /**
     * Null until the AccountServices request delivers; the click listeners look up each tapped
     * service type in it.
     */
    private Map<ServiceType, ServiceState> servicesStatus;
    private ZgAlertDialog settingOffDialog;
    /**
     * Every registered observer receives the chosen ServiceType before the fragment switch is
     * requested.
     */
    private List<Observer<ServiceType>> serviceTypeObservers = new ArrayList<>();
    private TitleAndTextPresenter outgoingButton;
    private TitleAndTextPresenter incomingButton;
    /**
     * Prevents a second request when the view is recreated while one is in flight; it is reset on
     * both success and error, so a later onCreateView can request again.
     */
    private boolean requestingServices = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Resources res = getResources();
        int itemPicSide = res.getDimensionPixelSize(R.dimen.track_big_art_size);
        mcd = MelodyControllerData.getMelodyControllerData(res, getActivity(), itemPicSide);
        explanationTexts = new String[]{getString(R.string.add_payment_per_day), getString(R.string.add_payment_per_month)};
    }

    private MelodyViewHolder getMelodyViewHolder(View view) {
        return new MelodyViewHolder(view, mcd, melodyClickObserver, explanationTexts);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.melody_settings, container, false);
        // A new dialog each time the view is built; the click listeners reuse this one instance
        // and reset its message and listener on every tap.
        settingOffDialog = new ZgAlertDialog();

        HeaderData headerData = HeaderData.getSetuppableHeader(true, setuppable, HeaderPresenter.NO_BUTTON);
        headerPresenter.setHeaderData(headerData);
        headerPresenter.setView((ViewGroup) contentView.findViewById(R.id.header));
        View track = contentView.findViewById(R.id.track);
        ImageView catalogue = (ImageView) contentView.findViewById(R.id.catalogue);
        melodyViewHolder = getMelodyViewHolder(contentView.findViewById(R.id.track));
        TextView title = (TextView) contentView.findViewById(R.id.settings_title);

        // The two instanceof checks are independent; a Setuppable that is neither type leaves both
        // views in their layout state and the title unchanged.
        if (setuppable instanceof MelodyData) {
            melodyViewHolder.sync((MelodyData) setuppable, true);
            showMelodyOrCatalog(track, catalogue, true);
            title.setText(R.string.setup_melody_settings);
        }

        if (setuppable instanceof CatalogueData) {
            Glide.with(getActivity()).load(((CatalogueData) setuppable).getCoverImgUrl()).placeholder(R.mipmap.default_channel).into(catalogue);
            showMelodyOrCatalog(track, catalogue, false);
            title.setText(R.string.setup_channel_settings);
        }

        // replaceMelodyTag is told whether the Setuppable is a CatalogueData, so one text template
        // serves both melodies and catalogues.
        outgoingButton = new TitleAndTextPresenter(
                getString(R.string.setup_outgoing_calls_title),
                SetupUtil.replaceMelodyTag(getString(R.string.setup_outgoing_calls_text), getResources(), setuppable instanceof CatalogueData),
                outgoingButtonListener
        );
        incomingButton = new TitleAndTextPresenter(
                getString(R.string.setup_incoming_calls_title),
                SetupUtil.replaceMelodyTag(getString(R.string.setup_incoming_calls_text), getResources(), setuppable instanceof CatalogueData),
                incomingButtonListener
        );

        outgoingButton.setView((ViewGroup) contentView.findViewById(R.id.outgoing_calls));
        incomingButton.setView((ViewGroup) contentView.findViewById(R.id.incoming_calls));

        // Outgoing calls map to PERSONALNY_GOODOK and incoming calls to ZAMENI_GOODOK; the dialog
        // message in getSettingsClickListener uses the same pairing.
        outgoingButton.getView().setOnClickListener(getSettingsClickListener(ServiceType.PERSONALNY_GOODOK));
        incomingButton.getView().setOnClickListener(getSettingsClickListener(ServiceType.ZAMENI_GOODOK));

        // Only one request at a time; the flag is cleared by the subscriber's onNext or onError.
        if (!requestingServices) {
            accountServices.execute(getAccountServicesSubscriber());
            requestingServices = true;
        }
        return contentView;
    }

    private View.OnClickListener getSettingsClickListener(final ServiceType type) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both service types must be present in servicesStatus, because a null from get
                // would throw here.
                if (servicesStatus.get(type).equals(ServiceState.OFF)) {
                    //Show dialog
                    String contentType = (String) getResources().getStringArray(setuppable instanceof CatalogueData
                            ? R.array.setup_this_channel :
                            R.array.setup_this_melody)[0];
                    // Element 0 of the chosen string array fills the message's single format
                    // argument, e.g. the outgoing-off text with the first setup_this_channel entry
                    // for a catalogue.
                    String message = String.format(getString(type == ServiceType.PERSONALNY_GOODOK? R.string.setup_outgoing_off : R.string.setup_incoming_off), contentType);
                    settingOffDialog.setMessage(message);
                    settingOffDialog.setListener(getDialogListener(type));
                    settingOffDialog.show(getFragmentManager(), "Setting off dialog");
                } else {
                    // The service is active: observers learn the type, then the SETUPS fragment is
                    // requested.
                    ObservableUtil.onNext(serviceTypeObservers, type);
                    fragmentIdObserver.onNext(ZgFragments.SETUPS);
                }
            }
        };
    }

    /**
     * OK on the off-state dialog sends the same ServiceType notification but requests SERVICES
     * instead of SETUPS.
     */
    private ZgAlertDialogListener getDialogListener(final ServiceType type) {
        return new ZgAlertDialogListener(){
            @Override
            public void onOkPressed() {
                super.onOkPressed();
                ObservableUtil.onNext(serviceTypeObservers, type);
                fragmentIdObserver.onNext(ZgFragments.SERVICES);
            }
        };
    }

    /**
     * Swaps the loading indicator for the button container; it reads contentView, so it must run
     * after onCreateView.
     */
    public void onServicesLoaded() {
        View preloader = contentView.findViewById(R.id.loading);
        View buttons = contentView.findViewById(R.id.settings_buttons);
        preloader.setVisibility(View.GONE);
        buttons.setVisibility(View.VISIBLE);
    }

    public Subscriber<Map<ServiceType, ServiceState>> getAccountServicesSubscriber() {
        // throwableObserver is captured when the subscriber is built, so a later
        // setThrowableObserver call does not reach this request; on error the flag is cleared
        // before the error is passed on.
        return new ThrowableSubscriber<Map<ServiceType, ServiceState>>(throwableObserver) {
            @Override
            public void onError(Throwable e) {
                requestingServices = false;
                super.onError(e);
            }

            @Override
            public void onNext(Map<ServiceType, ServiceState> integerServiceStateHashMap) {
                // The buttons become visible before the map is stored, but both happen in this
                // same call.
                onServicesLoaded();
                servicesStatus = integerServiceStateHashMap;
                requestingServices = false;
            }
        };
    }

    /**
     * Exactly one of the two views is visible: true shows the track, false shows the catalogue
     * cover.
     */
    private void showMelodyOrCatalog(View track, View catalogue, boolean showMelody) {
        track.setVisibility(showMelody ? View.VISIBLE : View.GONE);
        catalogue.setVisibility(showMelody ? View.GONE : View.VISIBLE);
    }

    @Override
    public boolean addToBackStack() {
        return true;
    }

    @Override
    public void setButtonIdObserver(Observer<ButtonId> buttonIdObserver) {
        this.buttonIdObserver = buttonIdObserver;
        // The header presenter gets the same observer, so header buttons report through it.
        headerPresenter.setButtonClickObserver(buttonIdObserver);
    }

    @Override
    public void setFragmentIdObserver(Observer<FragmentId> fragmentIdObserver) {
        this.fragmentIdObserver = fragmentIdObserver;
    }

    @Override
    public Observer<Setuppable> getSetuppableObserver() {
        return setuppableObserver;
    }

    public void addServiceTypeObserver(Observer<ServiceType> serviceTypeObserver) {
        // Observers are only ever added, never removed, and each one receives every later
        // ServiceType tap.
        this.serviceTypeObservers.add(serviceTypeObserver);
    }

    @Override
    public void setMelodyClickObserver(Observer<Pair<MelodyData, ButtonId>> songObserver) {
        this.songObserver = songObserver;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // When hidden, a synthetic STOP_BUTTON click for the last melody goes through
        // melodyClickObserver, which forwards it to songObserver; if songObserver is null, nothing
        // is stopped.
        if (!isVisibleToUser) {
            if (melodyData != null) {
                melodyClickObserver.onNext(new Pair<>(melodyData, MelodyViewHolder.STOP_BUTTON));
            }
        }
    }

    @Override
    public void setThrowableObserver(Observer<Throwable> throwableObserver) {
        this.throwableObserver = throwableObserver;
    }
}
