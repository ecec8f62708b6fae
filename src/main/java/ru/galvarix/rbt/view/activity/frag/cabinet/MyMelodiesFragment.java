/*
 * Shows the account's catalogue entries and songs as two tabbed lists, and loads each list only
 * when its tab is pressed. A tab press runs the matching injected interactor with a new
 * Subscriber. On success the result goes into an RVPreloaderPresenter and the loading flag is
 * cleared; on error the flag is cleared and the Throwable is forwarded to throwableObserver.
 * Clicks on items are relayed to observers set from outside through the setters. The host must set
 * those observers before events arrive, and must call setCatalogueClickObserver before onCreate,
 * because onCreate passes the field's value at that moment.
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
import ru.galvarix.domain.data.SetuppableUtil;
import ru.galvarix.domain.data.Song;
import ru.galvarix.domain.data.TargetGroup;
import ru.galvarix.domain.interactor.GetAccountCatalogueDatas;
import ru.galvarix.domain.interactor.GetAccountSongs;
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
import ru.galvarix.ui.fragments.ThrowableObservable;
import ru.galvarix.ui.view.TopTabsPresenter;
import ru.galvarix.ui.view.catalog.FooterRVPresenter;
import ru.galvarix.ui.view.catalog.RVPreloaderPresenter;
import ru.galvarix.ui.view.catalog.SimpleObserver;
import ru.galvarix.ui.view.melody.MelodyData;
import ru.galvarix.ui.view.melody.MelodyViewHolder;

import rx.Observer;
import rx.Subscriber;

public class MyMelodiesFragment extends Fragment implements StackFragment, ButtonIdObservable, MelodyClickObservable, ThrowableObservable, MelodyReadyToPlay {

    @Inject
    GetAccountSongs getAccountSongs;
    @Inject
    GetAccountCatalogueDatas getAccountCatalogueDatas;
    private RequestManager requestManager;
    /**
     * Column count handed to the catalogue list presenter.
     */
    private final int CHANNELS_COLUMNS = 2;
    /**
     * Each flag is true while a request for its tab is running, so repeated presses during a load
     * start no second request.
     */
    private boolean catalogsLoading, songsLoading;
    private View contentView;
    private Observer<FragmentId> fragmentIdObserver;
    private HeaderPresenter headerPresenter = new HeaderPresenter();
    private RVPreloaderPresenter<CatalogueData> channelPresenter;
    private MelodyPresenter melodyRVPresenter;
    private RVPreloaderPresenter<MelodyData> melodyPresenter;
    private Observer<Pair<CatalogueData, ButtonId>> channelsClickObserver;
    /**
     * Reads catalogueDataObserver at click time, so setChannelsObserver may be called any time
     * before the first catalogue item click.
     */
    private Observer<CatalogueData> channelClickObserver = new SimpleObserver<CatalogueData>() {
        @Override
        public void onNext(CatalogueData catalogueData) {
            catalogueDataObserver.onNext(catalogueData);
        }
    };
    private Observer<CatalogueData> catalogueDataObserver;

    /**
     * Forwards through the field at event time, so setMelodyClickObserver only has to run before
     * the first melody click.
     */
    private Observer<Pair<MelodyData, ButtonId>> melodyClickObserver = new SimpleObserver<Pair<MelodyData, ButtonId>>() {
        @Override
        public void onNext(Pair<MelodyData, ButtonId> pair) {
            externalMelodyClickObserver.onNext(pair);
        }
    };
    private Observer<Pair<MelodyData, ButtonId>> externalMelodyClickObserver;
    /**
     * Given to MelodyPresenter as its last-item listener; this fragment takes no action on those
     * events.
     */
    private Observer<Void> lastItemSetObserver = new SimpleObserver<Void>() {
        @Override
        public void onNext(Void aVoid) {
        }
    };
    private TopTabsPresenter tabsPresenter;
    private Observer<Integer> tabPressedObserver = new SimpleObserver<Integer>() {
        @Override
        public void onNext(Integer tabId) {
            // Tab 0 is the catalogue tab and tab 1 the songs tab, matching the order of buttonIds
            // and viewIds in onCreate; any other id is ignored.
            if (tabId == 0) {
                // Before injection the interactor is null, so the press does nothing and the flag
                // stays false, letting a later press retry.
                if (!catalogsLoading && getAccountCatalogueDatas != null) {
                    getAccountCatalogueDatas.execute(getCatalogDatasSubscriber());
                    catalogsLoading = true;
                }
            } else if (tabId == 1) {
                if (!songsLoading && getAccountSongs != null) {
                    getAccountSongs.execute(getSongsSubscriber());
                    songsLoading = true;
                }
            }
        }
    };
    /**
     * Index-aligned with channelsButtonsIds: the view R.id.action_settings on a catalogue item
     * reports MelodyViewHolder.SETTINGS_BUTTON.
     */
    private int[] channelsButtons = new int[]{R.id.action_settings};
    private ButtonId[] channelsButtonsIds = new ButtonId[]{MelodyViewHolder.SETTINGS_BUTTON};
    private Observer<Throwable> throwableObserver;
    /**
     * Handed out by getMelodyReadyToPlayObserver so other code can start playback of a given
     * melody in this fragment's melody list.
     */
    private Observer<MelodyData> melodyPlayingObserver = new SimpleObserver<MelodyData>() {
        @Override
        public void onNext(MelodyData nts) {
            if(melodyPresenter != null) {
                melodyRVPresenter.startPlaying(nts);
            }
        }
    };
    /**
     * Applies a group change in place to the items both lists hold now; it needs onCreate to have
     * built the presenters.
     */
    private Observer<TargetGroup> targetGroupChangedObserver = new SimpleObserver<TargetGroup>() {
        @Override
        public void onNext(TargetGroup targetGroup) {
            List<MelodyData> melodyDatas = melodyPresenter.getItems();
            List<CatalogueData> catalogueDatas = channelPresenter.getItems();
            SetuppableUtil.updateGroup(melodyDatas, targetGroup);
            SetuppableUtil.updateGroup(catalogueDatas, targetGroup);
        }
    };
    /**
     * Same as the change handler, but removes the group from the current melody and catalogue
     * items.
     */
    private Observer<TargetGroup> targetGroupDeletedObserver = new SimpleObserver<TargetGroup>() {
        @Override
        public void onNext(TargetGroup targetGroup) {
            List<MelodyData> melodyDatas = melodyPresenter.getItems();
            List<CatalogueData> catalogueDatas = channelPresenter.getItems();
            SetuppableUtil.deleteGroup(melodyDatas, targetGroup);
            SetuppableUtil.deleteGroup(catalogueDatas, targetGroup);
        }
    };

    public MyMelodiesFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenters are built only once per instance, so a repeat onCreate keeps the existing
        // presenters and the items they hold.
        if (channelPresenter == null) {
            Activity activity = getActivity();
            // The Glide request manager is tied to the activity and loads every catalogue cover
            // image in setDataToView.
            requestManager = Glide.with(activity);
            FooterRVPresenter<CatalogueData> channelRVPresenter = new FooterRVPresenter<CatalogueData>(R.layout.catalog_item, R.layout.melody_footer, channelClickObserver, activity, CHANNELS_COLUMNS) {
                @Override
                public void setDataToView(View v, CatalogueData catalogueData) {
                    ImageView category = (ImageView) v.findViewById(R.id.category_pic);
                    TextView name = (TextView) v.findViewById(R.id.category_name);

                    requestManager.load(catalogueData.getCoverImgUrl()).into(category);
                    name.setText(catalogueData.getName());
                }
            };
            // Sub-button clicks on catalogue items go straight to channelsClickObserver as it
            // stands now, so a later setCatalogueClickObserver does not reach this presenter.
            channelRVPresenter.setSubButtons(channelsButtons, channelsButtonsIds);
            channelRVPresenter.setSubButtonObserver(channelsClickObserver);
            // Wraps the list with its loading and no-content view ids, so each list has a list
            // state, a loading state and an empty state.
            channelPresenter = new RVPreloaderPresenter<>(channelRVPresenter, R.id.rv_channels, R.id.loading_channels, R.id.no_content_channels);

            // melodyRVPresenter is kept apart from its preloader wrapper because playback calls
            // (startPlaying, stopPlaying) go through it directly.
            melodyRVPresenter = new MelodyPresenter(activity, lastItemSetObserver);
            melodyPresenter = new RVPreloaderPresenter<>(melodyRVPresenter, R.id.rv_melodies, R.id.loading_melodies, R.id.no_content_melodies);
            melodyRVPresenter.setItemClickObserver(melodyClickObserver);

            int[] buttonIds = new int[]{R.id.btn_channels, R.id.btn_melodies};
            int[] viewIds = new int[]{R.id.channels, R.id.melodies};
            // Button and view ids pair by index, so tab 0 toggles R.id.channels and tab 1 toggles
            // R.id.melodies.
            tabsPresenter = new TopTabsPresenter(buttonIds, viewIds, 1);
            tabsPresenter.setTabPressedObserver(tabPressedObserver);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Relies on onCreate having built every presenter; each presenter is attached to its own
        // subtree of the inflated layout.
        contentView = inflater.inflate(R.layout.my_melodies, container, false);

        String title = getString(R.string.cabinet_my_melodies);
        HeaderData headerData = HeaderData.getTitleHeader(true, title, HeaderPresenter.NO_BUTTON);
        headerPresenter.setHeaderData(headerData);
        headerPresenter.setView((ViewGroup) contentView.findViewById(R.id.header));
        channelPresenter.setView((ViewGroup) contentView.findViewById(R.id.channels));
        melodyPresenter.setView((ViewGroup) contentView.findViewById(R.id.melodies));
        // The tabs presenter gets the whole layout because it looks up both tab buttons and both
        // content views by id.
        tabsPresenter.setView((ViewGroup) contentView);
        return contentView;
    }

    /**
     * A new subscriber is made for each request; throwableObserver must be set before an error
     * arrives, or onError fails on null.
     */
    private Subscriber<List<Song>> getSongsSubscriber() {
        return new Subscriber<List<Song>>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                Log.e("ZG", "account songs error: " + e.getMessage());
                songsLoading = false;
                throwableObserver.onNext(e);
            }

            @Override
            public void onNext(List<Song> songs) {
                // Songs are converted to MelodyData before display; the list replaces whatever the
                // melody list held before.
                List<MelodyData> melodyDatas = MelodyData.fromSongs(songs, false);
                melodyPresenter.setItems(melodyDatas);
                songsLoading = false;
            }
        };
    }

    /**
     * The catalogue counterpart of getSongsSubscriber: the result replaces the catalogue list, and
     * an error clears the flag so the tab can be pressed again.
     */
    private Subscriber<List<CatalogueData>> getCatalogDatasSubscriber() {
        return new Subscriber<List<CatalogueData>>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                Log.d("ZG", "account catalogs error: " + e.getMessage());
                catalogsLoading = false;
                throwableObserver.onNext(e);
            }

            @Override
            public void onNext(List<CatalogueData> catalogueDatas) {
                channelPresenter.setItems(catalogueDatas);
                catalogsLoading = false;
            }
        };
    }

    /**
     * Hiding the fragment stops any melody playing in its list; the null check covers calls that
     * arrive before onCreate has built the presenter.
     */
    @Override
    public void setUserVisibleHint(boolean isFragmentVisible) {
        super.setUserVisibleHint(isFragmentVisible);
        if (!isFragmentVisible && melodyRVPresenter != null) {
            melodyRVPresenter.getMelodyAdapter().stopPlaying();
        }
    }

    @Override
    public boolean addToBackStack() {
        return true;
    }

    @Override
    public void setFragmentIdObserver(Observer<FragmentId> idFragmentObserver) {
        this.fragmentIdObserver = idFragmentObserver;
    }

    /**
     * Header button clicks go directly to the host's observer; this fragment does not handle them
     * itself.
     */
    @Override
    public void setButtonIdObserver(Observer<ButtonId> buttonIdObserver) {
        headerPresenter.setButtonClickObserver(buttonIdObserver);
    }

    @Override
    public void setMelodyClickObserver(Observer<Pair<MelodyData, ButtonId>> externalMelodyClickObserver) {
        this.externalMelodyClickObserver = externalMelodyClickObserver;
    }

    /**
     * Must run before onCreate, because the presenter built there keeps the value this field held
     * at that moment.
     */
    public void setCatalogueClickObserver(Observer<Pair<CatalogueData, ButtonId>> clickObserver) {
        channelsClickObserver = clickObserver;
    }

    public void setChannelsObserver(Observer<CatalogueData> channelsObserver) {
        this.catalogueDataObserver = channelsObserver;
    }

    public Observer<TargetGroup> getTargetGroupChangedObserver() {
        return targetGroupChangedObserver;
    }

    public Observer<TargetGroup> getTargetGroupDeletedObserver() {
        return targetGroupDeletedObserver;
    }

    @Override
    public void setThrowableObserver(Observer<Throwable> throwableObserver) {
        this.throwableObserver = throwableObserver;
    }

    @Override
    public Observer<MelodyData> getMelodyReadyToPlayObserver() {
        return melodyPlayingObserver;
    }
}
