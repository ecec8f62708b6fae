/*
 * Runs the phone-and-password login screen. It keeps the login button enabled only while both
 * fields are long enough, sends an Account built from the typed phone to the injected Login use
 * case, and reacts to the result. Known IgapiException codes show an inline phone or password
 * error and send an analytics event; anything else is passed on to the throwable observer. On
 * success it saves or clears the cached account according to the remember-me box, notifies
 * account-change observers and emits the header back-button id. loginUseCase must be injected and
 * every observer set before the user acts.
 */
package ru.galvarix.rbt.view.activity.frag.authorization;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import ru.galvarix.data.datastore.PreferenceProvider;
import ru.galvarix.data.net.IgapiException;
import ru.galvarix.domain.data.Account;
import ru.galvarix.domain.data.Success;
import ru.galvarix.domain.interactor.Login;
import ru.galvarix.rbt.R;
import ru.galvarix.rbt.RBTApplication;
import ru.galvarix.rbt.view.activity.PhoneNumberWatcher;
import ru.galvarix.rbt.view.activity.TestFragments;
import ru.galvarix.rbt.view.activity.TextLengthWatcher;
import ru.galvarix.rbt.view.activity.presenter.HeaderData;
import ru.galvarix.rbt.view.activity.presenter.HeaderPresenter;
import ru.galvarix.ui.button.ButtonId;
import ru.galvarix.ui.fragments.ButtonIdObservable;
import ru.galvarix.ui.fragments.FragmentId;
import ru.galvarix.ui.fragments.StackFragment;
import ru.galvarix.ui.fragments.ThrowableObservable;

import rx.Observer;
import rx.Subscriber;

public class AuthorizationFragment extends Fragment implements StackFragment, ButtonIdObservable, ThrowableObservable {

    /**
     * Server error codes compared with IgapiException.getCode() in the login error handler;
     * FAIL_SERVICE and FAIL_SERVICE_2 are treated the same.
     */
    private static final int FAIL_SERVICE_2 = 301015;
    private static final int FAIL_SERVICE = 301001;
    private static final int WRONG_PASSWORD = 301003;
    private static final int WRONG_PHONE = 200002;
    private static final int AUTH_BLOCKED = 312021;

    private HeaderPresenter headerPresenter = new HeaderPresenter();

    private Observer<FragmentId> fragmentIdObserver;
    private Observer<Throwable> throwableObserver;
    private Observer<String> registrationModeObserver;
    private Observer<ButtonId> buttonIdObserver;

    private EditText phoneText;
    private EditText passwordText;
    private View wrongPhone;
    private View wrongPassword;
    private CheckBox rememberMe;
    private Button authoriseButton;
    private Account account;
    
    /**
     * The latest states reported by the two length watchers; both start false, and the button is
     * enabled only when both are true.
     */
    private boolean passwordBigEnough = false;
    private boolean phoneBigEnough = false;
    
    /**
     * Reports through onBigEnough whether the password has reached the length given to the
     * constructor, 6. Any edit hides the password error left by a failed login.
     */
    private TextLengthWatcher passwordLengthWathcer = new TextLengthWatcher(6) {
        @Override
        public void onBigEnough(boolean bigEnough) {
            passwordBigEnough = bigEnough;
            authoriseButton.setEnabled(passwordBigEnough && phoneBigEnough);
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            showError(false, false);
        }
    };
    
    /**
     * Same as the password watcher but with 11 for the phone field. Any edit hides the phone
     * error, which is also the one shown for service and blocked failures.
     */
    private TextLengthWatcher phoneLengthWathcer = new TextLengthWatcher(11) {
        @Override
        public void onBigEnough(boolean bigEnough) {
            phoneBigEnough = bigEnough;
            authoriseButton.setEnabled(passwordBigEnough && phoneBigEnough);
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            showError(true, false);
        }
    };
    
    /**
     * Told with a null value after every successful login; an observer added twice is notified
     * twice.
     */
    private List<Observer<Void>> accountChangeObservers = new ArrayList<>();


    /**
     * Set by AuthorizationFragment_MembersInjector; it must be injected before the login button is
     * pressed.
     */
    @Inject
    Login loginUseCase;

    private RBTApplication rbtApplication;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.authorization, container, false);
        
        phoneText = (EditText) contentView.findViewById(R.id.user_phone);
        passwordText = (EditText) contentView.findViewById(R.id.user_password);
        rememberMe = (CheckBox) contentView.findViewById(R.id.remember_me);
        wrongPhone = contentView.findViewById(R.id.wrong_phone);
        wrongPassword = contentView.findViewById(R.id.wrong_password);
        authoriseButton = (Button)contentView.findViewById(R.id.action_login);
        
        // PhoneNumberWatcher is registered first, so the length watcher is called after it on
        // every edit.
        phoneText.addTextChangedListener(new PhoneNumberWatcher());
        phoneText.addTextChangedListener(phoneLengthWathcer);
        passwordText.addTextChangedListener(passwordLengthWathcer);

        Activity activity = getActivity();
        // The stored SMS number is filled in when present. setText fires the watchers, so the
        // phone length flag is updated at once.
        if (PreferenceProvider.hasSMSNumber(activity)) {
            phoneText.setText(PreferenceProvider.getSMSNumber(activity));
        }

        authoriseButton.setOnClickListener(view -> {
            // The check stops a click from starting a login while the button is disabled, for
            // example while a request is already running.
            if (authoriseButton.isEnabled()) {
                String phone = phoneText.getText().toString().trim();
                // The login sent to the server comes from Account.loginFromPhone. The remember-me
                // cache instead uses loginFromPhoneCached on the same text without its first
                // character.
                String login = Account.loginFromPhone(phone);

                String password = passwordText.getText().toString();

                account = new Account(login, password);

                loginUseCase.execute(getLoginSuccessSubscriber(), account);
                // Inputs are disabled for the whole request and re-enabled by both onError and
                // onNext.
                onLoginOperation(true);
            }
        });
        
        View passwordRecover = contentView.findViewById(R.id.action_recover);
        passwordRecover.setOnClickListener(view -> {
            // The mode string is emitted before the REGISTER id, so the receiver already has it
            // when the switch is requested. Recovery and registration differ only in this string.
            registrationModeObserver.onNext("recovery mode");
            fragmentIdObserver.onNext(TestFragments.REGISTER);
        });
        
        View register = contentView.findViewById(R.id.action_register);
        register.setOnClickListener(view -> {
            registrationModeObserver.onNext("registrer mode");
            fragmentIdObserver.onNext(TestFragments.REGISTER);
        });

        
        String authorisation = getString(ru.galvarix.rbt.R.string.authorisation);
        //header
        HeaderData headerData = HeaderData.getTitleHeader(true, authorisation, HeaderPresenter.NO_BUTTON);
        headerPresenter.setHeaderData(headerData);

        headerPresenter.setView((ViewGroup) contentView.findViewById(R.id.header));

        // Kept for the login subscriber, which sends its analytics events through it.
        rbtApplication = (RBTApplication) getActivity().getApplication();

        return contentView;
    }

    /**
     * Passing false enables all three views, the button included, without consulting the length
     * flags.
     */
    private void onLoginOperation(boolean started) {
        phoneText.setEnabled(! started);
        passwordText.setEnabled(! started);
        authoriseButton.setEnabled(! started);
    }

    /**
     * isPhone picks which error view to toggle. show maps true to VISIBLE and false to GONE, so a
     * hidden error takes no layout space.
     */
    private void showError(boolean isPhone, boolean show) {
        if (isPhone) {
            wrongPhone.setVisibility(show ? View.VISIBLE : View.GONE);
        } else {
            wrongPassword.setVisibility(show ? View.VISIBLE : View.GONE);

        }
    }

    /**
     * A new subscriber is built for every login, and it works directly on this fragment's views
     * and observers.
     */
    private Subscriber<Success> getLoginSuccessSubscriber() {
        return new Subscriber<Success>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                Log.d("ZG", "loginUseCase error:"+e.getMessage());
                onLoginOperation(false);
                // WRONG_PASSWORD shows the password error. WRONG_PHONE, FAIL_SERVICE,
                // FAIL_SERVICE_2 and AUTH_BLOCKED all show the phone error, each with its own
                // analytics event. Any other code, or an exception that is not an IgapiException,
                // goes to throwableObserver with no inline error.
                if (e instanceof IgapiException) {
                    IgapiException exception = ((IgapiException) e);
                    if (exception.getCode() == WRONG_PASSWORD) {
                        rbtApplication.sendGAEvent
                                (R.string.ga_category_auth, R.string.ga_event_regular_fail_password,
                                        R.string.ga_label_regular_fail_password);
                        showError(false, true);
                    } else if (exception.getCode() == WRONG_PHONE) {
                        rbtApplication.sendGAEvent
                                (R.string.ga_category_auth, R.string.ga_event_regular_fail_msisdn,
                                        R.string.ga_label_regular_fail_msisdn);
                        showError(true, true);
                    } else if (exception.getCode() == FAIL_SERVICE || exception.getCode() == FAIL_SERVICE_2) {
                        rbtApplication.sendGAEvent
                                (R.string.ga_category_auth, R.string.ga_event_regular_fail_service,
                                        R.string.ga_label_regular_fail_service);
                        showError(true, true);
                    } else if (exception.getCode() == AUTH_BLOCKED) {
                        rbtApplication.sendGAEvent
                                (R.string.ga_category_auth, R.string.ga_event_regular_fail_blocked,
                                        R.string.ga_label_regular_fail_blocked);
                        showError(true, true);
                    } else {
                        throwableObserver.onNext(e);
                    }
                } else {
                    throwableObserver.onNext(e);
                }
            }

            @Override
            public void onNext(Success success) {
                onLoginOperation(false);
                if (rememberMe.isChecked()) {
                    // The cached login drops the first character of the trimmed phone text, so an
                    // 11-character entry passes 10 characters to loginFromPhoneCached.
                    String shortLogin = Account.loginFromPhoneCached(phoneText.getText().toString().trim().substring(1));
                    String accountPassword = passwordText.getText().toString();
                    Account accountCached = new Account(shortLogin, accountPassword);
                    // The flag and the cached account are written together here and cleared
                    // together below, so isRememberMeOn and getAccountCached stay in step for
                    // setUserVisibleHint.
                    PreferenceProvider.setRememberMe(true, getContext());
                    PreferenceProvider.setAccountCached(accountCached, getContext());
                } else {
                    PreferenceProvider.removeAccountCached(getContext());
                    PreferenceProvider.setRememberMe(false, getContext());
                }

                // Account-change observers are notified before the back-button id is emitted.
                for (Observer<Void> observer : accountChangeObservers) {
                    observer.onNext(null);
                }
                // Emits the header back-button id as if it had been pressed, through the observer
                // given to setButtonIdObserver.
                buttonIdObserver.onNext(HeaderPresenter.BACK_BUTTON);
                rbtApplication.sendGAEvent
                        (R.string.ga_category_auth,
                                R.string.ga_event_regular_success, R.string.ga_label_regular_success);
            }
        };

    }

    @Override
    public boolean addToBackStack() {
        // This screen is kept on the back stack, unlike the already-registered and SMS-failure
        // screens.
        return true;
    }

    @Override
    public void setFragmentIdObserver(Observer<FragmentId> fragment) {
        fragmentIdObserver = fragment;
    }

    public void setRegistrationModeObserver(Observer<String> observer) {
        registrationModeObserver = observer;
    }

    @Override
    public void setButtonIdObserver(Observer<ButtonId> buttonObserver) {
        buttonIdObserver = buttonObserver;
        headerPresenter.setButtonClickObserver(buttonObserver);
    }

    @Override
    public void setThrowableObserver(Observer<Throwable> throwableObserver) {
        this.throwableObserver = throwableObserver;
    }

    public void addAccountChangeObserver(Observer<Void> callObserver) {
        accountChangeObservers.add(callObserver);
    }

    @Override
    public void setUserVisibleHint(boolean isVisible) {
        super.setUserVisibleHint(isVisible);
        if (isVisible) {
            if (PreferenceProvider.isRememberMeOn(getContext())) {
                phoneText.setText(PreferenceProvider.getAccountCached(getContext()).getLogin());
                passwordText.setText(PreferenceProvider.getAccountCached(getContext()).getPassword());
                rememberMe.setChecked(true);
            }

        }
    }
}
