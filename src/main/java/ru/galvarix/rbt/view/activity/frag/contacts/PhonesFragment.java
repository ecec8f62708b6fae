/*
 * Lists one contact's phone numbers and reports the picked number. The owner pushes the contact
 * through getContactObserver and the numbers through getPhonesObserver, which hold a list arriving
 * before onCreate and apply it once the presenter exists. onCreateView titles the header with the
 * contact's name, so the contact must arrive before the view is created. A picked number is sent
 * to displayNamePhoneObserver as a name/number pair, then returnToId goes to fragmentIdObserver.
 */
package ru.galvarix.rbt.view.activity.frag.contacts;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import ru.galvarix.domain.data.AlphabeticContact;
import ru.galvarix.domain.data.TypedPhone;
import ru.galvarix.rbt.R;
import ru.galvarix.rbt.view.activity.presenter.HeaderData;
import ru.galvarix.rbt.view.activity.presenter.HeaderPresenter;
import ru.galvarix.ui.button.ButtonId;
import ru.galvarix.ui.fragments.ButtonIdObservable;
import ru.galvarix.ui.fragments.FragmentId;
import ru.galvarix.ui.fragments.StackFragment;
import ru.galvarix.ui.fragments.ThrowableObservable;
import ru.galvarix.ui.view.catalog.FooterRVPresenter;
import ru.galvarix.ui.view.catalog.SimpleObserver;

import rx.Observer;

public class PhonesFragment extends Fragment implements StackFragment, ThrowableObservable, ButtonIdObservable {
    private Observer<Throwable> throwableObserver;
    private Observer<ButtonId> buttonIdObserver;
    private Observer<FragmentId> fragmentIdObserver;
    private Observer<DisplayNamePhone> displayNamePhoneObserver;

    /**
     * Screen id sent after a number is picked; null until setReturnToId is called.
     */
    private FragmentId returnToId;

    private FooterRVPresenter<TypedPhone> listPresenter;
    /**
     * Created with the fragment so setButtonIdObserver can reach it before any view exists.
     */
    private HeaderPresenter headerPresenter = new HeaderPresenter();

    private AlphabeticContact selectedContact;
    /**
     * Numbers received before onCreate built the presenter; applied there if not null.
     */
    private List<TypedPhone> data;

    private Observer<AlphabeticContact> contactObserver = new SimpleObserver<AlphabeticContact>() {
        @Override
        public void onNext(AlphabeticContact contact) {
            selectedContact = contact;
        }
    };

    /**
     * The pair is emitted before navigation is requested, so the receiver has the number when the
     * screen changes.
     */
    private Observer<TypedPhone> phoneObserver = new SimpleObserver<TypedPhone>() {
        @Override
        public void onNext(TypedPhone phone) {
            displayNamePhoneObserver.onNext(
                    new DisplayNamePhone(selectedContact.getDisplayName(), phone.getPhone()));
            fragmentIdObserver.onNext(returnToId);
        }
    };

    /**
     * Before the presenter exists the list is kept in data and applied in onCreate. Once
     * onCreate has created the presenter, initiated is true and lists go straight to it.
     */
    private Observer<List<TypedPhone>> phonesObserver = new SimpleObserver<List<TypedPhone>>() {
        @Override
        public void onNext(List<TypedPhone> typedPhones) {
            if (initiated) {
                listPresenter.setData(typedPhones);
            } else {
                PhonesFragment.this.data = typedPhones;
            }
        }
    };

    private boolean initiated = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!initiated) {
            Activity activity = getActivity();
            // Rows use phone_item with the melody_footer footer, and a tapped number goes to
            // phoneObserver.
            listPresenter = new FooterRVPresenter<TypedPhone>(R.layout.phone_item,
                    R.layout.melody_footer, phoneObserver, activity, 1) {
                @Override
                public void setDataToView(View view, TypedPhone data) {
                    TextView phoneType = (TextView) view.findViewById(R.id.phone_type);
                    TextView phoneNumber = (TextView) view.findViewById(R.id.phone_number);

                    phoneType.setText(data.getType());
                    phoneNumber.setText(data.getPhone());
                }
            };
            // Applies a list that arrived before the presenter existed.
            if (data != null) {
                listPresenter.setData(data);
            }
            // Set only after the buffered list is applied, so later lists go straight to the
            // presenter and a later onCreate keeps the existing presenter.
            initiated = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.header_rv, container, false);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        // The presenter created in onCreate is reattached to each newly inflated RecyclerView.
        listPresenter.setView(recyclerView);
        // Requires selectedContact, so contactObserver must have received a contact before this
        // view is created.
        String title = selectedContact.getDisplayName();
        HeaderData headerData = HeaderData.getTitleHeader(true, title, HeaderPresenter.NO_BUTTON);
        headerPresenter.setHeaderData(headerData);
        headerPresenter.setView((ViewGroup) view.findViewById(R.id.header));
        return view;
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
    public void setThrowableObserver(Observer<Throwable> throwableObserver) {
        this.throwableObserver = throwableObserver;
    }

    @Override
    public void setButtonIdObserver(Observer<ButtonId> buttonIdObserver) {
        this.buttonIdObserver = buttonIdObserver;
        // Header button clicks go straight to the owner's observer through the header presenter.
        this.headerPresenter.setButtonClickObserver(buttonIdObserver);
    }

    public Observer<List<TypedPhone>> getPhonesObserver() {
        return phonesObserver;
    }

    public Observer<AlphabeticContact> getContactObserver() {
        return contactObserver;
    }

    public void setDisplayNamePhoneObserver(Observer<DisplayNamePhone> displayNamePhoneObserver) {
        this.displayNamePhoneObserver = displayNamePhoneObserver;
    }

    public void setReturnToId(FragmentId returnToId) {
        this.returnToId = returnToId;
    }
}
