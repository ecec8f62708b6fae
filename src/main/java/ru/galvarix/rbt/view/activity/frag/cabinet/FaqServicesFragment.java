/*
 * Shows the text for one of two services in a WebView, choosing which by a type string set from
 * outside through setServicesType and kept across recreation in the saved-state bundle.
 * onCreateView builds the header and binds the views. It then restores the type from
 * savedInstanceState when none was set directly, and loads the matching HTML string resource. The
 * close button and header taps both reach the host through buttonIdObserver, the close button as
 * HeaderPresenter.BACK_BUTTON.
 */
package ru.galvarix.rbt.view.activity.frag.cabinet;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import butterknife.BindView;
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

public class FaqServicesFragment extends Fragment implements StackFragment, ButtonIdObservable {
    /**
     * Values for setServicesType: ABOUT_PG selects the pg text, and any other non-null value falls
     * back to the zg text.
     */
    public static final String ABOUT_ZG = "zg";
    public static final String ABOUT_PG = "pg";
    private static final String KEY_SERVICES_TYPE = "services_type";

    @Inject
    Logout logout;
    private Observer<FragmentId> fragmentIdObserver;
    private Observer<ButtonId> buttonIdObserver;
    private List<Observer<Void>> accountChangeObservers = new ArrayList<>();
    @BindView(R.id.faq_services_webview)
    WebView faqServicesWebView;

    private HeaderPresenter headerPresenter = new HeaderPresenter();

    private View contentView;
    private String servicesType;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_faq_services, container, false);

        // Header
        String title = getString(R.string.faq_about_title);
        HeaderData headerData = HeaderData.getTitleHeader(true, title, HeaderPresenter.NO_BUTTON);
        headerPresenter.setHeaderData(headerData);
        headerPresenter.setView((ViewGroup) contentView.findViewById(R.id.header));

        ButterKnife.bind(this, contentView);

        // Color.argb with alpha 1 out of 255 gives an almost fully transparent background, so the
        // layout behind the WebView shows through.
        faqServicesWebView.setBackgroundColor(Color.argb(1, 0, 0, 0));
        // A type set through setServicesType takes priority over a saved one. The bundle is read
        // only after recreation, when the new instance has no type yet.
        if (servicesType == null && savedInstanceState != null) {
            servicesType = savedInstanceState.getString(KEY_SERVICES_TYPE);
        }
        // servicesType must be non-null here, so the host has to call setServicesType before the
        // first view creation; the bundle covers later recreations. For example, type "pg" loads
        // R.string.pg_about, while "zg" or any other value loads R.string.zg_about.
        if (servicesType.equals(ABOUT_PG)) {
            // The resource string is passed as HTML with an explicit UTF-8 charset so non-ASCII
            // text renders correctly.
            faqServicesWebView.loadData(getResources().getString(R.string.pg_about),"text/html; charset=utf-8", "UTF-8");
        } else {
            faqServicesWebView.loadData(getResources().getString(R.string.zg_about),"text/html; charset=utf-8", "UTF-8");
        }
        return contentView;
    }

    public void setServicesType(String type) {
        this.servicesType = type;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the type lets onCreateView restore it when the system rebuilds this fragment
        // without calling setServicesType again.
        outState.putString(KEY_SERVICES_TYPE, servicesType);
    }

    @OnClick(R.id.action_close)
    public void closeButtonClick(Button button) {
        // The close button reuses the header's BACK_BUTTON id, so the host receives the same id as
        // for a header back tap. buttonIdObserver must already be set.
        buttonIdObserver.onNext(HeaderPresenter.BACK_BUTTON);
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
        headerPresenter.setButtonClickObserver(buttonIdObserver);
    }

    public void addAccountChangeObserver(Observer<Void> accountChangeObserver) {
        accountChangeObservers.add(accountChangeObserver);
    }
}
