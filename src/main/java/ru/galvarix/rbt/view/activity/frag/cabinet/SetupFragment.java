/*
 * Shows and edits one Setup of a Setuppable: its schedule (When) and its target, and saves a new
 * Setup through CreateSetup. The host pushes the setup, the setuppable and any picked When or
 * Target through the exposed observers, and setup and setuppable must both arrive before
 * onCreateView, which dereferences them. Tapping the when or target row emits a FragmentId so the
 * host can open a picker. Save merges the pending picks into a new Setup, rejects it if it
 * duplicates a non-default entry, and on success writes it into the setuppable's list and emits
 * BACK_BUTTON.
 */
package ru.galvarix.rbt.view.activity.frag.cabinet;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import ru.galvarix.domain.data.ServiceType;
import ru.galvarix.domain.data.Setup;
import ru.galvarix.domain.data.Setuppable;
import ru.galvarix.domain.data.Target;
import ru.galvarix.domain.data.When;
import ru.galvarix.domain.interactor.CreateSetup;
import ru.galvarix.rbt.R;
import ru.galvarix.rbt.RBTApplication;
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
import ru.galvarix.ui.view.TitleAndTextPresenter;
import ru.galvarix.ui.view.catalog.SimpleObserver;

import rx.Observer;
import rx.Subscriber;

public class SetupFragment extends Fragment implements StackFragment, ButtonIdObservable, ThrowableObservable, SetuppableObserver {
    @Inject
    CreateSetup createSetup;
    private HeaderPresenter headerPresenter;
    private Observer<ButtonId> buttonIdObserver;
    private Observer<Throwable> throwableObserver;
    private Observer<FragmentId> fragmentIdObserver;
    /**
     * Keeps only the latest Setuppable; onCreateView and the save flow read this field.
     */
    private Observer<Setuppable> setuppableObserver = new SimpleObserver<Setuppable>() {
        @Override
        public void onNext(Setuppable setuppable) {
            SetupFragment.this.setuppable = setuppable;
        }
    };
    private Setup setup;
    private Setuppable setuppable;
    /**
     * Besides storing the setup, resets the pending When and Target to its own values, so a later
     * picker result replaces only the part it carries.
     */
    private Observer<Setup> setupObserver = new SimpleObserver<Setup>() {
        @Override
        public void onNext(Setup setup) {
            SetupFragment.this.setup = setup;
            newWhen = setup.getWhen();
            newTarget = setup.getTarget();
        }
    };
    /**
     * Pending edits from a picker; they are only read when a Setup is next built from them, so the
     * visible text is not refreshed here.
     */
    private Observer<When> whenObserver = new SimpleObserver<When>() {
        @Override
        public void onNext(When when) {
            newWhen = when;
        }
    };
    private Observer<Target> targetObserver = new SimpleObserver<Target>() {
        @Override
        public void onNext(Target target) {
            newTarget = target;
        }
    };
    /**
     * Pending values merged into a new Setup by getNewSetup; null means keep the setup's own
     * value.
     */
    private Target newTarget;
    private When newWhen;
    private Button saveButton;
    private TitleAndTextPresenter whenSettings;
    private TitleAndTextPresenter targetSettings;
    private RBTApplication rbtApplication;
    private View.OnClickListener whenClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            fragmentIdObserver.onNext(ZgFragments.WHEN);
        }
    };
    private View.OnClickListener targetClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            fragmentIdObserver.onNext(ZgFragments.TARGET);
        }
    };
    private View errorText;
    private ViewGroup contentView;

    /**
     * Built here rather than in onCreateView so setButtonIdObserver can hand it an observer before
     * any view exists.
     */
    public SetupFragment() {
        headerPresenter = new HeaderPresenter();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = (ViewGroup) inflater.inflate(R.layout.setup, container, false);

        // PERSONALNY_GOODOK gets the outgoing-settings title and every other service type gets the
        // incoming one.
        String title = getString(setup.getServiceType() == ServiceType.PERSONALNY_GOODOK ? R.string.setup_outgoing_settings
                : R.string.setup_incoming_settings);
        HeaderData headerData = HeaderData.getTitleHeader(true, title, HeaderPresenter.NO_BUTTON);
        headerPresenter.setHeaderData(headerData);
        headerPresenter.setView((ViewGroup) contentView.findViewById(R.id.header));

        // Matches by id, not by reference, and runs before the update check below.
        if (!setuppableHasSetup(setuppable, setup)) {
            // setup не установлено, отображаем дефолт
            setup = setup.changeId(0);
        }

        // Only a non-default setup is swapped for its updated counterpart from the setuppable.
        if (!setup.isDefault() && Setup.hasUpdatedSetup(setuppable, setup)) {
            // если были изменены условия, настраиваем по измененному
            setup = Setup.getUpdatedSetup(setuppable, setup);
        }

        // Only a default setup is shown merged with pending picks; a non-default one is shown
        // exactly as stored.
        Setup dataSetup = (setup.isDefault()) ? getNewSetup(setup, newTarget, newWhen) : setup;
        setData(dataSetup);

        // Sends an analytics event every time the view is created, including re-creation after
        // returning from a picker.
        rbtApplication = (RBTApplication) getActivity().getApplication();
        rbtApplication.sendGAEvent(
                R.string.ga_category_settings,
                R.string.ga_event_change_settings,
                R.string.ga_label_change_settings);
        return contentView;
    }

    /**
     * Linear scan by id; an empty list returns false.
     */
    private boolean setuppableHasSetup(Setuppable setuppable, Setup setup) {
        boolean result = false;
        for (Setup s : setuppable.getSetups()) {
            if (s.getId() == setup.getId()) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Builds both rows and wires the save button; the setup passed in, not the field, is the base
     * the click listener merges into.
     */
    private void setData(final Setup setup) {
        String whenString = getString(SetupUtil.WHEN_STRINGS.get(setup.getWhen().getWhenType()));
        String whenTitle = getString(R.string.setup_when);
        this.whenSettings = new TitleAndTextPresenter(whenTitle, capitalise(whenString), whenClickListener);
        // ZAMENI_GOODOK labels the target with TARGET_STRINGS and the target title; other service
        // types use TO_TARGET_STRINGS and the self-target title.
        boolean targetSet = (setup.getServiceType() == ServiceType.ZAMENI_GOODOK);
        String targetString;
        if (targetSet) {
            targetString = getString(SetupUtil.TARGET_STRINGS.get(setup.getTarget().getType()));
        } else {
            targetString = getString(SetupUtil.TO_TARGET_STRINGS.get(setup.getTarget().getType()));
        }
        String targetTarget = setup.getTarget().toHumanReadableString().trim();
        String targetTitle = targetSet ? getString(R.string.setup_target) : getString(R.string.setup_self_target);
        // The target name is appended in quotes only when non-blank, e.g. a label "to contact"
        // with name "Anna" gives "To contact 'Anna'", and an empty name gives "To contact".
        this.targetSettings = new TitleAndTextPresenter(targetTitle, capitalise(targetString + (targetTarget.length() == 0 ? "" : " '" + targetTarget + "'")), targetClickListener);

        this.whenSettings.setView((ViewGroup) contentView.findViewById(R.id.when_button));
        this.targetSettings.setView((ViewGroup) contentView.findViewById(R.id.target_button));
        this.saveButton = (Button) contentView.findViewById(R.id.action_save);
        // Saving is offered only for a default setup; an existing one is shown read-only apart
        // from the picker rows.
        this.saveButton.setVisibility(setup.isDefault() ? View.VISIBLE : View.GONE);
        errorText = contentView.findViewById(R.id.parameters_error);
        // Resets any duplicate error and re-enables save each time the view is rebuilt, which is
        // the only way out of the disabled state set below.
        this.errorText.setVisibility(View.GONE);
        this.saveButton.setEnabled(true);
        this.saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Merges the picks current at click time, so choices made after the view was built
                // are included.
                Setup newSetup = getNewSetup(setup, newTarget, newWhen);
                boolean duplicate = duplicateSetup(setuppable, newSetup);
                if (duplicate) {
                    // Показываем ошибку
                    errorText.setVisibility(View.VISIBLE);
                    // Stays disabled until setData runs again, so the same duplicate cannot be
                    // resubmitted.
                    saveButton.setEnabled(false);
                } else {
                    lockUI(true);
                    saveButton.setEnabled(false);
                    // Both the success and error paths of the subscriber call lockUI(false) to
                    // unlock the controls again.
                    createSetup.execute(getCreateSetupSubscriber(), setuppable, newSetup);
                }
            }
        });
    }

    /**
     * Upper-cases only the first character; an empty string makes substring(0, 1) throw.
     */
    private static String capitalise(String s) {
        return s.substring(0, 1).toUpperCase() + s.substring(1);
    }

    /**
     * Toggles the save button and both picker rows together, so nothing can be changed while a
     * save is running.
     */
    private void lockUI(boolean lock) {
        saveButton.setEnabled(!lock);
        whenSettings.setEnabled(!lock);
        targetSettings.setEnabled(!lock);
    }

    /**
     * Only the service type, target and when are passed on, so no other field of the given setup
     * reaches the new one.
     */
    private static Setup getNewSetup(Setup setup, Target newTarget, When newWhen) {
        Target target = (newTarget == null) ? setup.getTarget() : newTarget;
        When when = (newWhen == null) ? setup.getWhen() : newWhen;
        return Setup.getNewSetup(setup.getServiceType(), target, when);
    }

    /**
     * Default entries are skipped; a match needs equal service type, target and when, all compared
     * with equals.
     */
    private boolean duplicateSetup(Setuppable setuppable, Setup newSetup) {
        boolean result = false;
        for (Setup s : setuppable.getSetups()) {
            if (!s.isDefault()) {
                boolean sameType = s.getServiceType().equals(newSetup.getServiceType());
                boolean sameTarget = s.getTarget().equals(newSetup.getTarget());
                boolean sameWhen = s.getWhen().equals(newSetup.getWhen());
                if (sameType && sameTarget && sameWhen) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    private Subscriber<Setup> getCreateSetupSubscriber() {
        // The base ThrowableSubscriber reports errors to throwableObserver; this override unlocks
        // the UI first so the user can retry.
        return new ThrowableSubscriber<Setup>(throwableObserver) {
            @Override
            public void onError(Throwable throwable) {
                lockUI(false);
                super.onError(throwable);
            }

            @Override
            public void onNext(Setup newSetup) {
                // Swaps in the created setup by reference identity with the setup this screen was
                // built from. If that instance is not in the list, for example after setup was
                // replaced in onCreateView, the created setup is appended instead.
                List<Setup> setups = setuppable.getSetups();
                // Builds a fresh list and hands it over with setSetups instead of editing the list
                // the setuppable returned.
                List<Setup> newSetups = new ArrayList<>();
                boolean replaced = false;
                for (Setup s : setups) {
                    Setup add = (s == setup) ? newSetup : s;
                    replaced |= (s == setup);
                    newSetups.add(add);
                }
                if (!replaced) {
                    newSetups.add(newSetup);
                }
                setuppable.setSetups((newSetups));
                // Uses the same observer as the header's back button, so a successful save
                // navigates back as if back were pressed.
                buttonIdObserver.onNext(HeaderPresenter.BACK_BUTTON);
                lockUI(false);
            }
        };
    }

    /**
     * Always true: the host keeps this screen on the back stack.
     */
    @Override
    public boolean addToBackStack() {
        return true;
    }

    @Override
    public void setButtonIdObserver(Observer<ButtonId> observe) {
        this.buttonIdObserver = observe;
        // Also forwarded to the header presenter, so the header buttons and the post-save
        // navigation report to one sink.
        headerPresenter.setButtonClickObserver(observe);
    }

    @Override
    public void setFragmentIdObserver(Observer<FragmentId> fragmentIdObserver) {
        this.fragmentIdObserver = fragmentIdObserver;
    }

    @Override
    public void setThrowableObserver(Observer<Throwable> observer) {
        this.throwableObserver = observer;
    }

    public Observer<Setup> getSetupObserver() {
        return setupObserver;
    }

    @Override
    public Observer<Setuppable> getSetuppableObserver() {
        return this.setuppableObserver;
    }

    public Observer<When> getWhenObserver() {
        return whenObserver;
    }

    public Observer<Target> getTargetObserver() {
        return targetObserver;
    }
}
