/*
 * Hosts the melody catalog screen: it inflates the catalog layout, hands it to a CatalogPresenter
 * and a HeaderPresenter, and routes their events to observers the host supplies through setters.
 * The presenter is built in onCreate from the injected interactors and this fragment's internal
 * observers, which turn presenter events into analytics calls, tab switches and fragment requests.
 * currentWhiteButton, insideSubcategory and insideSubcategories hold the navigation state that the
 * white-button handler, the subcategory handler, setWhiteButtonId and the back logic read and
 * reset together. Setters must run before the events they serve, since most forwards call their
 * observer directly.
 */
package ru.galvarix.rbt.view.activity.frag.catalog;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import javax.inject.Inject;

import ru.galvarix.data.datastore.PreferenceProvider;
import ru.galvarix.domain.data.CatalogueData;
import ru.galvarix.domain.data.InfoScreen;
import ru.galvarix.domain.data.Melody;
import ru.galvarix.domain.data.Setuppable;
import ru.galvarix.domain.interactor.CatalogChildMelodies;
import ru.galvarix.domain.interactor.CatalogMelodies;
import ru.galvarix.domain.interactor.GetChannelsData;
import ru.galvarix.domain.interactor.GetMusicBoxesData;
import ru.galvarix.rbt.R;
import ru.galvarix.rbt.RBTApplication;
import ru.galvarix.rbt.view.activity.ZgFragments;
import ru.galvarix.rbt.view.activity.presenter.CatalogPresenter;
import ru.galvarix.rbt.view.activity.presenter.HeaderData;
import ru.galvarix.rbt.view.activity.presenter.HeaderPresenter;
import ru.galvarix.ui.button.ButtonId;
import ru.galvarix.ui.fragments.AccountChangeObserver;
import ru.galvarix.ui.fragments.BackButtonManager;
import ru.galvarix.ui.fragments.FragmentId;
import ru.galvarix.ui.fragments.StackFragment;
import ru.galvarix.ui.fragments.ThrowableObservable;
import ru.galvarix.ui.view.catalog.SimpleObserver;

import rx.Observer;

public class MusicCatalogFragment extends Fragment implements StackFragment, BackButtonManager, ThrowableObservable, AccountChangeObserver {

	public static final ButtonId CATALOG_INFO_BUTTON = new ButtonId("Catalog_info");
	public static final ButtonId MUSICBOXES_INFO_BUTTON = new ButtonId("Musicboxes_info");

	/**
	 * Must be non-null before onSaveInstanceState or propagateBackButtonPressed run, as both call
	 * methods on it; set by setWhiteButtonId or by a white-button click.
	 */
	private ButtonId currentWhiteButton;

	private static final String WHITE_BUTTON_ID = "white_button_id";   //to keep selected catalogue state

	@Inject
	CatalogMelodies catalogMelodies;
	@Inject
	CatalogChildMelodies catalogChildMelodies;
	@Inject
	GetMusicBoxesData getMusicBoxesData;
	@Inject
	GetChannelsData getChannelsData;

	/**
	 * Compared with ==, so a match happens only when one of the constants below is itself stored,
	 * as setWhiteButtonId receives it.
	 */
	private String insideSubcategory = NoneSubcategory;
	/**
	 * Set by a subcategory click and cleared by the white-button handler or the back button.
	 */
	private boolean insideSubcategories = false;
	private boolean initiated = false;

	public static final String NoneSubcategory= "None_subcategory";
	public static final String MelodySubcategory= "Melody_subcategory";
	public static final String MusicBoxSubcategory= "MusicBox_subcategory";
	public static final String ChannelSubcategory= "Channel_subcategory";


	private CatalogPresenter catalogPresenter;

	/**
	 * Case order matters. Closing an open subcategory list (tab 3) comes first and keeps
	 * currentWhiteButton. Pressing the music box or channel tab again while inside its subcategory
	 * returns to tab 1 or 0. Otherwise the click goes out, and a first visit also opens an info
	 * page. For example, MUSIC_BOXES_BUTTON with MUSIC_BOX_INFO unvisited emits the button, then
	 * MUSICBOXES_INFO_BUTTON, then requests MUSICBOX_INFO.
	 */
	private Observer<ButtonId> whiteButtonObserver = new SimpleObserver<ButtonId>(){
		@Override
		public void onNext(ButtonId buttonId) {
            rbtApplication.sendGAEvent(R.string.ga_category_navi, buttonId.getId(), R.string.ga_label_channels_page);
			if (currentWhiteButton == CatalogPresenter.SUBCATEGORIES_BUTTON && insideSubcategories == true) {
                catalogPresenter.showTab(3, false);
				insideSubcategories  = false;
			} else {
				if(insideSubcategory == MusicBoxSubcategory && currentWhiteButton == CatalogPresenter.MUSIC_BOXES_BUTTON){
						catalogPresenter.showTab(1, true);
						insideSubcategory = NoneSubcategory;
				} else if (insideSubcategory == ChannelSubcategory && currentWhiteButton == CatalogPresenter.CHANNELS_BUTTON){
					catalogPresenter.showTab(0, true);
					insideSubcategory = NoneSubcategory;
				} else if (externalButtonObserver != null) {
					externalButtonObserver.onNext(buttonId);
					if (buttonId == CatalogPresenter.MUSIC_BOXES_BUTTON && !PreferenceProvider.isInfoScreenVisited(InfoScreen.MUSIC_BOX_INFO, getActivity())) {
						externalButtonObserver.onNext(MUSICBOXES_INFO_BUTTON);
						fragmentIdObserver.onNext(ZgFragments.MUSICBOX_INFO);
					} else if (buttonId == CatalogPresenter.CHANNELS_BUTTON && !PreferenceProvider.isInfoScreenVisited(InfoScreen.CHANNEL_INFO, getActivity())) {
						externalButtonObserver.onNext(CATALOG_INFO_BUTTON);
						fragmentIdObserver.onNext(ZgFragments.CHANNEL_INFO);
					}
				}
				// Reached on every path except closing the subcategory list.
				currentWhiteButton = buttonId;
			}
		}
	};

	private RBTApplication rbtApplication;

	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The presenter is built only on the first onCreate of this instance.
		if (!initiated) {
            RequestManager glide = Glide.with(getActivity());
            // The presenter gets the observer fields' current values. channelClickObserver has no
            // initializer, so it reaches the presenter as null unless setChannelClickObserver ran
            // before this. The other observers are initialised at construction.
            catalogPresenter = new CatalogPresenter(glide, getActivity(), getChannelsData, getMusicBoxesData, catalogMelodies, catalogChildMelodies, whiteButtonObserver, channelClickObserver, melodiesClickObserver, subcategoriesClickObserver, channelsObserver, throwableObserver);
			initiated = true;
		}
        // The analytics calls in the white-button and melody handlers need this.
        rbtApplication = (RBTApplication) getActivity().getApplication();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the button id string is saved; the subcategory fields are not.
		outState.putString(WHITE_BUTTON_ID, currentWhiteButton.getId());
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup contentView = (ViewGroup) inflater.inflate(R.layout.catalog, container, false);
        catalogPresenter.setView(contentView);

		// A title header with a search button, whose clicks reach headerButtonListener.
		HeaderData headerData = HeaderData.getTitleHeader(false, getString(R.string.melody_catalog), HeaderPresenter.SEARCH_BUTTON);
		headerPresenter.setHeaderData(headerData);
		headerPresenter.setView((ViewGroup) contentView.findViewById(R.id.header));
		headerPresenter.setButtonClickObserver(headerButtonListener);

        return contentView;
	}

	public void setExternalButtonObserver(Observer<ButtonId> externalButtonObserver){
		this.externalButtonObserver = externalButtonObserver;
	}

    public void setChannelClickObserver(Observer<CatalogueData> channelClickObserver) {
        this.channelClickObserver = channelClickObserver;
    }

    public void setExternalSubcategoriesClickObserver(Observer<Melody> externalSubcategoriesClickObserver){
		this.externalSubcategoriesClickObserver = externalSubcategoriesClickObserver;
	}

    /**
     * channelsObserver forwards every presenter pair here directly, so this must be set before the
     * presenter emits.
     */
    public void setCatalogueClickObserver(Observer<Pair<CatalogueData, ButtonId>> catalogueClickObserver) {
        this.externalChannelsClickObserver = catalogueClickObserver;
    }

	/**
	 * Clears presenter data on an account change; the null check covers notices that arrive before
	 * onCreate.
	 */
	private Observer<Void> accountChangeObserver = new SimpleObserver<Void>(){

		@Override
		public void onNext(Void aVoid) {
			if (catalogPresenter != null) {
				catalogPresenter.clear();
			}
		}
	};

	@Override
	public boolean addToBackStack() {
		return false;
	}

	/**
	 * Returns false when the fragment handles back itself: from the subcategories tab or an open
	 * list it requests CATALOG and resets to the melodies tab. Returns true otherwise, leaving
	 * back to the caller.
	 */
	@Override
	public boolean propagateBackButtonPressed() {
		if (currentWhiteButton.equals(CatalogPresenter.SUBCATEGORIES_BUTTON) || insideSubcategories) {
            fragmentIdObserver.onNext(ZgFragments.CATALOG);
            currentWhiteButton = CatalogPresenter.MELODIES_BUTTON;
            insideSubcategories = false;
            return false;
		} else {
			return true;
		}
	}

    public void setSetuppableObserver(Observer<Setuppable> setuppableObserver) {
        this.setuppableObserver = setuppableObserver;
    }

    @Override
    public void setFragmentIdObserver(Observer<FragmentId> fragmentIdObserver) {
        this.fragmentIdObserver = fragmentIdObserver;
    }

    @Override
    public void setThrowableObserver(Observer<Throwable> throwableObserver) {
        this.externalThrowableObserver = throwableObserver;
    }

    /**
     * Relays presenter errors to the observer from setThrowableObserver, which must be set first.
     */
    private Observer<Throwable> throwableObserver = new SimpleObserver<Throwable>() {
        @Override
        public void onNext(Throwable throwable) {
            externalThrowableObserver.onNext(throwable);
        }
    };

	private Observer<Pair<CatalogueData, ButtonId>> channelsObserver = new SimpleObserver<Pair<CatalogueData, ButtonId>>() {
		@Override
		public void onNext(Pair<CatalogueData, ButtonId> o) {
			// Set through setCatalogueClickObserver.
			externalChannelsClickObserver.onNext(o);
		}
	};

    private Observer<CatalogueData> channelClickObserver;
	private Observer<ButtonId> externalButtonObserver;
    private Observer<Melody> externalSubcategoriesClickObserver;
	private Observer<Setuppable> setuppableObserver;
    private Observer<FragmentId> fragmentIdObserver;
    private Observer<Throwable> externalThrowableObserver;
	private Observer<Pair<CatalogueData, ButtonId>> externalChannelsClickObserver;

	private Observer<Melody> melodiesClickObserver = new SimpleObserver<Melody>() {
		private Melody lastItem;

		@Override
		public void onNext(Melody melody) {
			// Reports only when the melody differs by reference from the previous one: clicks on
			// A, A, B send two events.
			if (lastItem == null || lastItem != melody) {
				lastItem = melody;
                rbtApplication.sendGAEvent(R.string.ga_category_navi, melody.getName() + "_catalog_page", R.string.ga_label_tone_category);
			}
		}
	};

	/**
	 * With no outer observer, the click is ignored and the list is not marked open.
	 */
	private Observer<Melody> subcategoriesClickObserver = new SimpleObserver<Melody>(){
		@Override
		public void onNext(Melody melody) {
			if (externalSubcategoriesClickObserver != null){
				insideSubcategories = true;
				externalSubcategoriesClickObserver.onNext(melody);
			}
		}
	};

	/**
	 * Every header button goes out first; the search button also requests the SEARCH fragment.
	 */
	private Observer<ButtonId> headerButtonListener = new SimpleObserver<ButtonId>(){
		@Override
		public void onNext(ButtonId buttonId) {
			if (externalButtonObserver != null) {
				externalButtonObserver.onNext(buttonId);
            }
            if (buttonId == HeaderPresenter.SEARCH_BUTTON) {
                fragmentIdObserver.onNext(ZgFragments.SEARCH);
            }
		}
	};

	private HeaderPresenter headerPresenter = new HeaderPresenter();

	/**
	 * Uses the presenter, so call only after onCreate.
	 */
	public void setRootCatalogTab() {
		catalogPresenter.initHomeTab();
	}

	public void setWhiteButtonId(ButtonId whiteButtonId, String subcategory) {
		currentWhiteButton = whiteButtonId;
		insideSubcategory = subcategory;
	}

	@Override
	public Observer<Void> getAccountChangeObserver() {
		return accountChangeObserver;
	}
}
