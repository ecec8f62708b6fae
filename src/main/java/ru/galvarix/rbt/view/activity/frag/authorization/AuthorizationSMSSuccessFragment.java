/*
 * Shows the confirmation screen reached after an SMS request. The screen has a header titled for
 * registration or password recovery and one button that sends the host back to the authorisation
 * screen. setMode must be called before the view is created, because onCreateView reads the mode.
 * The fragment id observer must be set before the button is tapped.
 */
package ru.galvarix.rbt.view.activity.frag.authorization;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.galvarix.rbt.R;
import ru.galvarix.rbt.view.activity.TestFragments;
import ru.galvarix.rbt.view.activity.presenter.HeaderData;
import ru.galvarix.rbt.view.activity.presenter.HeaderPresenter;
import ru.galvarix.ui.fragments.FragmentId;
import ru.galvarix.ui.fragments.StackFragment;

import rx.Observer;

public class AuthorizationSMSSuccessFragment extends Fragment implements StackFragment {
    public static final String RECOVERY_MODE = "recovery mode";
    public static final String REGISTER_MODE = "registrer mode";
    private Observer<FragmentId> fragmentIdObserver;
    private String mode = REGISTER_MODE;
    private HeaderPresenter headerPresenter = new HeaderPresenter();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.authorisation_sms_sent, container, false);
        View actionContinue = view.findViewById(R.id.action_continue);

        // This is a reference comparison. The default value and both fragments' REGISTER_MODE
        // constants are the same interned literal, so they select the register title. Any other
        // string gives the recovery title.
        String title = getString(mode == REGISTER_MODE ? R.string.authorisation_register_title : R.string.authorisation_recover_password_title);
        HeaderData headerData = HeaderData.getTitleHeader(false, title, HeaderPresenter.NO_BUTTON);
        headerPresenter.setHeaderData(headerData);
        headerPresenter.setView((ViewGroup) view.findViewById(R.id.header));

        // The fragment only emits a screen id. The switch itself is performed by whoever owns the
        // observer.
        actionContinue.setOnClickListener(v -> fragmentIdObserver.onNext(TestFragments.AUTHORISATION));
        return view;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    @Override
    public boolean addToBackStack() {
        // Reports false, so this confirmation screen is not kept for back navigation.
        return false;
    }

    @Override
    public void setFragmentIdObserver(Observer<FragmentId> fragmentIdObserver) {
        this.fragmentIdObserver = fragmentIdObserver;
    }
}
