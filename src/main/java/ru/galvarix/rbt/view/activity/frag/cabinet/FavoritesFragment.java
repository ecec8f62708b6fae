/*
 * Shows the user's favorite channels and favorite melodies on two tabs of one screen. Each list
 * loads only when its tab is pressed, and user clicks are passed on to observers set by the host.
 * onCreate builds the presenters once and wires channel and melody item clicks to internal
 * observers; onCreateView then binds those presenters and the header to the inflated layout. A tab
 * press starts the matching interactor with a fresh subscriber, and a loading flag per list blocks
 * a second request until the first answers with data or an error. Host observers must be set
 * before clicks arrive, because the internal observers call them directly.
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

import ru.galvarix.data.datastore.PreferenceProvider;
import ru.galvarix.domain.data.Account;
import ru.galvarix.domain.data.CatalogueData;
import ru.galvarix.domain.data.Song;
import ru.galvarix.domain.interactor.GetAnonymousFavSongsList;
import ru.galvarix.domain.interactor.GetFavoriteChannelsList;
import ru.galvarix.domain.interactor.GetFavoriteSongsList;
import ru.galvarix.rbt.R;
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

/**
 * Through these interfaces a host can stack the fragment, receive its button and melody click
 * events, and push a melody to start playing.
 */
public class FavoritesFragment extends Fragment implements
        StackFragment, ButtonIdObservable, MelodyClickObservable, MelodyReadyToPlay {

    /**
     * These fields are package-private so the members injector in the same package can assign
     * them, and they must be filled before any tab is pressed.
     */
    @Inject
    GetFavoriteSongsList favoriteSongsList;
    @Inject
    GetAnonymousFavSongsList favoriteAnonSongsList;
    @Inject
    GetFavoriteChannelsList favoriteChannelsList;

    /**
     * Column count passed to the channel list presenter as a grid width.
     */
    private final int CHANNELS_COLUMNS = 2;
    private final HeaderPresenter headerPresenter = new HeaderPresenter();

    private RVPreloaderPresenter<MelodyData> melodyPresenter;
    private RVPreloaderPresenter<CatalogueData> channelPresenter;
    private MelodyPresenter melodyRVPresenter;

    /**
     * Channel item clicks are passed to catalogueDataObserver, which is read at click time, so
     * setChannelsObserver only needs to run before the first click.
     */
    private Observer<CatalogueData> channelClickObserver = new SimpleObserver<CatalogueData>() {
        @Override
        public void onNext(CatalogueData catalogueData) {
            catalogueDataObserver.onNext(catalogueData);
        }
    };
    private Observer<Pair<MelodyData, ButtonId>> melodyClickObserver
            = new SimpleObserver<Pair<MelodyData, ButtonId>>() {
        @Override
        public void onNext(Pair<MelodyData, ButtonId> melodyDataButtonIdPair) {
            // Fave or unfave on a melody removes it from the cached list (List.remove uses equals)
            // and redraws, so a melody toggled here drops out of the favorites view; every click,
            // toggle or not, then goes on to the host.
            if(melodyDataButtonIdPair.second == MelodyViewHolder.FAVE_BUTTON ||
                    melodyDataButtonIdPair.second == MelodyViewHolder.UNFAVE_BUTTON){
                melodyDatas.remove(melodyDataButtonIdPair.first);
                melodyPresenter.setItems(melodyDatas);
            }
            externalMelodyClickObserver.onNext(melodyDataButtonIdPair);
        }
    };
    /**
     * The last-item signal from MelodyPresenter is ignored on this screen.
     */
    private Observer<Void> lastItemSetObserver = new SimpleObserver<Void>() {
        @Override
        public void onNext(Void aVoid) {
        }
    };

    /**
     * Each flag is set when its request starts and cleared in its subscriber's onNext or onError;
     * onCompleted leaves it untouched.
     */
    private boolean catalogsLoading;
    private boolean songsLoading;

    private Observer<FragmentId> fragmentIdObserver;
    private Observer<ButtonId> externalButtonIdObserver;
    private Observer<Pair<MelodyData, ButtonId>> externalMelodyClickObserver;
    private Observer<CatalogueData> catalogueDataObserver;
    private Observer<Pair<CatalogueData, ButtonId>> channelsClickObserver;

    private TopTabsPresenter tabsPresenter;
    private Observer<Integer> tabPressedObserver = new SimpleObserver<Integer>() {
        @Override
        public void onNext(Integer integer) {
            // Index 0 is channels and 1 is melodies, matching the order of buttonsIds in onCreate;
            // pressing the melodies tab twice quickly starts one request, since songsLoading stays
            // true until the subscriber answers.
            if (integer == 0) {
                if(!catalogsLoading) {
                    favoriteChannelsList.execute(getSubscriberFavoriteChannels());
                    catalogsLoading = true;
                }
            } else if (integer == 1 && !songsLoading) {
                // The stored account decides the interactor: a value equal to Account.NO_ACCOUNT
                // uses the anonymous favorites list; any other account uses the account one.
                if(PreferenceProvider.getAccount(getActivity()).equals(Account.NO_ACCOUNT)) {
                    favoriteAnonSongsList.execute(getSubscriberFavoriteSongs());
                } else {
                    favoriteSongsList.execute(getSubscriberFavoriteSongs());
                }
                songsLoading = true;
            }
        }
    };

    private RequestManager requestManager;
    private List<MelodyData> melodyDatas;
    private View contentView;

    /**
     * Parallel arrays: a click on the view id at index i is reported as the ButtonId at index i.
     */
    private int[] channelsButtons = new int[]{R.id.action_settings};
    private ButtonId[] channelsButtonsIds = new ButtonId[]{MelodyViewHolder.SETTINGS_BUTTON};
    /**
     * The host pushes a melody here to start playback in the melody list presenter.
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
        // If onCreate runs again on the same instance, the presenters already built, with their
        // items and observers, are kept instead of rebuilt.
        if(channelPresenter == null){
            final Activity activity = getActivity();
            // Glide request manager tied to the activity; setDataToView reuses it for every
            // channel cover.
            requestManager = Glide.with(activity);
            FooterRVPresenter<CatalogueData> channelRVPresenter = new FooterRVPresenter<CatalogueData>(R.layout.catalog_item,
                    R.layout.melody_footer, channelClickObserver, activity, CHANNELS_COLUMNS) {
                @Override
                public void setDataToView(View view, CatalogueData catalogueData) {
                    ImageView image = (ImageView) view.findViewById(R.id.category_pic);
                    TextView textView = (TextView) view.findViewById(R.id.category_name);
                    View settingsBtn = view.findViewById(R.id.action_settings);
                    // The settings sub-button is shown only for purchased channels, so only they
                    // can report SETTINGS_BUTTON.
                    settingsBtn.setVisibility(catalogueData.isPurchased() ? View.VISIBLE : View.GONE);
                    requestManager.load(catalogueData.getCoverImgUrl()).into(image);
                    textView.setText(catalogueData.getName());
                }
            };
            channelRVPresenter.setSubButtons(channelsButtons, channelsButtonsIds);
            // This passes the current value of channelsClickObserver, so setCatalogueClickObserver
            // must run before onCreate; a later call only changes the field.
            channelRVPresenter.setSubButtonObserver(channelsClickObserver);
            channelPresenter = new RVPreloaderPresenter<>(channelRVPresenter,
                    R.id.rv_channels, R.id.loading_channels, R.id.no_content_channels);

            melodyRVPresenter = new MelodyPresenter(activity, lastItemSetObserver);
            // The wrapper pairs the list adapter with the ids of its list, loading and empty views
            // inside the container set in onCreateView.
            melodyPresenter = new RVPreloaderPresenter<>(melodyRVPresenter,
                    R.id.rv_melodies, R.id.loading_melodies, R.id.no_content_melodies);
            melodyRVPresenter.setItemClickObserver(melodyClickObserver);

            int[] buttonsIds = new int[]{R.id.btn_channels, R.id.btn_melodies};
            int[] viewIds = new int[]{R.id.channels, R.id.melodies};
            // Tab buttons and content views pair by index, so the first button shows the channels
            // view.
            tabsPresenter = new TopTabsPresenter(buttonsIds, viewIds, 1);
            tabsPresenter.setTabPressedObserver(tabPressedObserver);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflaterL, ViewGroup container, Bundle savedInstanceState) {
        // onCreateView can run again after the view is destroyed; each run hands the same
        // presenters the newly inflated views.
        contentView = inflaterL.inflate(R.layout.my_melodies, container, false);
        String title = getString(R.string.cabinet_favorites);
        // Header shows the favorites title and no action button.
        HeaderData headerData = HeaderData.getTitleHeader(true, title, HeaderPresenter.NO_BUTTON);
        headerPresenter.setHeaderData(headerData);
        headerPresenter.setView((ViewGroup) contentView.findViewById(R.id.header));
        channelPresenter.setView((ViewGroup) contentView.findViewById(R.id.channels));
        melodyPresenter.setView((ViewGroup) contentView.findViewById(R.id.melodies));
        tabsPresenter.setView((ViewGroup) contentView);
        return contentView;
    }

    /**
     * A new subscriber is built for each request, so a finished one is never reused.
     */
    private Subscriber<List<Song>> getSubscriberFavoriteSongs(){
        return new Subscriber<List<Song>>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                Log.e("ZG", "account songs error: " + e.getMessage());
                songsLoading = false;
            }

            @Override
            public void onNext(List<Song> songs) {
                // The list is kept in melodyDatas so the fave/unfave handler edits the very list
                // the presenter was given.
                melodyDatas = MelodyData.fromSongs(songs);
                melodyPresenter.setItems(melodyDatas);
                songsLoading = false;
            }
        };
    }

    private Subscriber<List<CatalogueData>> getSubscriberFavoriteChannels(){
        return new Subscriber<List<CatalogueData>>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                Log.d("ZG", "account catalogs error: " + e.getMessage());
                catalogsLoading = false;
            }

            @Override
            public void onNext(List<CatalogueData> catalogueData) {
                // Channels are not cached in the fragment; the presenter holds the only copy.
                channelPresenter.setItems(catalogueData);
                catalogsLoading = false;
            }
        };
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Stops playback when the page is hidden. Android can call this before onCreate, while
        // melodyRVPresenter is still null; nothing plays then.
        if (!isVisibleToUser && melodyRVPresenter != null) {
            melodyRVPresenter.getMelodyAdapter().stopPlaying();
        }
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
    public void setButtonIdObserver(Observer<ButtonId> observer) {
        externalButtonIdObserver = observer;
        // The header gets the internal buttonIdObserver, not the host's, so fave and unfave can be
        // remapped; that field is set during construction, so it is already non-null here.
        headerPresenter.setButtonClickObserver(buttonIdObserver);
    }

    // Header fave/unfave clicks are passed on as a channel fave click.
    private Observer<ButtonId> buttonIdObserver = new SimpleObserver<ButtonId>() {
        @Override
        public void onNext(ButtonId buttonId) {
            if (buttonId == HeaderPresenter.FAVE_BUTTON || buttonId == HeaderPresenter.UNFAVE_BUTTON) {
                externalButtonIdObserver.onNext(HeaderPresenter.FAVCHANNEL_BUTTON);
            } else {
                externalButtonIdObserver.onNext(buttonId);
            }
        }
    };

    @Override
    public void setMelodyClickObserver(Observer<Pair<MelodyData, ButtonId>> observer) {
        externalMelodyClickObserver = observer;
    }

    /**
     * Read only in onCreate, so calling this after onCreate has no effect on sub-button clicks.
     */
    public void setCatalogueClickObserver(Observer<Pair<CatalogueData, ButtonId>> observer) {
        channelsClickObserver = observer;
    }

    public void setChannelsObserver(Observer<CatalogueData> observer){
        this.catalogueDataObserver = observer;
    }

    @Override
    public Observer<MelodyData> getMelodyReadyToPlayObserver() {
        return melodyPlayingObserver;
    }
}
