/*
 * Shows the SMS authorization failure screen, whose continue button asks the host through the
 * fragment id observer to switch to the REGISTER fragment. It keeps no other state.
 */
package ru.galvarix.rbt.view.activity.frag.authorization;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.galvarix.rbt.R;
import ru.galvarix.rbt.view.activity.TestFragments;
import ru.galvarix.ui.fragments.FragmentId;
import ru.galvarix.ui.fragments.StackFragment;

import rx.Observer;

public class AuthorizationSMSFailureFragment extends Fragment implements StackFragment {

	private Observer<FragmentId> fragmentIdObserver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    	View contentView = inflater.inflate(R.layout.authorisation_sms_failed, container, false);

    	View continueButton = contentView.findViewById(R.id.action_continue);
    	// fragmentIdObserver is read at click time, so setFragmentIdObserver must have been called
    	// by the first click.
    	continueButton.setOnClickListener(view -> fragmentIdObserver.onNext(TestFragments.REGISTER));



		return contentView;
    }

	@Override
	public boolean addToBackStack() {
		// Tells the host not to keep this screen on the back stack.
		return false;
	}

	@Override
	public void setFragmentIdObserver(Observer<FragmentId> fragment) {
		fragmentIdObserver = fragment;
	}
	
}
