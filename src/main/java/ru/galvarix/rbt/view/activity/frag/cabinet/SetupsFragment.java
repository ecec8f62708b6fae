/*
 * Lists the setups of one Setuppable as rows with edit and delete buttons, filtered to the current
 * service type, and lets the user add a new setup. The Setuppable and ServiceType arrive through
 * observers and are read when the view is built, so they should be delivered before onCreateView.
 * Edit and create clicks pass the chosen setup to every registered setup observer and then ask for
 * the SETUP screen. A delete click greys out the row and runs DeleteSetup, and on success it
 * removes the setup and rebuilds the list. Row texts are assembled from string templates whose %s
 * slots are filled with bold pieces.
 */
package ru.galvarix.rbt.view.activity.frag.cabinet;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import ru.galvarix.domain.data.CatalogueData;
import ru.galvarix.domain.data.ServiceType;
import ru.galvarix.domain.data.Setup;
import ru.galvarix.domain.data.Setuppable;
import ru.galvarix.domain.data.Success;
import ru.galvarix.domain.data.TargetType;
import ru.galvarix.domain.data.WhenType;
import ru.galvarix.domain.interactor.DeleteSetup;
import ru.galvarix.rbt.R;
import ru.galvarix.rbt.view.activity.ThrowableSubscriber;
import ru.galvarix.rbt.view.activity.ZgFragments;
import ru.galvarix.rbt.view.activity.presenter.HeaderData;
import ru.galvarix.rbt.view.activity.presenter.HeaderPresenter;
import ru.galvarix.ui.button.ButtonId;
import ru.galvarix.ui.fragments.ButtonIdObservable;
import ru.galvarix.ui.fragments.FragmentId;
import ru.galvarix.ui.fragments.SetuppableObserver;
import ru.galvarix.ui.fragments.StackFragment;
import ru.galvarix.ui.fragments.ThrowableObservable;
import ru.galvarix.ui.view.catalog.SimpleObserver;

import rx.Observer;
import rx.Subscriber;

public class SetupsFragment extends Fragment implements StackFragment, ButtonIdObservable, ThrowableObservable,
        SetuppableObserver {

    /**
     * Actions attached to the row and create buttons. The listener compares them by reference, so
     * only these exact instances select the delete or edit path.
     */
    private static final ButtonId DELETE_SETUP = new ButtonId("Delete setup");
    private static final ButtonId EDIT_SETUP = new ButtonId("Edit setup");
    private static final ButtonId CREATE_SETUP = new ButtonId("Create setup");

    private Button createSetupButton;
    private ServiceType serviceType;
    private Setuppable setuppable;
    @Inject
    DeleteSetup deleteSetup;
    /**
     * Setup of the most recent delete click. getDeleteSetupListener reads it, so it has to be
     * assigned before that call.
     */
    private Setup deletingSetup;

    /**
     * Single entry point for the row buttons and the create button. DELETE_SETUP starts a
     * deletion, and any other action (edit or create) opens that setup for editing.
     */
    private Observer<Pair<Setup, ButtonId>> setupClickListener = new SimpleObserver<Pair<Setup, ButtonId>>() {
        @Override
        public void onNext(Pair<Setup, ButtonId> setuppair) {
            if (setuppair.second == DELETE_SETUP) {
                // Each delete listener keeps the setup it was started for, so replies act on their
                // own setup even when deletes overlap.
                deletingSetup = setuppair.first;
                // Disabled row views don't take clicks, so the same setup cannot be deleted twice
                // while the request runs.
                enableSetupViewByTag(deletingSetup, false);
                deleteSetup.execute(getDeleteSetupListener(), setuppable, deletingSetup);
            } else {
                // Observers get the setup before the screen switch is requested.
                // fragmentIdObserver must already be set by this point.
                for (Observer<Setup> observer: setupObservers) {
                    observer.onNext(setuppair.first);
                }
                fragmentIdObserver.onNext(ZgFragments.SETUP);
            }
        }
    };

    /**
     * Only stores the value. The header and the list filter pick it up the next time the view is
     * created or the list is redrawn.
     */
    private Observer<ServiceType> serviceTypeObserver = new SimpleObserver<ServiceType>() {
        @Override
        public void onNext(ServiceType serviceType) {
            SetupsFragment.this.serviceType = serviceType;
        }
    };

    /**
     * Only stores the reference. Nothing is redrawn until onCreateView or a finished delete.
     */
    private Observer<Setuppable> setuppableObserver = new SimpleObserver<Setuppable>() {
        @Override
        public void onNext(Setuppable setuppable) {
            SetupsFragment.this.setuppable = setuppable;
        }
    };

    private LinearLayout setupsLayout;
    private HeaderPresenter headerPresenter = new HeaderPresenter();
    private Observer<ButtonId> buttonIdObserver;
    private Observer<FragmentId> fragmentIdObserver;
    private Observer<Throwable> throwableObserver;
    /**
     * Receivers of the setup chosen for editing or creation, notified in the order they were
     * added.
     */
    private List<Observer<Setup>> setupObservers = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.setups, container, false);
        setupsLayout = (LinearLayout) contentView.findViewById(R.id.setups);

        // With no Setuppable yet, the list stays empty.
        if (setuppable != null) {
            // Default setups are dropped first, so a setup added by the create button and never
            // changed does not linger as a row.
            removeUnsaved(setuppable);
            displaySetuppable(setuppable);
        }

        TextView screenTitle = (TextView) contentView.findViewById(R.id.screen_title);
        // The melody tag in the title is worded for catalogue data when the Setuppable is a
        // CatalogueData.
        String title = SetupUtil.replaceMelodyTag(getString(R.string.setup_please_setup),
                        getResources(), setuppable instanceof CatalogueData);
        screenTitle.setText(title);

        // PERSONALNY_GOODOK is the outgoing service. Every other type, and null, gets the incoming
        // header.
        String header = getString(serviceType == ServiceType.PERSONALNY_GOODOK ? R.string.setup_outgoing_settings
                : R.string.setup_incoming_settings);
        HeaderData headerData = HeaderData.getTitleHeader(true, header, HeaderPresenter.NO_BUTTON);
        headerPresenter.setHeaderData(headerData);
        headerPresenter.setView((ViewGroup) contentView.findViewById(R.id.header));

        createSetupButton = (Button) contentView.findViewById(R.id.action_new_setup);

        // A new default setup is added to the Setuppable and then sent down the edit path with
        // CREATE_SETUP. If it comes back still default, removeUnsaved drops it.
        createSetupButton.setOnClickListener((View v) -> {
            Setup setup = Setup.getDefaultSetup(serviceType);
            setuppable.addSetup(setup);
            setupClickListener.onNext(new Pair<>(setup, CREATE_SETUP));
        });
        return contentView;
    }

    /**
     * Builds a fresh list of the non-default setups and sets it back, e.g. [A(default), B] becomes
     * [B]. A null list is left untouched.
     */
    private void removeUnsaved(Setuppable setuppable) {
        List<Setup> setups = setuppable.getSetups();
        if (setups != null) {
            List<Setup> setupList = new ArrayList<>();
            for (Setup setup: setups) {
                if (!setup.isDefault()) {
                    setupList.add(setup);
                }
            }
            setuppable.setSetups(setupList);
        }
    }

    /**
     * Clears and rebuilds all rows, so it can be called again after the list changes. Only setups
     * of the current service type that are not default get a row.
     */
    private void displaySetuppable(Setuppable setuppable) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        List<Setup> setups = setuppable.getSetups();
        setupsLayout.removeAllViews();

        final boolean isChannel = setuppable instanceof CatalogueData;

        if (setups != null) {
            for (Setup setup : setups) {
                if (setup.getServiceType() == serviceType && !setup.isDefault()) {
                    View setupView = getSetupView(getResources(), inflater, setup, setupClickListener, isChannel);
                    setupsLayout.addView(setupView);
                }
            }
        }
    }

    /**
     * Inflates one row and wires both of its buttons to send (setup, action) pairs to the
     * listener. It also tags the row with the setup object so enableSetupViewByTag can find it
     * later.
     */
    private static View getSetupView(Resources resources, LayoutInflater inflater, Setup setup,
                                     Observer<Pair<Setup, ButtonId>> setupClickListener,
                                     boolean isChannel) {
        View setupView = inflater.inflate(R.layout.edit_delete_item, null, false);

        TextView buttonTitle = (TextView) setupView.findViewById(R.id.button_title);
        TextView buttonText = (TextView) setupView.findViewById(R.id.button_text);
        View deleteButton = setupView.findViewById(R.id.action_delete);
        View editButton = setupView.findViewById(R.id.action_edit);

        deleteButton.setOnClickListener((View v) -> setupClickListener.onNext(new Pair<>(setup, DELETE_SETUP)));
        editButton.setOnClickListener((View v) -> setupClickListener.onNext(new Pair<>(setup, EDIT_SETUP)));

        buttonTitle.setText(getButtonTitle(resources, setup, isChannel));
        buttonText.setText(getButtonText(resources, setup, isChannel));

        // findViewWithTag compares tags with equals, so the row is found by Setup equality.
        setupView.setTag(setup);
        return setupView;
    }

    /**
     * Does nothing before the view exists, or when no row carries this setup, for example after
     * the list was rebuilt without it.
     */
    private void enableSetupViewByTag(Setup setup, boolean enabled) {
        if (setupsLayout != null) {
            View view = setupsLayout.findViewWithTag(setup);
            if (view != null) {
                View buttonText = view.findViewById(R.id.button_text);
                View buttonTitle = view.findViewById(R.id.button_title);
                View deleteButton = view.findViewById(R.id.action_delete);
                View editButton = view.findViewById(R.id.action_edit);
                buttonText.setEnabled(enabled);
                buttonTitle.setEnabled(enabled);
                deleteButton.setEnabled(enabled);
                editButton.setEnabled(enabled);
            }
        }
    }

    /**
     * Joins the when phrase and the target phrase with a space, then capitalises the result. The
     * when phrase comes first for CONTACT targets, and the target phrase comes first for all
     * others.
     */
    private static SpannableString getButtonTitle(Resources resources, Setup setup, boolean isChannel) {
        StringBuilder result = new StringBuilder();
        boolean whenFirst = setup.getTarget().getType() == TargetType.CONTACT ? true : false;
        if (whenFirst) {
            result.append(resources.getString(SetupUtil.WHEN_STRINGS.get(setup.getWhen().getWhenType())));
            result.append(" ");
            result.append(resources.getString(SetupUtil.FOR_TARGET_STRINGS.get(setup.getTarget().getType())));
        } else {
            result.append(resources.getString(SetupUtil.FOR_TARGET_STRINGS.get(setup.getTarget().getType())));
            result.append(" ");
            result.append(resources.getString(SetupUtil.WHEN_STRINGS.get(setup.getWhen().getWhenType())));
        }
        return new SpannableString(SetupUtil.capitalise(result.toString()));
    }

    /**
     * Picks a template by direction and schedule, then fills its %s slots with the target, the
     * when word and the start and end values. Each inserted piece is recorded so it can be made
     * bold.
     */
    private static SpannableString getButtonText(Resources resources, Setup setup, boolean isChannel) {
        boolean always = setup.getWhen().getWhenType() == WhenType.ALWAYS  ? true : false;
        boolean outgoing = setup.getServiceType() == ServiceType.PERSONALNY_GOODOK ? true : false;
        boolean tuesdayOrWednesday = setup.getWhen().isTuesdayOrWednesday();
        // Outgoing means PERSONALNY_GOODOK. Within each direction ALWAYS takes precedence over the
        // Tuesday-or-Wednesday variant, which takes precedence over the plain text.
        String sourceString = resources.getString(outgoing ?
                (always ? R.string.setup_outgoing_always_text :
                        (tuesdayOrWednesday ? R.string.setup_outgoing_text_wednesday
                                : R.string.setup_outgoing_text)) :
                (always ? R.string.setup_incoming_always_title :
                        (tuesdayOrWednesday ? R.string.setup_incoming_text_wednesday
                                : R.string.setup_incoming_text)));
        String source = SetupUtil.replaceMelodyTag(sourceString, resources, isChannel);
        WhenType whenType = setup.getWhen().getWhenType();
        String when = "";
        // ALWAYS and INTERVAL get no when word. Other types get their word plus a trailing space.
        if (whenType != WhenType.ALWAYS && whenType != WhenType.INTERVAL) {
            when = resources.getString(SetupUtil.WHEN_STRINGS.get(whenType)) + " ";
        }
        String startString = setup.getWhen().getStart();
        String endString = setup.getWhen().getEnd();
        // WEEK stores days as 1-based numbers, so "3" reads index 2 of the day-name array. Start
        // and end use separate arrays.
        if (whenType == WhenType.WEEK) {
            startString = resources.getStringArray(R.array.setup_day_of_the_week_start)[Integer.parseInt(startString) - 1];
        }
        if (whenType == WhenType.WEEK) {
            endString = resources.getStringArray(R.array.setup_day_of_the_week_end)[Integer.parseInt(endString) - 1];
        }
        // Outgoing text names the target with the TO strings, and incoming text with the FOR
        // strings.
        Map<TargetType, Integer> strings = outgoing ? SetupUtil.TO_TARGET_STRINGS : SetupUtil.FOR_TARGET_STRINGS;
        String targetTag = resources.getString(strings.get(setup.getTarget().getType()));
        StringBuilder result = new StringBuilder();
        List<Pair<Integer, Integer>> boldSpans = new ArrayList<>();
        String target = setup.getTarget().getName();
        // The number of %s placeholders in the template decides where the period and the target go
        String[] parts = source.split("%s");
        // String.split drops trailing empty strings, so a template ending in %s yields one part
        // fewer than its placeholders plus one. Any count other than one to four leaves the text
        // empty.
        if (parts.length == 1) {
            // With no slot, outgoing text gets a space, the target tag and the name appended.
            // Incoming text is shown as is.
            if (outgoing) {
                result.append(parts[0]);
                result.append(" ");
                result.append(targetTag);
                // The name is added, quoted and bold, only when it is not blank.
                if (target.trim().length() > 0) {
                    boldSpans.add(appendSpan(result, " '" + target + "'"));
                }
            } else {
                result.append(source);
            }
        }
        // A template with one slot gets the target tag and name in that slot.
        if (parts.length == 2) {
            result.append(parts[0]);
            result.append(targetTag);
            if (target.trim().length() > 0) {
                boldSpans.add(appendSpan(result, " '" + target + "'"));
            }
            result.append(parts[1]);
        }
        // Three slots take the when word, start and end, each in bold. An empty when word gives a
        // zero-length span.
        if (parts.length == 3) {
            result.append(parts[0]);
            boldSpans.add(appendSpan(result, when));
            result.append(parts[1]);
            boldSpans.add(appendSpan(result, startString));
            result.append(parts[2]);
            boldSpans.add(appendSpan(result, endString));
        } else if (parts.length == 4) {
            result.append(parts[0]);
            if (outgoing) {
                boldSpans.add(appendSpan(result, when));
                result.append(parts[1]);
                result.append(targetTag);
                if (target.trim().length() > 0) {
                    boldSpans.add(appendSpan(result, " '" + target + "'"));
                }
            } else {
                result.append(targetTag);
                if (target.trim().length() > 0) {
                    boldSpans.add(appendSpan(result, " '" + target + "'"));
                }
                result.append(parts[1]);
                boldSpans.add(appendSpan(result, when));
            }
            result.append(parts[2]);
            boldSpans.add(appendSpan(result, startString));
            result.append(parts[3]);
            boldSpans.add(appendSpan(result, endString));
        }
        SpannableString spannableString = new SpannableString(result.toString());

        for (Pair<Integer, Integer> span: boldSpans) {
            spannableString.setSpan(new StyleSpan(Typeface.BOLD), span.first, span.second, 0);
        }

        return spannableString;
    }

    /**
     * Appends source and returns its [start, end) range in the builder. For example, builder "ab"
     * plus "cd" gives (2, 4).
     */
    private static Pair<Integer, Integer> appendSpan(StringBuilder sb, String source) {
        int start = sb.length();
        int end = start + source.length();
        sb.append(source);
        return new Pair<>(start, end);
    }

    /**
     * Must be called after deletingSetup is assigned. The value is captured into a final local at
     * that moment, and the subscriber uses only that local.
     */
    private Subscriber<Success> getDeleteSetupListener() {
        final Setup setup = deletingSetup;
        return new ThrowableSubscriber<Success>(throwableObserver) {
            @Override
            public void onError(Throwable throwable) {
                // On failure the row becomes usable again, and then the base class handles the
                // error.
                enableSetupViewByTag(setup, true);
                super.onError(throwable);
            }

            @Override
            public void onNext(Success statusSuccess) {
                // Removes the setup from the Setuppable's own list, then rebuilds every row from
                // that list.
                setuppable.getSetups().remove(setup);
                enableSetupViewByTag(setup, true);
                displaySetuppable(setuppable);
            }
        };
    }

    @Override
    public boolean addToBackStack() {
        return true;
    }

    /**
     * Header button clicks go straight to the given observer.
     */
    @Override
    public void setButtonIdObserver(Observer<ButtonId> observer) {
        this.buttonIdObserver = observer;
        headerPresenter.setButtonClickObserver(observer);
    }

    @Override
    public void setFragmentIdObserver(Observer<FragmentId> fragmentIdObserver) {
        this.fragmentIdObserver = fragmentIdObserver;
    }

    @Override
    public void setThrowableObserver(Observer<Throwable> throwableObserver) {
        this.throwableObserver = throwableObserver;
    }

    /**
     * Hands out the observer through which the Setuppable to show is delivered.
     */
    @Override
    public Observer<Setuppable> getSetuppableObserver() {
        return setuppableObserver;
    }

    /**
     * Duplicates are kept, and each copy is notified.
     */
    public void addSetupObserver(Observer<Setup> setupObserver) {
        setupObservers.add(setupObserver);
    }

    /**
     * Hands out the observer that sets the service type used for filtering and wording.
     */
    public Observer<ServiceType> getServiceTypeObserver() {
        return serviceTypeObserver;
    }

}
