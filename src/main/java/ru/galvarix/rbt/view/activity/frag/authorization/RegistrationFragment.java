/*
 * Drives one captcha-guarded form that either registers a phone number for a chosen service or
 * requests password recovery. onCreateView wires the widgets and loads the first captcha. The
 * register button then builds a request from the phone, the code and the latest captchaData, and
 * skips it if it equals the previous request. Registration first asks GetServiceStatusByPhone for
 * the service status and subscribes only when that status is "OFF". Recovery calls RecoverPassword
 * directly. Both paths end in a subscriber from getSuccessSubscriber, which unlocks the form,
 * sends analytics, marks field errors or forwards failures, and on success stores the number and
 * navigates to the SMS screen.
 */
package ru.galvarix.rbt.view.activity.frag.authorization;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;

import javax.inject.Inject;

import ru.galvarix.data.datastore.PreferenceProvider;
import ru.galvarix.data.net.IgapiException;
import ru.galvarix.domain.data.Account;
import ru.galvarix.domain.data.CaptchaData;
import ru.galvarix.domain.data.Purchaseable;
import ru.galvarix.domain.data.RecoverPasswordData;
import ru.galvarix.domain.data.ServiceType;
import ru.galvarix.domain.data.SubscribeData;
import ru.galvarix.domain.data.Success;
import ru.galvarix.domain.interactor.GetCaptcha;
import ru.galvarix.domain.interactor.GetServiceStatusByPhone;
import ru.galvarix.domain.interactor.RecoverPassword;
import ru.galvarix.domain.interactor.Subscribe;
import ru.galvarix.rbt.R;
import ru.galvarix.rbt.RBTApplication;
import ru.galvarix.rbt.view.activity.PhoneNumberWatcher;
import ru.galvarix.rbt.view.activity.TestFragments;
import ru.galvarix.rbt.view.activity.TextLengthWatcher;
import ru.galvarix.rbt.view.activity.ZgFragments;
import ru.galvarix.rbt.view.activity.presenter.HeaderData;
import ru.galvarix.rbt.view.activity.presenter.HeaderPresenter;
import ru.galvarix.ui.button.ButtonId;
import ru.galvarix.ui.fragments.ButtonIdObservable;
import ru.galvarix.ui.fragments.FragmentId;
import ru.galvarix.ui.fragments.StackFragment;
import ru.galvarix.ui.fragments.ThrowableObservable;
import ru.galvarix.ui.view.catalog.SimpleObserver;

import rx.Observer;
import rx.Subscriber;
import rx.observers.Subscribers;

public class RegistrationFragment extends Fragment implements StackFragment, ButtonIdObservable, ThrowableObservable {

    /**
     * Both values are compared with the IgapiException message in getSuccessSubscriber to choose
     * which field shows an error.
     */
    public static final String WRONG_ANSWER = "igapi.captcha.soulution.invalid";
    public static final String INVALID_NUMBER = "igapi.msisdn.invalid";
    /**
     * Language code sent with every captcha request.
     */
    private static final String LOCALE = "en";

    public static final String REGISTER_MODE = "registrer mode";
    public static final String RECOVERY_MODE = "recovery mode";

    private RBTApplication rbtApplication;

    @Inject
    RecoverPassword recoverPassword;
    @Inject
    Subscribe subscribe;
    @Inject
    GetCaptcha getCaptcha;
    @Inject
    GetServiceStatusByPhone getServiceStatus;

    private CaptchaData captchaData;

    private RadioGroup subscription;
    private Button registerButton;
    private ImageView captchaView;
    private EditText userPhone;
    private EditText userCode;
    private CheckBox rememberMe;
    private View refreshCaptcha;
    private View loading;
    private View phoneError;
    private View codeError;
    /**
     * Compared by reference against REGISTER_MODE. It must be set through setMode before
     * onCreateView, which uses it to choose the title, button label, visible section, agreement
     * gate and the request built on click.
     */
    private String mode = REGISTER_MODE;
    /**
     * These three flags gate the register button, which is enabled only when all three are true.
     * In recovery mode agreementChecked is forced true, since that mode has no agreement box.
     */
    private boolean phoneBigEnough;
    private boolean codeBigEnough;
    private boolean agreementChecked;
    private Observer<FragmentId> fragmentIdObserver;
    private Observer<ButtonId> buttonIdObserver;
    private Observer<Purchaseable> purchaseableObserver;
    private CheckBox agreement;
    private Observer<Throwable> throwableObserver;
    /**
     * One subscriber shared by every captcha request, each request reaching it through a wrapper of
     * its own (an ended request unsubscribes only its wrapper); each reply replaces captchaData,
     * which later requests send with the user's answer.
     */
    private Subscriber<CaptchaData> captchaSubscriber = new Subscriber<CaptchaData>() {
        @Override
        public void onCompleted() {

        }

        @Override
        public void onError(Throwable e) {
            // Restores the captcha area exactly as onNext does, so the refresh button works again
            // after a failure, then hands the error to the host.
            Log.e("ZG", "captcha error: " + e.getMessage());
            loading.setVisibility(View.GONE);
            captchaView.setVisibility(View.VISIBLE);
            refreshCaptcha.setEnabled(true);
            throwableObserver.onNext(e);
        }

        @Override
        public void onNext(CaptchaData captchaData) {
            loading.setVisibility(View.GONE);
            captchaView.setVisibility(View.VISIBLE);
            refreshCaptcha.setEnabled(true);
            showCapcha(captchaData);
            // The new captcha replaces the previous one. The next register click sends this
            // captcha together with whatever answer is typed.
            RegistrationFragment.this.captchaData = captchaData;
        }
    };
    /**
     * The threshold is 5 for the phone field and 3 for the code field. Each watcher records only
     * its own flag, then recomputes the button state from all three flags.
     */
    private TextLengthWatcher phoneLengthWathcer = new TextLengthWatcher(5) {
        @Override
        public void onBigEnough(boolean bigEnough) {
            phoneBigEnough = bigEnough;
            registerButton.setEnabled(codeBigEnough && phoneBigEnough && agreementChecked);
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Any edit hides that field's error. Here the phone error is hidden, and the code
            // watcher below hides the code error.
            showError(true, false);
        }
    };
    private TextLengthWatcher codeLengthWathcer = new TextLengthWatcher(3) {
        @Override
        public void onBigEnough(boolean bigEnough) {
            codeBigEnough = bigEnough;
            registerButton.setEnabled(codeBigEnough && phoneBigEnough && agreementChecked);
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            showError(false, false);
        }
    };
    /**
     * The last request sent in each mode. A click whose data equals it is ignored. Failures that
     * are not IgapiException clear both fields so identical data can be retried.
     */
    private RecoverPasswordData previousRecoverPasswordData;
    private SubscribeData previousSubscribeData;
    private HeaderPresenter headerPresenter = new HeaderPresenter();

    /**
     * Set true when the host reports the agreement accepted through licenseAgreementObserver. The
     * next onCreateView copies it into the checkbox and then clears it, so acceptance carries over
     * only one view creation.
     */
    private boolean agreementAccepted = false;
    private Observer<Void> licenseAgreementObserver = new SimpleObserver<Void>() {
        @Override
        public void onNext(Void aVoid) {
            agreementAccepted = true;
        }
    };


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.authorisation_registration_restore, container, false);
        registerButton = (Button) view.findViewById(R.id.action_register);
        captchaView = (ImageView) view.findViewById(R.id.captcha_pic);
        loading = view.findViewById(R.id.captcha_preloader);
        rememberMe = (CheckBox) view.findViewById(R.id.remember_me);

        String title = getString(mode == REGISTER_MODE ? R.string.authorisation_register_title : R.string.authorisation_recover_password_title);
        HeaderData headerData = HeaderData.getTitleHeader(true, title, HeaderPresenter.NO_BUTTON);
        headerPresenter.setHeaderData(headerData);
        headerPresenter.setView((ViewGroup) view.findViewById(R.id.header));

        String actionName = getString(mode == REGISTER_MODE ? R.string.authorisation_register : R.string.authorisation_recover_password);
        registerButton.setText(actionName);
        // Fields are read at click time, and the phone is converted by Account.loginFromPhone
        // before it is sent. The same button starts either a subscription or a recovery, depending
        // on the mode.
        registerButton.setOnClickListener(v -> {
            String phone = Account.loginFromPhone(userPhone.getText().toString().trim());
            String code = userCode.getText().toString().trim();
            if (mode == REGISTER_MODE) {
                // The ZG radio selects ZAMENI_GOODOK. Any other choice, including none, selects
                // PERSONALNY_GOODOK.
                boolean zg = subscription.getCheckedRadioButtonId() == R.id.zg_radio;
                SubscribeData subscribeData = new SubscribeData(captchaData, zg ? ServiceType.ZAMENI_GOODOK : ServiceType.PERSONALNY_GOODOK, code, phone);
                // Data equal to the last submission is dropped. For example, a second tap with
                // unchanged input does nothing, and after an IgapiException a retry is sent only
                // once the data differs.
                if (!subscribeData.equals(previousSubscribeData)) {
                    requestSubscription(subscribeData);
                    previousSubscribeData = subscribeData;
                }
            } else {
                // Recovery additionally sends the branch selected in preferences.
                String meta = PreferenceProvider.getSelectedBranch(getActivity());
                RecoverPasswordData data = new RecoverPasswordData(captchaData, code, phone, meta);

                if (!data.equals(previousRecoverPasswordData)) {
                    recoverPassword(data);
                    previousRecoverPasswordData = data;
                }
            }
        });

        refreshCaptcha = view.findViewById(R.id.refresh_captcha);
        refreshCaptcha.setOnClickListener(v -> {
            // The refresh control is disabled while a captcha request is pending, so this check
            // keeps one request at a time.
            if (refreshCaptcha.isEnabled())
                updateCaptcha();
        });

        userPhone = (EditText) view.findViewById(R.id.user_phone);
        userCode = (EditText) view.findViewById(R.id.user_code);

        userPhone.addTextChangedListener(new PhoneNumberWatcher());
        userPhone.addTextChangedListener(phoneLengthWathcer);
        userCode.addTextChangedListener(codeLengthWathcer);

        phoneError = view.findViewById(R.id.wrong_phone);
        codeError = view.findViewById(R.id.wrong_code);

        View registrationUI = view.findViewById(R.id.registration_ui);
        // The registration-only section, which holds the agreement box, is shown only in register
        // mode.
        registrationUI.setVisibility(mode == REGISTER_MODE ? View.VISIBLE : View.GONE);

        if (mode == REGISTER_MODE) {
            agreement = (CheckBox) view.findViewById(R.id.agreement);
            // Restores an acceptance reported while this fragment was away, for example on return
            // from the EULA screen.
            agreement.setChecked(agreementAccepted);

            //reset licence agreement
            agreementAccepted = false;

            agreement.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    agreementChecked = agreement.isChecked();
                    registerButton.setEnabled(codeBigEnough && phoneBigEnough && agreementChecked);
                }
            });
        } else {
            agreementChecked = true;
        }
        // Loads the first captcha. It needs loading, captchaView and refreshCaptcha, which are
        // looked up above.
        updateCaptcha();

        View eulaButton = view.findViewById(R.id.eula_button);
        // Opening the EULA drops any earlier acceptance, so the checkbox is restored as checked
        // only after the host reports acceptance again.
        eulaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                agreementAccepted = false;
                purchaseableObserver.onNext(null);
                fragmentIdObserver.onNext(ZgFragments.EULA);
            }
        });
        rbtApplication = (RBTApplication) getActivity().getApplication();
        // One registration-screen analytics event is sent every time the view is created.
        rbtApplication.sendGAEvent(R.string.ga_category_auth, R.string.ga_event_register, R.string.ga_label_register);

        // subscription is looked up last, after the listeners that read it. recoverPassword still
        // checks it for null.
        subscription = (RadioGroup) view.findViewById(R.id.subscription);
        return view;
    }

    private void showCapcha(CaptchaData captchaData) {
        // The captcha arrives as encoded image bytes, and the whole array is decoded into a
        // bitmap.
        Bitmap bp = BitmapFactory.decodeByteArray(captchaData.getImageBytes(), 0, captchaData.getImageBytes().length);
        captchaView.setImageBitmap(bp);
        captchaView.invalidate();
    }

    private void requestSubscription(SubscribeData subscribeData) {
        // Starts the status check, and getStatusSubscriber decides whether a subscription follows.
        // The form is locked meanwhile.
        getServiceStatus.execute(getStatusSubscriber(subscribeData), subscribeData.getServiceType().getCode(), subscribeData.getPhone());
        setLoginInProgress(true);
    }

    private void recoverPassword(RecoverPasswordData data) {
        if (subscription!= null) {
            boolean zg = subscription.getCheckedRadioButtonId() == R.id.zg_radio;
            // Recovery reports analytics with passwordRecovery set to true and the service type
            // taken from the radio group. If the subscription group is not found, nothing is sent
            // and the form stays unlocked.
            recoverPassword.execute(getSuccessSubscriber(true,   zg ? ServiceType.ZAMENI_GOODOK : ServiceType.PERSONALNY_GOODOK), data);
            setLoginInProgress(true);
        }
    }
    private void updateCaptcha() {
        loading.setVisibility(View.VISIBLE);
        captchaView.setVisibility(View.GONE);
        refreshCaptcha.setEnabled(false);

        getCaptcha.execute(Subscribers.from(captchaSubscriber), LOCALE);
    }

    private void showError(boolean showPhoneError, boolean show) {
        // The first flag picks the field (true for the phone, false for the code), and the second
        // says whether its error is shown.
        View errorView = showPhoneError ? phoneError : codeError;
        setVisibility(errorView, show);
    }

    private static void setVisibility(View view, boolean visible) {
        // Visibility is changed only when it differs from the requested state. Hidden means GONE,
        // so no space is kept.
        boolean visibile = view.getVisibility() == View.VISIBLE;
        if (visibile != visible) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private void setLoginInProgress(boolean set) {
        userPhone.setEnabled(!set);
        userCode.setEnabled(!set);
        // Locks or unlocks both inputs and the register button together.
        registerButton.setEnabled(!set);
    }

    private Subscriber<Success> getSuccessSubscriber(final boolean passwordRecovery, final ServiceType serviceType) {
        return new Subscriber<Success>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                // Every failure first unlocks the form and sends the error analytics event, before
                // the error type is examined.
                setLoginInProgress(false);
                sendRegistrationErrorGAData(passwordRecovery, serviceType);
                if (e instanceof IgapiException) {
                    IgapiException ie = (IgapiException) e;
                    Log.e("ZG", ie.getCode() + " " + ie.getMessage());
                    // The server message selects the reaction. An invalid number marks the phone
                    // field. A wrong captcha answer marks the code field and sends a validation
                    // event with value 1. Any other Igapi error goes to the host.
                    if (ie.getMessage().equals(INVALID_NUMBER)) {
                        showError(true, true);
                    } else if (ie.getMessage().equals((WRONG_ANSWER))) {
                        rbtApplication.sendGAEvent(R.string.ga_category_auth, R.string.ga_event_validation, R.string.ga_label_validation, 1l);
                        showError(false, true);
                    } else {
                        throwableObserver.onNext(e);
                    }
                } else {
                    Log.e("ZG", "error: " + e.getMessage());
                    // The last request is forgotten only for failures that are not IgapiException,
                    // so resubmitting the same data sends it again.
                    previousSubscribeData = null;
                    previousRecoverPasswordData = null;
                    throwableObserver.onNext(e);
                }
            }

            @Override
            public void onNext(Success success) {
                setLoginInProgress(false);
                sendRegSuccessGAData(passwordRecovery, serviceType);
                // Clears the code, saves the phone text as typed in preferences, then switches to
                // the SMS-sent screen.
                userCode.setText("");
                PreferenceProvider.setSMSNumber(userPhone.getText().toString(), getActivity());
                fragmentIdObserver.onNext(TestFragments.SMS_SUCCESS);
            }
        };
    }

    public Subscriber<String> getStatusSubscriber(final SubscribeData subscribeData) {
        return new Subscriber<String>() {
            @Override
            public void onCompleted() {

            }

            // Status errors are shown as the subscription's errors are, and unlock the form.
            @Override
            public void onError(Throwable e) {
                getSuccessSubscriber(false, subscribeData.getServiceType()).onError(e);
            }

            @Override
            public void onNext(String s) {
                // Only a status of exactly "OFF" leads to subscribing, with the same service type
                // used for analytics. Any other value tells the host the number is already
                // registered, using the PG or ZG button id.
                if (s.equals("OFF")) {
                    subscribe.execute(getSuccessSubscriber(false, subscribeData.getServiceType()), subscribeData);
                } else {
                    if (subscribeData.getServiceType().equals(ServiceType.PERSONALNY_GOODOK)) {
                        buttonIdObserver.onNext(AlreadyRegisteredFragment.ALREADY_REGISTERED_PG);
                    } else {
                        buttonIdObserver.onNext(AlreadyRegisteredFragment.ALREADY_REGISTERED_ZG);

                    }
                }
            }
        };
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public void setPurchaseableObserver(Observer<Purchaseable> purchaseableObserver) {
        this.purchaseableObserver = purchaseableObserver;
    }

    public Observer<Void> getLicenseAgreementObserver() {
        return licenseAgreementObserver;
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
        // The same observer also receives the header's button clicks.
        headerPresenter.setButtonClickObserver(buttonIdObserver);
        this.buttonIdObserver = buttonIdObserver;
    }

    @Override
    public void setThrowableObserver(Observer<Throwable> throwableObserver) {
        this.throwableObserver = throwableObserver;
    }

    private void sendRegistrationErrorGAData(boolean passwordRecovery, ServiceType serviceType) {
        // When passwordRecovery is true, the service type picks the regular PG or ZG register
        // event. Otherwise the password-restore event is sent. Every event here carries value 0.
        if (passwordRecovery) {

            if (serviceType.equals(ServiceType.PERSONALNY_GOODOK)) {
                rbtApplication.sendGAEvent(R.string.ga_category_auth, R.string.ga_event_regular_pg_register, R.string.ga_label_regular_pg_register, 0L);

            } else {
                rbtApplication.sendGAEvent(R.string.ga_category_auth, R.string.ga_event_regular_zg_register, R.string.ga_label_regular_zg_register, 0L);

            }
        } else {
            rbtApplication.sendGAEvent(R.string.ga_category_auth, R.string.ga_event_password_restore, R.string.ga_label_password_restore, 0L);

        }
    }

    /**
     * Sends up to three events. First comes the regular register event, only when passwordRecovery
     * is true. Then comes either the APN register event or the password-restore event with value
     * 1. Last comes the validation event with value 0.
     */
    private void sendRegSuccessGAData(boolean passwordRecovery, ServiceType serviceType) {
        //Метрика регулярной регистрации
        if (passwordRecovery) {
            if (serviceType.equals(ServiceType.PERSONALNY_GOODOK)) {
                rbtApplication.sendGAEvent(R.string.ga_category_auth, R.string.ga_event_regular_pg_register, R.string.ga_label_regular_pg_register, 1l);
            } else {
                rbtApplication.sendGAEvent(R.string.ga_category_auth, R.string.ga_event_regular_zg_register, R.string.ga_label_regular_zg_register, 1l);
            }
        }
        // Метрика регистрация через apn
        if (PreferenceProvider.isAPNAuth(getContext())) {

            if (serviceType.equals(ServiceType.PERSONALNY_GOODOK)) {
                rbtApplication.sendGAEvent(R.string.ga_category_auth, R.string.ga_event_apn_pg_register, R.string.ga_label_apn_pg_register);
            } else {
                rbtApplication.sendGAEvent(R.string.ga_category_auth, R.string.ga_event_apn_zg_register, R.string.ga_label_apn_zg_register);
            }
        } else {
            rbtApplication.sendGAEvent(R.string.ga_category_auth, R.string.ga_event_password_restore, R.string.ga_label_password_restore, 1l);
        }
        rbtApplication.sendGAEvent(R.string.ga_category_auth, R.string.ga_event_validation, R.string.ga_label_validation, 0l);
    }
}
