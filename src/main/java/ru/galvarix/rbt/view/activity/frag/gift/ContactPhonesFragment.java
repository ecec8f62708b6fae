/*
 * Shows the phone numbers of one device contact as a list under a title header. A caller creates
 * the fragment with newInstance, which stores the contact id and name in the arguments bundle.
 * onActivityCreated reads them back, titles the header with the name, queries the contacts
 * provider for that contact's phone rows and passes them to ContactPhonesAdapter, with this
 * fragment as the click callback. A tap on the header's back button is forwarded to the activity's
 * back handling.
 */
package ru.galvarix.rbt.view.activity.frag.gift;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import ru.galvarix.rbt.R;
import ru.galvarix.rbt.view.activity.presenter.HeaderData;
import ru.galvarix.rbt.view.activity.presenter.HeaderPresenter;
import ru.galvarix.ui.adapters.ContactPhonesAdapter;
import ru.galvarix.ui.button.ButtonId;
import ru.galvarix.ui.view.catalog.SimpleObserver;

import rx.Observer;

public class ContactPhonesFragment extends Fragment implements ContactPhonesAdapter.ViewHolder.IPhoneViewHolderClicks {

    /**
     * Bundle keys shared by newInstance and onActivityCreated; if they differ, getInt falls back
     * to 0 and getString to null.
     */
    private static final String ID = "CONTACT_ID";
    private static final String NAME = "CONTACT_NAME";

    /**
     * getPhonesList appends to this list and returns it, and nothing shown clears it.
     */
    List<ContactPhone> phonesList = new ArrayList<>();
    View contentView;
    private HeaderPresenter headerPresenter = new HeaderPresenter();
    private RecyclerView mRecyclerView;
    private ContactPhonesAdapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    private int contactId;
    private String contactName;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_contacts, container, false);
        return contentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle bundle = this.getArguments();
        // Requires creation through newInstance, because without arguments the bundle is null and
        // this call throws.
        contactId = bundle.getInt(ID);
        contactName = bundle.getString(NAME);

        HeaderData headerData = HeaderData.getTitleHeader(true, contactName, HeaderPresenter.NO_BUTTON);
        headerPresenter.setHeaderData(headerData);
        // The inflated layout's root must be a ViewGroup for this cast to succeed.
        headerPresenter.setView((ViewGroup) contentView);
        headerPresenter.setButtonClickObserver(onHeaderClick);

        final Activity activity = getActivity();
        mRecyclerView = (RecyclerView) contentView.findViewById(R.id.recycler_view);
        // The phone query runs synchronously on the calling thread and needs getActivity(), which
        // is attached by this callback.
        mAdapter = new ContactPhonesAdapter(getPhonesList(contactId), this);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(activity);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    public void onPhoneClick(String phoneNumber) {

    }

    /**
     * Use this instead of the constructor so the id and name survive fragment re-creation through
     * the arguments bundle.
     */
    public static ContactPhonesFragment newInstance(int contactId, String contactName) {
        Bundle args = new Bundle();
        args.putInt(ID, contactId);
        args.putString(NAME, contactName);

        ContactPhonesFragment fragment = new ContactPhonesFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private List<ContactPhone> getPhonesList(int contactId) {
        ContentResolver cr = getActivity().getContentResolver();
        // The contact id is bound through the "?" placeholder, so id 42 is passed to the provider
        // as the argument "42".
        Cursor phones = cr.query(CommonDataKinds.Phone.CONTENT_URI,
                new String[]{CommonDataKinds.Phone.NUMBER, CommonDataKinds.Phone._ID,
                        CommonDataKinds.Phone.TYPE}, CommonDataKinds.Phone.CONTACT_ID + " = ?",
                new String[]{String.valueOf(contactId)},null);

        while (phones.moveToNext()) {
            ContactPhone contactPhone = new ContactPhone();
            contactPhone.setNumber(phones.getString(phones.getColumnIndex(CommonDataKinds.Phone.NUMBER)));
            // getTypeLabel turns the integer TYPE column into a localized label such as home or
            // mobile, and uses "" as the label for custom types.
            contactPhone.setType(CommonDataKinds.Phone.getTypeLabel(getResources(),
                    phones.getInt(phones.getColumnIndex(CommonDataKinds.Phone.TYPE)), "").
                    toString());
            phonesList.add(contactPhone);
        }
        // The cursor is closed only after every row has been copied into ContactPhone objects.
        phones.close();
        return phonesList;
    }

    /**
     * Only BACK_BUTTON is handled, by delegating to the activity's back press; any other button id
     * is ignored.
     */
    private Observer<ButtonId> onHeaderClick = new SimpleObserver<ButtonId>() {
        @Override
        public void onNext(ButtonId buttonId) {
            if (buttonId == HeaderPresenter.BACK_BUTTON) {
                getActivity().onBackPressed();
            }
        }
    };
}
