/*
 * Runs the screen that edits one contact group: its name and its phone contacts, saving it as a
 * new group or as an update, and deleting it. Before onCreateView, the host feeds data through the
 * observers returned by the getters: the group, all groups, the current setup, the setuppable and
 * a picked name and phone. onCreateView then renders targetGroupEdited, so a group must have
 * arrived by then. Every edit builds a new TargetGroup, which changeData stores and setData
 * renders again. Create, update, delete and move requests go through the injected GroupUseCase,
 * and their subscribers report to the host's observers and then press back.
 */
package ru.galvarix.rbt.view.activity.frag.cabinet;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import ru.galvarix.domain.data.Account;
import ru.galvarix.domain.data.Setup;
import ru.galvarix.domain.data.Setuppable;
import ru.galvarix.domain.data.TargetContact;
import ru.galvarix.domain.data.TargetGroup;
import ru.galvarix.domain.interactor.GroupUseCase;
import ru.galvarix.rbt.R;
import ru.galvarix.rbt.RBTApplication;
import ru.galvarix.rbt.view.activity.PhoneLengthWatcher;
import ru.galvarix.rbt.view.activity.PhoneNumberWatcher;
import ru.galvarix.rbt.view.activity.SimpleTextWatcher;
import ru.galvarix.rbt.view.activity.ThrowableSubscriber;
import ru.galvarix.rbt.view.activity.ZgAlertDialog;
import ru.galvarix.rbt.view.activity.ZgAlertDialogListener;
import ru.galvarix.rbt.view.activity.ZgFragments;
import ru.galvarix.rbt.view.activity.frag.contacts.DisplayNamePhone;
import ru.galvarix.rbt.view.activity.presenter.HeaderData;
import ru.galvarix.rbt.view.activity.presenter.HeaderPresenter;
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

public class EditGroupFragment extends Fragment implements StackFragment,
		FragmentIdObservable, ButtonIdObservable, SetuppableObserver, ThrowableObservable, NamePhoneReceiver
{

	/**
	 * Package-private so that EditGroupFragment_MembersInjector can assign it directly.
	 */
	@Inject
	GroupUseCase groupUseCase;

	private ZgAlertDialog deleteGroupDialog;

	private HeaderPresenter headerPresenter = new HeaderPresenter();
	/**
	 * Baseline that savingAllowed compares edits against; it is replaced only by a new group from
	 * targetGroupObserver or by a successful update.
	 */
	private TargetGroup targetGroup;
	/**
	 * Working copy that every edit replaces; setData always renders this one.
	 */
	private TargetGroup targetGroupEdited;
	/**
	 * Copy of the state sent to create or update; it is cleared on error or success, and while it
	 * is set, savingAllowed refuses to save the same state twice.
	 */
	private TargetGroup targetGroupSaving;
	/**
	 * All known groups, used to detect duplicate group names and phone numbers held by another
	 * group.
	 */
	private List<TargetGroup> targetGroups = new ArrayList<TargetGroup>();
	private Setup setup;
	private Setuppable setuppable;

	private Observer<Throwable> throwableObserver;
	private Observer<FragmentId> fragmentIdObserver;
	private Observer<ButtonId> buttonIdObserver;
	private Observer<TargetGroup> targetGroupChangedObserver;

	/**
	 * Group awaiting deletion; it also blocks repeated delete clicks and is cleared on cancel, on
	 * error and on success.
	 */
	private TargetGroup removingTargetGroup;
	private Observer<TargetGroup> targetGroupDeletedObserver;
	/**
	 * Other group that holds the typed number; newContactPhoneWatcher sets it and
	 * moveContactClickListener reads it.
	 */
	private TargetGroup groupWithDuplicate;
	private String newContactNumber;

	private Observer<Setuppable> setuppableObserver = new SimpleObserver<Setuppable>() {
		@Override
		public void onNext(Setuppable s) {
			EditGroupFragment.this.setuppable = s;
		}
	};
	private Observer<Setup> setupObserver = new SimpleObserver<Setup>() {
		@Override
		public void onNext(Setup s) {
			EditGroupFragment.this.setup = s;
			// A new setup drops any pending picked contact, so setData won't fill it into the
			// inputs.
			displayNamePhone = null;
		}
	};
	private Observer<TargetGroup> targetGroupObserver = new SimpleObserver<TargetGroup>() {
		@Override
		public void onNext(TargetGroup t) {
			EditGroupFragment.this.targetGroup = t;
			// Cloned so that edits never change the baseline that savingAllowed compares with.
			targetGroupEdited = EditGroupFragment.this.targetGroup.clone();
		}
	};
	private Observer<List<TargetGroup>> targetGroupsObserver = new SimpleObserver<List<TargetGroup>>() {
		@Override
		public void onNext(List<TargetGroup> ts) {
			// Removing the incoming groups by equals and then appending them refreshes entries
			// already held instead of duplicating them. Groups absent from the new list stay:
			// holding [A, B] and receiving [B', C], where B' equals B, gives [A, B', C].
			targetGroups.removeAll(ts);
			targetGroups.addAll(ts);
		}
	};

	private View contentView;
	private Button newContact;
	private Button moveContact;
	private Button deleteGroup;
	private View duplicateName;
	private TextView otherGroupNumber;
	private View notRussianNumber;
	private LayoutInflater inflater;
	private Observer<DisplayNamePhone> namePhoneObserver = new SimpleObserver<DisplayNamePhone>() {
		@Override
		public void onNext(DisplayNamePhone dnp) {
			EditGroupFragment.this.displayNamePhone = dnp;
		}
	};
	private DisplayNamePhone displayNamePhone;
	private RBTApplication rbtApplication;

	private TextWatcher groupNameWatcher = new SimpleTextWatcher() {
		@Override
		public void afterTextChanged(Editable editable) {
			// Passes true so setData does not write the name back into the field being typed in,
			// which would fire this watcher again.
			changeData(targetGroupEdited.changeName(editable.toString()), true);
			duplicateName.setVisibility(hasDuplicateName(targetGroupEdited) ? View.VISIBLE : View.GONE);
		}
	};
	private TextWatcher newContactPhoneWatcher = new PhoneLengthWatcher() {
		@Override
		public void onChange(boolean properLength, boolean russianNumber, int size, String number) {
			// A number already in the edited group is never reported as belonging to another
			// group.
			boolean belongsToCurrentGroup = TargetGroup.containPhone(targetGroupEdited, number);
			boolean belongsToOtherGroup = !belongsToCurrentGroup && TargetGroup.containPhone(targetGroups, number);
			newContactNumber = number;
			newContact.setEnabled(properLength && russianNumber);
			// The hint stays hidden for an empty field and appears only when some input is present
			// and not Russian.
			notRussianNumber.setVisibility(size > 0 && !russianNumber ? View.VISIBLE : View.GONE);
			newContact.setVisibility(belongsToOtherGroup ? View.GONE : View.VISIBLE);
			otherGroupNumber.setVisibility(belongsToOtherGroup ? View.VISIBLE : View.GONE);
			moveContact.setVisibility(belongsToOtherGroup ? View.VISIBLE : View.GONE);
			// When another group holds the number, Add is swapped for Move, and the label names
			// that group.
			if (belongsToOtherGroup) {
				moveContact.setEnabled(true);
				String otherGroupText = getString(R.string.setup_group_duplicate_phone);
				groupWithDuplicate = TargetGroup.getGroup(targetGroups, number);
				otherGroupNumber.setText(otherGroupText + " '" + groupWithDuplicate.getName() + "'");
			}
		}
	};
	private View.OnClickListener newContactClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			addContactFromUI();
		}
	};
	private View.OnClickListener moveContactClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Locking the inputs keeps the number fixed while the other group is updated, because
			// the success callback reads the inputs again.
			moveContact.setEnabled(false);
			lockContactInput(true);
			List<TargetContact> contacts = groupWithDuplicate.getContacts();
			List<TargetContact> newContacts = new ArrayList<TargetContact>();
			// Builds the other group without the typed number; once that update succeeds,
			// getMoveContactSubscriber adds the contact to this group.
			for (TargetContact c: contacts) {
				if (!c.getPhone().equals(newContactNumber)) newContacts.add(c);
			}
			TargetGroup newGroup = groupWithDuplicate.getCopyWithContacts(newContacts);
			groupUseCase.update(getMoveContactSubscriber(), newGroup);
			rbtApplication.sendGAEvent(R.string.ga_category_settings, R.string.ga_event_book_edit, R.string.ga_label_book_edit);
		}
	};
	private ZgAlertDialogListener deleteGroupListener = new ZgAlertDialogListener() {
		@Override
		public void onCancelPressed() {
			removingTargetGroup = null;
		}

		@Override
		public void onOkPressed() {
			// The delete request is asynchronous, while the setups below are changed at once
			// without waiting for its result.
			removeGroup(removingTargetGroup);
			// When the current setup points at the deleted group, each matching setup is replaced
			// by itself with id 0, and the list is written back to setuppable.
			if (setup.hasTargetGroupWithSameCode(removingTargetGroup)) {
				setup = setup.changeId(0);
				List<Setup> setups = setuppable.getSetups();
				List<Setup> newSetups = new ArrayList<Setup>();
				for (Setup s : setups) {
					if (s.hasTargetGroupWithSameCode(removingTargetGroup)) {
						// Every match is replaced with a change of s itself, keeping its own data.
						newSetups.add(s.changeId(0));
					} else {
						newSetups.add(s);
					}
				}
				setuppable.setSetups(newSetups);
			}
		}
	};

	/**
	 * Sends the delete request and an analytics event; the subscriber reports the result.
	 */
	private void removeGroup(TargetGroup group) {
		groupUseCase.delete(getDeleteGroupSubscriber(), group);
		rbtApplication.sendGAEvent(R.string.ga_category_settings, R.string.ga_event_book_delete, R.string.ga_label_book_delete);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflater is kept because changeData later calls setData, which inflates contact rows
		// outside this method.
		contentView = inflater.inflate(R.layout.setup_group_editor, container, false);
		this.inflater = inflater;
		String title = getString(R.string.setup_edit_group);
		HeaderData headerData = HeaderData.getTitleHeader(true, title, HeaderPresenter.NO_BUTTON);
		notRussianNumber = contentView.findViewById(R.id.invalid_number);
		headerPresenter.setHeaderData(headerData);
		headerPresenter.setView((ViewGroup) contentView.findViewById(R.id.header));
		EditText groupName = (EditText) contentView.findViewById(R.id.group_name_editable);
		groupName.addTextChangedListener(groupNameWatcher);
		// setData fills the name; a restored one would be copied into the group by the watcher.
		groupName.setSaveEnabled(false);
		deleteGroupDialog = new ZgAlertDialog();
		deleteGroupDialog.setMessage(getString(R.string.setup_delete_setup_alert));
		deleteGroupDialog.setListener(deleteGroupListener);
		newContact = (Button) contentView.findViewById(R.id.action_add_participant);
		newContact.setOnClickListener(newContactClickListener);
		moveContact = (Button) contentView.findViewById(R.id.action_move_participant);
		moveContact.setOnClickListener(moveContactClickListener);
		deleteGroup = (Button) contentView.findViewById(R.id.action_delete_group);
		duplicateName = contentView.findViewById(R.id.duplicate_group_name);
		otherGroupNumber = (TextView) contentView.findViewById(R.id.other_group_number);
		EditText contactNumber = ((EditText) contentView.findViewById(R.id.contact_number));
		contactNumber.addTextChangedListener(newContactPhoneWatcher);
		// Two watchers run on the number field: one reacts to validity and duplicates, the other
		// formats the number.
		contactNumber.addTextChangedListener(new PhoneNumberWatcher());
		View contactsIcon = contentView.findViewById(R.id.contacts_icon);
		contactsIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Asks the host to show the contacts screen; the picked pair comes back through
				// namePhoneObserver and the next setData applies it.
				fragmentIdObserver.onNext(ZgFragments.CONTACTS);
			}
		});
		// Passing false writes the name into the field, which fires groupNameWatcher, and that
		// renders once more through changeData.
		setData(targetGroupEdited, inflater, false);
		rbtApplication = (RBTApplication) getActivity().getApplication();
		return contentView;
	}

	private void lockContactInput(boolean lock) {
		EditText nameText = (EditText) contentView.findViewById(R.id.contact_name);
		EditText numberText = (EditText) contentView.findViewById(R.id.contact_number);
		nameText.setEnabled(!lock);
		numberText.setEnabled(!lock);
	}

	/**
	 * Clearing the number afterwards fires newContactPhoneWatcher with an empty number, which
	 * hides the duplicate and validity hints.
	 */
	private void addContactFromUI() {
		EditText nameText = (EditText) contentView.findViewById(R.id.contact_name);
		EditText numberText = (EditText) contentView.findViewById(R.id.contact_number);
		addContact(getTargetContact(nameText, numberText));
		nameText.setText("");
		numberText.setText("");
	}

	/**
	 * Skips the group itself by matching code and compares names with case-sensitive equals. If
	 * group X is named "Work" and group Y is also named "Work", the result is true, while an entry
	 * with code X is ignored.
	 */
	private boolean hasDuplicateName(TargetGroup targetGroup) {
		boolean result = false;
		String name = targetGroup.getName();
		for (TargetGroup t: targetGroups) {
			if (!t.getCode().equals(targetGroup.getCode()) && t.getName().equals(name)) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * The other group's update must succeed before the contact is taken from the inputs and added
	 * here.
	 */
	private Subscriber<TargetGroup> getMoveContactSubscriber() {
		return new ThrowableSubscriber<TargetGroup>(throwableObserver) {
			@Override
			public void onError(Throwable e) {
				super.onError(e);
				lockContactInput(false);
				moveContact.setEnabled(true);
			}

			@Override
			public void onNext(TargetGroup targetGroup) {
				// Only after the other group was updated is the contact added here; on error the
				// inputs are unlocked again.
				lockContactInput(false);
				addContactFromUI();
			}
		};
	}

	/**
	 * The name is kept as typed, possibly empty, and the number is converted with
	 * Account.loginFromPhone.
	 */
	private TargetContact getTargetContact(EditText nameText, EditText numberText) {
		String name = nameText.getText().toString();
		String number = Account.loginFromPhone(numberText.getText().toString());
		return new TargetContact(name, number);
	}

	/**
	 * Stores the new working copy, then renders it.
	 */
	private void changeData(TargetGroup targetGroup, boolean skipNameSetting) {
		targetGroupEdited = targetGroup;
		setData(targetGroupEdited, inflater, skipNameSetting);
	}

	/**
	 * Rebuilds the whole screen from the given group, and registers the click listeners again so
	 * that they capture this group.
	 */
	private void setData(final TargetGroup targetGroup, LayoutInflater inflater, boolean skipNameSetting) {
		EditText groupName = (EditText) contentView.findViewById(R.id.group_name_editable);
		if (!skipNameSetting) {
			groupName.setText(targetGroup.getName());
		}
		// A picked contact is copied into the inputs only once and is then cleared.
		if (displayNamePhone != null) {
			EditText name = (EditText) contentView.findViewById(R.id.contact_name);
			EditText phone = (EditText) contentView.findViewById(R.id.contact_number);
			name.setText(displayNamePhone.getName());
			phone.setText(displayNamePhone.getPhone());
			displayNamePhone = null;
		}
		recreateContactsList(targetGroup.getContacts(), inflater);
		Button saveButton = (Button) contentView.findViewById(R.id.action_save);
		saveButton.setEnabled(savingAllowed());
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A default group has not been created yet, so it is created instead of updated;
				// the same check also hides the delete button.
				if (targetGroupEdited.isDefault()) {
					createTargetGroup(targetGroupEdited);
				} else {
					updateTargetGroup(targetGroupEdited);
				}
				// Right after the request, targetGroupSaving equals the edited group, so the
				// button disables until an error or a further edit.
				view.setEnabled(savingAllowed());
			}
		});
		Button deleteButton = (Button) contentView.findViewById(R.id.action_delete_group);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// An identity check ignores a second click while this same group is already
				// pending deletion.
				if (removingTargetGroup == targetGroup) {
					return;
				}
				removingTargetGroup = targetGroup;
				if (groupHasSettings(targetGroup)) {
					deleteGroupDialog.show(getFragmentManager(), "delete group dialog");
				} else {
					removeGroup(targetGroup);
				}
			}
		});
		deleteButton.setVisibility(targetGroup.isDefault() ? View.GONE : View.VISIBLE);
		View participants = contentView.findViewById(R.id.participants);
		View noParticipants = contentView.findViewById(R.id.no_participants);
		boolean hasParticipants = !targetGroup.getContacts().isEmpty();
		participants.setVisibility(hasParticipants ? View.VISIBLE : View.GONE);
		noParticipants.setVisibility(hasParticipants ? View.GONE : View.VISIBLE);
	}

	private boolean groupHasSettings(TargetGroup targetGroup) {
		return true;
	}

	/**
	 * Records a clone in targetGroupSaving to block repeat saves, and sends the group itself to
	 * create.
	 */
	private void createTargetGroup(TargetGroup targetGroup) {
		targetGroupSaving = targetGroup.clone();
		groupUseCase.create(getCreateGroupSubscriber(), targetGroup);
		rbtApplication.sendGAEvent(R.string.ga_category_settings, R.string.ga_event_book_add, R.string.ga_label_book_add);
	}


	private void updateTargetGroup(TargetGroup targetGroupEdited) {
		targetGroupSaving = targetGroupEdited.clone();
		groupUseCase.update(getGroupUpdateSubscriber(), targetGroupSaving);
		rbtApplication.sendGAEvent(R.string.ga_category_settings, R.string.ga_event_book_edit, R.string.ga_label_book_edit);
	}

	/**
	 * On error, it clears the pending save so the button can enable again; on success, it only
	 * goes back.
	 */
	private Subscriber<TargetGroup> getCreateGroupSubscriber() {
		return new ThrowableSubscriber<TargetGroup>(throwableObserver) {
			@Override
			public void onError(Throwable e) {
				super.onError(e);
				targetGroupSaving = null;
				contentView.findViewById(R.id.action_save).setEnabled(savingAllowed());
			}

			@Override
			public void onNext(TargetGroup targetGroup) {
				buttonIdObserver.onNext(HeaderPresenter.BACK_BUTTON);
			}
		};
	}

	/**
	 * On both paths the pending group is cleared; on success the host learns of the deletion
	 * before back is pressed.
	 */
	private Subscriber<TargetGroup> getDeleteGroupSubscriber() {
		return new ThrowableSubscriber<TargetGroup>(throwableObserver) {
			@Override
			public void onError(Throwable e) {
				super.onError(e);
				removingTargetGroup = null;
			}

			@Override
			public void onNext(TargetGroup targetGroup) {
				removingTargetGroup = null;
				targetGroupDeletedObserver.onNext(targetGroup);
				buttonIdObserver.onNext(HeaderPresenter.BACK_BUTTON);
			}
		};
	}

	/**
	 * Saving needs three things: a change from the baseline, no identical save in flight, and a
	 * name not used by another group. Renaming "A" to "B" with no save pending and no other "B"
	 * gives true.
	 */
	private boolean savingAllowed() {
		return !targetGroup.deepEquals(targetGroupEdited) && !targetGroupEdited.deepEquals(targetGroupSaving) && !hasDuplicateName(targetGroupEdited);
	}

	@Override
	public boolean addToBackStack() {
		return true;
	}

	@Override
	public void setButtonIdObserver(Observer<ButtonId> buttonIdObserver) {
		// The header presenter gets the same observer, so its back button reaches the host.
		headerPresenter.setButtonClickObserver(buttonIdObserver);
		this.buttonIdObserver = buttonIdObserver;
	}

	@Override
	public void setFragmentIdObserver(Observer<FragmentId> fragmentIdObserver) {
		this.fragmentIdObserver = fragmentIdObserver;
	}

	@Override
	public Observer<Setuppable> getSetuppableObserver() {
		return setuppableObserver;
	}

	@Override
	public void setThrowableObserver(Observer<Throwable> throwableObserver) {
		this.throwableObserver = throwableObserver;
	}

	public Observer<TargetGroup> getTargetGroupObserver() {
		return targetGroupObserver;
	}

	public Observer<Setup> getSetupObserver() {
		return setupObserver;
	}

	public void setTargetGroupChangedObserver(Observer<TargetGroup> targetGroupChangedObserver) {
		this.targetGroupChangedObserver = targetGroupChangedObserver;
	}

	public void setTargetGroupDeletedObserver(Observer<TargetGroup> targetGroupDeletedObserver) {
		this.targetGroupDeletedObserver = targetGroupDeletedObserver;
	}

	private Subscriber<TargetGroup> getGroupUpdateSubscriber() {
		return new ThrowableSubscriber<TargetGroup>(throwableObserver) {
			@Override
			public void onError(Throwable e) {
				super.onError(e);
				targetGroupSaving = null;
				// On failure, edits are discarded: the working copy is reset to a clone of the
				// baseline, and the name field is rewritten.
				changeData(targetGroup.clone(), false);
			}

			@Override
			public void onNext(TargetGroup t) {
				// The returned group becomes the new baseline before the host is notified and back
				// is pressed.
				targetGroup = t;
				targetGroupSaving = null;
				targetGroupChangedObserver.onNext(targetGroup);
				buttonIdObserver.onNext(HeaderPresenter.BACK_BUTTON);
			}
		};
	}

	public Observer<List<TargetGroup>> getTargetGroupsObserver() {
		return targetGroupsObserver;
	}

	/**
	 * Removes every row and inflates one per contact, so the list always mirrors the group passed
	 * in.
	 */
	private void recreateContactsList(List<TargetContact> contacts, LayoutInflater inflater) {
		LinearLayout linearLayout = (LinearLayout)contentView.findViewById(R.id.participants_list);
		linearLayout.removeAllViews();
		for (TargetContact c: contacts) {
			linearLayout.addView(getContactView(c, inflater));
		}
	}

	private View getContactView(final TargetContact contact, LayoutInflater inflater) {
		View contactView = inflater.inflate(R.layout.delete_item, null);
		TextView title = (TextView) contactView.findViewById(R.id.button_title);
		TextView text = (TextView) contactView.findViewById(R.id.button_text);
		title.setText(contact.getName());
		text.setText(contact.getPhone());
		View delete = contactView.findViewById(R.id.action_delete);
		delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				removeContact(contact);
			}
		});
		return contactView;
	}

	/**
	 * Removes by equals from the list returned by getContacts, then renders a new group built from
	 * that list.
	 */
	private void removeContact(TargetContact contact) {
		List<TargetContact> currentContacts = targetGroupEdited.getContacts();
		currentContacts.remove(contact);
		changeData(targetGroupEdited.getCopyWithContacts(currentContacts), false);
	}

	/**
	 * A contact equal to one already present is ignored and triggers no re-render, though
	 * addContactFromUI still clears the inputs.
	 */
	private void addContact(TargetContact contact) {
		List<TargetContact> currentContacts = targetGroupEdited.getContacts();
		if (!currentContacts.contains(contact)) {
			currentContacts.add(contact);
			changeData(targetGroupEdited.getCopyWithContacts(currentContacts), false);
		}
	}


	@Override
	public Observer<DisplayNamePhone> getDisplayNamePhoneObserver() {
		return namePhoneObserver;
	}

}
