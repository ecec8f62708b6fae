/*
 * Shows the state of two subscription services, zg and pg, each in its own top tab, and passes the
 * user's switch toggles and cancel taps to ServicesPresenter. The presenter is attached in
 * onCreateView and asked for statuses in onResume, after the views are bound. It answers through
 * the ServicesView callbacks, which fill a tab from a status string and remember that string in
 * statusZG or statusPG. The remembered status goes back to the presenter with the next toggle.
 * Analytics events go through RBTApplication on each status render and each cancel tap, and
 * serviceTypeObserver lets outside code choose which tab opens next.
 */
package ru.galvarix.rbt.view.activity.frag.cabinet;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnTouch;
import butterknife.Unbinder;

import javax.inject.Inject;

import ru.galvarix.domain.data.ServiceType;
import ru.galvarix.rbt.R;
import ru.galvarix.rbt.RBTApplication;
import ru.galvarix.rbt.view.activity.presenter.HeaderData;
import ru.galvarix.rbt.view.activity.presenter.HeaderPresenter;
import ru.galvarix.rbt.view.activity.presenter.ServicesPresenter;
import ru.galvarix.ui.button.ButtonId;
import ru.galvarix.ui.fragments.ButtonIdObservable;
import ru.galvarix.ui.fragments.FragmentId;
import ru.galvarix.ui.fragments.StackFragment;
import ru.galvarix.ui.fragments.ThrowableObservable;
import ru.galvarix.ui.view.TopTabsPresenter;
import ru.galvarix.ui.view.catalog.SimpleObserver;

import rx.Observer;

/**
 * StackFragment, ButtonIdObservable and ThrowableObservable take the observers the host wires in;
 * ServicesView is the side the presenter calls back.
 */
public class ServicesFragment extends Fragment implements StackFragment, ButtonIdObservable, ServicesView, ThrowableObservable {

    /**
     * Status strings that the switch statements below compare against. The stored values "OFF" and
     * "ON" differ from the constant names, so callers must pass these exact values.
     */
    public static final String PAUSED = "PAUSED";
    public static final String CANCELED = "OFF";
    public static final String ACTIVE = "ON";

    /**
     * Passed to ServicesPresenter.cancelSubscribtion by the cancel handlers to say which service
     * is refused.
     */
    public static final ButtonId REFUSE_ZG_BUTTON = new ButtonId("Refuse zg button");
    public static final ButtonId REFUSE_PG_BUTTON = new ButtonId("Refuse pg button");

    public static final ButtonId SUBSCRIBE_ZG_BUTTON = new ButtonId("Subscribe zg button");
    public static final ButtonId SUBSCRIBE_PG_BUTTON = new ButtonId("Subscribe pg button");

    /**
     * Each service has a loading placeholder and a content layout. onLoadingData shows both
     * placeholders, and onLoadedData swaps one placeholder for its layout.
     */
    @BindView(R.id.loading_zg_services)
    View loadingZG;
    @BindView(R.id.zg_services_layout)
    View layoutZG;
    @BindView(R.id.loading_pg_services)
    View loadingPG;
    @BindView(R.id.pg_services_layout)
    View layoutPG;

    /**
     * Set by ServicesFragment_MembersInjector; it must be set before onCreateView, which calls
     * setView on it.
     */
    @Inject ServicesPresenter servicesPresenter;

    /**
     * Created with the fragment, so it is non-null when setButtonIdObserver forwards to it,
     * whether or not the view exists yet.
     */
    private HeaderPresenter headerPresenter = new HeaderPresenter();
    private TopTabsPresenter tabsPresenter;
    private View contentView;
    Unbinder unbinder;

    @BindView(R.id.zg_services_switcher)
    Switch zgServiceSwitch;
    @BindView(R.id.zg_services_switcher_text)
    TextView zgSwitcherText;
    @BindView(R.id.zg_services_about_text)
    TextView zgAboutText;
    @BindView(R.id.zg_servicec_warning_text)
    TextView zgWarningText;
    @BindView(R.id.zg_services_cancel_button)
    Button zgCancelButton;

    @BindView(R.id.pg_services_switcher)
    Switch pgServiceSwitch;
    @BindView(R.id.pg_services_switcher_text)
    TextView pgSwitcherText;
    @BindView(R.id.pg_services_about_text)
    TextView pgAboutText;
    @BindView(R.id.pg_servicec_warning_text)
    TextView pgWarningText;
    @BindView(R.id.pg_services_cancel_button)
    Button pgCancelButton;

    private Observer<FragmentId> fragmentIdObserver;
    private Observer<ButtonId> buttonIdObserver;
    private Observer<Throwable> throwableObserver;

    private RBTApplication rbtApplication;

    /**
     * serviceType is a pending tab choice that onCreateView uses once. statusZG and statusPG hold
     * the last status rendered for each service, and that status is sent back to the presenter on
     * a toggle.
     */
    private ServiceType serviceType;
    private String statusZG;
    private String statusPG;

    // Remembers which tab to open when the view is created next
    private Observer<ServiceType> serviceTypeObserver = new SimpleObserver<ServiceType>() {
        @Override
        public void onNext(ServiceType serviceType) {
            ServicesFragment.this.serviceType = serviceType;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Parallel arrays: button i shows view i. Index 0 is therefore the zg tab and index 1 is
        // the pg tab, which onCreateView relies on.
        int[] tabButtonIds = {R.id.btn_zg, R.id.btn_pg};
        int[] tabViewIds = {R.id.zg_services_tab, R.id.pg_services_tab};
        // Built in onCreate rather than onCreateView, so the same tab presenter survives view
        // re-creation while the fragment stays alive on the back stack.
        tabsPresenter = new TopTabsPresenter(tabButtonIds, tabViewIds, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.my_services, container, false);
        // Attaching here, before onResume triggers updateStatus, gives the presenter a view to
        // answer to.
        servicesPresenter.setView(this);

        String title = getString(R.string.cabinet_services);
        HeaderData headerData = HeaderData.getTitleHeader(true, title, HeaderPresenter.NO_BUTTON);
        headerPresenter.setHeaderData(headerData);

        headerPresenter.setView((ViewGroup) contentView.findViewById(R.id.header));
        tabsPresenter.setView((ViewGroup) contentView);

        // Example: ZAMENI_GOODOK opens tab 0 (zg), and any other non-null value opens tab 1 (pg).
        // Clearing the field afterwards means the choice is applied only once.
        if (null != serviceType) {
            tabsPresenter.showTab(serviceType == ServiceType.ZAMENI_GOODOK ? 0 : 1, true);
            serviceType = null;
        }

        // Kept for the analytics calls. The status callbacks and sendGAServiceSwitch use it, so
        // they must not run before this assignment.
        rbtApplication = ((RBTApplication) getActivity().getApplication());
        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Views are bound here, not in onCreateView. Binding must come before updateServicesStatus
        // because the presenter's callbacks write into these fields.
        unbinder = ButterKnife.bind(this, contentView);

        updateServicesStatus();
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
        // The same observer also receives the header's button clicks.
        headerPresenter.setButtonClickObserver(buttonIdObserver);
    }

    @Override
    public void showError(Throwable e) {
        // Relies on setThrowableObserver having been called first.
        throwableObserver.onNext(e);
    }

    @Override
    public void setPGViewStatus(String status) {
        // The status is stored whatever it is, so the next toggle reports it even when no case
        // matches. Each call also logs a page event. PAUSED and ACTIVE differ only in switch state
        // and label. CANCELED hides the cancel button and shows the offer-cost text. Switching on
        // a null String throws NullPointerException.
        statusPG = status;
        rbtApplication.sendGAEvent(R.string.ga_category_navi, R.string.ga_event_services_pg_page, R.string.ga_label_services_pg_page);

        switch (status) {

            case PAUSED:
                pgSwitcherText.setText(R.string.services_tumb_off);
                pgServiceSwitch.setChecked(false);
                pgAboutText.setText(R.string.services_pg_text_about_act);
                pgWarningText.setText(R.string.services_warning_text);
                pgCancelButton.setVisibility(View.VISIBLE);
                break;

            case ACTIVE:
                pgSwitcherText.setText(R.string.services_tumb_on);
                pgServiceSwitch.setChecked(true);
                pgAboutText.setText(R.string.services_pg_text_about_act);
                pgWarningText.setText(R.string.services_warning_text);
                pgCancelButton.setVisibility(View.VISIBLE);
                break;

            case CANCELED:
                pgSwitcherText.setText(R.string.services_tumb_canceled);
                pgServiceSwitch.setChecked(false);
                pgAboutText.setText(R.string.services_pg_text_about_dis);
                pgWarningText.setText(R.string.services_offer_cost);
                pgCancelButton.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public void setZGViewStatus(String status) {
        // Same rules as setPGViewStatus, applied to the zg widgets and zg texts.
        statusZG = status;
        rbtApplication.sendGAEvent(R.string.ga_category_navi, R.string.ga_event_services_zg_page, R.string.ga_label_services_zg_page);
        switch (status) {

            case PAUSED:
                zgSwitcherText.setText(R.string.services_tumb_off);
                zgServiceSwitch.setChecked(false);
                zgAboutText.setText(R.string.services_zg_text_about_act);
                zgWarningText.setText(R.string.services_warning_text);
                zgCancelButton.setVisibility(View.VISIBLE);
                break;

            case ACTIVE:
                zgSwitcherText.setText(R.string.services_tumb_on);
                zgServiceSwitch.setChecked(true);
                zgAboutText.setText(R.string.services_zg_text_about_act);
                zgWarningText.setText(R.string.services_warning_text);
                zgCancelButton.setVisibility(View.VISIBLE);
                break;

            case CANCELED:
                zgSwitcherText.setText(R.string.services_tumb_canceled);
                zgServiceSwitch.setChecked(false);
                zgAboutText.setText(R.string.services_zg_text_about_dis);
                zgWarningText.setText(R.string.services_offer_cost);
                zgCancelButton.setVisibility(View.GONE);
                break;
        }
    }

    private void updateServicesStatus(){
        servicesPresenter.updateStatus();
    }

    @Override
    public Observer<ButtonId> getButtonIdObserver() {
        return buttonIdObserver;
    }

    @Override
    public void onLoadedData(String viewName) {

        // Shows the matching service's layout in place of its loading placeholder; any other name
        // changes nothing.
        if(viewName == "zg") {
            loadingZG.setVisibility(View.GONE);
            layoutZG.setVisibility(View.VISIBLE);
        }

        if(viewName == "pg"){
            loadingPG.setVisibility(View.GONE);
            layoutPG.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoadingData() {
        // Puts both services back into the loading state at once, so onLoadedData must then reveal
        // each one separately.
        loadingZG.setVisibility(View.VISIBLE);
        layoutZG.setVisibility(View.GONE);
        loadingPG.setVisibility(View.VISIBLE);
        layoutPG.setVisibility(View.GONE);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears every bound field and detaches the switch and button listeners, so the destroyed
        // views are not held by this fragment.
        unbinder.unbind();
    }

    @OnTouch(R.id.zg_services_switcher)
    public boolean touchZGSwitch(MotionEvent event) {

        // Acts only on ACTION_UP, once per tap. The touch listener runs before the Switch handles
        // the event, so isChecked still holds the old state and its negation is the requested
        // state. Example: a checked switch with statusZG "ON" sends false and "ON".
        switch (event.getAction()){
            case MotionEvent.ACTION_UP:
                servicesPresenter.zgSubscriptionSwitch(!zgServiceSwitch.isChecked(), statusZG);
                break;
        }

        // Returning false lets the Switch keep handling the touch and toggle itself.
        return false;
    }

    @OnTouch(R.id.pg_services_switcher)
    public boolean touchPGSwitch(MotionEvent event) {

        switch (event.getAction()){
            case MotionEvent.ACTION_UP:
                // Same as touchZGSwitch, for the pg switch and statusPG.
                servicesPresenter.pgSubscriptionSwitch(!pgServiceSwitch.isChecked(), statusPG);
                break;
        }

        return false;
    }

    @OnClick(R.id.pg_services_cancel_button)
    public void clickPGCancel(Button v){
        // The CANCELED event is logged straight after the request, without waiting for the
        // presenter's result.
        servicesPresenter.cancelSubscribtion(REFUSE_PG_BUTTON);
        sendGAServiceSwitch(CANCELED, "pg");
    }

    @OnClick(R.id.zg_services_cancel_button)
    public void clickZGCancel(Button v){
        servicesPresenter.cancelSubscribtion(REFUSE_ZG_BUTTON);
        sendGAServiceSwitch(CANCELED, "zg");
    }

    @Override
    public void setThrowableObserver(Observer<Throwable> throwableObserver) {
        this.throwableObserver = throwableObserver;
    }

    /**
     * Lets outside code pick the tab to open before the view is created. A value that arrives
     * while the view exists is applied only at the next onCreateView.
     */
    public Observer<ServiceType> getServiceTypeObserver() {
        return serviceTypeObserver;
    }

    @Override
    public void sendGAServiceSwitch(String status, String type) {
        // Both ids start at 0, so a status that matches no case still reaches sendGAEvent with 0
        // for both event and label.
        int gaEvent = 0, gaLabel = 0;

        // Any type other than "pg" falls through to the zg events. Example: ("PAUSED", "pg") sends
        // ga_event_pg_pause with ga_label_pg_pause under ga_category_settings.
        if(type.equals("pg")) {

            switch (status) {
                case ACTIVE:
                    gaEvent = R.string.ga_event_pg_on;
                    gaLabel = R.string.ga_label_pg_on;
                    break;

                case PAUSED:
                    gaEvent = R.string.ga_event_pg_pause;
                    gaLabel = R.string.ga_label_pg_pause;
                    break;

                case CANCELED:
                    gaEvent = R.string.ga_event_pg_off;
                    gaLabel = R.string.ga_label_pg_off;
                    break;
            }
        }
        else{
            switch (status) {

                case ACTIVE:
                    gaEvent = R.string.ga_event_zg_on;
                    gaLabel = R.string.ga_label_zg_on;
                    break;

                case PAUSED:
                    gaEvent = R.string.ga_event_zg_pause;
                    gaLabel = R.string.ga_label_zg_pause;
                    break;

                case CANCELED:
                    gaEvent = R.string.ga_event_zg_off;
                    gaLabel = R.string.ga_label_zg_off;
                    break;
            }
        }

        rbtApplication.sendGAEvent(R.string.ga_category_settings,gaEvent,gaLabel);
    }

}
