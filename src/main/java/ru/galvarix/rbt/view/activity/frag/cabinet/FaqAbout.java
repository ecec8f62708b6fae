/*
 * Shows a FAQ sub-list screen with a title header and two tappable rows, and turns each row tap
 * into a ButtonId pushed to an observer the host supplies, so the host decides what opens next.
 * The click handlers forward straight to buttonIdObserver, so the host must call
 * setButtonIdObserver before the rows can be tapped. The same observer is handed to
 * headerPresenter, so header taps reach the host by the same route.
 */
package ru.galvarix.rbt.view.activity.frag.cabinet;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;
import butterknife.OnClick;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import ru.galvarix.domain.interactor.Logout;
import ru.galvarix.rbt.R;
import ru.galvarix.rbt.view.activity.presenter.HeaderData;
import ru.galvarix.rbt.view.activity.presenter.HeaderPresenter;
import ru.galvarix.ui.button.ButtonId;
import ru.galvarix.ui.fragments.ButtonIdObservable;
import ru.galvarix.ui.fragments.FragmentId;
import ru.galvarix.ui.fragments.StackFragment;

import rx.Observer;

public class FaqAbout extends Fragment implements StackFragment, ButtonIdObservable{
    /**
     * One identifier per row, pushed to buttonIdObserver, so the host can compare against these
     * constants to tell which row was tapped.
     */
    public static final ButtonId ABOUT_ZG_BUTTON = new ButtonId("About zg button");
    public static final ButtonId ABOUT_PG_BUTTON = new ButtonId("About pg button");

    @Inject
    Logout logout;
    private Observer<FragmentId> fragmentIdObserver;
    private Observer<ButtonId> buttonIdObserver;
    private List<Observer<Void>> accountChangeObservers = new ArrayList<>();

    private HeaderPresenter headerPresenter = new HeaderPresenter();

    private View contentView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is inflated with attachToRoot false because the fragment manager attaches the
        // returned view itself.
        contentView = inflater.inflate(R.layout.faq_subcategories, container, false);

        // Header
        String title = getString(R.string.faq_services_title);
        HeaderData headerData = HeaderData.getTitleHeader(true, title, HeaderPresenter.NO_BUTTON);
        headerPresenter.setHeaderData(headerData);
        headerPresenter.setView((ViewGroup) contentView.findViewById(R.id.header));

        // Binding wires the two row click handlers through FaqAbout_ViewBinding. It must follow
        // inflation because it looks the rows up inside contentView.
        ButterKnife.bind(this, contentView);

        return contentView;
    }

    @OnClick(R.id.zg_about_button)
    public void clickMyMelodies(RelativeLayout textView) {
        // buttonIdObserver stays null until setButtonIdObserver runs, so the host has to set it
        // before the screen is shown.
        buttonIdObserver.onNext(ABOUT_ZG_BUTTON);
    }

    @OnClick(R.id.pg_about_button)
    public void clickFavorites(RelativeLayout textView) {
        buttonIdObserver.onNext(ABOUT_PG_BUTTON);
    }

    @Override
    public boolean addToBackStack() {
        return true;
    }

    @Override
    public void setFragmentIdObserver(Observer<FragmentId> fragmentIdObserver) {
        this.fragmentIdObserver = fragmentIdObserver;
    }

    @Override
    public void setButtonIdObserver(Observer<ButtonId> buttonIdObserver) {
        this.buttonIdObserver = buttonIdObserver;
        // The header presenter gets the same observer, so one subscriber handles both row taps and
        // header button taps.
        headerPresenter.setButtonClickObserver(buttonIdObserver);
    }

    public void addAccountChangeObserver(Observer<Void> accountChangeObserver) {
        accountChangeObservers.add(accountChangeObserver);
    }
}
