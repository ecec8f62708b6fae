/*
 * Shows a searchable list of contacts and turns a picked contact into either a finished
 * name/number pair or a request for a phone-picker screen. onCreate builds the list presenter with
 * contactObserver as its item observer, and onCreateView attaches it to a fresh RecyclerView and
 * binds the header. Once READ_CONTACTS is granted, each query change clears the list and streams
 * matching contacts into it. A picked contact is stored, its phones are requested, and the contact
 * is forwarded outward. The owner must set the observers and returnToId before a pick, because
 * they are called directly.
 */
package ru.galvarix.rbt.view.activity.frag.contacts;

import android.Manifest;
import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.tbruyelle.rxpermissions.RxPermissions;

import java.util.List;

import javax.inject.Inject;

import ru.galvarix.domain.data.AlphabeticContact;
import ru.galvarix.domain.data.TypedPhone;
import ru.galvarix.domain.interactor.GetContacts;
import ru.galvarix.domain.interactor.GetFilteredContacts;
import ru.galvarix.domain.interactor.GetPhones;
import ru.galvarix.rbt.R;
import ru.galvarix.rbt.view.activity.TabsActivity;
import ru.galvarix.rbt.view.activity.ThrowableSubscriber;
import ru.galvarix.rbt.view.activity.ZgFragments;
import ru.galvarix.rbt.view.activity.presenter.HeaderPresenter;
import ru.galvarix.ui.fragments.FragmentId;
import ru.galvarix.ui.fragments.StackFragment;
import ru.galvarix.ui.fragments.ThrowableObservable;
import ru.galvarix.ui.view.catalog.FooterRVPresenter;
import ru.galvarix.ui.view.catalog.SimpleObserver;
import ru.galvarix.ui.view.marquee.MarqueeTextView;

import rx.Observer;
import rx.Subscriber;

public class ContactsFragment extends Fragment implements StackFragment, ThrowableObservable {
    @BindView(R.id.btn_search)
    SearchView searchView;
    @BindView(R.id.title)
    MarqueeTextView headerTitle;

    private Observer<Throwable> throwableObserver;
    /**
     * Receives each picked contact while its phone lookup runs; set through setContactObserver.
     */
    private Observer<AlphabeticContact> externalContactObserver;
    private Observer<List<TypedPhone>> phonesObserver;
    /**
     * Receives the id of the next screen: returnToId when the contact has one phone, otherwise
     * ZgFragments.PHONES.
     */
    private Observer<FragmentId> fragmentIdObserver;
    private Observer<AlphabeticContact> exernalContactObserver;
    /**
     * Receives the finished name/number pair, but only in the single-phone case.
     */
    private Observer<DisplayNamePhone> displayNamePhoneObserver;

    /**
     * Screen to return to after a single-phone pick; null until setReturnToId is called.
     */
    private FragmentId returnToId;

    @Inject
    GetContacts getContacts;
    @Inject
    GetPhones getPhones;
    @Inject
    GetFilteredContacts getFilteredContacts;

    private FooterRVPresenter<AlphabeticContact> listPresenter;

    /**
     * Holds the last picked contact so the phones subscriber can read its display name when the
     * numbers arrive.
     */
    private AlphabeticContact selectedContact;
    private Observer<AlphabeticContact> contactObserver = new SimpleObserver<AlphabeticContact>() {
        @Override
        public void onNext(AlphabeticContact alphabeticContact) {
            // Stored before getPhones starts, so the result handler sees this contact even if the
            // phones are delivered at once.
            selectedContact = alphabeticContact;
            getPhones.execute(getTypedPhonesSubscriber(), alphabeticContact);
            // The contact goes outward only after the phone request has started.
            externalContactObserver.onNext(alphabeticContact);
        }
    };

    private boolean initiated = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!initiated) {
            Activity activity = getActivity();
            // The presenter is built here rather than in onCreateView so it outlives view
            // re-creation; its rows use contact_item and the melody_footer footer, and picks go to
            // contactObserver.
            listPresenter = new FooterRVPresenter<AlphabeticContact>(R.layout.contact_item,
                    R.layout.melody_footer, contactObserver, activity, 1) {
                @Override
                public void setDataToView(View view, AlphabeticContact data) {
                    TextView firstLetter = (TextView) view.findViewById(R.id.first_letter);
                    View firstLetterDivider = view.findViewById(R.id.first_letter_divider);
                    TextView displayName = (TextView) view.findViewById(R.id.display_name);

                    // The letter and its divider share one visibility, so hiding a letter
                    // collapses both and leaves no stray separator.
                    int visibility = data.displayFirstLetter() ? View.VISIBLE : View.GONE;
                    firstLetter.setVisibility(visibility);
                    firstLetterDivider.setVisibility(visibility);
                    // Text is set only for visible letters; a hidden, recycled row may keep an old
                    // letter, which is never seen.
                    if (data.displayFirstLetter()) {
                        firstLetter.setText(Character.toString(data.getFirstLetter()));
                    }
                    displayName.setText(data.getDisplayName());
                }
            };
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_contacts, container, false);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        // The long-lived presenter is moved onto the newly inflated RecyclerView and emptied, so
        // rows from an earlier view do not reappear; nothing fills it until a query changes.
        listPresenter.setView(recyclerView);
        listPresenter.clear();

        addPaddingForStatusBar(view);

        // Binding is limited to the header subtree, so btn_search, title and btn_back must live
        // inside R.id.header.
        ButterKnife.bind(this, view.findViewById(R.id.header));
        searchView.findViewById(R.id.search_plate).setBackgroundColor(Color.TRANSPARENT);
        // The title is hidden while the search field is open and shown again on close, so the two
        // never overlap.
        searchView.setOnSearchClickListener(v -> {
            headerTitle.setVisibility(View.GONE);
        });
        searchView.setOnCloseListener(() -> {
            headerTitle.setVisibility(View.VISIBLE);
            // Returning false keeps SearchView's default close behaviour.
            return false;
        });

        TabsActivity activity = (TabsActivity) getActivity();
        RxPermissions rxPermissions = TabsActivity.getRxPermission();
        // The query listener is installed only when permission is granted; if it is refused,
        // typing changes nothing.
        rxPermissions
                .request(Manifest.permission.READ_CONTACTS)
                .subscribe(granted -> {
                    if (granted) {
                        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                            @Override
                            public boolean onQueryTextSubmit(String query) {
                                return false;
                            }

                            @Override
                            public boolean onQueryTextChange(String newText) {
                                // Each edit empties the list, then a new lookup appends its
                                // matches one by one; the query is lowercased, e.g. "AnN" is sent
                                // as "ann".
                                listPresenter.clear();
                                getFilteredContacts.execute(ContactsFragment.this.getContactsSubscriber(), newText.toLowerCase());
                                return false;
                            }
                        });
                    }
                });

        return view;
    }

    @OnClick(R.id.btn_back)
    public void backButton(ImageView backButton) {
        // The header back button behaves exactly like a system back press.
        getActivity().onBackPressed();
    }

    /**
     * A new subscriber per query appends each contact as it arrives, sends errors to
     * throwableObserver and does nothing on completion.
     */
    private Subscriber<AlphabeticContact> getContactsSubscriber() {
        return new Subscriber<AlphabeticContact>() {

            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                throwableObserver.onNext(e);
            }

            @Override
            public void onNext(AlphabeticContact c) {
                listPresenter.addData(c);
            }
        };
    }

    /**
     * Exactly one number finishes the pick at once: the pair is emitted and navigation returns to
     * returnToId. Any other count, including zero, sends the list to phonesObserver and opens
     * PHONES, e.g. two numbers give a two-row picker.
     */
    private Subscriber<List<TypedPhone>> getTypedPhonesSubscriber() {
        return new ThrowableSubscriber<List<TypedPhone>>(throwableObserver) {
            @Override
            public void onNext(List<TypedPhone> typedPhones) {
                if (typedPhones.size() == 1) {
                    displayNamePhoneObserver.onNext(
                            new DisplayNamePhone(selectedContact.getDisplayName(), typedPhones.get(0).getPhone()));
                    fragmentIdObserver.onNext(returnToId);
                } else {
                    phonesObserver.onNext(typedPhones);
                    fragmentIdObserver.onNext(ZgFragments.PHONES);
                }
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();
        // searchView is null until onCreateView has bound it, so resuming earlier must not touch
        // it.
        if (searchView != null) {
            // clear search view
            searchView.setQuery("", false);
            // Focus is dropped so the field is not left active when the screen comes back.
            searchView.clearFocus();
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

    @Override
    public void setThrowableObserver(Observer<Throwable> throwableObserver) {
        this.throwableObserver = throwableObserver;
    }

    public void setPhonesObserver(Observer<List<TypedPhone>> phonesObserver) {
        this.phonesObserver = phonesObserver;
    }

    /**
     * Stores the parameter in externalContactObserver, the field contactObserver forwards picks
     * to.
     */
    public void setContactObserver(Observer<AlphabeticContact> exernalContactObserver) {
        this.externalContactObserver = exernalContactObserver;
    }

    public void setDisplayNamePhoneObserver(Observer<DisplayNamePhone> displayNamePhoneObserver) {
        this.displayNamePhoneObserver = displayNamePhoneObserver;
    }

    public void setReturnToId(FragmentId returnToId) {
        this.returnToId = returnToId;
    }

    /**
     * Top padding becomes the status bar height on KitKat or later when that height is positive,
     * e.g. 24 px, while left, right and bottom padding are kept; otherwise padding is untouched.
     * The view is invalidated in either case.
     */
    public static void addPaddingForStatusBar(View v) {
        int statusBarHeight = HeaderPresenter.getStatusBarHeight(v.getResources());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && statusBarHeight > 0) {
            v.setPadding(v.getPaddingLeft(), statusBarHeight, v.getPaddingRight(), v.getPaddingBottom());
        }
        v.invalidate();
    }
}
