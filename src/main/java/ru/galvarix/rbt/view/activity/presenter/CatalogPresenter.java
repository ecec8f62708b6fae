/*
 * Drives the four-tab catalogue screen: channels, music boxes, melodies and melody subcategories.
 * The constructor builds one list presenter per tab and a TopTabsPresenter. setView then binds
 * each list presenter to its RecyclerView and preloader. setView must run before reloadData, tab
 * presses or any data or click callback, because those use the view fields it fills. The arrays
 * presenters, preloaders, whiteButtonIds, headerIds and viewIds share one order, indexed by the
 * MUSIC_* constants. Clicking a melody switches to the subcategories tab and loads that melody's
 * children through CatalogChildMelodies.
 */
package ru.galvarix.rbt.view.activity.presenter;

import android.content.Context;
import android.support.v4.util.Pair;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.RequestManager;

import java.util.List;

import ru.galvarix.domain.data.CatalogueData;
import ru.galvarix.domain.data.Melody;
import ru.galvarix.domain.interactor.CatalogChildMelodies;
import ru.galvarix.domain.interactor.CatalogMelodies;
import ru.galvarix.domain.interactor.GetChannelsData;
import ru.galvarix.domain.interactor.GetMusicBoxesData;
import ru.galvarix.rbt.R;
import ru.galvarix.ui.button.ButtonId;
import ru.galvarix.ui.fragments.Clearable;
import ru.galvarix.ui.view.TopTabsPresenter;
import ru.galvarix.ui.view.catalog.FooterRVPresenter;
import ru.galvarix.ui.view.catalog.PagelessGridPresenter;
import ru.galvarix.ui.view.catalog.PagingGridPresenter;
import ru.galvarix.ui.view.catalog.SimpleObserver;
import ru.galvarix.ui.view.catalog.UseCasePresenter;
import ru.galvarix.ui.view.melody.MelodyViewHolder;

import rx.Observer;
import rx.Subscriber;

public class CatalogPresenter implements Presenter<View>, Clearable {

    /**
     * Tab indexes; they must match the order of every parallel array below (presenters,
     * preloaders, whiteButtonIds, headerIds, viewIds).
     */
    public final static int MUSIC_CHANNELS = 0;
    public final static int MUSIC_BOX = 1;
    public final static int MUSIC_BASE = 2;
    public final static int MUSIC_SUBCATEGORIES = 3;

    /**
     * Sent to whiteButtonObserver when the matching tab is pressed; whiteButtonIds lists them in
     * tab order.
     */
    public static final ButtonId CHANNELS_BUTTON = new ButtonId("Channels_page");
    public static final ButtonId MUSIC_BOXES_BUTTON = new ButtonId("Boxes_page");
    public static final ButtonId MELODIES_BUTTON = new ButtonId("Tones_page");
    public static final ButtonId SUBCATEGORIES_BUTTON = new ButtonId("Subcategories button");

    /**
     * Column count handed to the two paging grids; the melodies grid is built without it.
     */
    private int COLUMNS = 3;

    //data items
    private PagingGridPresenter channelPresenter;
    private PagingGridPresenter musicBoxesPresenter;
    private PagelessGridPresenter melodiesPresenter;
    private FooterRVPresenter<Melody> subcategoriesPresenter;
    /**
     * Same order as the MUSIC_* constants, so reloadData can pair presenters[i] with
     * preloaders[i].
     */
    private FooterRVPresenter[] presenters;

    //views
    private RecyclerView channelRV;
    private RecyclerView musicBoxesRV;
    private RecyclerView melodiesRV;
    private RecyclerView subcategoriesRV;

    private View channelsPreloader;
    private View musicboxesPreloader;
    private View melodiesPreloader;
    private View subcategoriesPreloader;
    /**
     * Filled in setView and null until then.
     */
    private View[] preloaders;


    private TopTabsPresenter tabsPresenter;

    private RecyclerView[] recyclerViews;

    private ButtonId[] whiteButtonIds = new ButtonId[]{CHANNELS_BUTTON, MUSIC_BOXES_BUTTON, MELODIES_BUTTON, SUBCATEGORIES_BUTTON};

    private CatalogChildMelodies catalogChildMelodies;

    private Observer<Throwable> throwableObserver;

    /**
     * Passed to the channel grid as its data-received callback and hides that tab's spinner once
     * items arrive; the next two observers do the same for music boxes and melodies.
     */
    private Observer<Void> catalogsReceived = new SimpleObserver<Void>() {
        @Override
        public void onNext(Void aVoid) {
            channelsPreloader.setVisibility(View.GONE);
        }
    };
    private Observer<Void> musicboxesReceived = new SimpleObserver<Void>() {
        @Override
        public void onNext(Void aVoid) {
            musicboxesPreloader.setVisibility(View.GONE);
        }
    };
    private Observer<Void> melodiesReceived = new SimpleObserver<Void>() {
        @Override
        public void onNext(Void aVoid) {
            melodiesPreloader.setVisibility(View.GONE);
        }
    };

    /**
     * Paired by position when handed to setSubButtons: layout id action_settings goes with
     * MelodyViewHolder.SETTINGS_BUTTON.
     */
    private int[] channelsButtons = {R.id.action_settings};

    private ButtonId[] channelsButtonsId = {MelodyViewHolder.SETTINGS_BUTTON};

    private Observer<ButtonId> whiteButtonObserver;

    /**
     * Receives the pressed tab index and uses it directly as an index into whiteButtonIds, so it
     * must stay within 0..3. For example, index 2 sends MELODIES_BUTTON and then reloads every
     * tab's data.
     */
    private Observer<Integer> tabPressedObserver = new SimpleObserver<Integer>() {
        @Override
        public void onNext(Integer integer) {
            whiteButtonObserver.onNext(whiteButtonIds[integer]);
            reloadData();
        }
    };

    /**
     * Wires each tab's presenter to its use case and click observer. Only the channel grid gets
     * sub-buttons. Music boxes reuse channelsClickObserver, so both grids report CatalogueData
     * clicks to the same place. Melody clicks go to melodiesClickObserver and also to the inner
     * observer that opens subcategories.
     */
    public CatalogPresenter(RequestManager glide, Context context,
                            GetChannelsData getChannelsList,
                            GetMusicBoxesData getMusicBoxesList,
                            CatalogMelodies catalogMelodies,
                            CatalogChildMelodies catalogChildMelodies,
                            Observer<ButtonId> whiteButtonObserver,
                            Observer<CatalogueData> channelsClickObserver,
                            Observer<Melody> melodiesClickObserver,
                            Observer<Melody> subclickobserver,
                            Observer<Pair<CatalogueData, ButtonId>> buttonObserver,
                            Observer<Throwable> throwableObserver) {

        this.whiteButtonObserver = whiteButtonObserver;
        this.catalogChildMelodies = catalogChildMelodies;
        this.throwableObserver = throwableObserver;

        channelPresenter = new PagingGridPresenter(getChannelsList, channelsClickObserver, catalogsReceived, context, glide, throwableObserver, COLUMNS);
        channelPresenter.setSubButtons(channelsButtons, channelsButtonsId);
        channelPresenter.setSubButtonObserver(buttonObserver);
        musicBoxesPresenter = new PagingGridPresenter(getMusicBoxesList, channelsClickObserver, musicboxesReceived, context, glide, throwableObserver, COLUMNS);
        melodiesPresenter = new PagelessGridPresenter(catalogMelodies, melodiesClickObserver, melodiesReceived, context, glide, throwableObserver);
        melodiesPresenter.addObserver(getMelodiesInnerClickObserver());

        // A plain list with a footer layout that only binds each subcategory's name; its data
        // comes from getSubcategoriesSubscriber, not from a use case of its own.
        subcategoriesPresenter = new FooterRVPresenter<Melody>(R.layout.melody_subcategory_item, R.layout.melody_footer, subclickobserver, context, 1) {
            @Override
            public void setDataToView(View itemView, Melody melody) {
                TextView nameTV = (TextView) itemView.findViewById(R.id.subcategory_name);
                nameTV.setText(melody.getName());
            }
        };
        presenters = new FooterRVPresenter[]{channelPresenter, musicBoxesPresenter, melodiesPresenter, subcategoriesPresenter};

        int[] headerIds = new int[]{R.id.btn_channels, R.id.btn_musicboxes, R.id.btn_melodies, R.id.btn_melodies_subcategory};
        int[] viewIds = new int[]{R.id.channels, R.id.musicboxes, R.id.melodies, R.id.melodies_subcategories};

        // headerIds and viewIds are paired by index, giving tab i its header button and its
        // content view.
        tabsPresenter = new TopTabsPresenter(headerIds, viewIds, MUSIC_BASE);
        tabsPresenter.setTabPressedObserver(tabPressedObserver);
    }

    /**
     * Builds a new subscriber for each request. onNext fills the list and swaps the preloader for
     * the list; onError logs the error and forwards it to throwableObserver.
     */
    private Subscriber<List<Melody>> getSubcategoriesSubscriber() {
        return new Subscriber<List<Melody>>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                Log.e("ZG", "error:" + e.getMessage());
                throwableObserver.onNext(e);
            }

            @Override
            public void onNext(List<Melody> melodies) {
                for (Melody melody : melodies) {
                    Log.d("ZG", "subcategory: " + melody.getName());
                }
                subcategoriesPresenter.setData(melodies);
                subcategoriesPreloader.setVisibility(View.GONE);
                subcategoriesRV.setVisibility(View.VISIBLE);
            }
        };
    }

    /**
     * Keeps the last melody clicked, so that reopening the same melody reuses the subcategories
     * already loaded.
     */
    private SimpleObserver<Melody> getMelodiesInnerClickObserver() {
        return new SimpleObserver<Melody>() {

            Melody lastItem;

            @Override
            public void onNext(Melody melody) {
                whiteButtonObserver.onNext(SUBCATEGORIES_BUTTON);
                tabsPresenter.showTab(MUSIC_SUBCATEGORIES, false);
                // Refetches unless this is the same instance as last time and the list still has
                // data. For example, clicking melody A twice after its children loaded only
                // switches the tab on the second click, while clicking B, or A after clear(),
                // starts a new request.
                if (lastItem == null || lastItem != melody || !subcategoriesPresenter.hasData()) {
                    // Clears the old list and shows the preloader right after starting the
                    // request, hiding the list until the subscriber delivers data.
                    catalogChildMelodies.execute(getSubcategoriesSubscriber(), melody.getReference());
                    subcategoriesPresenter.clear();
                    subcategoriesPreloader.setVisibility(View.VISIBLE);
                    subcategoriesRV.setVisibility(View.GONE);
                    lastItem = melody;
                }
            }
        };
    }

    /**
     * Looks up every preloader and RecyclerView in rootView, binds each presenter to its list,
     * hands rootView to the tabs presenter and triggers the first load. rootView must be a
     * ViewGroup that holds all these ids.
     */
    @Override
    public void setView(View rootView) {
        View channels = rootView.findViewById(R.id.channels);
        View musicboxes = rootView.findViewById(R.id.musicboxes);
        View melodies = rootView.findViewById(R.id.melodies);
        View subcategories = rootView.findViewById(R.id.melodies_subcategories);

        channelsPreloader = rootView.findViewById(R.id.loading_channels);
        musicboxesPreloader = rootView.findViewById(R.id.loading_musicboxes);
        melodiesPreloader = rootView.findViewById(R.id.loading_melodies);
        subcategoriesPreloader = rootView.findViewById(R.id.loading_melodies_subcategories);

        // Built here, so reloadData fails on a null array if it is called before setView.
        preloaders = new View[]{channelsPreloader, musicboxesPreloader, melodiesPreloader, subcategoriesPreloader};

        channelRV = (RecyclerView) rootView.findViewById(R.id.rv_channels);
        channelPresenter.setView(channelRV);

        musicBoxesRV = (RecyclerView) rootView.findViewById(R.id.rv_musicboxes);
        musicBoxesPresenter.setView(musicBoxesRV);

        melodiesRV = (RecyclerView) rootView.findViewById(R.id.rv_melodies);
        melodiesPresenter.setView(melodiesRV);

        subcategoriesRV = (RecyclerView) rootView.findViewById(R.id.rv_melodies_subcategories);
        subcategoriesPresenter.setView(subcategoriesRV);

        View[] views = new View[]{channels, musicboxes, melodies, subcategories};

        recyclerViews = new RecyclerView[]{channelRV, musicBoxesRV, melodiesRV, subcategoriesRV};

        tabsPresenter.setView((ViewGroup) rootView);

        reloadData();
    }

    /**
     * For each tab, shows the preloader only when that presenter is empty. Use-case presenters are
     * then told to reload when they have already loaded a first page, already hold data, or are
     * the pageless melodies grid. A paging grid that has loaded nothing is not reloaded here.
     */
    public void reloadData() {
        for (int i = 0; i < presenters.length; i++) {
            FooterRVPresenter presenter = presenters[i];
            boolean hasData = presenter.hasData();
            preloaders[i].setVisibility(hasData ? View.GONE : View.VISIBLE);
            if (presenter instanceof UseCasePresenter) {
                if (((UseCasePresenter) presenter).isFirstPageLoaded() || hasData || presenter instanceof PagelessGridPresenter) {
                    ((UseCasePresenter) presenter).reload();
                }
            }
        }
    }

    /**
     * Switches to the melodies tab and passes true so the buttons are updated.
     */
    public void initHomeTab() {
        tabsPresenter.showTab(MUSIC_BASE, true);
    }

    public void showTab(int id, boolean shouldUpdateButtons) {
        tabsPresenter.showTab(id, shouldUpdateButtons);
    }

    /**
     * Empties all four lists. The preloaders are left as they are until the next reloadData call
     * or melody click sets them.
     */
    @Override
    public void clear() {
        channelPresenter.clear();
        musicBoxesPresenter.clear();
        melodiesPresenter.clear();
        subcategoriesPresenter.clear();
    }
}
