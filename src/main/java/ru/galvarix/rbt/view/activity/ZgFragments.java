/*
 * Builds the app's screen graph. One instance of each screen fragment is created up front,
 * registered under a FragmentId in onCreate, and linked to its peers by passing observers between
 * them. Clicks, button ids, errors and tab changes arrive through the observer fields below. These
 * update shared state (the last clicked melodyData, the last opened channel in mCatalogueData, the
 * current tab) and then call displayFragment with the next screen's id. Injected use cases run the
 * playback, favourite, gift and refuse actions, and their subscribers send results back into
 * fragments or to the error screen.
 */
package ru.galvarix.rbt.view.activity;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.util.Log;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import ru.galvarix.data.datastore.PreferenceProvider;
import ru.galvarix.data.net.SessionRequestManager;
import ru.galvarix.domain.data.CatalogueData;
import ru.galvarix.domain.data.Melody;
import ru.galvarix.domain.data.Purchaseable;
import ru.galvarix.domain.data.SearchData;
import ru.galvarix.domain.data.ServiceType;
import ru.galvarix.domain.data.Setuppable;
import ru.galvarix.domain.data.Song;
import ru.galvarix.domain.data.Success;
import ru.galvarix.domain.data.TabData;
import ru.galvarix.domain.interactor.AddFavoriteMelody;
import ru.galvarix.domain.interactor.DeleteFavoriteMelody;
import ru.galvarix.domain.interactor.GetCatalogueSongs;
import ru.galvarix.domain.interactor.GetFavoriteMelodies;
import ru.galvarix.domain.interactor.PlaySong;
import ru.galvarix.domain.interactor.RefusePurchaseable;
import ru.galvarix.domain.interactor.Search;
import ru.galvarix.domain.interactor.SendMelodyGift;
import ru.galvarix.domain.interactor.StopSong;
import ru.galvarix.domain.interactor.SwitchFavChannel;
import ru.galvarix.domain.interactor.SwitchFavSong;
import ru.galvarix.rbt.R;
import ru.galvarix.rbt.RBTApplication;
import ru.galvarix.rbt.internal.di.components.ContactsComponent;
import ru.galvarix.rbt.internal.di.components.RBTComponent;
import ru.galvarix.rbt.view.activity.frag.ErrorFragment;
import ru.galvarix.rbt.view.activity.frag.GiftFragment;
import ru.galvarix.rbt.view.activity.frag.MelodyFragment;
import ru.galvarix.rbt.view.activity.frag.authorization.AlreadyRegisteredFragment;
import ru.galvarix.rbt.view.activity.frag.authorization.AuthorizationFragment;
import ru.galvarix.rbt.view.activity.frag.authorization.AuthorizationSMSSuccessFragment;
import ru.galvarix.rbt.view.activity.frag.authorization.RegistrationFragment;
import ru.galvarix.rbt.view.activity.frag.cabinet.CabinetFragment;
import ru.galvarix.rbt.view.activity.frag.cabinet.CopySetPhoneFragment;
import ru.galvarix.rbt.view.activity.frag.cabinet.CopyTonesFragment;
import ru.galvarix.rbt.view.activity.frag.cabinet.EditGroupFragment;
import ru.galvarix.rbt.view.activity.frag.cabinet.FaqAbout;
import ru.galvarix.rbt.view.activity.frag.cabinet.FaqFragment;
import ru.galvarix.rbt.view.activity.frag.cabinet.FaqServicesFragment;
import ru.galvarix.rbt.view.activity.frag.cabinet.FavoritesFragment;
import ru.galvarix.rbt.view.activity.frag.cabinet.MelodySettingsFragment;
import ru.galvarix.rbt.view.activity.frag.cabinet.MyMelodiesFragment;
import ru.galvarix.rbt.view.activity.frag.cabinet.RefuseServiceFragment;
import ru.galvarix.rbt.view.activity.frag.cabinet.ServicesFragment;
import ru.galvarix.rbt.view.activity.frag.cabinet.SetupFragment;
import ru.galvarix.rbt.view.activity.frag.cabinet.SetupsFragment;
import ru.galvarix.rbt.view.activity.frag.cabinet.SubscribeServiceFragment;
import ru.galvarix.rbt.view.activity.frag.cabinet.TargetFragment;
import ru.galvarix.rbt.view.activity.frag.cabinet.WhenFragment;
import ru.galvarix.rbt.view.activity.frag.catalog.MelodiesInChannelFragment;
import ru.galvarix.rbt.view.activity.frag.catalog.MelodiesInMusicboxFragment;
import ru.galvarix.rbt.view.activity.frag.catalog.MelodySearchFragment;
import ru.galvarix.rbt.view.activity.frag.catalog.MusicBoxFragment;
import ru.galvarix.rbt.view.activity.frag.catalog.MusicCatalogFragment;
import ru.galvarix.rbt.view.activity.frag.catalog.MusicChannelFragment;
import ru.galvarix.rbt.view.activity.frag.contacts.ContactsFragment;
import ru.galvarix.rbt.view.activity.frag.contacts.PhonesFragment;
import ru.galvarix.rbt.view.activity.frag.shopping.AgreementFragment;
import ru.galvarix.rbt.view.activity.frag.shopping.ContactSelectionFragment;
import ru.galvarix.rbt.view.activity.frag.shopping.ContentAddedFragment;
import ru.galvarix.rbt.view.activity.frag.shopping.PhoneSelectionFragment;
import ru.galvarix.rbt.view.activity.frag.shopping.ToneGiftedFragment;
import ru.galvarix.rbt.view.activity.presenter.CatalogPresenter;
import ru.galvarix.rbt.view.activity.presenter.HeaderData;
import ru.galvarix.rbt.view.activity.presenter.HeaderPresenter;
import ru.galvarix.ui.button.ButtonId;
import ru.galvarix.ui.fragments.ButtonIdObservable;
import ru.galvarix.ui.fragments.ConnectedFragments;
import ru.galvarix.ui.fragments.FragmentId;
import ru.galvarix.ui.fragments.MelodyReadyToPlay;
import ru.galvarix.ui.fragments.NamePhoneReceiver;
import ru.galvarix.ui.fragments.SetuppableObserver;
import ru.galvarix.ui.fragments.ThrowableObservable;
import ru.galvarix.ui.view.catalog.SimpleObserver;
import ru.galvarix.ui.view.melody.MelodyData;
import ru.galvarix.ui.view.melody.MelodyViewHolder;

import rx.Observer;
import rx.Subscriber;

public class ZgFragments extends ConnectedFragments {
    /**
     * Screen keys; onCreate registers each of these constants with its fragment instance, and the
     * observers below pass them to displayFragment to switch screens.
     */
    public static final FragmentId AUTHORIZATION = new FragmentId("Authorisation fragment");
    public static final FragmentId REGISTER = new FragmentId("Register");
    public static final FragmentId SMS_SUCCESS = new FragmentId("SMS Success");
    public static final FragmentId ALREADY_REGISTERED = new FragmentId("Already registered fragment");
    public static final FragmentId MELODIES_CHANNEL = new FragmentId("Melodies channel");
    public static final FragmentId MELODIES_MUSICBOX = new FragmentId("Melodies musicbox");
    public static final FragmentId CHANNEL_INFO = new FragmentId("Channel info");
    public static final FragmentId MUSICBOX_INFO = new FragmentId("Musicbox info");
    public static final FragmentId CATALOG = new FragmentId("Melody catalogFragment");
    public static final FragmentId CATALOG_MELODY = new FragmentId("Catalog melody");
    public static final FragmentId SEARCH = new FragmentId("Search");
    public static final FragmentId TONE_DETAILS = new FragmentId("Tone details");
    public static final FragmentId EULA = new FragmentId("Eula agreement");
    public static final FragmentId CONTENT_ADDED = new FragmentId("Tone added");
    public static final FragmentId TONE_GIFTED = new FragmentId("Tone gifted");
    public static final FragmentId CABINET = new FragmentId("Cabinet");
    public static final FragmentId CONTACT_SELECTION = new FragmentId("Contact selection");
    public static final FragmentId PHONE_SELECTION = new FragmentId("Phone selection");
    public static final FragmentId CONTACTS = new FragmentId("Contacts");
    public static final FragmentId PHONES = new FragmentId("Phones");
    public static final FragmentId MY_MELODIES = new FragmentId("My melodies");
    public static final FragmentId MELODY_SETTINGS = new FragmentId("Melody settings");
    public static final FragmentId ERROR = new FragmentId("Error");
    public static final FragmentId SETUPS = new FragmentId("Setups");
    public static final FragmentId SETUP = new FragmentId("Setup");
    public static final FragmentId WHEN = new FragmentId("When");
    public static final FragmentId TARGET = new FragmentId("Target");
    public static final FragmentId EDIT_GROUP = new FragmentId("Edit group");
    public static final FragmentId FAVORITES = new FragmentId("Favorites fragment");
    public static final FragmentId SERVICES = new FragmentId("Services fragment");
    public static final FragmentId FAQ = new FragmentId("Faq fragment");
    public static final FragmentId FAQ_ABOUT = new FragmentId("Faq about fragment");
    public static final FragmentId FAQ_SERVICES = new FragmentId("Faq services fragment");
    public static final FragmentId REFUSE_SERVICE = new FragmentId("Services refuse");
    public static final FragmentId SUBSCRIBE_SERVICE = new FragmentId("Subscribe service");
    public static final FragmentId COPY_PHONE_SELECTION = new FragmentId("Copy phone selection fragment");
    public static final FragmentId COPY_TONES = new FragmentId("Copy tones fragment");
    public static final FragmentId GIFT_FRAGMENT = new FragmentId("Gift fragment");

    /**
     * Selected branch, read once from PreferenceProvider in onCreate and reused for every
     * setMelodyData call; a later change of the stored branch is not seen here, unlike the PLAY
     * branch, which reads the preference again at click time.
     */
    private String branch;
    /**
     * Assigned only in onCreate; the timeout branch of throwableObserver calls context.getString,
     * so onCreate must run before errors are delivered.
     */
    private Context context;
    /**
     * Last tab reported through tabChangeObserver; null until the first tab change arrives.
     */
    private TabData currentTab;
    /**
     * Tab that was current the last time the tone details screen was shown with a different tab
     * than before; compared with currentTab in fragmentDisplayedObserver to decide whether to trim
     * the melody history.
     */
    private TabData tabWhenToneDetailsLastOpened;

    /**
     * Set through setRBTApplication and used only to send analytics events; it must be set before
     * a channel click or a gift action reaches this class.
     */
    RBTApplication rbtApplication;

    /**
     * Each screen is created once per ZgFragments and the same instance is reused every time its
     * id is displayed, so values set on it (modes, service types, melody data) persist between
     * visits.
     */
    private AuthorizationFragment authorisation = new AuthorizationFragment();
    private RegistrationFragment registration = new RegistrationFragment();
    private AuthorizationSMSSuccessFragment smsSuccess = new AuthorizationSMSSuccessFragment();
    private AlreadyRegisteredFragment alreadyRegistered = new AlreadyRegisteredFragment();

    private MusicCatalogFragment catalogFragment = new MusicCatalogFragment();
    private MelodiesInChannelFragment melodiesInChannelFragment = new MelodiesInChannelFragment();
    private MelodiesInMusicboxFragment melodiesInMusicboxFragment = new MelodiesInMusicboxFragment();
    /**
     * Typed by Integer because its songs id comes from Melody.getReference() in
     * subcatalogsClickObserver, while the tone details and gift screens are keyed by SearchData
     * built in setMelodyData.
     */
    private MelodyFragment<Integer> catalogMelodyFragment = new MelodyFragment<>();
    private MelodySearchFragment melodySearchFragment = new MelodySearchFragment();

    private MusicChannelFragment musicChannelFragment = new MusicChannelFragment();
    private MusicBoxFragment musicBoxFragment = new MusicBoxFragment();

    private MelodyFragment<SearchData> toneDetailsFragment = new MelodyFragment<>();
    private GiftFragment<SearchData> giftFragment = new GiftFragment<>();
    private AgreementFragment agreementFragment = new AgreementFragment();
    private ContentAddedFragment contentAddedFragment = new ContentAddedFragment();

    /**
     * A second ContactsFragment instance, separate from contactsFragment below; both receive the
     * same phone and contact observers in onCreate but keep their own return target and name-phone
     * observer.
     */
    private ContactsFragment contactSelectionFragment = new ContactsFragment();
    private PhoneSelectionFragment phoneSelectionFragment = new PhoneSelectionFragment();
    private ToneGiftedFragment toneGiftedFragment = new ToneGiftedFragment();

    private ContactsFragment contactsFragment = new ContactsFragment();
    private PhonesFragment phonesFragment = new PhonesFragment();

    private CabinetFragment cabinetFragment = new CabinetFragment();
    private MyMelodiesFragment myMelodiesFragment = new MyMelodiesFragment();
    private MelodySettingsFragment melodySettingsFragment = new MelodySettingsFragment();
    private ErrorFragment errorFragment = new ErrorFragment();
    private SetupsFragment setupsFragment = new SetupsFragment();
    private SetupFragment setupFragment = new SetupFragment();
    private WhenFragment whenFragment = new WhenFragment();
    private TargetFragment targetFragment = new TargetFragment();
    private EditGroupFragment editGroupFragment = new EditGroupFragment();
    private FavoritesFragment favoritesFragment = new FavoritesFragment();
    private ServicesFragment servicesFragment = new ServicesFragment();
    private RefuseServiceFragment refuseFragment = new RefuseServiceFragment();
    private SubscribeServiceFragment subscribeServiceFragment = new SubscribeServiceFragment();
    private FaqFragment faqFragment = new FaqFragment();
    private FaqAbout faqAbout = new FaqAbout();
    private FaqServicesFragment faqServicesFragment = new FaqServicesFragment();
    private CopySetPhoneFragment copySetPhoneFragment = new CopySetPhoneFragment();
    private CopyTonesFragment copyTonesFragment = new CopyTonesFragment();

    /**
     * Filled by inject(RBTComponent); they stay null until then, so any click that runs a use case
     * needs inject to have run first.
     */
    @Inject GetCatalogueSongs getCatalogueSongs;
    @Inject AddFavoriteMelody addFavoriteMelody;
    @Inject DeleteFavoriteMelody deleteFavoriteMelody;
    @Inject PlaySong playSong;
    @Inject StopSong stopSong;
    @Inject SendMelodyGift sendGift;
    @Inject RefusePurchaseable refusePurchaseable;
    @Inject GetFavoriteMelodies getFavoriteMelodies;
    @Inject Search search;
    @Inject SwitchFavSong switchFavSong;
    @Inject SwitchFavChannel switchFavChannel;
    /**
     * Melody last chosen through melodyClickObserver or setMelodyData; shared by the play,
     * favourite, gift, phone-selection and refuse paths, which all read it later without taking it
     * from the event.
     */
    private MelodyData melodyData;
    /**
     * Central error sink handed to every ThrowableObservable fragment and to each
     * ThrowableSubscriber created here. It compares the error by equals against
     * SessionRequestManager.NEED_AUTHORISATION and, on a match, opens the authorisation screen
     * instead of the error screen.
     */
    private Observer<Throwable> throwableObserver = new SimpleObserver<Throwable>() {
        @Override
        public void onNext(Throwable e) {
            if (e.equals(SessionRequestManager.NEED_AUTHORISATION)) {
                displayFragment(AUTHORIZATION);
            } else if (e instanceof SocketTimeoutException) {
                // A timeout is replaced by a new Throwable carrying a localised message, so the
                // error screen shows readable text rather than the socket exception's own message.
                Throwable throwable = new Throwable(context.getString(R.string.timeout_error));
                e.printStackTrace();
                errorFragment.setThrowable(throwable);
                displayFragment(ERROR);
            } else {
                errorFragment.setThrowable(e);
                e.printStackTrace();
                displayFragment(ERROR);
            }
        }
    };
    /**
     * Passed to the authorisation screen in onCreate; the mode it reports is copied into both the
     * registration and SMS success screens so the two stay on the same mode.
     */
    private Observer<String> registrationModeObserver = new SimpleObserver<String>() {
        @Override
        public void onNext(String mode) {
            registration.setMode(mode);
            smsSuccess.setMode(mode);
        }
    };

    /**
     * Handles a click on a catalogue entry from the catalogue, my melodies, favourites and copy
     * tones screens. It stores the entry in mCatalogueData, which the FAVCHANNEL button branch
     * later toggles, then picks the music box or channel list by isMusicBox.
     */
    private Observer<CatalogueData> channelClickObserver = new SimpleObserver<CatalogueData>() {
        @Override
        public void onNext(CatalogueData catalogueData) {
            mCatalogueData = catalogueData;
            if (catalogueData.isMusicBox()) {
                melodiesInMusicboxFragment.setCatalogueData(catalogueData);
                // The event action is the entry name with "music_box" appended directly, so an
                // entry named "Rock" is sent as "Rockmusic_box".
                rbtApplication.sendGAEvent(R.string.ga_category_navi, mCatalogueData.getName() + "music_box", R.string.ga_label_box_category);
                // Marks the music boxes button in the catalogue screen as the highlighted one
                // before switching away, so the catalogue reflects the section the user entered.
                catalogFragment.setWhiteButtonId(CatalogPresenter.MUSIC_BOXES_BUTTON, "MusicBox_subcategory");
                displayFragment(MELODIES_MUSICBOX);
            } else {
                melodiesInChannelFragment.setCatalogueData(catalogueData);
                // Same pattern as above with "channels" appended, for example "Rockchannels".
                rbtApplication.sendGAEvent(R.string.ga_category_navi, mCatalogueData.getName() + "channels", R.string.ga_label_channel_category);
                catalogFragment.setWhiteButtonId(CatalogPresenter.CHANNELS_BUTTON, "Channel_subcategory");
                displayFragment(MELODIES_CHANNEL);
            }
        }
    };
    /**
     * Opens the catalogue melody list for a subcategory: the header is built from the clicked
     * Melody and the list is loaded through getCatalogueSongs, keyed by the melody's reference.
     */
    private Observer<Melody> subcatalogsClickObserver = new SimpleObserver<Melody>() {
        @Override
        public void onNext(Melody melody) {
            // Header, use case and songs id are all set before displayFragment, so the list screen
            // has its data when it is shown.
            HeaderData catalogHeader = HeaderData.getCategoryHeader(melody);

            catalogMelodyFragment.setHeaderData(catalogHeader);
            catalogMelodyFragment.setUseCase(getCatalogueSongs);
            catalogMelodyFragment.setSongsId(melody.getReference());

            displayFragment(CATALOG_MELODY);
        }
    };
    /**
     * Receives the friend's phone chosen on the copy phone screen and opens the copy tones screen
     * for that number.
     */
    private Observer<String> copyPhoneClickObserver = new SimpleObserver<String>() {
        @Override
        public void onNext(String phone) {
            copyTonesFragment.setFriendPhone(phone);
            displayFragment(COPY_TONES);
        }
    };
    /**
     * Collected in onCreate from every fragment that implements SetuppableObserver; each receives
     * the melody or catalogue entry whose settings are being opened.
     */
    private List<Observer<Setuppable>> setuppableObservers = new ArrayList<>();
    /**
     * Dispatches the buttons on a melody row. The clicked melody is saved into melodyData before
     * any branch runs, so every branch and every subscriber created here works on that melody.
     */
    private Observer<Pair<MelodyData, ButtonId>> melodyClickObserver = new SimpleObserver<Pair<MelodyData, ButtonId>>() {
        @Override
        public void onNext(Pair<MelodyData, ButtonId> pair) {
            ButtonId buttonId = pair.second;
            melodyData = pair.first;
            // DETAILS_BUTTON opens the tone details with details selected and
            // PREVIOUS_DETAILS_BUTTON opens them without; for example DETAILS gives
            // setMelodyData(..., true), PREVIOUS_DETAILS gives false. The gift flag is cleared
            // first, so the details screen opens in plain mode.
            if (buttonId == MelodyViewHolder.DETAILS_BUTTON ||
                    buttonId == MelodyViewHolder.PREVIOUS_DETAILS_BUTTON) {
                melodyData.setGift(false);
                setMelodyData(melodyData, branch, buttonId == MelodyViewHolder.DETAILS_BUTTON);
                displayFragment(TONE_DETAILS);
                // Any playing song is stopped when the details screen opens.
                stopSong.execute(StopSongSubscriber());

            } else if (pair.second == MelodyViewHolder.GIFT_MODE_BUTTON) {
                // In this branch the comparison is true, so the gift screen is prepared with
                // details selected before it is displayed.
                setMelodyData(melodyData, branch, buttonId == MelodyViewHolder.GIFT_MODE_BUTTON );
                rbtApplication.sendGAEvent(R.string.ga_category_navi, R.string.ga_event_gift_page, R.string.ga_label_order_gift);
                displayFragment(GIFT_FRAGMENT);

            } else if (pair.second == MelodyViewHolder.CONTACTS_BUTTON) {
                // pair.first is the same object just stored in melodyData; preparing it here lets
                // the phone selection screen receive the melody before the contact list leads to
                // it.
                setMelodyData(pair.first, branch, true);
                displayFragment(CONTACT_SELECTION);

            } else if (pair.second == MelodyViewHolder.SEND_GIFT_BUTTON) {
                // The gift goes to the phone number stored on melodyData; on success
                // getMelodyGiftSubscriber opens the gifted screen.
                sendGift.execute(getMelodyGiftSubscriber(), melodyData.getSong(), melodyData.getPhoneNumber());

            } else if (pair.second == MelodyViewHolder.SETTINGS_BUTTON) {
                // Every collected setuppable observer is told which melody is being configured
                // before the settings screen is shown.
                for (Observer<Setuppable> setuppableObserver : setuppableObservers) {
                    setuppableObserver.onNext(pair.first);
                }
                displayFragment(MELODY_SETTINGS);
            } else if (pair.second == MelodyViewHolder.PLAY_BUTTON) {
                // The branch is read from preferences at click time rather than from the cached
                // branch field.
                playSong.execute(PlaySongSubscriber(), melodyData.getSong(),
                        PreferenceProvider.getSelectedBranch(context));
            } else if (pair.second == MelodyViewHolder.STOP_BUTTON) {
                stopSong.execute(StopSongSubscriber());
            } else if (pair.second == MelodyViewHolder.FAVE_BUTTON || pair.second == MelodyViewHolder.UNFAVE_BUTTON) {
                switchFavSong.execute(addFavMelodySubscriber(), melodyData.getSong());
            } else if (pair.second == MelodyViewHolder.REFUSE_BUTTON) {
                // Refusing goes through getRemoveSongSubscriber, which refreshes the details only
                // if the refused item is the current song.
                refusePurchaseable.execute(getRemoveSongSubscriber(), pair.first.getSong());
            }
        }
    };
    /**
     * Only the settings button is handled for catalogue entries; it broadcasts the entry to the
     * setuppable observers and opens the settings screen, and every other button is ignored.
     */
    private Observer<Pair<CatalogueData,ButtonId>> catalogueDataClickObserver = new SimpleObserver<Pair<CatalogueData, ButtonId>>() {
        @Override
        public void onNext(Pair<CatalogueData, ButtonId> pair) {
            if (pair.second == MelodyViewHolder.SETTINGS_BUTTON) {
                for (Observer<Setuppable> setuppableObserver : setuppableObservers) {
                    setuppableObserver.onNext(pair.first);
                }
                displayFragment(MELODY_SETTINGS);
            }
        }
    };
    /**
     * Handles plain button ids from every ButtonIdObservable fragment and from the catalogue
     * screen. Each recognised id sets up its target screen and displays it; the id is then
     * forwarded to externalIdObserver in every case, handled or not.
     */
    private Observer<ButtonId> buttonIdObserver = new SimpleObserver<ButtonId>() {
        @Override
        public void onNext(ButtonId buttonId) {
            if (buttonId == ContactSelectionFragment.CONTACT_DETAILS) {
                displayFragment(PHONE_SELECTION);
            } else if (buttonId == PhoneSelectionFragment.PHONE_SELECTED) {
                // Reached after a phone is chosen for a gift. It relies on melodyData having been
                // set by an earlier melody click, marks it as a gift and reopens tone details
                // without details selected.
                melodyData.setGift(true);
                setMelodyData(melodyData, branch, false);
                displayFragment(TONE_DETAILS);
            } else if ((buttonId == MelodyViewHolder.FAVE_BUTTON
                    || buttonId == MelodyViewHolder.UNFAVE_BUTTON) && melodyData != null){
                switchFavSong.execute(addFavMelodySubscriber(), melodyData.getSong());
            } else if (buttonId == HeaderPresenter.FAVCHANNEL_BUTTON) {
                // Toggles the favourite state of the last opened channel or music box; nothing
                // happens if no catalogue entry has been clicked yet.
                if (mCatalogueData != null) {
                    switchFavChannel.execute(addFavChannelSubscriber(), mCatalogueData);
                }
            } else if (buttonId == ServicesFragment.REFUSE_ZG_BUTTON) {
                // The same refuse screen serves both services; the service type set just before
                // display decides which one it refuses.
                refuseFragment.setUnsubscribeType(ServiceType.ZAMENI_GOODOK);
                displayFragment(REFUSE_SERVICE);
            } else if (buttonId == ServicesFragment.REFUSE_PG_BUTTON) {
                refuseFragment.setUnsubscribeType(ServiceType.PERSONALNY_GOODOK);
                displayFragment(REFUSE_SERVICE);
            } else if (buttonId == ServicesFragment.SUBSCRIBE_ZG_BUTTON) {
                subscribeServiceFragment.setSubscribtionType(ServiceType.ZAMENI_GOODOK);
                displayFragment(SUBSCRIBE_SERVICE);
            } else if (buttonId == ServicesFragment.SUBSCRIBE_PG_BUTTON) {
                subscribeServiceFragment.setSubscribtionType(ServiceType.PERSONALNY_GOODOK);
                displayFragment(SUBSCRIBE_SERVICE);
            } else if (buttonId == FaqAbout.ABOUT_PG_BUTTON) {
                // The FAQ services screen is reused for both services, chosen by the "pg" or "zg"
                // key passed here.
                faqServicesFragment.setServicesType("pg");
                displayFragment(FAQ_SERVICES);
            } else if (buttonId == FaqAbout.ABOUT_ZG_BUTTON) {
                faqServicesFragment.setServicesType("zg");
                displayFragment(FAQ_SERVICES);
            } else if (buttonId == AlreadyRegisteredFragment.ALREADY_REGISTERED_PG) {
                alreadyRegistered.setServicesType(ServiceType.PERSONALNY_GOODOK);
                displayFragment(ALREADY_REGISTERED);
            } else if (buttonId == AlreadyRegisteredFragment.ALREADY_REGISTERED_ZG) {
                alreadyRegistered.setServicesType(ServiceType.ZAMENI_GOODOK);
                displayFragment(ALREADY_REGISTERED);
            }
            // Forwarded after local handling, so the external observer sees the id after any
            // screen switch triggered above.
            externalIdObserver.onNext(buttonId);
        }

    };
    /**
     * Supplied through the constructor and called for every button id reaching buttonIdObserver.
     */
    private Observer<ButtonId> externalIdObserver;
    /**
     * Filled by addSongObserver, both from onCreate and from outside; each is told which melody
     * started once playback succeeds.
     */
    private ArrayList<Observer<MelodyData>> songReadyToPlayObservers = new ArrayList<>();
    /**
     * Called each time a fragment is shown and adjusts shared state for it. A screen that
     * implements NamePhoneReceiver becomes the target of the contact pickers: all three contact
     * screens send the chosen name and phone to it and return to its id.
     */
    private Observer<Fragment> fragmentDisplayedObserver = new SimpleObserver<Fragment>() {
        @Override
        public void onNext(Fragment fragment) {
            FragmentId id = getId(fragment);
            if (fragment instanceof NamePhoneReceiver) {
                NamePhoneReceiver phoneReceiver = (NamePhoneReceiver)fragment;
                contactsFragment.setDisplayNamePhoneObserver(phoneReceiver.getDisplayNamePhoneObserver());
                contactSelectionFragment.setDisplayNamePhoneObserver(phoneReceiver.getDisplayNamePhoneObserver());
                phonesFragment.setDisplayNamePhoneObserver(phoneReceiver.getDisplayNamePhoneObserver());

                contactsFragment.setReturnToId(id);
                contactSelectionFragment.setReturnToId(id);
                phonesFragment.setReturnToId(id);
            }

            // When tone details are shown from a different tab than last time, their history is
            // trimmed to the last entry and the new tab is recorded. For example, opened in tab A
            // and later shown while tab B is current, it clears and stores B; a second display in
            // B keeps the history.
            if (fragment == toneDetailsFragment && tabWhenToneDetailsLastOpened != currentTab) {
                toneDetailsFragment.clearMelodyHistoryExceptLast();
                tabWhenToneDetailsLastOpened = currentTab;
            }


            // Each time the catalogue screen is displayed it is reset to its root tab.
            if (fragment == catalogFragment) {
                catalogFragment.setRootCatalogTab();
            }
        }
    };
    /**
     * Catalogue entry last clicked through channelClickObserver; read by the FAVCHANNEL branch and
     * by addFavChannelSubscriber.
     */
    private CatalogueData mCatalogueData;
    /**
     * Exposed through getTabChangeObserver; it only records the tab, and the tone details history
     * check uses it later.
     */
    private Observer<TabData> tabChangeObserver = new SimpleObserver<TabData>() {
        @Override
        public void onNext(TabData tabData) {
            currentTab = tabData;
        }
    };

    /**
     * The external observer receives every button id after local handling; the fragments are not
     * registered or wired until onCreate runs.
     */
    public ZgFragments(Observer<ButtonId> externalIdObserver) {
        this.externalIdObserver = externalIdObserver;
    }

    /**
     * Built with throwableObserver for errors. On success it refreshes the details only when the
     * refused item is a Song equal to the current melody's song, then notifies the melody so its
     * views update; refusing anything else leaves the screens as they are.
     */
    private Subscriber<Purchaseable> getRemoveSongSubscriber() {
        return new ThrowableSubscriber<Purchaseable>(throwableObserver) {
            @Override
            public void onNext(Purchaseable purchaseable) {
                if (purchaseable instanceof Song && melodyData.getSong().equals(purchaseable)) {
                    setMelodyData(melodyData, branch, false);
                    melodyData.notifyMelodyUpdated();
                }
            }
        };
    }

    /**
     * Sends the gift analytics event and opens the gifted screen once the gift use case reports
     * success; errors go through throwableObserver.
     */
    private Subscriber<Success> getMelodyGiftSubscriber() {
        return new ThrowableSubscriber<Success>(throwableObserver) {
            @Override
            public void onNext(Success success) {
                rbtApplication.sendGAEvent(R.string.ga_category_orders, R.string.ga_event_order_gift, R.string.ga_label_order_gift);
                displayFragment(TONE_GIFTED);
            }
        };
    }

    /**
     * Stores the favourite state returned by the toggle on the current melodyData, so the state
     * follows what the use case reports rather than the button that was pressed.
     */
    private Subscriber<Boolean> addFavMelodySubscriber() {
        return new ThrowableSubscriber<Boolean>(throwableObserver) {
            @Override
            public void onNext(Boolean faveState) {
                melodyData.setFavorite(faveState);
                Log.d("Song :", "favorite status switched");
            }
        };
    }

    /**
     * Same as addFavMelodySubscriber but for the current catalogue entry in mCatalogueData.
     */
    private Subscriber<Boolean> addFavChannelSubscriber() {
        return new ThrowableSubscriber<Boolean>(throwableObserver) {
            @Override
            public void onNext(Boolean faveState) {
                mCatalogueData.setFavorite(faveState);
                Log.d("Channel :", "favorite status switched");
            }
        };
    }

    /**
     * Unlike the ThrowableSubscriber paths, errors here go straight to the error screen without
     * the authorisation or timeout handling in throwableObserver. On success every song-ready
     * observer receives the current melodyData.
     */
    private Subscriber<Success> PlaySongSubscriber() {
        return new Subscriber<Success>() {
            @Override
            public void onCompleted() {

            }
            @Override
            public void onError(Throwable e) {
                errorFragment.setThrowable(e);
                displayFragment(ERROR);
            }
            @Override
            public void onNext(Success success) {
                for (Observer<MelodyData> observer : songReadyToPlayObservers) {
                    observer.onNext(melodyData);
                }
                Log.d("Playing :", success.toString());
            }
        };
    }

    /**
     * Errors go straight to the error screen, as in PlaySongSubscriber; success is only logged.
     */
    private Subscriber<Success> StopSongSubscriber() {
        return new Subscriber<Success>() {
            @Override
            public void onCompleted() {

            }
            @Override
            public void onError(Throwable e) {
                errorFragment.setThrowable(e);
                displayFragment(ERROR);
            }
            @Override
            public void onNext(Success success) {
                Log.d("Stoped :", success.toString());
            }
        };
    }

    /**
     * Registers every screen under its id, then connects screens to each other and to this class's
     * observers. It stores the context and reads the branch first, because later observers depend
     * on both.
     */
    public void onCreate(Context context) {
        this.context = context;
        branch = PreferenceProvider.getSelectedBranch(context);
        put(AUTHORIZATION, authorisation);
        put(REGISTER, registration);
        put(ALREADY_REGISTERED, alreadyRegistered);
        put(SMS_SUCCESS, smsSuccess);
        put(CHANNEL_INFO, musicChannelFragment);
        put(MUSICBOX_INFO, musicBoxFragment);
        put(MELODIES_CHANNEL, melodiesInChannelFragment);
        put(MELODIES_MUSICBOX, melodiesInMusicboxFragment);
        put(CATALOG, catalogFragment);
        put(CATALOG_MELODY, catalogMelodyFragment);
        put(SEARCH, melodySearchFragment);
        put(TONE_DETAILS, toneDetailsFragment);
        put(EULA, agreementFragment);
        put(CONTENT_ADDED, contentAddedFragment);
        put(TONE_GIFTED, toneGiftedFragment);
        put(CABINET, cabinetFragment);
        put(CONTACT_SELECTION, contactSelectionFragment);
        put(PHONE_SELECTION, phoneSelectionFragment);
        put(CONTACTS, contactsFragment);
        put(PHONES, phonesFragment);
        put(MY_MELODIES, myMelodiesFragment);
        put(MELODY_SETTINGS, melodySettingsFragment);
        put(ERROR, errorFragment);
        put(SETUPS, setupsFragment);
        put(SETUP, setupFragment);
        put(WHEN, whenFragment);
        put(TARGET, targetFragment);
        put(FAVORITES, favoritesFragment);
        put(SERVICES, servicesFragment);
        put(EDIT_GROUP, editGroupFragment);
        put(REFUSE_SERVICE, refuseFragment);
        put(SUBSCRIBE_SERVICE, subscribeServiceFragment);
        put(FAQ, faqFragment);
        put(FAQ_ABOUT, faqAbout);
        put(FAQ_SERVICES, faqServicesFragment);
        put(COPY_PHONE_SELECTION, copySetPhoneFragment);
        put(COPY_TONES, copyTonesFragment);
        put(GIFT_FRAGMENT, giftFragment);

        // Explicit wiring between specific screens follows; the interface-based loop at the end
        // covers wiring shared by many fragments.
        authorisation.setRegistrationModeObserver(registrationModeObserver);

        catalogFragment.setExternalButtonObserver(buttonIdObserver);
        catalogFragment.setChannelClickObserver(channelClickObserver);
        catalogFragment.setExternalSubcategoriesClickObserver(subcatalogsClickObserver);
        catalogFragment.setCatalogueClickObserver(catalogueDataClickObserver);
        catalogFragment.setSetuppableObserver(melodySettingsFragment.getSetuppableObserver());
        // Both the tone details and gift screens receive the phone chosen on the phone selection
        // screen.
        phoneSelectionFragment.sePhoneObserver(toneDetailsFragment.getPhoneAddedObserver());
        phoneSelectionFragment.sePhoneObserver(giftFragment.getPhoneAddedObserver());
        myMelodiesFragment.setChannelsObserver(channelClickObserver);
        myMelodiesFragment.setCatalogueClickObserver(catalogueDataClickObserver);
        setupsFragment.addSetupObserver(setupFragment.getSetupObserver());
        setupsFragment.addSetupObserver(whenFragment.getSetupObserver());
        setupsFragment.addSetupObserver(targetFragment.getSetupObserver());
        setupsFragment.addSetupObserver(editGroupFragment.getSetupObserver());
        whenFragment.setWhenObserver(setupFragment.getWhenObserver());
        targetFragment.setTargetObserver(setupFragment.getTargetObserver());
        melodySettingsFragment.addServiceTypeObserver(setupsFragment.getServiceTypeObserver());
        melodySettingsFragment.addServiceTypeObserver(servicesFragment.getServiceTypeObserver());
        refuseFragment.addServiceTypeObserver(servicesFragment.getServiceTypeObserver());
        subscribeServiceFragment.addServiceTypeObserver(servicesFragment.getServiceTypeObserver());
        targetFragment.setTargetGroupObserver(editGroupFragment.getTargetGroupObserver());
        targetFragment.setTargetGroupDeletedObserver(myMelodiesFragment.getTargetGroupDeletedObserver());
        editGroupFragment.setTargetGroupChangedObserver(myMelodiesFragment.getTargetGroupChangedObserver());
        editGroupFragment.setTargetGroupDeletedObserver(myMelodiesFragment.getTargetGroupDeletedObserver());
        targetFragment.setTargetGroupsObserver(editGroupFragment.getTargetGroupsObserver());
        // Purchases started on the tone details, gift, channel and music box screens are reported
        // to both the agreement and content added screens.
        toneDetailsFragment.addPurchaseableObserver(agreementFragment.getPurchaseableObserver());
        giftFragment.addPurchaseableObserver(agreementFragment.getPurchaseableObserver());
        melodiesInChannelFragment.addPurchaseableObserver(agreementFragment.getPurchaseableObserver());
        melodiesInMusicboxFragment.addPurchaseableObserver(agreementFragment.getPurchaseableObserver());
        registration.setPurchaseableObserver(agreementFragment.getPurchaseableObserver());
        toneDetailsFragment.addPurchaseableObserver(contentAddedFragment.getPurchaseableObserver());
        giftFragment.addPurchaseableObserver(contentAddedFragment.getPurchaseableObserver());
        melodiesInChannelFragment.addPurchaseableObserver(contentAddedFragment.getPurchaseableObserver());
        melodiesInMusicboxFragment.addPurchaseableObserver(contentAddedFragment.getPurchaseableObserver());
        favoritesFragment.setChannelsObserver(channelClickObserver);
        favoritesFragment.setCatalogueClickObserver(catalogueDataClickObserver);
        copyTonesFragment.setChannelsObserver(channelClickObserver);
        contactsFragment.setPhonesObserver(phonesFragment.getPhonesObserver());
        contactsFragment.setContactObserver(phonesFragment.getContactObserver());
        contactSelectionFragment.setPhonesObserver(phonesFragment.getPhonesObserver());
        contactSelectionFragment.setContactObserver(phonesFragment.getContactObserver());
        // Acceptance of the licence agreement is reported to the registration screen.
        agreementFragment.setLicenseAgreementObserver(registration.getLicenseAgreementObserver());

        addSongObserver(melodiesInChannelFragment.getMelodyReadyToPlayObserver());
        addAccountChangeObserver(catalogFragment.getAccountChangeObserver());
        copySetPhoneFragment.setCopyPhoneObservable(copyPhoneClickObserver);
        // Runs after all put calls. Each fragment is checked against each interface independently,
        // so one fragment can receive several of these observers.
        for (Fragment fragment : getFragments()) {
            if (fragment instanceof ButtonIdObservable) {
                ((ButtonIdObservable)fragment).setButtonIdObserver(buttonIdObserver);
            }
            if (fragment instanceof MelodyClickObservable) {
                ((MelodyClickObservable)fragment).setMelodyClickObserver(melodyClickObserver);
            }
            if (fragment instanceof ThrowableObservable) {
                ((ThrowableObservable)fragment).setThrowableObserver(throwableObserver);
            }
            if (fragment instanceof SetuppableObserver) {
                // Collected here and broadcast by the settings branches of melodyClickObserver and
                // catalogueDataClickObserver.
                setuppableObservers.add(((SetuppableObserver)fragment).getSetuppableObserver());
            }
            if (fragment instanceof MelodyReadyToPlay) {
                addSongObserver(((MelodyReadyToPlay)fragment).getMelodyReadyToPlayObserver());
            }
        }
    }
    /**
     * Must be called before any path that sends an analytics event, because rbtApplication is
     * otherwise null.
     */
    public void setRBTApplication(RBTApplication rbtApplication){
        this.rbtApplication = rbtApplication;
    }
    /**
     * Adds to the list notified by PlaySongSubscriber; the list is never cleared, so an observer
     * added twice is notified twice.
     */
    public void addSongObserver(Observer<MelodyData> observer) {
        songReadyToPlayObservers.add(observer);
    }

    /**
     * Stores the melody and prepares tone details, gift, phone selection and gifted screens for
     * it. Tone details and gift share one header and one SearchData for the song's artist in the
     * given branch, and both load through the search use case.
     */
    private void setMelodyData(MelodyData melodyData, String branch, boolean openAsDetailsSelected){
        this.melodyData = melodyData;

        SearchData searchData = SearchData.getSearchDataForArtist(melodyData.getSong(), branch);

        HeaderData headerData = HeaderData.getTrackHeader(melodyData);
        toneDetailsFragment.setHeaderData(headerData);
        toneDetailsFragment.setMelodyData(melodyData, openAsDetailsSelected);
        toneDetailsFragment.setUseCase(search);
        toneDetailsFragment.setSongsId(searchData);
        // A screen already on display is re-initialised so it shows the new melody at once; a
        // hidden one keeps the values set above.
        if (toneDetailsFragment.isVisible()) {
            toneDetailsFragment.initPresenters();
        }

        giftFragment.setHeaderData(headerData);
        giftFragment.setMelodyData(melodyData, openAsDetailsSelected);
        giftFragment.setUseCase(search);
        giftFragment.setSongsId(searchData);
        if (giftFragment.isVisible()) {
            giftFragment.initPresenters();
        }


        phoneSelectionFragment.setMelodyData(melodyData);
        // The gifted screen gets a header without a button, built separately from the tone details
        // header.
        HeaderData headerDataSimple = HeaderData.getTrackHeader(false, melodyData, HeaderPresenter.NO_BUTTON);
        toneGiftedFragment.setHeaderData(headerDataSimple);

    }

    /**
     * Injects this object's use case fields and the screens that need components; must run before
     * any use case is executed, because the fields start null.
     */
    public void inject(RBTComponent rbtComponent) {
        rbtComponent.inject(this);
        rbtComponent.inject(authorisation);
        rbtComponent.inject(registration);
        rbtComponent.inject(catalogFragment);
        rbtComponent.inject(melodySearchFragment);
        rbtComponent.inject(agreementFragment);
        rbtComponent.inject(melodiesInChannelFragment);
        rbtComponent.inject(melodiesInMusicboxFragment);
        rbtComponent.inject(myMelodiesFragment);
        rbtComponent.inject(toneDetailsFragment);
        rbtComponent.inject(giftFragment);
        rbtComponent.inject(cabinetFragment);
        rbtComponent.inject(whenFragment);
        rbtComponent.inject(targetFragment);
        rbtComponent.inject(setupsFragment);
        rbtComponent.inject(setupFragment);
        rbtComponent.inject(targetFragment);
        rbtComponent.inject(editGroupFragment);
        rbtComponent.inject(favoritesFragment);
        rbtComponent.inject(melodySettingsFragment);
        rbtComponent.inject(servicesFragment);
        rbtComponent.inject(refuseFragment);
        rbtComponent.inject(subscribeServiceFragment);
        rbtComponent.inject(copySetPhoneFragment);
        rbtComponent.inject(copyTonesFragment);
    }

    /**
     * Injects the two contact list screens from the contacts component.
     */
    public void inject(ContactsComponent contactsComponent) {
        contactsComponent.inject(contactsFragment);
        contactsComponent.inject(contactSelectionFragment);
    }

    /**
     * The observer is registered with both the authorisation and cabinet screens, so it hears
     * account changes reported by either.
     */
    public void addAccountChangeObserver(Observer<Void> observer) {
        authorisation.addAccountChangeObserver(observer);
        cabinetFragment.addAccountChangeObserver(observer);
    }

    /**
     * Callers feed tab changes here so the tone details history check in fragmentDisplayedObserver
     * compares against the right tab.
     */
    public Observer<TabData> getTabChangeObserver() {
        return tabChangeObserver;
    }

    public MusicCatalogFragment getMusicCatalogFragment() {
        return catalogFragment;
    }

    public CabinetFragment getCabinetFragment() {
        return cabinetFragment;
    }

    /**
     * Exposes the same melody row dispatcher that onCreate gives to MelodyClickObservable
     * fragments, so outside callers get identical handling.
     */
    public Observer<Pair<MelodyData, ButtonId>> getMelodyClickObserver() {
        return melodyClickObserver;
    }

    /**
     * Lets outside code route errors through the same authorisation, timeout and error screen
     * handling.
     */
    public Observer<Throwable> getThrowableObserver() {
        return throwableObserver;
    }

    /**
     * Callers report each shown fragment here so contact picker targets, tone details history and
     * the catalogue root tab are updated.
     */
    public Observer<Fragment> getFragmentDisplayedObserver() {
        return fragmentDisplayedObserver;
    }

}
