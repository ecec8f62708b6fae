/*
 * Sets up a contact-picker screen: a header titled from a string resource and a vertically laid
 * out RecyclerView. The header is built in onCreateView and the list layout in onActivityCreated,
 * after the view exists. Helper methods read all contacts sorted by display name and then mark
 * each contact that starts a new first-letter group, so a list can show letter separators.
 */
package ru.galvarix.rbt.view.activity.frag.gift;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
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
import ru.galvarix.ui.button.ButtonId;
import ru.galvarix.ui.view.catalog.SimpleObserver;

import rx.Observer;

public class ContactsFragment extends Fragment {

    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    View contentView;
    private HeaderPresenter headerPresenter = new HeaderPresenter();
    /**
     * getContacts appends the rows it reads into this list.
     */
    List<Contact> contacts = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_contacts, container, false);

        // The header is configured here, so it is ready as soon as the view is returned.
        HeaderData headerData = HeaderData.getTitleHeader(true, getString(R.string.choose_contact), HeaderPresenter.NO_BUTTON);
        headerPresenter.setHeaderData(headerData);
        headerPresenter.setView((ViewGroup) contentView);
        headerPresenter.setButtonClickObserver(onHeaderClick);


        return contentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final Activity activity = getActivity();

        mRecyclerView = (RecyclerView) contentView.findViewById(R.id.recycler_view);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(activity);
        mRecyclerView.setLayoutManager(mLayoutManager);
    }

    private List<Contact> getContacts() {
        ContentResolver cr = getActivity().getContentResolver();
        // No selection filter, and rows are sorted ascending by display name, so contacts sharing
        // a first letter are adjacent when getWithAlphabetLetters compares neighbours.
        Cursor c = cr.query(ContactsContract.Contacts.CONTENT_URI,
                new String[] {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME},
                null,
                null,
                ContactsContract.Contacts.DISPLAY_NAME + " ASC");

        while ((c.moveToNext())) {
            Contact contact = new Contact();
            contact.setName(c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)));
            contact.setId(c.getInt(c.getColumnIndex(ContactsContract.Contacts._ID)));
            contacts.add(contact);
        }
        return getWithAlphabetLetters(contacts);
    }

    /**
     * The first contact is always flagged, and each later one is flagged only when its first
     * letter differs from the previous contact's. For example, Anna, Alex, Boris give true, false,
     * true. The comparison is case-sensitive, so "anna" after "Alex" starts a new group. The list
     * must hold at least one contact, because get(0) throws on an empty list.
     */
    private List<Contact> getWithAlphabetLetters(List<Contact> contacts) {

        contacts.get(0).setFirst(true);

        for (int i = 0; i < contacts.size() - 1; i++) {

            if (getFirstLetter(contacts.get(i)).equals(getFirstLetter(contacts.get(i + 1)))) {
                contacts.get(i + 1).setFirst(false);
            } else {
                contacts.get(i + 1).setFirst(true);
            }
        }

        return contacts;
    }

    /**
     * Leading spaces are trimmed before the first character is taken, so " Bob" yields "B". A name
     * that is empty after trimming makes substring throw.
     */
    private String getFirstLetter(Contact contact) {
        return contact.getName().trim().substring(0, 1);
    }

    /**
     * Only BACK_BUTTON is acted on, by delegating to the activity's back press.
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
