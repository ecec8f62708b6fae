/*
 * Lists the device's visible contacts that have a phone number, lets the user filter them by
 * search and reports the chosen one to the host. onCreateView inflates the layout, pads it below
 * the status bar, binds the header views and wires the SearchView to hide or show the title and
 * filter the adapter. onActivityCreated requests READ_CONTACTS through the host activity's
 * RxPermissions. Once the permission is granted, it loads the contacts, flags the start of each
 * letter group and installs ContactsListAdapter. A click emits the contact's (id, name) pair to
 * contactObserver and then CONTACT_DETAILS to buttonIdObserver, so both setters must be called
 * before the user taps.
 */
package ru.galvarix.rbt.view.activity.frag.shopping;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.tbruyelle.rxpermissions.RxPermissions;

import java.util.ArrayList;
import java.util.List;

import ru.galvarix.rbt.R;
import ru.galvarix.rbt.view.activity.TabsActivity;
import ru.galvarix.rbt.view.activity.frag.gift.Contact;
import ru.galvarix.rbt.view.activity.presenter.HeaderPresenter;
import ru.galvarix.ui.adapters.ContactsListAdapter;
import ru.galvarix.ui.button.ButtonId;
import ru.galvarix.ui.fragments.ButtonIdObservable;
import ru.galvarix.ui.fragments.FragmentId;
import ru.galvarix.ui.fragments.StackFragment;
import ru.galvarix.ui.view.marquee.MarqueeTextView;

import rx.Observer;

public class ContactSelectionFragment extends Fragment implements StackFragment, ButtonIdObservable {
    /**
     * Emitted after a contact is chosen so the host can react to the selection.
     */
    public static final ButtonId CONTACT_DETAILS = new ButtonId("Contacts details");
    private Observer<FragmentId> fragmentIdObserver;
    private Observer<ButtonId> buttonIdObserver;
    private Observer<Pair<Integer, String>> contactObserver;

    private RecyclerView mRecyclerView;
    /**
     * Replaced with a fresh list each time getContacts runs.
     */
    List<Contact> contacts;
    View contentView;

    private ContactsListAdapter mAdapter;

    /**
     * These bindings resolve inside the header subview only, because that subview is the root
     * passed to ButterKnife.bind.
     */
    @BindView(R.id.btn_search) SearchView searchView;
    @BindView(R.id.title) MarqueeTextView headerTitle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_contacts, container, false);

        addPaddingForStatusBar(contentView);

        // Binding to the header rather than the whole layout means every @BindView and @OnClick
        // target must live inside R.id.header.
        ButterKnife.bind(this, contentView.findViewById(R.id.header));
        // Clearing the search plate's background lets the header show through the search field.
        searchView.findViewById(R.id.search_plate).setBackgroundColor(Color.TRANSPARENT);
        // The title is hidden while search is expanded and shown again on close. The close
        // listener returns false so the SearchView still runs its default close handling.
        searchView.setOnSearchClickListener(v -> headerTitle.setVisibility(View.GONE));

        searchView.setOnCloseListener(() -> {
            headerTitle.setVisibility(View.VISIBLE);
            return false;
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit handling to the SearchView, because filtering
                // already happens on each text change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // the adapter exists only once contacts permission was granted
                if (mAdapter != null) {
                    mAdapter.getFilter().filter(newText);
                }
                return false;
            }
        });

        return contentView;
    }

    /**
     * Bound by ButterKnife to the back image in the header and delegates to the activity's back
     * handling.
     */
    @OnClick(R.id.btn_back)
    public void backButton(ImageView backButton) {
        getActivity().onBackPressed();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final Activity activity = getActivity();

        mRecyclerView = (RecyclerView) contentView.findViewById(R.id.recycler_view);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(activity);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // The host activity must be a TabsActivity, or this cast throws.
        TabsActivity tabsActivity = (TabsActivity) getActivity();
        RxPermissions rxPermissions = tabsActivity.getRxPermission();
        rxPermissions
                .request(Manifest.permission.READ_CONTACTS)
                .subscribe(granted -> {
                    if (granted) {
                        contacts = getContacts();
                        mAdapter = new ContactsListAdapter(contacts, contactClickObserver);
                        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
                        mRecyclerView.setAdapter(mAdapter);
                    }
                });
    }

    private List<Contact> getContacts() {
        contacts = new ArrayList<>();
        ContentResolver cr = getActivity().getContentResolver();
        String sortOrder = ContactsContract.Contacts.DISPLAY_NAME + " ASC";
        // Literal SQL with no arguments keeps only contacts in a visible group that have at least
        // one phone number. Rows are sorted by name so that letter grouping compares adjacent
        // contacts.
        String selection = "(" + ContactsContract.Contacts.IN_VISIBLE_GROUP
                + " = '1' AND (" + ContactsContract.Contacts.HAS_PHONE_NUMBER + " != 0 ))";
        String projection[] = new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME};
        Cursor c = cr.query(ContactsContract.Contacts.CONTENT_URI,
                projection,
                selection,
                null,
                sortOrder);

        while ((c.moveToNext())) {
            Contact contact = new Contact();
            contact.setName(c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)));
            contact.setId(c.getInt(c.getColumnIndex(ContactsContract.Contacts._ID)));
            contacts.add(contact);
        }
        // Closed after every row has been copied, before grouping begins.
        c.close();

        return getWithAlphabetLetters(contacts);
    }

    private List<Contact> getWithAlphabetLetters(List<Contact> contacts) {

        // Returning early on an empty result avoids get(0) throwing when no contact matches.
        if (contacts.isEmpty()) {
            return contacts;
        }

        // For example, Anna, Alex, Boris are flagged true, false, true, and the comparison is
        // case-sensitive.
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
     * Leading spaces are trimmed first, so " Bob" yields "B". A name that is empty after trimming
     * makes substring throw.
     */
    private String getFirstLetter(Contact contact) {
        return contact.getName().trim().substring(0, 1);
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
    public void onPause() {
        super.onPause();
        // Collapses the search field whenever the fragment pauses, so an expanded search is not
        // kept open when the user comes back.
        searchView.onActionViewCollapsed();
    }

    public void setContactObserver(Observer<Pair<Integer, String>> buttonObserver) {
        this.contactObserver = buttonObserver;
    }

    @Override
    public void setButtonIdObserver(Observer<ButtonId> buttonObserver) {
        this.buttonIdObserver = buttonObserver;
    }

    /**
     * Sets the top padding to the status-bar height on API 19 and above, keeping the other three
     * paddings. When the height is 0, or on an older API, the padding is left as is, and
     * invalidate still requests a redraw.
     */
    public static void addPaddingForStatusBar(View v) {
        int statusBarHeight = HeaderPresenter.getStatusBarHeight(v.getResources());
        if (Build.VERSION.SDK_INT >= 19 && statusBarHeight > 0) {
            v.setPadding(v.getPaddingLeft(), statusBarHeight, v.getPaddingRight(), v.getPaddingBottom());
        }
        v.invalidate();
    }

    /**
     * onCompleted and onError are ignored, and only onNext forwards a click.
     */
    private Observer<Pair<Integer, String>> contactClickObserver = new Observer<Pair<Integer, String>>() {
        @Override
        public void onCompleted() {

        }

        @Override
        public void onError(Throwable e) {

        }

        @Override
        public void onNext(Pair<Integer, String> contact) {
            // The contact is emitted before CONTACT_DETAILS, so the host already holds the
            // selection when it handles the button id.
            contactObserver.onNext(contact);
            buttonIdObserver.onNext(CONTACT_DETAILS);

        }
    };
}
