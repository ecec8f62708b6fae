/*
 * Search screen for melodies: the search header emits query strings, and each one clears the list
 * and, when non-empty, hands a SearchData for the current branch to a MelodyReceiverPageable built
 * on the Search use case and the adapter. The receiver reports success or failure back, which
 * toggles a search-failed view and hides the in-progress header text. onCreate builds the adapter
 * and receiver only once per instance, guarded by initiated, while onCreateView binds the views
 * and reads the branch from preferences, so both must run before a query arrives. Errors are
 * forwarded to the throwable observer the host sets, and playback stops when the fragment is
 * hidden.
 */
package ru.galvarix.rbt.view.activity.frag.catalog;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import ru.galvarix.data.datastore.PreferenceProvider;
import ru.galvarix.data.net.IgapiException;
import ru.galvarix.domain.data.Branch;
import ru.galvarix.domain.data.SearchData;
import ru.galvarix.domain.data.Song;
import ru.galvarix.domain.interactor.Search;
import ru.galvarix.rbt.R;
import ru.galvarix.rbt.view.activity.MelodyClickObservable;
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
import ru.galvarix.ui.view.melody.MelodyReceiverPageable;
import ru.galvarix.ui.view.melody.animation.MelodyControllerData;

import rx.Observer;
import rx.Subscriber;

public class MelodySearchFragment extends Fragment implements StackFragment,
        ButtonIdObservable, MelodyClickObservable, ThrowableObservable, MelodyReadyToPlay {

    //TODO move fragment id for building intents to fragment id
    private Observer<FragmentId> fragmentIdObserver;


    private MelodyControllerData itemData;
    private List<MelodyData> melodyDatas;
    private MelodyAdapter melodyAdapter;
    private RecyclerView recyclerView;
    /**
     * Shared empty list used to clear the adapter at the start of each query.
     */
    private final static List<MelodyData> EMPTY_LIST = new ArrayList<>();
    private Handler handler;
    private Observer<Pair<MelodyData, ButtonId>> songObserver;
    /**
     * Set at the end of the first onCreate, so a later onCreate on the same instance keeps the
     * existing adapter, receiver and results.
     */
    private boolean initiated;
    private HeaderPresenter headerPresenter = new HeaderPresenter();
    private Observer<Throwable> externalThrowableObserver;
    private MelodyReceiverPageable<SearchData> melodyReceiverPageable;
    /**
     * Branch code used for searches, refreshed from preferences on every onCreateView.
     */
    private String currentBranch;
    private String searchInProgress;
    private View searchFailedView;

    @Inject
    Search search;

    /**
     * Runs for every query from the header. The list is cleared even for an empty string, but only
     * a non-empty one hides the failure view, starts a search and shows the progress text; for
     * rock the header shows searchInProgress followed by "rock" in quotes. It needs both onCreate
     * and onCreateView to have run, since it uses the adapter, the receiver and searchFailedView.
     */
    private Observer<String> searchObserver = new SimpleObserver<String>() {
        @Override
        public void onNext(String searchString) {
            melodyAdapter.setMelodyDatas(EMPTY_LIST);
            melodyAdapter.notifyDataSetChanged();
            if (searchString.length() > 0) {
                if (searchFailedView.getVisibility() == View.VISIBLE) {
                    setSearchFailedVisible(false);
                }
                SearchData searchData = new SearchData(searchString, currentBranch, true, true);
                melodyReceiverPageable.setDataId(searchData);
                headerPresenter.showSearchInProgressText(searchInProgress + " \"" + searchString + "\"");
            }
        }
    };

    /**
     * Called by the receiver with the outcome: false shows the failure view, true hides it, and
     * the progress text is hidden either way.
     */
    private Observer<Boolean> searchSuccessObserver = new SimpleObserver<Boolean>() {
        @Override
        public void onNext(Boolean success) {
            setSearchFailedVisible(!success);
            headerPresenter.hideSearchInProgressText();
        }
    };

    private MelodyClickObserver melodyClickObserver = new MelodyClickObserver() {
        @Override
        public void onMelodyClicked(Pair<MelodyData, ButtonId> songButtonIdPair) {
            if (songObserver != null) {
                songObserver.onNext(songButtonIdPair);
            }
        }
    };
    /**
     * This indirection lets the receiver built in onCreate report errors even though
     * setThrowableObserver may be called later; the external observer is read at each error and
     * must be set by then.
     */
    private Observer<Throwable> throwableObserver = new SimpleObserver<Throwable>() {
        @Override
        public void onNext(Throwable throwable) {
            externalThrowableObserver.onNext(throwable);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!initiated) {
            headerPresenter.setSearchObserver(searchObserver);
            // Main-looper handler used by setSearchFailedVisible, so the failure view can be
            // toggled from any thread.
            handler = new Handler(Looper.getMainLooper());

            Resources resources = getResources();
            int playerAndSongNameSize = resources.getDimensionPixelSize(R.dimen.track_tiny_size);
            itemData = MelodyControllerData.getMelodyControllerData(resources, getActivity(), playerAndSongNameSize);
            String[] buyTexts = new String[] {getString(R.string.add_payment_per_day), getString(R.string.add_payment_per_month)};

            melodyAdapter = new MelodyAdapter(null, itemData, melodyClickObserver,
                    null,
                    true,
                    R.layout.track_line_item, buyTexts);
            melodyClickObserver.setMelodyAdapter(melodyAdapter);
            if (melodyDatas != null) {
                melodyAdapter.setMelodyDatas(melodyDatas);
            }
            searchInProgress = getString(R.string.search_in_progress);
            // The receiver takes the injected search, so injection must happen before the first
            // onCreate.
            melodyReceiverPageable = new MelodyReceiverPageable<>(search, melodyAdapter,
                    throwableObserver);
            melodyReceiverPageable.setDataReceievedSuccessObserver(searchSuccessObserver);
            initiated = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.melody_search, container, false);
        HeaderData headerData = HeaderData.getSearchHeader();
        headerPresenter.setHeaderData(headerData);
        ViewGroup headerView = (ViewGroup) rootView.findViewById(R.id.header);
        headerPresenter.setView(headerView);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        RecyclerView.LayoutManager melodiesLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(melodiesLayoutManager);

        // specify an adapter
        recyclerView.setAdapter(melodyAdapter);
        recyclerView.setVisibility(View.VISIBLE);
        searchFailedView = rootView.findViewById(R.id.search_failed);

        Activity activity = getActivity();
        // Falls back to the default branch code when the user has not chosen a branch.
        currentBranch = PreferenceProvider.isBranchSelected(activity)?
                PreferenceProvider.getSelectedBranch(activity) : Branch.DEFAULT.getCode();
        return rootView;
    }

    private Subscriber<List<Song>> getSearchSubscriber() {
        return new Subscriber<List<Song>>() {
            @Override
            public void onCompleted() {
                headerPresenter.hideSearchInProgressText();
            }

            @Override
            public void onError(Throwable error) {
                if (error instanceof IgapiException) {
                    IgapiException igapiException = ((IgapiException) error);
                    if (igapiException.isNotFoundError()) {
                        setSearchFailedVisible(true);
                    }
                }
                headerPresenter.hideSearchInProgressText();
                Log.e("ZG", "error:" + error.getMessage()); //NON-NLS
            }

            @Override
            public void onNext(List<Song> songs) {
                setSearchFailedVisible(false);
                List<MelodyData> melodies = MelodyData.fromSongs(songs);
                melodyAdapter.setMelodyDatas(melodies);
                melodyAdapter.notifyDataSetChanged();
                headerPresenter.hideSearchInProgressText();
                Log.e("ZG", "got search results:" + songs.size());//NON-NLS
            }
        };
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (!isVisibleToUser && melodyAdapter != null) {
            melodyAdapter.stopPlaying();
        }
    }

    @Override
    public void setButtonIdObserver(Observer<ButtonId> buttonIdObserver) {
        headerPresenter.setButtonClickObserver(buttonIdObserver);
    }

    /**
     * Posts instead of setting directly, so callers on other threads reach the view on the main
     * thread; the change happens on a later pass of the main loop, not before this returns.
     */
    private void setSearchFailedVisible(final boolean visible) {
        handler.post(() -> searchFailedView.setVisibility(visible? View.VISIBLE: View.GONE));
    }

    @Override
    public void setMelodyClickObserver(Observer<Pair<MelodyData, ButtonId>> songObserver) {
        this.songObserver = songObserver;
    }

    @Override
    public boolean addToBackStack() {
        return false;
    }

    @Override
    public void setFragmentIdObserver(Observer<FragmentId> observer) {
        this.fragmentIdObserver = observer;
    }

    @Override
    public void setThrowableObserver(Observer<Throwable> throwableObserver) {
        this.externalThrowableObserver = throwableObserver;
    }

    /**
     * Starts the melody and refreshes the list so items redraw their play state; unlike the music
     * box screen, no analytics event is sent. It does nothing until onCreate has built the
     * adapter.
     */
    private Observer<MelodyData> melodyReadyToPlay = new SimpleObserver<MelodyData>() {
        @Override
        public void onNext(MelodyData melodyData) {
            if (melodyAdapter != null) {
                melodyData.startPlaying();
                melodyAdapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    public Observer<MelodyData> getMelodyReadyToPlayObserver() {
        return melodyReadyToPlay;
    }
}
