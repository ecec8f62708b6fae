/*
 * Lists one contact's phone numbers and reports the number the user taps. The contact's id and
 * name arrive through the observer from getContactClickObserver. onActivityCreated then builds the
 * header from the name and queries the contacts provider for that id's numbers, cropping each one
 * before it goes to a ContactPhonesAdapter. A tap calls onPhoneClick, which emits PHONE_SELECTED,
 * writes the number into the MelodyData from setMelodyData and pushes it to the observer set by
 * sePhoneObserver. The contact, the melody data and both observers must therefore be supplied
 * before a number is tapped.
 */
package ru.galvarix.rbt.view.activity.frag.shopping;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import ru.galvarix.rbt.R;
import ru.galvarix.rbt.view.activity.frag.gift.ContactPhone;
import ru.galvarix.rbt.view.activity.frag.gift.ContactPhonesFragment;
import ru.galvarix.rbt.view.activity.presenter.HeaderData;
import ru.galvarix.rbt.view.activity.presenter.HeaderPresenter;
import ru.galvarix.ui.adapters.ContactPhonesAdapter;
import ru.galvarix.ui.button.ButtonId;
import ru.galvarix.ui.fragments.ButtonIdObservable;
import ru.galvarix.ui.fragments.FragmentId;
import ru.galvarix.ui.fragments.StackFragment;
import ru.galvarix.ui.view.catalog.SimpleObserver;
import ru.galvarix.ui.view.melody.MelodyData;

import rx.Observer;

public class PhoneSelectionFragment extends Fragment implements
        ContactPhonesAdapter.ViewHolder.IPhoneViewHolderClicks, StackFragment, ButtonIdObservable {

    public static final ButtonId PHONE_SELECTED = new ButtonId("Phone selected button");
    /**
     * Bundle keys that newInstance uses to store the contact id and name.
     */
    private static final String ID = "CONTACT_ID";
    private static final String NAME = "CONTACT_NAME";

    private HeaderPresenter headerPresenter = new HeaderPresenter();
    private Observer<ButtonId> buttonIdObserver;
    private Observer<FragmentId> fragmentIdObserver;

    private RecyclerView mRecyclerView;
    private ContactPhonesAdapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * Rebuilt from scratch on each getPhonesList call, so earlier entries never carry over.
     */
    List<ContactPhone> phonesList;


    /**
     * Stays 0 until the contact observer emits. Without a contact, the query looks up contact id
     * 0.
     */
    private int contactId;
    private String contactName;

    private Observer<MelodyData> phoneObserver;
    private MelodyData melodyData;


    /**
     * The contact is read only in onActivityCreated, so a contact that arrives later changes
     * neither the header title nor the list already built.
     */
    private Observer<Pair<Integer, String>> contactClickObserver = new SimpleObserver<Pair<Integer, String>>() {
        @Override
        public void onNext(Pair<Integer, String> contact) {
            contactName = contact.second;
            contactId = contact.first;
        }
    };

    /**
     * Only BACK_BUTTON is handled, by passing it to the activity's back press. Any other header
     * button id is ignored.
     */
    private Observer<ButtonId > onHeaderClick = new SimpleObserver<ButtonId>() {
        @Override
        public void onNext(ButtonId buttonId) {
            if (buttonId == HeaderPresenter.BACK_BUTTON) {
                getActivity().onBackPressed();
            }
        }
    };

    /**
     * Kept as a field because onActivityCreated needs the view that onCreateView inflated.
     */
    View contentView;
    @Nullable
    @Override
    public  View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container,
                              @Nullable final Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.header_rv, container, false);
        return contentView;
    }

    @Override
    public void onActivityCreated(@Nullable final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The title is contactName, which is still null if no contact has arrived.
        HeaderData headerData = HeaderData.getTitleHeader(true,
                contactName, HeaderPresenter.NO_BUTTON);

        headerPresenter.setHeaderData(headerData);

        // Unlike the sibling screens, this passes the whole inflated layout to the presenter as
        // the header container.
        headerPresenter.setView((ViewGroup) contentView);
        // setButtonIdObserver also gives the same presenter an observer. Which one receives header
        // clicks depends on the order of the two calls and on how the presenter keeps them.
        headerPresenter.setButtonClickObserver(onHeaderClick);

        final Activity activity = getActivity();
        mRecyclerView = (RecyclerView) contentView.findViewById(R.id.recycler_view);
        mAdapter = new ContactPhonesAdapter(getPhonesList(contactId), this);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(activity);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setAdapter(mAdapter);
    }

    /**
     * Builds a ContactPhonesFragment, not an instance of this class, with the id and name stored
     * under the ID and NAME keys of its arguments bundle.
     */
    public static ContactPhonesFragment newInstance(int id,
                                                    String name) {

        ContactPhonesFragment fragment = new ContactPhonesFragment();

        Bundle args = new Bundle();
        args.putInt(ID, id);
        args.putString(NAME, name);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Selects phone rows whose CONTACT_ID equals id and reads NUMBER and TYPE from each row. TYPE
     * becomes a localized label through getTypeLabel, with an empty custom label. If no rows
     * match, the result is an empty list. The cursor is closed after the loop.
     */
    private List<ContactPhone> getPhonesList(int id) {

        phonesList = new ArrayList<>();

        ContentResolver cr = getActivity().getContentResolver();
        Cursor cp = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.CommonDataKinds.Phone._ID,
                        ContactsContract.CommonDataKinds.Phone.TYPE },
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                new String[] { String.valueOf(id) }, null);
        while (cp.moveToNext()) {
            ContactPhone phoneData = new ContactPhone();
            String phone = cp.getString(cp.getColumnIndex(
                    ContactsContract.CommonDataKinds.Phone.NUMBER));
            phone = cropPhone(phone);
            phoneData.setNumber(phone);


            String type = ContactsContract.CommonDataKinds.Phone
                    .getTypeLabel(getResources(),
                            cp.getInt(cp.getColumnIndex(
                                            ContactsContract.CommonDataKinds.Phone.TYPE)),
                            "").toString();
            phoneData.setType(type);

            phonesList.add(phoneData);
        }
        cp.close();

        return phonesList;
    }

    public Observer<Pair<Integer, String>> getContactClickObserver() {
        return contactClickObserver;
    }

    // Drops a leading "8", "7" or "+7" prefix from numbers longer than 8 digits
    private static String cropPhone(String phone) {
        String cropedPhone = phone;
        // Length counts characters, so the '+' counts too: "+79161234567" (12 characters) becomes
        // "9161234567", "89161234567" also becomes "9161234567", and an 8-character number stays
        // unchanged.
        if (phone.length() > 8) {
            if (phone.length() > 8 && phone.startsWith("8")
                    || phone.startsWith("7")) {
                cropedPhone = phone.substring(1);
            } else if (phone.startsWith("+7")) {
                cropedPhone =  phone.substring(2);
            }
        }
        return cropedPhone;
    }

    @Override
    public void onPhoneClick(final String phone) {

        // PHONE_SELECTED is emitted before the number is stored, so the button observer runs
        // before phoneObserver receives the data. The same MelodyData instance is changed in place
        // and then emitted.
        buttonIdObserver.onNext(PHONE_SELECTED);
        melodyData.setPhoneNumber(phone);
        phoneObserver.onNext(melodyData);
        Log.d("Contact name :", phone);

    }

    public void sePhoneObserver(Observer<MelodyData> observer) {
        phoneObserver = observer;
    }
    /**
     * Replaces the header data with a track header built from the melody. onActivityCreated also
     * sets a title header, so whichever of the two runs last decides the header data.
     */
    public void setMelodyData(MelodyData melodyData) {
        this.melodyData = melodyData;
        HeaderData headerData = HeaderData.getTrackHeader(melodyData);
        headerPresenter.setHeaderData(headerData);
    }

    @Override
    public boolean addToBackStack() {
        return false;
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
}
