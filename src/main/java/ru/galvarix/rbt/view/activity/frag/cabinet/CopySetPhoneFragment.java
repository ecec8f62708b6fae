/*
 * Lets the user type or pick a phone number and request a copy to it. The phone field gets a
 * PhoneNumberWatcher; the contacts icon asks the host to open CONTACTS, and a contact chosen there
 * arrives through the observer returned by getDisplayNamePhoneObserver and is written into the
 * field on the next onResume. The copy button stores the typed text in displayNamePhone, keeping
 * any chosen name, and sends the text to the observer set through setCopyPhoneObservable. Both the
 * copy observer and the fragment-id observer are used without null checks, so the host must set
 * them before the view can be clicked.
 */
package ru.galvarix.rbt.view.activity.frag.cabinet;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import java.util.ArrayList;
import java.util.List;

import ru.galvarix.rbt.R;
import ru.galvarix.rbt.view.activity.PhoneNumberWatcher;
import ru.galvarix.rbt.view.activity.ZgFragments;
import ru.galvarix.rbt.view.activity.frag.contacts.DisplayNamePhone;
import ru.galvarix.rbt.view.activity.presenter.HeaderData;
import ru.galvarix.rbt.view.activity.presenter.HeaderPresenter;
import ru.galvarix.ui.button.ButtonId;
import ru.galvarix.ui.fragments.ButtonIdObservable;
import ru.galvarix.ui.fragments.FragmentId;
import ru.galvarix.ui.fragments.NamePhoneReceiver;
import ru.galvarix.ui.fragments.StackFragment;
import ru.galvarix.ui.view.catalog.SimpleObserver;

import rx.Observer;

public class CopySetPhoneFragment extends Fragment implements StackFragment, ButtonIdObservable, NamePhoneReceiver, CopyPhoneObservable {
    /**
     * Bound in onCreateView and cleared by the binding's unbind.
     */
    @BindView(R.id.copy_phone) EditText displayPhoneText;
    private View contentView;
    private HeaderPresenter headerPresenter = new HeaderPresenter();
    private Observer<FragmentId> fragmentIdObserver;
    private List<Observer<Void>> accountChangeObservers = new ArrayList<>();
    private Observer<String> copyClickObserver;
    private Observer<ButtonId> buttonIdObserver;

    /**
     * Last chosen contact or last copied number; null until one of them happens.
     */
    DisplayNamePhone displayNamePhone;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_copy_tone, container, false);

        String stringTitle = getString(R.string.copy_phone_title);
        HeaderData headerData = HeaderData.getTitleHeader(true, stringTitle, HeaderPresenter.NO_BUTTON);

        headerPresenter.setHeaderData(headerData);
        headerPresenter.setView((ViewGroup) contentView.findViewById(R.id.header));

        ButterKnife.bind(this, contentView);
        // The watcher is added after binding, since displayPhoneText is null before bind.
        displayPhoneText.addTextChangedListener(new PhoneNumberWatcher());
        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs each time the fragment resumes, including on return from the contacts screen, and
        // replaces whatever was typed with the stored phone.
        if(displayNamePhone != null) {
            displayPhoneText.setText(displayNamePhone.getPhone());
        }
    }

    @OnClick(R.id.copy_button)
    public void onCopyButtonClick(Button clickButton) {
        if (displayNamePhone != null) {
            // Keeps the chosen name but replaces the phone with the typed text, so a later resume
            // shows what was typed rather than the contact's original phone.
            displayNamePhone = new DisplayNamePhone(displayNamePhone.getName(), displayPhoneText.getText().toString());
        } else {
            // With no contact chosen the name is empty and only the typed phone is kept.
            displayNamePhone = new DisplayNamePhone("", displayPhoneText.getText().toString());
        }
        // Sends the field's text as displayed, including any formatting the watcher applied.
        copyClickObserver.onNext(displayPhoneText.getText().toString());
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
        this.accountChangeObservers.add(accountChangeObserver);
    }

    @OnClick(R.id.contacts_icon)
    public void onContactIconClick(ImageView imageView) {
        fragmentIdObserver.onNext(ZgFragments.CONTACTS);
    }

    /**
     * Null values are ignored, so a null delivery leaves the previous choice in place.
     */
    private Observer<DisplayNamePhone> namePhoneObserver = new SimpleObserver<DisplayNamePhone>() {
        @Override
        public void onNext(DisplayNamePhone displayNamePhone) {
            if (displayNamePhone != null) {
                CopySetPhoneFragment.this.displayNamePhone = displayNamePhone;
            }
        }
    };

    @Override
    public Observer<DisplayNamePhone> getDisplayNamePhoneObserver() {
        return namePhoneObserver;
    }

    @Override
    public void setCopyPhoneObservable(Observer<String> observer) {
        this.copyClickObserver = observer;
    }
}
