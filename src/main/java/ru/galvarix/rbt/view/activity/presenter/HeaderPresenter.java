/*
 * Presents the screen header: it binds the header views in setView, turns taps and the keyboard
 * search action into events, and shows or hides parts of the header according to a HeaderData.
 * Button taps go to the observer set by setButtonClickObserver. Search text goes to the observer
 * set by setSearchObserver. setHeaderData may be called before setView; setView then applies the
 * stored data. applyHeaderData, the progress methods and invalidate all need setView to have run
 * first, because they use the bound views.
 */
package ru.galvarix.rbt.view.activity.presenter;

import android.content.res.Resources;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import ru.galvarix.rbt.R;
import ru.galvarix.ui.button.ButtonId;
import ru.galvarix.ui.view.catalog.SimpleObserver;
import ru.galvarix.ui.view.marquee.MarqueeTextView;
import ru.galvarix.ui.view.melody.MelodyViewHolder;

import rx.Observer;

public class HeaderPresenter implements Presenter<ViewGroup> {

	private Observer<ButtonId> buttonClickObserver;
	private TextView title;
	private EditText search;
	private View clearButton;
	private View faveButton;
	private View searchButton;
	private View backButton;
	private HeaderData headerData;
	private View headerContent;

	public static final ButtonId BACK_BUTTON = new ButtonId("Back button");
	public static final ButtonId SEARCH_BUTTON = new ButtonId("Search button");
	public static final ButtonId FAVE_BUTTON = MelodyViewHolder.FAVE_BUTTON;
	public static final ButtonId UNFAVE_BUTTON = MelodyViewHolder.UNFAVE_BUTTON;
	public static final ButtonId CLEAR_BUTTON = new ButtonId("Clear button");

	public static final ButtonId NO_BUTTON = new ButtonId("No button");

	public static final ButtonId FAVCHANNEL_BUTTON = new ButtonId("favorite channel button");
	private MarqueeTextView artistName;
	private View artistTrack;
	private View[] buttons;

	/**
	 * Matched by index against the buttons array built in setView, so both must list search, fave
	 * and clear in the same order. The right-button chooser shows buttons[i] only when ids[i]
	 * equals the requested id.
	 */
	private ButtonId[] ids = new ButtonId[]{
			SEARCH_BUTTON,
			FAVE_BUTTON,
			CLEAR_BUTTON,
	};
	/**
	 * Receives header button ids before the external observer does. CLEAR_BUTTON empties the input
	 * and sends an empty query to the search observer, so listeners see the reset before they see
	 * the click.
	 */
	private Observer<ButtonId> innerButtonListener = new SimpleObserver<ButtonId>() {
		@Override
		public void onNext(ButtonId buttonId) {
			if (buttonId == CLEAR_BUTTON) {
				search.setText("");
				searchObserver.onNext("");
			}
		}
	};
	/**
	 * Handles only IME_ACTION_SEARCH and sends the trimmed text, for example "  rock " becomes
	 * "rock". Any other action returns false, so the keyboard's default handling still runs.
	 */
	private TextView.OnEditorActionListener searchActionListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			String searchString = search.getText().toString().trim();
			boolean handled = false;
			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				searchObserver.onNext(searchString);
				handled = true;

			}
			return handled;

		}

	};
	private TextView searchProgressText;
	private View searchProgress;

	public void setView(ViewGroup view) {
		headerContent = view;
		backButton = view.findViewById(R.id.btn_back);
		searchButton = view.findViewById(R.id.btn_search);
		faveButton = view.findViewById(R.id.btn_like);
		clearButton = view.findViewById(R.id.btn_clear);
		searchProgress = view.findViewById(R.id.search_progress);
		searchProgressText = (TextView) view.findViewById(R.id.search_progress_text);
		// Kept in the same order as ids so that setButtonVisible can pair each view with its id by
		// position.
		buttons = new View[]{
				searchButton,
				faveButton,
				clearButton
		};
		title = (TextView) view.findViewById(R.id.title);
		search = (EditText) view.findViewById(R.id.search_input);
		artistTrack = view.findViewById(R.id.artist_track);
		artistName = (MarqueeTextView) view.findViewById(R.id.artist_name);

		backButton.setOnClickListener(getIdClickListener(BACK_BUTTON));
		searchButton.setOnClickListener(getIdClickListener(SEARCH_BUTTON));
		clearButton.setOnClickListener(getIdClickListener(CLEAR_BUTTON));
		// The fave button toggles its own selected state, then reports the new state. An
		// unselected button becomes selected and emits FAVE_BUTTON; a selected one becomes
		// unselected and emits UNFAVE_BUTTON.
		faveButton.setOnClickListener(v -> {
			faveButton.setSelected(!faveButton.isSelected());
			buttonClickObserver.onNext(faveButton.isSelected() ? FAVE_BUTTON : UNFAVE_BUTTON);
		});
		// Applies data stored by an earlier setHeaderData now that the views exist to receive it.
		if (headerData != null) {
			faveButton.setSelected(headerData.isFavorite());
			applyHeaderData(headerData);

		}
		search.setOnEditorActionListener(searchActionListener);
		addPaddingForStatusBar(view);
	}

	public void showSearchInProgressText(String text){
		searchProgress.setVisibility(View.VISIBLE);
		searchProgressText.setText(text);
		search.setVisibility(View.GONE);
		clearButton.setVisibility(View.GONE);
	}

	public void hideSearchInProgressText(){
		searchProgress.setVisibility(View.GONE);
		search.setVisibility(View.VISIBLE);
		clearButton.setVisibility(View.VISIBLE);
	}

	/**
	 * Pads the top of root by the status bar height only on KitKat or newer and only when a
	 * positive height was found; otherwise the padding is unchanged. The view is invalidated in
	 * either case.
	 */
	public  static void addPaddingForStatusBar(View root) {
		int statusBarHeight = getStatusBarHeight(root.getResources());
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && statusBarHeight > 0){
			root.setPadding(root.getPaddingLeft(), statusBarHeight, root.getPaddingRight(), root.getPaddingBottom());
		}
		root.invalidate();
	}

	/**
	 * Looks up the platform dimension by name. If the identifier resolves to 0 the result stays
	 * -1, which callers treat as no status bar.
	 */
	public static int getStatusBarHeight(Resources res) {
		int height = -1;
		int resId = res.getIdentifier("status_bar_height", "dimen", "android");
		if (resId > 0) {
			height = res.getDimensionPixelSize(resId);
		}
		return height;
	}

	public void setButtonClickObserver(Observer<ButtonId> buttonClickObserver) {
		this.buttonClickObserver = buttonClickObserver;
	}

	/**
	 * Each listener first feeds the inner listener, so clearing happens before the external
	 * observer hears of the click. The external observer is skipped while none is set.
	 */
	private View.OnClickListener getIdClickListener(final ButtonId id) {
		return v -> {
			innerButtonListener.onNext(id);
			if (this.buttonClickObserver != null) {
				buttonClickObserver.onNext(id);
			}
		};
	}

	public void setHeaderData(HeaderData headerData) {
		this.headerData = headerData;
	}

	public void applyHeaderData() {
		applyHeaderData(headerData);
	}

	/**
	 * A hidden header just collapses the whole content view. A visible one sets search, title,
	 * artist line, back button, fave state and the right-hand button from the data. The artist
	 * line is "artist - track", for example "A - B"; when the artist is null the line is hidden
	 * even if a track is set.
	 */
	private void applyHeaderData(HeaderData headerData) {
		if (headerData.isVisible()) {
			headerContent.setVisibility(View.VISIBLE);
			search.setVisibility(headerData.isSearchMode() ? View.VISIBLE : View.GONE);
			String trackInfo = null;
			if(headerData.getArtist() != null){
				trackInfo = headerData.getArtist() + " - " +  headerData.getTrack();
			}
			setVisibleIfHasData(title, headerData.getTitle());
			setVisibleIfHasData(artistName, trackInfo);
			if(artistName.getVisibility() == View.VISIBLE){
				artistTrack.setVisibility(View.VISIBLE);
			}

			backButton.setVisibility(headerData.isBackButtonEnabled() ? View.VISIBLE : View.GONE);

			faveButton.setSelected(headerData.isFavorite());
			setRightButton(headerData.getRightButton());
		} else {
			headerContent.setVisibility(View.GONE);
		}
	}

	/**
	 * A null string hides the view and leaves its old text as it was. Any non-null string,
	 * including an empty one, shows the view.
	 */
	private void setVisibleIfHasData(TextView view, String data) {
		view.setVisibility(data != null ? View.VISIBLE : View.GONE);
		if(data != null){
			view.setText(data);
		}
	}

	private void setRightButton(ButtonId buttonId) {
		setButtonVisible(buttonId);
	}

	/**
	 * Shows at most one of the three right-hand buttons. An id that is not in ids, such as
	 * NO_BUTTON or BACK_BUTTON, hides all three.
	 */
	private void setButtonVisible(ButtonId id) {
		int l = buttons.length;
		for (int i = 0; i < l; i++) {
			buttons[i].setVisibility(ids[i] == id ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Treated as visible until header data has been set.
	 */
	public boolean isVisible() {
		return headerData == null || headerData.isVisible();
	}

	private Observer<String> searchObserver;

	public void setSearchObserver(Observer<String> searchObserver) {
		this.searchObserver = searchObserver;
	}

	public void invalidate() {
		headerContent.invalidate();
	}
}
