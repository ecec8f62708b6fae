/*
 * Shows a friend's channels and melodies in two tabs and loads each list for the phone number
 * given through setFriendPhone. onCreate builds the list and tab presenters once, onCreateView
 * binds them to the inflated layout, and onResume resets both lists to their loading state and
 * starts the load for the pressed tab. Each load runs through an injected interactor with a fresh
 * subscriber that fills the list or shows the no-content state. The catalogsLoading and
 * songsLoading flags keep a second request for the same tab from starting until the first one
 * answers. Clicks go out to observers the host sets through the setter methods.
 */
package ru.galvarix.rbt.view.activity.frag.cabinet;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import java.util.List;

import javax.inject.Inject;

import ru.galvarix.domain.data.CatalogueData;
import ru.galvarix.domain.data.Song;
import ru.galvarix.domain.interactor.GetOtherBoxes;
import ru.galvarix.domain.interactor.GetOtherTones;
import ru.galvarix.rbt.R;
import ru.galvarix.rbt.RBTApplication;
import ru.galvarix.rbt.view.activity.MelodyClickObservable;
import ru.galvarix.rbt.view.activity.presenter.HeaderData;
import ru.galvarix.rbt.view.activity.presenter.HeaderPresenter;
import ru.galvarix.rbt.view.activity.presenter.MelodyPresenter;
import ru.galvarix.ui.button.ButtonId;
import ru.galvarix.ui.fragments.ButtonIdObservable;
import ru.galvarix.ui.fragments.FragmentId;
import ru.galvarix.ui.fragments.MelodyReadyToPlay;
import ru.galvarix.ui.fragments.StackFragment;
import ru.galvarix.ui.view.TopTabsPresenter;
import ru.galvarix.ui.view.catalog.FooterRVPresenter;
import ru.galvarix.ui.view.catalog.RVPreloaderPresenter;
import ru.galvarix.ui.view.catalog.SimpleObserver;
import ru.galvarix.ui.view.melody.MelodyData;
import ru.galvarix.ui.view.melody.MelodyViewHolder;

import rx.Observer;
import rx.Subscriber;

public class CopyTonesFragment extends Fragment implements StackFragment, ButtonIdObservable, MelodyClickObservable,
        MelodyReadyToPlay {
    private final int CHANNELS_COLUMNS = 2;

    @Inject
    GetOtherTones friendsSongsList;
    @Inject
    GetOtherBoxes friendsChannelsList;
    private RequestManager requestManager;
    private View contentView;

    private RVPreloaderPresenter<MelodyData> melodyPresenter;
    private List<MelodyData> melodyDatas;

    private HeaderPresenter headerPresenter = new HeaderPresenter();
    private TopTabsPresenter tabsPresenter;
    private MelodyPresenter melodyRVPresenter;
    private FooterRVPresenter<CatalogueData> channelRVPresenter;
    private RVPreloaderPresenter<CatalogueData> channelPresenter;

    private Observer<FragmentId> fragmentIdObserver;
    private Observer<CatalogueData> catalogueDataObserver;
    private Observer<Pair<CatalogueData,ButtonId>> channelsClickObserver;
    private Observer<Pair<MelodyData, ButtonId>> externalMelodyClickObserver;

    /**
     * Forwards a tapped channel to the observer from setChannelsObserver, so that setter has to
     * run before the first tap; catalogueDataObserver starts out null.
     */
    private Observer<CatalogueData> channelClickObserver = new SimpleObserver<CatalogueData>(){
        @Override
        public void onNext(CatalogueData catalogueData) {
            catalogueDataObserver.onNext(catalogueData);
        }
    };
    /**
     * Handles every melody row button. A favourite or unfavourite tap hands the stored melodyDatas
     * list to the presenter again. A buy tap also sends an analytics event. In all cases the pair
     * goes on to the observer from setMelodyClickObserver.
     */
    private Observer<Pair<MelodyData, ButtonId>> melodyClickObserver =new SimpleObserver<Pair<MelodyData, ButtonId>>(){
        @Override
        public void onNext(Pair<MelodyData, ButtonId> pair) {
            if(pair.second == MelodyViewHolder.FAVE_BUTTON || pair.second == MelodyViewHolder.UNFAVE_BUTTON){
                //noinspection unchecked
                melodyPresenter.setItems(melodyDatas);
            }
            if(pair.second == MelodyViewHolder.BUY_BUTTON) {
                rbtApplication.sendGAEvent(R.string.ga_category_orders, R.string.ga_event_order_copy,
                        R.string.ga_label_order_copy);
            }
            externalMelodyClickObserver.onNext(pair);
        }
    };
    private Observer<Void> lastItemSetObserver = new SimpleObserver<Void>(){
        @Override
        public void onNext(Void aVoid) {
        }
    };
    /**
     * Index 0 is the channels tab and index 1 the melodies tab, matching the order of the button
     * arrays in onCreate. It repeats the logic of updateTones, so tapping a tab whose load is
     * still running starts nothing.
     */
    private Observer<Integer> tabPressedObserver = new SimpleObserver<Integer>(){
        @Override
        public void onNext(Integer integer) {
            if(integer == 0) {
                if (!catalogsLoading) {
                    friendsChannelsList.execute(getSubscriberFriendChannels(), phone);
                    catalogsLoading = true;
                }
            } else if(integer == 1) {
                if (!songsLoading) {
                    friendsSongsList.execute(getSubscriberFriendSongs(), phone);
                    songsLoading = true;
                }
            }
        }
    };
    private RBTApplication rbtApplication;
    private String phone;
    /**
     * Set when a request for that tab starts and cleared only in the subscriber's onNext or
     * onError, so requests for the same tab never overlap.
     */
    private boolean catalogsLoading;
    private boolean songsLoading;
    /**
     * Parallel arrays: a tap on the view at each index of channelsButtons is reported with the
     * ButtonId at the same index of channelsButtonsIds.
     */
    private int[] channelsButtons = {R.id.action_settings};
    private ButtonId[] channelsButtonsIds = {MelodyViewHolder.SETTINGS_BUTTON};
    /**
     * Handed to the host through getMelodyReadyToPlayObserver; each melody it receives is passed
     * to the melody list presenter to start playing.
     */
    private Observer<MelodyData> melodyPlayingObserver = new SimpleObserver<MelodyData>() {
        @Override
        public void onNext(MelodyData melodyData) {
            if(melodyPresenter != null) {
                melodyRVPresenter.startPlaying(melodyData);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenters are built only on the first onCreate of this instance, so a later
        // onCreate on the same object keeps the existing presenters and their listeners.
        if(channelPresenter == null){
            Activity activity = getActivity();

            requestManager = Glide.with(activity);
            channelRVPresenter = new FooterRVPresenter<CatalogueData>(R.layout.catalog_item, R.layout.melody_footer,
                    channelClickObserver, activity, CHANNELS_COLUMNS) {
                // Binds one catalogue tile: the settings button shows only for purchased
                // catalogues, and Glide loads the cover URL into the picture view.
                @Override
                public void setDataToView(View v, CatalogueData cd) {
                    ImageView imgView = (ImageView) v.findViewById(R.id.category_pic);
                    TextView name = (TextView) v.findViewById(R.id.category_name);
                    View settings = v.findViewById(R.id.action_settings);
                    settings.setVisibility(cd.isPurchased()?View.VISIBLE:View.GONE);

                    requestManager.load(cd.getCoverImgUrl()).into(imgView);
                    name.setText(cd.getName());
                }
            };
            channelRVPresenter.setSubButtons(channelsButtons, channelsButtonsIds);
            // The presenter receives whatever channelsClickObserver holds at this moment, so
            // setCatalogueClickObserver must be called before onCreate for settings taps to reach
            // the host.
            channelRVPresenter.setSubButtonObserver(channelsClickObserver);
            channelPresenter = new RVPreloaderPresenter<>(channelRVPresenter,
                    R.id.rv_channels, R.id.loading_channels, R.id.no_content_channels);

            melodyRVPresenter = new MelodyPresenter(activity, lastItemSetObserver);
            melodyPresenter = new RVPreloaderPresenter<>(melodyRVPresenter,
                    R.id.rv_melodies, R.id.loading_melodies, R.id.no_content_melodies);
            melodyRVPresenter.setItemClickObserver(melodyClickObserver);

            int[] buttonIds = {R.id.btn_channels, R.id.btn_melodies};
            int[] viewIds = {R.id.channels, R.id.melodies};
            // Tab buttons and their content views pair by index, and the last argument makes the
            // channels tab the one pressed at start.
            tabsPresenter = new TopTabsPresenter(buttonIds, viewIds, 0);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // On each resume the channel items are cleared and both lists return to their preloading
        // state, but only the pressed tab is reloaded; the other tab loads when it is tapped.
        channelRVPresenter.clear();
        channelPresenter.setPreloadState();
        melodyPresenter.setPreloadState();
        tabsPresenter.setTabPressedObserver(tabPressedObserver);
        updateTones(tabsPresenter.getPressedId());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.my_melodies, container, false);

        String title = getString(R.string.copy_phone_title);
        HeaderData headerData = HeaderData.getTitleHeader(true, title, HeaderPresenter.NO_BUTTON);
        headerPresenter.setHeaderData(headerData);
        headerPresenter.setView((ViewGroup) contentView.findViewById(R.id.header));

        // The presenters find their list, loading and no-content views inside these containers by
        // the ids given in onCreate.
        channelPresenter.setView((ViewGroup) contentView.findViewById(R.id.channels));
        melodyPresenter.setView((ViewGroup) contentView.findViewById(R.id.melodies));

        tabsPresenter.setView((ViewGroup) contentView);

        // Set here, so setUserVisibleHint(true) before onCreateView sends no page-view event.
        rbtApplication = (RBTApplication) getActivity().getApplication();

        return contentView;
    }

    /**
     * Creates a new subscriber for each request. onNext converts the songs to MelodyData, keeps
     * them in melodyDatas for later favourite refreshes and shows them. onError shows the
     * no-content state. Both reset songsLoading so the tab can load again.
     */
    private Subscriber<List<Song>> getSubscriberFriendSongs() {
        return new Subscriber<List<Song>>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                Log.e("ZG", "account songs error: "+e.getMessage());
                melodyPresenter.setNoContentState();
                songsLoading = false;
            }

            @Override
            public void onNext(List<Song> songs) {
                melodyDatas = MelodyData.fromSongs(songs);
                melodyPresenter.setItems(melodyDatas);
                songsLoading = false;
            }
        };
    }

    /**
     * Same pattern for the channels tab: the list goes straight to the channel presenter, and
     * either outcome clears catalogsLoading.
     */
    private Subscriber<List<CatalogueData>> getSubscriberFriendChannels() {
        return new Subscriber<List<CatalogueData>>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                Log.d("ZG", "account catalogs error: "+e.getMessage());
                channelPresenter.setNoContentState();
                catalogsLoading = false;
            }

            @Override
            public void onNext(List<CatalogueData> catalogueDatas) {
                channelPresenter.setItems(catalogueDatas);
                catalogsLoading = false;
            }
        };
    }

    /**
     * Starts the load for tab 0 (channels) or tab 1 (melodies) unless one is already running; any
     * other index does nothing. The phone from setFriendPhone is passed to the interactor as its
     * parameter.
     */
    private void updateTones(int loadTab){
        if (loadTab == 0) {
            if(!catalogsLoading) {
                friendsChannelsList.execute(getSubscriberFriendChannels(), phone);
                catalogsLoading = true;
            }
        }else if(loadTab == 1){
            if(!songsLoading) {
                friendsSongsList.execute(getSubscriberFriendSongs(), phone);
                songsLoading = true;
            }
        }
    }

    /**
     * Hiding the page stops any melody that is playing, and showing it sends a navigation
     * analytics event. The null checks cover calls that arrive before onCreate or onCreateView has
     * set these fields.
     */
    @Override public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if(!isVisibleToUser) {
            if(melodyRVPresenter != null) {
                melodyRVPresenter.getMelodyAdapter().stopPlaying();
            }
        }else if(rbtApplication != null) {
            rbtApplication.sendGAEvent(R.string.ga_category_navi, R.string.ga_event_copy_page,
                    R.string.ga_label_copy_page);
        }
    }

    @Override
    public boolean addToBackStack() {
        return false;
    }

    @Override
    public void setFragmentIdObserver(Observer<FragmentId> observer) {
        fragmentIdObserver = observer;
    }

    /**
     * Header button clicks go to the given observer through the header presenter.
     */
    @Override
    public void setButtonIdObserver(Observer<ButtonId> observer) {
        headerPresenter.setButtonClickObserver(observer);
    }

    @Override
    public void setMelodyClickObserver(Observer<Pair<MelodyData, ButtonId>> observer) {
        externalMelodyClickObserver = observer;
    }

    public void setCatalogueClickObserver(Observer<Pair<CatalogueData, ButtonId>> observer) {
        channelsClickObserver = observer;
    }

    public void setChannelsObserver(Observer<CatalogueData> observer) {
        catalogueDataObserver = observer;
    }

    /**
     * Must be set before the first load in onResume, since both interactors receive this value.
     */
    public void setFriendPhone(String phone) {
        this.phone = phone;
    }

    @Override
    public Observer<MelodyData> getMelodyReadyToPlayObserver() {
        return melodyPlayingObserver;
    }
}
