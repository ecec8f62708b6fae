/*
 * Builds the set of three authorization screens and wires them together. onCreate registers each
 * fragment under its FragmentId. It hands the authorization fragment an observer that pushes a
 * chosen registration mode into the registration and SMS-success fragments. It then gives the
 * shared button observer to each fragment from getFragments that implements ButtonIdObservable.
 * Until onCreate runs, nothing is registered and no observer is attached.
 */
package ru.galvarix.rbt.view.activity;

import android.content.Context;
import android.support.v4.app.Fragment;

import ru.galvarix.rbt.view.activity.frag.authorization.AuthorizationFragment;
import ru.galvarix.rbt.view.activity.frag.authorization.AuthorizationSMSSuccessFragment;
import ru.galvarix.rbt.view.activity.frag.authorization.RegistrationFragment;
import ru.galvarix.ui.button.ButtonId;
import ru.galvarix.ui.fragments.ButtonIdObservable;
import ru.galvarix.ui.fragments.ConnectedFragments;
import ru.galvarix.ui.fragments.FragmentId;
import ru.galvarix.ui.view.catalog.SimpleObserver;

import rx.Observer;

public class TestFragments extends ConnectedFragments {
  public static final FragmentId AUTHORISATION = new FragmentId("Authorisation fragment");
  public static final FragmentId REGISTER = new FragmentId("Register");
  public static final FragmentId SMS_SUCCESS = new FragmentId("SMS Success");

  private AuthorizationFragment authorisation = new AuthorizationFragment();
  private RegistrationFragment registration = new RegistrationFragment();
  private AuthorizationSMSSuccessFragment smsSuccess = new AuthorizationSMSSuccessFragment();
  private Observer<ButtonId> buttonIdObserver;

  /**
   * A mode string from the authorization fragment is forwarded to both the registration and
   * SMS-success fragments, so the two stay in the same mode.
   */
  private Observer<String> registrationModeObserver = new SimpleObserver<String>() {
    @Override
    public void onNext(String mode) {
      registration.setMode(mode);
      smsSuccess.setMode(mode);
    }
  };

  public TestFragments(Observer<ButtonId> buttonIdObserver) {
    this.buttonIdObserver = buttonIdObserver;
  }

  public void onCreate(Context context) {
    put(AUTHORISATION, authorisation);
    put(REGISTER, registration);
    put(SMS_SUCCESS, smsSuccess);

    authorisation.setRegistrationModeObserver(registrationModeObserver);

    // Fragments that do not implement ButtonIdObservable are skipped without error and get no
    // button observer.
    for (Fragment fragment : getFragments()) {
      if (fragment instanceof ButtonIdObservable) {
        ((ButtonIdObservable) fragment).setButtonIdObserver(buttonIdObserver);
      }
    }
  }

  public RegistrationFragment getRegistrationFragment() {
    return registration;
  }

  public AuthorizationFragment getAuthorisationFragment() {
    return authorisation;
  }
}
