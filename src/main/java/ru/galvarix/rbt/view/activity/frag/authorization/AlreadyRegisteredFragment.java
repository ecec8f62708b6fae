/*
 * Shows a screen saying a service is already registered. The title is chosen by the service type,
 * and a continue button asks the host to switch to the authorization fragment. The host must call
 * setServicesType before the view is created and setFragmentIdObserver before the button is
 * clicked.
 */
package ru.galvarix.rbt.view.activity.frag.authorization;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.galvarix.domain.data.ServiceType;
import ru.galvarix.rbt.R;
import ru.galvarix.rbt.view.activity.ZgFragments;
import ru.galvarix.rbt.view.activity.presenter.HeaderData;
import ru.galvarix.rbt.view.activity.presenter.HeaderPresenter;
import ru.galvarix.ui.button.ButtonId;
import ru.galvarix.ui.fragments.BackStackable;
import ru.galvarix.ui.fragments.ButtonIdObservable;
import ru.galvarix.ui.fragments.FragmentId;
import ru.galvarix.ui.fragments.StackFragment;

import rx.Observer;

public class AlreadyRegisteredFragment extends Fragment implements StackFragment, ButtonIdObservable, BackStackable {

	public static final ButtonId ALREADY_REGISTERED_ZG = new ButtonId("ZG already registered button");
	public static final ButtonId ALREADY_REGISTERED_PG = new ButtonId("PG already registered button");

	public static final ButtonId CONTINUE_BUTTON = new ButtonId("Continue button");

    private HeaderPresenter headerPresenter = new HeaderPresenter();

	private Observer<FragmentId> fragmentIdObserver;
	private Observer<ButtonId> buttonIdObserver;

	/**
	 * Picks the title string. It is null until setServicesType is called, and onCreateView calls
	 * equals on it, so it must be set before the view is built.
	 */
	private ServiceType servicesType;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View contentView = inflater.inflate(R.layout.already_registred, container, false);

		View continueButton = contentView.findViewById(R.id.action_continue);
		// The listener reads fragmentIdObserver at click time, so the observer may be set after
		// inflation but must exist by the first click.
		continueButton.setOnClickListener(view -> fragmentIdObserver.onNext(ZgFragments.AUTHORIZATION));

		//header
		HeaderData headerData = HeaderData.getTitleHeader(false, getResources().getString(R.string.services_tumb_on), HeaderPresenter.NO_BUTTON);
		// The header is titled with the services_tumb_on string and has HeaderPresenter.NO_BUTTON.
		// The presenter is then attached to the header view group inside the inflated layout.
		headerPresenter.setHeaderData(headerData);
		headerPresenter.setView((ViewGroup) contentView.findViewById(R.id.header));

		TextView title = (TextView) contentView.findViewById(R.id.success_title);
		// Only ZAMENI_GOODOK gets the ZG text; every other service type falls through to the PG
		// text.
		if (servicesType.equals(ServiceType.ZAMENI_GOODOK)) {
			title.setText(R.string.zg_already_registered);
		} else {
			title.setText(R.string.pg_already_registred);
		}

		return contentView;
	}
    
	@Override
	public void setButtonIdObserver(Observer<ButtonId> buttonObserver) {
        buttonIdObserver = buttonObserver;
        // The same observer also receives clicks from the header's buttons, so header and screen
        // share one button channel.
        headerPresenter.setButtonClickObserver(buttonObserver);
	}

	@Override
	public boolean addToBackStack() {
		// Tells the host not to keep this screen on the back stack.
		return false;
	}

	@Override
	public void setFragmentIdObserver(Observer<FragmentId> fragmentIdObserver) {
		this.fragmentIdObserver = fragmentIdObserver;
	}

	public void setServicesType(ServiceType serviceType) {
		this.servicesType = serviceType;
	}
}
