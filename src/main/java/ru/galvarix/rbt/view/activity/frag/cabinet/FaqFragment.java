/*
 * Shows the main FAQ screen: a title header, four action buttons and a line with the app's
 * installed version name. Three buttons open pages outside the app through ACTION_VIEW intents.
 * The about button pushes ZgFragments.FAQ_ABOUT to the fragment-id observer, so the host can swap
 * in the next screen, and the host must supply that observer before the about button is tapped.
 * onCreateView inflates the layout, builds the header, binds the views and only then fills the
 * version label, because that label is a bound field.
 */
package ru.galvarix.rbt.view.activity.frag.cabinet;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import ru.galvarix.domain.interactor.Logout;
import ru.galvarix.rbt.R;
import ru.galvarix.rbt.view.activity.ZgFragments;
import ru.galvarix.rbt.view.activity.presenter.HeaderData;
import ru.galvarix.rbt.view.activity.presenter.HeaderPresenter;
import ru.galvarix.ui.button.ButtonId;
import ru.galvarix.ui.fragments.ButtonIdObservable;
import ru.galvarix.ui.fragments.FragmentId;
import ru.galvarix.ui.fragments.StackFragment;

import rx.Observer;

public class FaqFragment extends Fragment implements StackFragment, ButtonIdObservable {

    @Inject
    Logout logout;
    private Observer<FragmentId> fragmentIdObserver;
    private List<Observer<Void>> accountChangeObservers = new ArrayList<>();

    @BindView(R.id.action_details)
    Button detailsButton;
    @BindView(R.id.action_about)
    Button aboutButton;
    @BindView(R.id.action_other_megafon)
    Button otherMegafonButton;
    @BindView(R.id.action_other_galvarix)
    Button otherGalvarix;
    @BindView(R.id.faq_hint_version)
    TextView faqHintVersion;

    private HeaderPresenter headerPresenter = new HeaderPresenter();

    private View contentView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is inflated with attachToRoot false because the fragment manager attaches the
        // returned view itself.
        contentView = inflater.inflate(R.layout.fragment_faq, container, false);

        getActivity();

        // Header
        String title = getString(R.string.cabinet_faq);
        HeaderData headerData = HeaderData.getTitleHeader(true, title, HeaderPresenter.NO_BUTTON);
        headerPresenter.setHeaderData(headerData);
        headerPresenter.setView((ViewGroup) contentView.findViewById(ru.galvarix.rbt.R.id.header));

        // Binding has to come before setDataToView, which writes to faqHintVersion, a field that
        // stays null until this call.
        ButterKnife.bind(this, contentView);

        // Data mapping
        setDataToView();

        return contentView;
    }

    /**
     * Reads versionName from the PackageManager entry for this app's own package. On
     * NameNotFoundException the name stays empty, so the label shows only the prefix and its
     * trailing space.
     */
    private void setDataToView() {
        String versionName = "";
        try {
            // Runs from onCreateView, while the fragment is attached and getActivity() is
            // available. The flags value 0 asks for no extra package details.
            versionName = getActivity().getApplicationContext().getPackageManager().getPackageInfo(getActivity().getApplicationContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The prefix is a literal rather than a string resource, so it reads the same under every
        // device locale.
        faqHintVersion.setText("Версия " + versionName);
    }

    @OnClick(R.id.action_details)
    public void clickMyMelodies(Button button) {
        // Despite its name, this handler serves the details button and opens a web page outside
        // the app.
        Uri uri = Uri.parse("http://service.example");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    @OnClick(R.id.action_about)
    public void clickFavorites(Button button) {
        // Navigation is left to the host, which receives the FAQ_ABOUT id. fragmentIdObserver must
        // be set before this runs.
        fragmentIdObserver.onNext(ZgFragments.FAQ_ABOUT);
    }

    @OnClick(R.id.action_other_galvarix)
    public void clickServices(Button button) {
        // Opens a store developer page in an external app through ACTION_VIEW. clickChangeAccount
        // below does the same with a different page.
        Uri uri = Uri.parse("https://play.google.com/store/apps/dev?id=YOUR_DEVELOPER_ID");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    @OnClick(R.id.action_other_megafon)
    public void clickChangeAccount(Button button) {
        Uri uri = Uri.parse("https://play.google.com/store/apps/dev?id=YOUR_OTHER_DEVELOPER_ID");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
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
        // Unlike the other FAQ fragments, this class does not store the observer, because no
        // button here emits ButtonIds itself; it only reaches header taps.
        headerPresenter.setButtonClickObserver(buttonIdObserver);
    }

    public void addAccountChangeObserver(Observer<Void> accountChangeObserver) {
        accountChangeObservers.add(accountChangeObserver);
    }
}
