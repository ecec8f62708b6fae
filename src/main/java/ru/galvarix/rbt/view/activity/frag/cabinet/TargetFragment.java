/*
 * Screen for choosing who a setup applies to: everyone, one phone contact, or a contact group,
 * with groups listed, selected, edited and deleted in place. The host pushes the current Setup and
 * Setuppable through the observers from getSetupObserver and getSetuppableObserver, and both must
 * arrive before onCreateView, which reads setup and targetEdited directly. The radio group, the
 * contact fields and the group rows all rewrite the shared targetEdited, and each change re-runs
 * isValidTarget to enable or disable the save button. Saving either hands the target back through
 * targetObserver for a default setup or runs EditSetup and swaps the result into the Setuppable's
 * list. Groups load asynchronously through GroupUseCase, and navigation, header buttons, errors
 * and group events leave through observers the host sets beforehand.
 */
package ru.galvarix.rbt.view.activity.frag.cabinet;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import ru.galvarix.domain.data.Setup;
import ru.galvarix.domain.data.Setuppable;
import ru.galvarix.domain.data.Target;
import ru.galvarix.domain.data.TargetGroup;
import ru.galvarix.domain.data.TargetType;
import ru.galvarix.domain.interactor.EditSetup;
import ru.galvarix.domain.interactor.GroupUseCase;
import ru.galvarix.rbt.R;
import ru.galvarix.rbt.RBTApplication;
import ru.galvarix.rbt.view.activity.PhoneLengthWatcher;
import ru.galvarix.rbt.view.activity.PhoneNumberWatcher;
import ru.galvarix.rbt.view.activity.ThrowableSubscriber;
import ru.galvarix.rbt.view.activity.ZgAlertDialog;
import ru.galvarix.rbt.view.activity.ZgAlertDialogListener;
import ru.galvarix.rbt.view.activity.ZgFragments;
import ru.galvarix.rbt.view.activity.frag.contacts.DisplayNamePhone;
import ru.galvarix.rbt.view.activity.presenter.HeaderData;
import ru.galvarix.rbt.view.activity.presenter.HeaderPresenter;
import ru.galvarix.rbt.view.activity.presenter.PreloaderPresenter;
import ru.galvarix.ui.button.ButtonId;
import ru.galvarix.ui.fragments.ButtonIdObservable;
import ru.galvarix.ui.fragments.FragmentId;
import ru.galvarix.ui.fragments.FragmentIdObservable;
import ru.galvarix.ui.fragments.NamePhoneReceiver;
import ru.galvarix.ui.fragments.SetuppableObserver;
import ru.galvarix.ui.fragments.StackFragment;
import ru.galvarix.ui.fragments.ThrowableObservable;
import ru.galvarix.ui.view.catalog.SimpleObserver;

import rx.Observer;
import rx.Subscriber;

public class TargetFragment extends Fragment implements StackFragment, FragmentIdObservable,
        ButtonIdObservable, SetuppableObserver, ThrowableObservable, NamePhoneReceiver {

    /**
     * Two-way mapping between target types and their radio buttons: onCreateView goes from type to
     * view id to tick the button, and the radio listener goes from checked id back to type. Being
     * a BiMap, it rejects two types sharing one id.
     */
    private static final BiMap<TargetType, Integer> TYPES_RADIO_VIEWS;
    static {
        BiMap<TargetType, Integer> map = HashBiMap.create();
        map.put(TargetType.DEFAULT, R.id.target_everyone);
        map.put(TargetType.CONTACT, R.id.target_contact);
        map.put(TargetType.GROUP, R.id.target_group);

        TYPES_RADIO_VIEWS = map;
    }

    private static final Map<TargetType , Target> DEFAULT_TARGETS;
    static {
        Map<TargetType, Target> map = new HashMap<>();
        map.put(TargetType.DEFAULT, Target.EVERYONE);
        map.put(TargetType.CONTACT, new Target(TargetType.CONTACT, "", ""));
        map.put(TargetType.GROUP, new Target(TargetType.GROUP, "", ""));

        DEFAULT_TARGETS = map;
    }

    private RadioGroup targetTypes;
    private EditText contactNumber;
    private EditText contactName;
    private LinearLayout groupsList;
    private RBTApplication rbtApplication;
    private Button saveButton;
    private View contentView;
    private View notRussianNumberView;

    @Inject
    EditSetup editSetup;
    @Inject
    GroupUseCase groupUseCase;

    private Set<TargetGroup> targetGroups = new HashSet<>();

    private Observer<FragmentId> fragmentIdObserver;
    private Observer<TargetGroup> targetGroupObserver;
    private Observer<TargetGroup> targetGroupDeletedObserver;
    private Observer<List<TargetGroup>> targetGroupsObserver;
    private Observer<ButtonId> buttonIdObserver;
    private Observer<Target> targetObserver;
    private Observer<Throwable> throwableObserver;
    /**
     * Keeps the Setuppable whose setup list is rewritten after an edit or a group deletion; it
     * must be delivered before either of those happens.
     */
    private Observer<Setuppable> setuppableObserver = new SimpleObserver<Setuppable>() {
        @Override
        public void onNext(Setuppable setuppable) {
            TargetFragment.this.setuppable = setuppable;
        }
    };

    /**
     * Receives the setup being edited and makes its target the starting targetEdited; it must fire
     * before onCreateView, which dereferences both.
     */
    private Observer<Setup> setupObserver = new SimpleObserver<Setup>() {
        @Override
        public void onNext(Setup setup) {
            TargetFragment.this.setup = setup;
            targetEdited = TargetFragment.this.setup.getTarget();

            // Only matches a group when groups are already loaded; the match is by code and may
            // come back null when no loaded group has that code, in which case the group
            // subscriber later picks one.
            if(targetGroups.size() > 0 && targetEdited.getType() == TargetType.GROUP) {
                selectedTargetGroup = TargetGroup.getGroupByCode(targetGroups, targetEdited.getCode());
            }

            // Remembers the contact's phone and name so that ticking the contact radio button
            // later rebuilds the same contact; any other target type clears them.
            if(targetEdited.getType() == TargetType.CONTACT) {
                receivedContactName = targetEdited.getName();
                receivedContactPhone = targetEdited.getCode();
            } else {
                receivedContactName = null;
                receivedContactPhone = null;
            }
        }
    };

    /**
     * Holds a name and phone picked in the contacts screen; they are applied when the contact
     * radio button fires, which happens on the tick performed in onCreateView when the view is
     * rebuilt.
     */
    private Observer<DisplayNamePhone> displayNamePhoneObserver = new SimpleObserver<DisplayNamePhone>() {
        @Override
        public void onNext(DisplayNamePhone namePhone) {
            receivedContactName = namePhone.getName();
            receivedContactPhone = namePhone.getPhone();
        }
    };


    private RadioGroup.OnCheckedChangeListener targetTypeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // A checked id not in TYPES_RADIO_VIEWS gives a null type here and the next line
            // throws, so every radio button in the group must be mapped.
            TargetType type = TYPES_RADIO_VIEWS.inverse().get(checkedId);
            Log.d("ZG", "on checked changed: " + type.getType());
            if(type == TargetType.GROUP) {
                // Switching to GROUP keeps targetEdited when it is already a group target.
                // Otherwise it picks the remembered selection or the first group from the set, and
                // HashSet order is not defined. With no groups loaded it uses an empty group
                // target, which isValidTarget rejects until the group subscriber sets the ticked one.
                if(targetEdited.getType() != type) {
                    if(targetGroups.size() == 0){
                        targetEdited = new Target(TargetType.GROUP, "", "");
                    } else {
                        if (selectedTargetGroup == null) {
                            selectedTargetGroup = targetGroups.iterator().next();
                        }
                        targetEdited = new Target(type, selectedTargetGroup.getCode(), selectedTargetGroup.getName());
                    }
                }
            } else if(type == TargetType.CONTACT){
                // Missing remembered values become empty strings, so an unfilled contact target
                // has empty code and name and isValidTarget rejects it because the number watcher
                // does not report a proper length.
                String code = receivedContactPhone == null ? "" : receivedContactPhone;
                String name = receivedContactName == null ? "" : receivedContactName;
                targetEdited = new Target(type, code, name);
            } else if(type == TargetType.DEFAULT){
                targetEdited = Target.EVERYONE;
            }
            // Redraws visibility, contact fields and the group list for the new type and
            // recomputes the save button state.
            setData(targetEdited, targetGroups, true);
        }
    };
    private HeaderPresenter headerPresenter = new HeaderPresenter();
    private ZgAlertDialog deleteGroupDialog;
    /**
     * Rebuilds the contact target on every name edit; a blank name falls back to the phone in
     * getTargetFromContactFields.
     */
    private TextWatcher nameLengthWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            targetEdited = getTargetFromContactFields();
            saveButton.setEnabled(isValidTarget(targetEdited));
        }

        @Override
        public void afterTextChanged(Editable s) {}
    };
    private Target targetEdited;
    private String receivedContactName;
    private String receivedContactPhone;
    private Setup setup;
    private Setuppable setuppable;
    private TargetGroup selectedTargetGroup;
    private TargetGroup removingTargetGroup;
    /**
     * Opens the group editor for a new group: the default group is emitted first so the editor has
     * something to edit, then navigation goes to EDIT_GROUP.
     */
    private View.OnClickListener newGroupListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            targetGroupObserver.onNext(TargetGroup.getDefaultGroup());
            fragmentIdObserver.onNext(ZgFragments.EDIT_GROUP);
        }
    };
    /**
     * On every number change the contact target is rebuilt and validated, and the warning under
     * the field shows only when some digits are typed and the watcher does not count the number as
     * Russian; an empty field hides it.
     */
    private PhoneLengthWatcher contactNumberWatcher = new PhoneLengthWatcher() {
        @Override
        public void onChange(boolean check, boolean russian, int length, String onlyDigits) {
            targetEdited = getTargetFromContactFields();
            saveButton.setEnabled(isValidTarget(targetEdited));
            notRussianNumberView.setVisibility( length > 0 && !russian ? View.VISIBLE : View.GONE);
        }
    };
    private PreloaderPresenter groupsPreloaderPresenter = new PreloaderPresenter(R.id.groups_preloader, R.id.groups);
    /**
     * Answers the delete confirmation: cancel clears removingTargetGroup, which unlocks that row's
     * select, edit and delete clicks.
     */
    private ZgAlertDialogListener deleteGroupListener = new ZgAlertDialogListener() {
        @Override
        public void onCancelPressed() {
            removingTargetGroup = null;
        }

        @Override
        public void onOkPressed() {
            removeGroup(removingTargetGroup);
            // The setup list is rewritten only when the setup on screen refers to the group being
            // deleted; otherwise the list is left as it is.
            if(setup.hasTargetGroupWithSameCode(removingTargetGroup)) {
                List<Setup> setups = setuppable.getSetups();
                List<Setup> newSetups = new ArrayList<>();

                // Every setup that referred to the removed group is replaced by a copy of itself
                // with its id changed to 0. setup becomes the copy of the current setup.
                Setup current = setup;
                setup = setup.changeId(0);
                for(Setup s : setups) {
                    if(s.hasTargetGroupWithSameCode(removingTargetGroup)) {
                        // The identity check keeps the current setup's copy the same object as
                        // setup, so later == lookups in the edit subscriber still find it in the
                        // list.
                        newSetups.add(s == current ? setup : s.changeId(0));
                    } else {
                        newSetups.add(s);
                    }
                }
                setuppable.setSetups(newSetups);
            }
        }
    };

    /**
     * Builds a contact target from the two fields; a name that is empty or only spaces is replaced
     * by the phone, so a name of three spaces and phone 9161234567 gives name 9161234567.
     */
    private Target getTargetFromContactFields() {
        String phone = contactNumber.getText().toString();
        String nameRaw = contactName.getText().toString();
        String name = nameRaw.trim().length() == 0 ? phone : nameRaw;
        return new Target(TargetType.CONTACT, phone, name);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.setup_target, container, false);
        // For a non-default setup, a newer version held by the Setuppable replaces setup before
        // anything reads it.
        if (!setup.isDefault() && Setup.hasUpdatedSetup(setuppable, setup)) {
            setup = Setup.getUpdatedSetup(setuppable, setup);
        }
        notRussianNumberView = contentView.findViewById(R.id.invalid_number);
        String title = getString(R.string.setup_target_title);
        HeaderData headerData = HeaderData.getTitleHeader(true, title, HeaderPresenter.NO_BUTTON);
        headerPresenter.setHeaderData(headerData);
        headerPresenter.setView((ViewGroup) contentView.findViewById(R.id.header));
        targetTypes = (RadioGroup) contentView.findViewById(R.id.target_types);
        // The listener is attached before the radio button is ticked further down, so that tick
        // runs targetTypeListener and builds targetEdited for the current type; saveButton and
        // both contact fields must already be found by then, as the listener's setData uses them.
        targetTypes.setOnCheckedChangeListener(targetTypeListener);
        groupsList = (LinearLayout) contentView.findViewById(R.id.groups);
        groupsPreloaderPresenter.setView((ViewGroup) contentView.findViewById(R.id.group_selector));

        saveButton = (Button)contentView.findViewById(R.id.action_save);

        deleteGroupDialog = new ZgAlertDialog();
        deleteGroupDialog.setMessage(getString(R.string.setup_delete_setup_alert));
        deleteGroupDialog.setListener(deleteGroupListener);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A default setup is not saved here: the chosen target goes back through
                // targetObserver and the screen closes via the back button event; other setups go
                // through the EditSetup use case.
                if(setup.isDefault()) {
                    targetObserver.onNext(targetEdited);
                    buttonIdObserver.onNext(HeaderPresenter.BACK_BUTTON);
                    if(targetEdited.getType().equals(TargetType.CONTACT)){
                        rbtApplication.sendGAEvent(R.string.ga_category_settings,
                                R.string.ga_event_book_add,
                                R.string.ga_label_book_add);
                    }
                } else {
                    editSetup();
                }
            }
        });

        contactNumber = (EditText) contentView.findViewById(R.id.contact_number);
        contactName = (EditText) contentView.findViewById(R.id.contact_name);
        // Not restored by Android after a return: setData fills them, and a restore would fire
        // the watchers below and turn the edited target into a contact.
        contactNumber.setSaveEnabled(false);
        contactName.setSaveEnabled(false);

        contactNumber.addTextChangedListener(contactNumberWatcher);
        // Two watchers share the number field: contactNumberWatcher drives validation and the
        // warning, PhoneNumberWatcher is added separately.
        contactNumber.addTextChangedListener(new PhoneNumberWatcher());
        contactName.addTextChangedListener(nameLengthWatcher);

        // Both setChecked and check fire targetTypeListener; the mapping must contain
        // targetEdited's type or the lookup gives null.
        RadioButton radioButton = ((RadioButton) targetTypes.findViewById(TYPES_RADIO_VIEWS.get(targetEdited.getType())));
        radioButton.setChecked(true);
        targetTypes.check(TYPES_RADIO_VIEWS.get(targetEdited.getType()));

        Button addGroup = (Button) contentView.findViewById(R.id.action_new_group);
        addGroup.setOnClickListener(newGroupListener);

        // Draws the screen for the initial target with whatever groups are held now, which is an
        // empty set on first creation until the read below delivers.
        setData(targetEdited, targetGroups, false);

        // Groups are read asynchronously; the subscriber fills targetGroups, picks the ticked
        // group and hides the preloader.
        groupUseCase.read(getContactGroupSubscriber());

        // Assigned last, so it is available only to click handlers and subscribers that run after
        // the view is created.
        rbtApplication = (RBTApplication) getActivity().getApplication();
        return contentView;
    }

    /**
     * Saves the setup with its target replaced by targetEdited; the button stays disabled until
     * the success subscriber enables it again, blocking repeated submissions.
     */
    public void editSetup() {
        editSetup.execute(getEditSuccessSubscriber(), setuppable, setup.changeTarget(targetEdited));
        saveButton.setEnabled(false);
    }

    /**
     * On success, the setup list is rebuilt with the saved setup in place of the one matched by
     * identity with setup, then setup is updated, the list pushed to the Setuppable and the screen
     * closed via the back button event.
     */
    private Subscriber<Setup> getEditSuccessSubscriber() {
        return new ThrowableSubscriber<Setup>(throwableObserver) {
            @Override
            public void onNext(Setup newSetup) {
                List<Setup> newSetups = new ArrayList<>();
                List<Setup> setups = setuppable.getSetups();
                for (Setup s : setups) {
                    if (s == setup) {
                        newSetups.add(newSetup);
                    } else {
                        newSetups.add(s);
                    }
                }
                setup = newSetup;
                setuppable.setSetups(newSetups);
                buttonIdObserver.onNext(HeaderPresenter.BACK_BUTTON);
                saveButton.setEnabled(true);
            }
        };
    }

    /**
     * Replaces the held groups with the loaded list and chooses the ticked one: the remembered
     * selection's code first, else the edited group target's code, else the list's first element.
     * Matching by code swaps stale objects for the freshly loaded ones.
     */
    private Subscriber<List<TargetGroup>> getContactGroupSubscriber() {
        return new ThrowableSubscriber<List<TargetGroup>>(throwableObserver) {
            @Override
            public void onNext(List<TargetGroup> contactGroups) {
                targetGroups.clear();
                targetGroups.addAll(contactGroups);
                if(targetGroups.size() > 0) {
                    String selectedCode = null;
                    if(selectedTargetGroup == null) {
                        if (targetEdited.getType() == TargetType.GROUP) {
                            selectedCode = targetEdited.getCode();
                        }
                    } else {
                        selectedCode = selectedTargetGroup.getCode();
                    }
                    TargetGroup selectedGroup = TargetGroup.getGroupByCode(targetGroups , selectedCode);
                    // Falls back to contactGroups.get(0), the list's first element, not the first
                    // of the unordered set.
                    selectedTargetGroup = selectedGroup == null ? contactGroups.get(0) : selectedGroup;
                    reInflateGroupsViews(targetGroups, selectedTargetGroup);
                    // The ticked group is the edited group target (it was empty while no groups
                    // were loaded, or carried a group's old name).
                    if (targetEdited.getType() == TargetType.GROUP) {
                        targetEdited = Target.fromTargetGroup(selectedTargetGroup);
                        saveButton.setEnabled(isValidTarget(targetEdited));
                    }
                }
                // Runs for an empty list too, so the preloader always gives way to the list and
                // the host always gets the loaded groups.
                groupsPreloaderPresenter.onDataReceived();
                targetGroupsObserver.onNext(contactGroups);
            }
        };
    }

    /**
     * Moves the tick without rebuilding rows: each row's tag, set in getGroupView, is compared by
     * equals with the chosen group and its check image gets level 1 or 0.
     */
    private void markSelected(TargetGroup targetGroup) {
        for(int i = 0; i < groupsList.getChildCount(); i++ ) {
            View view = groupsList.getChildAt(i);
            ImageView check = ( ImageView) view.findViewById(R.id.check_mark);
            check.setImageLevel(view.getTag().equals(targetGroup) ? 1 : 0);
        }
    }

    /**
     * Drops all rows and inflates one per group, in the collection's iteration order, so the
     * on-screen order follows the HashSet order.
     */
    private void reInflateGroupsViews(Collection<TargetGroup> targetGroups, TargetGroup selectedTargetGroup) {
        groupsList.removeAllViews();
        LayoutInflater inflater = getActivity().getLayoutInflater();
        String[] contactCases = getResources().getStringArray(R.array.setup_contact_cases);

        for(TargetGroup group : targetGroups) {
            View view = getGroupView(contactCases, inflater, group, selectedTargetGroup);
            groupsList.addView(view);
        }
    }

    private View getGroupView(final String[] contactCases, LayoutInflater inflater, final TargetGroup group, TargetGroup selectedTargetGroup) {
        View view = inflater.inflate(R.layout.edit_delete_item_selectable, null, false);
        TextView buttonTitle = (TextView) view.findViewById(R.id.button_title);
        TextView buttonText = (TextView) view.findViewById(R.id.button_text);
        View deleteButton = view.findViewById(R.id.action_delete);
        View editButton = view.findViewById(R.id.action_edit);
        ImageView check = (ImageView) view.findViewById(R.id.check_mark);

        check.setImageLevel(group.equals(selectedTargetGroup) ? 1 : 0);
        // plural form index: 0 - one, 1 - few, 2 - many (11..14 always take "many")
        int size = group.getContacts().size();
        // Worked cases: 21 contacts gives l 1 and index 0; 3 gives l 3 and index 1; 12 gives 12 %
        // 100 = 12, so l 0 and index 2; 111 gives 11, so index 2; 0 gives index 2.
        int l = size % 100 >= 11 && size % 100 <= 14 ? 0 : size % 10;
        String title = contactCases[l == 1 ? 0 : l > 0 && l < 5 ? 1 : 2];
        buttonTitle.setText(group.getName());
        buttonText.setText(group.getContacts().size() + " " + title);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks are ignored on the row already selected and on the row waiting for
                // deletion; both checks are by identity, so a reloaded object equal to the old one
                // still counts as different.
                if(group != TargetFragment.this.selectedTargetGroup && group != TargetFragment.this.removingTargetGroup) {
                    TargetFragment.this.selectedTargetGroup = group;
                    targetEdited = new Target(TargetType.GROUP, TargetFragment.this.selectedTargetGroup.getCode(),
                            TargetFragment.this.selectedTargetGroup.getName());
                    markSelected(group);
                    saveButton.setEnabled(isValidTarget(targetEdited));
                }
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // removingTargetGroup marks the row as pending; it locks that row until the delete
                // subscriber or the dialog's cancel clears it.
                if(group != TargetFragment.this.removingTargetGroup) {
                    removingTargetGroup = group;
                    // hasSettings returns true for every group, so each delete goes through the
                    // confirmation dialog and the direct removal branch is not reached.
                    if(TargetFragment.this.hasSettings(group)) {
                        deleteGroupDialog.show(getFragmentManager(), "Delete group alert");
                    } else {
                        TargetFragment.this.removeGroup(group);
                    }
                }
            }
        });

        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(group != TargetFragment.this.removingTargetGroup) {
                    targetGroupObserver.onNext(group);
                    fragmentIdObserver.onNext(ZgFragments.EDIT_GROUP);
                }
            }
        });

        // The tag is what markSelected compares against when the tick moves.
        view.setTag(group);
        return view;
    }

    private boolean hasSettings(TargetGroup group) {
        return true;
    }

    /**
     * Starts the asynchronous delete and logs the analytics event at once, before the delete
     * result arrives.
     */
    private void removeGroup(TargetGroup group) {
        groupUseCase.delete(getDeleteGroupSubscriber(), group);
        rbtApplication.sendGAEvent(R.string.ga_category_settings,
                R.string.ga_event_book_delete,
                R.string.ga_label_book_delete);
    }

    /**
     * On error only the pending marker is cleared and the error forwarded; on success the group
     * leaves the set, a new selection is taken if the deleted one was selected, and a group target
     * is re-pointed at it or, with no groups left, at an empty group target.
     */
    private Subscriber<TargetGroup> getDeleteGroupSubscriber() {
        return new ThrowableSubscriber<TargetGroup>(throwableObserver) {
            @Override
            public void onError(Throwable throwable) {
                removingTargetGroup = null;
                super.onError(throwable);
            }

            @Override
            public void onNext(TargetGroup group) {
                targetGroupDeletedObserver.onNext(group);
                removingTargetGroup = null;
                targetGroups.remove(group);
                if(selectedTargetGroup == group) {
                    if(targetGroups.size() > 0) {
                        // The replacement selection is whichever group the HashSet yields first;
                        // when the last group is deleted, selectedTargetGroup keeps the deleted
                        // object.
                        selectedTargetGroup = targetGroups.iterator().next();
                    }
                }
                if (targetEdited.getType() == TargetType.GROUP) {
                    targetEdited = targetGroups.size() > 0 ? Target.fromTargetGroup(selectedTargetGroup)
                            : new Target(TargetType.GROUP, "", "");
                    saveButton.setEnabled(isValidTarget(targetEdited));
                }
                reInflateGroupsViews(targetGroups, selectedTargetGroup);
            }
        };
    }


    /**
     * Shows the contact fields or the group list for the target's type, refills contact texts for
     * contact targets, redraws group rows and sets the save button. Setting the contact texts
     * fires both watchers, which rebuild targetEdited from the fields.
     */
    private void setData(Target target, Set<TargetGroup> targetGroups, boolean changedType) {
        TargetType type = target.getType();
        Log.d("ZG", "type: " + type.getType());
        if(type == TargetType.CONTACT) {
            contactName.setText(target.getName());
            contactNumber.setText(target.getCode());
            View contactsButton = contentView.findViewById(R.id.contacts_icon);
            contactsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fragmentIdObserver.onNext(ZgFragments.CONTACTS);
                }
            });
        }
        View contactSelector = contentView.findViewById(R.id.contact_selector);
        View groupSelector = contentView.findViewById(R.id.group_selector);

        contactSelector.setVisibility(type == TargetType.CONTACT ? View.VISIBLE : View.GONE);
        groupSelector.setVisibility(type == TargetType.GROUP ? View.VISIBLE : View.GONE);

        // A null set skips the redraw; both callers here pass the held set.
        if(targetGroups != null) {
            reInflateGroupsViews(targetGroups, selectedTargetGroup);
        }

        saveButton.setEnabled(isValidTarget(target));
    }

    /**
     * A target is savable only when it differs from the setup's current target and is neither
     * NO_TARGET nor DEFAULT_GROUP, and then: a group needs at least one loaded group, a contact
     * needs the number watcher to report a proper length and a Russian number, and everyone
     * passes. So choosing everyone for a setup that already targets everyone leaves saving
     * disabled.
     */
    private boolean isValidTarget(Target target) {
        TargetType type = target.getType();
        return !( setup.getTarget().equals(target) || target.equals(Target.NO_TARGET) || target.equals(Target.DEFAULT_GROUP)) &&
                (type == TargetType.GROUP ? targetGroups.size() > 0 :
                (type == TargetType.CONTACT ? contactNumberWatcher.isProperLength() && contactNumberWatcher.isRussian() : true));
    }


    @Override
    public boolean addToBackStack() {
        return true;
    }

    @Override
    public void setFragmentIdObserver(Observer<FragmentId> fragmentIdObserver) {
        this.fragmentIdObserver = fragmentIdObserver;
    }

    /**
     * Also wires the header, so header button presses go to the same observer the save and delete
     * flows use for closing the screen.
     */
    @Override
    public void setButtonIdObserver(Observer<ButtonId> buttonIdObserver) {
        this.buttonIdObserver = buttonIdObserver;
        headerPresenter.setButtonClickObserver(buttonIdObserver);
    }

    public Observer<Setup> getSetupObserver() {
        return setupObserver;
    }

    @Override
    public Observer<Setuppable> getSetuppableObserver() {
        return setuppableObserver;
    }

    /**
     * Receives the chosen target when a default setup is saved; it must be set before the save
     * button can be pressed.
     */
    public void setTargetObserver(Observer<Target> targetObserver) {
        this.targetObserver = targetObserver;
    }

    public void setTargetGroupObserver(Observer<TargetGroup> targetGroupObserver) {
        this.targetGroupObserver = targetGroupObserver;
    }
    
    @Override
    public void setThrowableObserver(Observer<Throwable> throwableObserver) {
        this.throwableObserver = throwableObserver;
    }

    /**
     * Told about each group once its deletion succeeds, before the list here is redrawn.
     */
    public void setTargetGroupDeletedObserver(Observer<TargetGroup> targetGroupDeletedObserver) {
        this.targetGroupDeletedObserver = targetGroupDeletedObserver;
    }

    /**
     * Receives every loaded group list, empty ones included.
     */
    public void setTargetGroupsObserver(Observer<List<TargetGroup>> targetGroupsObserver) {
        this.targetGroupsObserver = targetGroupsObserver;
    }

    @Override
    public Observer<DisplayNamePhone> getDisplayNamePhoneObserver() {
        return displayNamePhoneObserver;
    }
}
