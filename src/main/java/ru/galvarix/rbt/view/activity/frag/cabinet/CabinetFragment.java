/*
 * Shows the account cabinet screen: a hidden header, the stored account's phone with change and
 * remove buttons, or a hint when no account is stored. Each button turns into a FragmentId sent to
 * the observer the host supplies, and screens that need an account go through
 * displayFragmentIfAuthorized, which sends AUTHORIZATION instead when the cached account is
 * Account.NO_ACCOUNT. Removing the account runs the Logout use case; on success it notifies
 * registered account-change observers, reloads the account from preferences and redraws. The host
 * must inject logout and set the fragment-id observer before any click, since both are
 * dereferenced without null checks.
 */
package ru.galvarix.rbt.view.activity.frag.cabinet;

import android.app.Activity;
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

import ru.galvarix.data.datastore.PreferenceProvider;
import ru.galvarix.domain.data.Account;
import ru.galvarix.domain.data.Success;
import ru.galvarix.domain.interactor.Logout;
import ru.galvarix.rbt.R;
import ru.galvarix.rbt.RBTApplication;
import ru.galvarix.rbt.view.activity.ZgFragments;
import ru.galvarix.rbt.view.activity.presenter.HeaderData;
import ru.galvarix.rbt.view.activity.presenter.HeaderPresenter;
import ru.galvarix.ui.button.ButtonId;
import ru.galvarix.ui.fragments.ButtonIdObservable;
import ru.galvarix.ui.fragments.FragmentId;
import ru.galvarix.ui.fragments.StackFragment;

import rx.Observer;
import rx.Subscriber;

public class CabinetFragment extends Fragment implements StackFragment, ButtonIdObservable {

    /**
     * Filled by CabinetFragment_MembersInjector; stays null until that injector has run.
     */
    @Inject
    Logout logout;

    /**
     * These are assigned by ButterKnife.bind in onCreateView and set back to null by the binding's
     * unbind.
     */
    @BindView(R.id.action_my_melodies) Button myMelodiesButton;
    @BindView(R.id.action_change_account) Button changeAccountButton;
    @BindView(R.id.action_remove_account) Button removeAccountButton;
    @BindView(R.id.action_favorites) Button favortitesButton;
    /**
     * Visible only when no account is stored; displayAccount flips it opposite to the account
     * buttons.
     */
    @BindView(R.id.hint) View cabinetHint;

    private View contentView;
    private TextView phone;
    /**
     * Receives every navigation request from the click handlers; it is used without a null check,
     * so it must be set before the view can be clicked.
     */
    private Observer<FragmentId> fragmentIdObserver;
    private HeaderPresenter headerPresenter = new HeaderPresenter();
    /**
     * Cached copy of the stored account; null until onCreateView, then read by
     * displayFragmentIfAuthorized on every guarded click.
     */
    private Account account;
    /**
     * Each entry gets onNext(null) after a successful logout; entries are only added, never
     * removed.
     */
    private List<Observer<Void>> accountChangeObservers = new ArrayList<>();

    /**
     * Assigned at the end of onCreateView and used only to send analytics events from click
     * handlers.
     */
    RBTApplication rbtApplication;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.cabinet, container, false);

        Activity activity = getActivity();

        headerPresenter.setHeaderData(HeaderData.getInvisibleHeader());
        HeaderPresenter.addPaddingForStatusBar(contentView);
        headerPresenter.setView((ViewGroup) contentView.findViewById(R.id.header));

        // Binding must come before displayAccount below, which sets visibility on the bound
        // buttons and hint.
        ButterKnife.bind(this, contentView);

        // The phone view is looked up by hand rather than bound, so it is not cleared by unbind.
        phone = (TextView) contentView.findViewById(R.id.user_phone);
        // Both branches of displayFragmentIfAuthorized end in AUTHORIZATION here, so this click
        // opens authorization whether or not an account is stored.
        contentView.findViewById(R.id.cabinet_hint_color).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayFragmentIfAuthorized(ZgFragments.AUTHORIZATION);
            }
        });
        // The account is read on view creation; clickRemoveAccount rereads this field and refreshes
        // the display.
        account = PreferenceProvider.getAccount(activity);
        displayAccount(account);
        // Set after the account is displayed; handlers that send analytics events rely on it being
        // non-null.
        rbtApplication = (RBTApplication) getActivity().getApplication();
        return contentView;
    }

    @OnClick(R.id.action_my_melodies)
    public void clickMyMelodies(Button button) {
        displayFragmentIfAuthorized(ZgFragments.MY_MELODIES);
    }

    /**
     * Unlike most other handlers, favorites skips the account check and navigates directly.
     */
    @OnClick(R.id.action_favorites)
    public void clickFavorites(Button button) {
        fragmentIdObserver.onNext(ZgFragments.FAVORITES);
    }

    @OnClick(R.id.action_my_services)
    public void clickServices(Button button) {
        displayFragmentIfAuthorized(ZgFragments.SERVICES);
    }

    /**
     * Sends the analytics event first, then navigates to FAQ without an account check.
     */
    @OnClick(R.id.action_faq)
    public void clickFaq(Button button) {
        rbtApplication.sendGAEvent(R.string.ga_category_navi,
                R.string.ga_event_help, R.string.ga_label_help);
        fragmentIdObserver.onNext(ZgFragments.FAQ);
    }

    @OnClick(R.id.action_copy_tone)
    public void clickCopy(Button button) {
        displayFragmentIfAuthorized(ZgFragments.COPY_PHONE_SELECTION);
    }

    /**
     * Always opens authorization, without consulting the cached account.
     */
    @OnClick(R.id.action_change_account)
    public void clickChangeAccount(Button button) {
        rbtApplication.sendGAEvent(R.string.ga_category_auth,
                R.string.ga_event_switch_user, R.string.ga_label_switch_user);
        fragmentIdObserver.onNext(ZgFragments.AUTHORIZATION);
    }

    @OnClick(R.id.action_remove_account)
    public void clickRemoveAccount(Button button) {
        // Only onNext acts; onCompleted and onError are empty, so if the logout fails the cached
        // account and the display stay as they were.
        logout.execute(new Subscriber<Success>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onNext(Success aSuccess) {
                // Observers are notified before the account is reread, so they run while the
                // cached field still holds the old account.
                for (Observer<Void> observer : accountChangeObservers) {
                    observer.onNext(null);
                }
                PreferenceProvider.resetInfoScreenVisitations(getActivity());
                rbtApplication.sendGAEvent(R.string.ga_category_auth,
                        R.string.ga_event_exit, R.string.ga_label_exit);
                // Rereading preferences rather than assuming NO_ACCOUNT keeps the cached field and
                // the display in line with whatever is now stored.
                account = PreferenceProvider.getAccount(getActivity());
                displayAccount(account);
            }
        });
    }

    private void displayAccount(Account account) {
        // The account must be non-null. For example, with NO_ACCOUNT the change and remove buttons
        // and the phone are GONE and the hint is VISIBLE; with any other account it is the
        // reverse.
        boolean accountIsAbsent = account.equals(Account.NO_ACCOUNT);
        int buttonsVisibility = accountIsAbsent ? View.GONE : View.VISIBLE;
        int messageVisibility = accountIsAbsent ? View.VISIBLE : View.GONE;
        changeAccountButton.setVisibility(buttonsVisibility);
        removeAccountButton.setVisibility(buttonsVisibility);
        phone.setVisibility(buttonsVisibility);
        cabinetHint.setVisibility(messageVisibility);
        if (!accountIsAbsent) {
            // The login is shown with a leading plus, so a login of "123" displays as "+123".
            phone.setText("+" + account.getLogin());
        }
    }

    /**
     * Redirects to AUTHORIZATION when the cached account equals NO_ACCOUNT, otherwise forwards the
     * requested id unchanged.
     */
    private void displayFragmentIfAuthorized(FragmentId id) {
        if (account.equals(Account.NO_ACCOUNT)) {
            fragmentIdObserver.onNext(ZgFragments.AUTHORIZATION);
        } else {
            fragmentIdObserver.onNext(id);
        }
    }

    @Override
    public boolean addToBackStack() {
        return true;
    }

    @Override
    public void setFragmentIdObserver(Observer<FragmentId> fragmentIdObserver) {
        this.fragmentIdObserver = fragmentIdObserver;
    }

    /**
     * The header owns its buttons, so its click observer is passed straight to the presenter.
     */
    @Override
    public void setButtonIdObserver(Observer<ButtonId> buttonIdObserver) {
        headerPresenter.setButtonClickObserver(buttonIdObserver);
    }

    public void addAccountChangeObserver(Observer<Void> accountChangeObserver) {
        this.accountChangeObservers.add(accountChangeObserver);
    }
}
