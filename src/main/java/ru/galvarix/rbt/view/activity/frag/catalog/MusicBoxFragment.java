/*
 * Shows an info page for music boxes whose only action is a continue button. A click emits
 * CONTINUE_BUTTON to the button observer, asks the fragment observer for the CATALOG fragment, and
 * records MUSIC_BOX_INFO as visited in preferences. Both observers come from setters and must be
 * set before the click, because the listener calls them directly. addToBackStack reports false.
 */
package ru.galvarix.rbt.view.activity.frag.catalog;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.galvarix.data.datastore.PreferenceProvider;
import ru.galvarix.domain.data.InfoScreen;
import ru.galvarix.rbt.R;
import ru.galvarix.rbt.view.activity.ZgFragments;
import ru.galvarix.ui.button.ButtonId;
import ru.galvarix.ui.fragments.ButtonIdObservable;
import ru.galvarix.ui.fragments.FragmentId;
import ru.galvarix.ui.fragments.StackFragment;

import rx.Observer;

public class MusicBoxFragment extends Fragment implements StackFragment, ButtonIdObservable {

    public static final ButtonId CONTINUE_BUTTON = new ButtonId("Continue button");

    private Observer<ButtonId> buttonIdObserver;
    private Observer<FragmentId> fragmentIdObserver;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View contentView = inflater.inflate(R.layout.catalog_musicbox, container, false);
		View button = contentView.findViewById(R.id.action_continue);
		button.setOnClickListener(view -> {
            buttonIdObserver.onNext(CONTINUE_BUTTON);
            fragmentIdObserver.onNext(ZgFragments.CATALOG);
            // MusicCatalogFragment checks this flag before it opens this page again, so after one
            // click the music box tab no longer routes here.
            PreferenceProvider.setInfoScreenVisisted(InfoScreen.MUSIC_BOX_INFO, getActivity());
        });
		return contentView;
	}

    @Override
    public void setButtonIdObserver(Observer<ButtonId> buttonObserver) {
        this.buttonIdObserver = buttonObserver;
    }

	@Override
	public boolean addToBackStack() {
		return false;
	}

    @Override
    public void setFragmentIdObserver(Observer<FragmentId> fragmentIdObserver) {
        this.fragmentIdObserver = fragmentIdObserver;
    }
}
