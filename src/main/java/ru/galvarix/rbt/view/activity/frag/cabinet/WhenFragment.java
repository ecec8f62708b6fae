/*
 * Lets the user choose when a setup applies. A radio group picks the period type, and a sentence
 * of bold, clickable bounds shows its start and end. Clicking a bound opens a date, time, weekday
 * or month-day picker. The picked value comes back through startEndSelectedObserver into
 * whenEdited, which setDataToView renders again. Saving either passes whenEdited to the when
 * observer, for a default setup, or sends the changed setup through EditSetup, marking the value
 * as wrong on a bad-request error. The setup and setuppable observers must deliver their values
 * before onCreateView runs, because it reads both.
 */
package ru.galvarix.rbt.view.activity.frag.cabinet;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import ru.galvarix.data.net.IgapiException;
import ru.galvarix.domain.data.CatalogueData;
import ru.galvarix.domain.data.Setup;
import ru.galvarix.domain.data.Setuppable;
import ru.galvarix.domain.data.When;
import ru.galvarix.domain.data.WhenType;
import ru.galvarix.domain.interactor.EditSetup;
import ru.galvarix.rbt.R;
import ru.galvarix.rbt.view.activity.ThrowableSubscriber;
import ru.galvarix.rbt.view.activity.presenter.HeaderData;
import ru.galvarix.rbt.view.activity.presenter.HeaderPresenter;
import ru.galvarix.ui.button.ButtonId;
import ru.galvarix.ui.fragments.ButtonIdObservable;
import ru.galvarix.ui.fragments.FragmentId;
import ru.galvarix.ui.fragments.FragmentIdObservable;
import ru.galvarix.ui.fragments.SetuppableObserver;
import ru.galvarix.ui.fragments.StackFragment;
import ru.galvarix.ui.fragments.ThrowableObservable;
import ru.galvarix.ui.view.catalog.SimpleObserver;

import rx.Observer;
import rx.Subscriber;

public class WhenFragment extends Fragment implements StackFragment, FragmentIdObservable, ButtonIdObservable, ThrowableObservable, SetuppableObserver {

    /**
     * Tags under which the picker dialogs are shown through the fragment manager.
     */
    private static final String DATE_PICKER = "datepicker";
    private static final String TIME_PICKER = "timepicker";
    private static final String WEEKDAY_PICKER = "weekdaypicker";
    private static final String MONTHDAY_PICKER = "monthdaypicker";

    /**
     * Ids of the bound being edited. The two time ids are used only in INTERVAL mode, where each
     * bound has a date part and a time part.
     */
    private static final int START_FIELD = 0;
    private static final int END_FIELD = 1;
    private static final int START_FIELD_TIME = 2;
    private static final int END_FIELD_TIME = 3;
    /**
     * Maps a clickable span index to a field in INTERVAL mode. The text shows start date, start
     * time, end date and end time in that order, so span 1 gives START_FIELD_TIME (2) and span 2
     * gives END_FIELD (1).
     */
    private static final int[] INTERVAL_FIELD_ORDER = {START_FIELD, START_FIELD_TIME, END_FIELD, END_FIELD_TIME};
    /**
     * Two-way link between radio button ids and when types. The forward lookup turns a checked id
     * into a type, and the inverse lookup finds the button to check for a type.
     */
    private static final BiMap<Integer, WhenType> WHEN_BUTTONS;

    // код ошибки когда выбраны неверные параметры
    private static final int INVALID_PARAMETERS_ERROR_CODE = 400;

    static {
        // Every id and every type must be unique, because a HashBiMap rejects a value that is
        // already bound to another key.
        WHEN_BUTTONS = HashBiMap.create();
        WHEN_BUTTONS.put(R.id.period_always, WhenType.ALWAYS);
        WHEN_BUTTONS.put(R.id.period_dayly, WhenType.DAY);
        WHEN_BUTTONS.put(R.id.period_weekly, WhenType.WEEK);
        WHEN_BUTTONS.put(R.id.period_monthly, WhenType.MONTH);
        WHEN_BUTTONS.put(R.id.period_yearly, WhenType.YEAR);
        WHEN_BUTTONS.put(R.id.period_once, WhenType.INTERVAL);
    }

    private RadioGroup whenRadioGroup;
    private DatePickerFragment datePickerFragment;
    private TimePickerFragment timePickerFragment;
    private WeekDayPickerFragment weekDayPickerFragment;
    private MonthDayPickerFragment monthDayPickerFragment;
    private TextView startEndTextView;
    private SpannableString startEndText;
    private View periodPart;
    private Button saveButton;
    private View wrongParameters;


    // список дней недели
    private String[] weekDays;
    // список дней недели для начала периода
    private String[] weekDaysStart;
    // список дней недели для конца периода
    private String[] weekDaysEnd;
    // для каждого режима стартовые и конечные значения
    private Map<WhenType, Pair<String, String>> startEndValues;

    // редактируемое поле (начало или конец, в режиме interval также время начала или конца)
    private int field = START_FIELD; // по умолчанию начальное поле

    // редактируемые параметры
    private Setup setup;
    /**
     * Owner of the setup list; it is set by setuppableObserver and its list is rebuilt after a
     * successful edit.
     */
    private Setuppable setuppable;
    @Inject
    EditSetup editSetup;

    private Observer<ButtonId> buttonIdObserver;
    private Observer<FragmentId> fragmentIdObserver;
    private Observer<Throwable> throwableObserver;
    /**
     * Receives whenEdited when a default setup is saved, in place of a server request.
     */
    private Observer<When> whenObserver;

    // текущий отредактированный режим
    private When whenEdited;
    // при некорректных полях добавляем сюда
    private List<When> wrongParametersWhens = new ArrayList<>();

    /**
     * Reads setup and whenEdited, which setupObserver must have filled, then wires the pickers and
     * renders the current value.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.setup_when, container, false);

        String title = getString(R.string.setup_when_title);
        // A title-only header with no extra button.
        HeaderData headerData = HeaderData.getTitleHeader(true, title, HeaderPresenter.NO_BUTTON);
        headerPresenter.setHeaderData(headerData);
        headerPresenter.setView((ViewGroup) view.findViewById(R.id.header));

        whenRadioGroup = (RadioGroup) view.findViewById(R.id.when_types);
        whenRadioGroup.setOnCheckedChangeListener(whenTypeCheckedListener);

        startEndTextView = (TextView) view.findViewById(R.id.period_text);
        // handle clicks in textview
        startEndTextView.setMovementMethod(LinkMovementMethod.getInstance());

        TextView screenTitle = (TextView) view.findViewById(R.id.subtitle);
        // The subtitle's melody tag is replaced differently depending on whether the setuppable is
        // a CatalogueData.
        screenTitle.setText(SetupUtil.replaceMelodyTag(
                getString(R.string.setup_when_subtitle),
                getResources(),
                setuppable instanceof CatalogueData));

        weekDays = getResources().getStringArray(R.array.setup_day_of_the_week);
        weekDaysStart = getResources().getStringArray(R.array.setup_day_of_the_week_start);
        weekDaysEnd = getResources().getStringArray(R.array.setup_day_of_the_week_end);
        // Holds the bounds per type, so switching away from a type and back restores the bounds
        // last set for it.
        startEndValues = getDefaultValues(getResources());

        periodPart = view.findViewById(R.id.period_part);

        datePickerFragment = new DatePickerFragment();
        timePickerFragment = new TimePickerFragment();
        weekDayPickerFragment = new WeekDayPickerFragment();
        monthDayPickerFragment = new MonthDayPickerFragment();

        // All four pickers report to one observer; the field stored at click time decides which
        // bound receives the value.
        datePickerFragment.setDateSelectedObserver(startEndSelectedObserver);
        timePickerFragment.setTimeSelectedObserver(startEndSelectedObserver);
        weekDayPickerFragment.setWeekDayObserver(startEndSelectedObserver);
        monthDayPickerFragment.setMonthDateObserver(startEndSelectedObserver);

        // For a non-default setup that has a newer version in setuppable, editing restarts from
        // that version's when, replacing the clone made by setupObserver.
        if (!setup.isDefault() && Setup.hasUpdatedSetup(setuppable, setup)) {
            setup = Setup.getUpdatedSetup(setuppable, setup);
            whenEdited = setup.getWhen().clone();
        }

        saveButton = (Button) view.findViewById(R.id.action_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A default setup is not sent to the server: the result goes to whenObserver and
                // the screen goes back.
                if (setup.isDefault()) {
                    whenObserver.onNext(whenEdited);
                    buttonIdObserver.onNext(HeaderPresenter.BACK_BUTTON);
                } else {
                    editSetup();
                }
            }
        });
        wrongParameters = view.findViewById(R.id.parameters_error);
        // Passing false makes setDataToView check the radio button for the current type. If that
        // changes the checked button, whenTypeCheckedListener runs, stores whenEdited's own bounds
        // and reads them straight back, so the values shown stay the same.
        setDataToView(whenEdited, false);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Outside INTERVAL mode, span 0 is the start and any other span is the end. In INTERVAL mode
     * the spanId must be 0 to 3 to index INTERVAL_FIELD_ORDER.
     */
    private int getField(int spanId, WhenType whenType) {
        if (whenType == WhenType.INTERVAL) {
            return INTERVAL_FIELD_ORDER[spanId];
        } else {
            return spanId == 0 ? START_FIELD : END_FIELD;
        }
    }

    /**
     * Each resource array holds the start at index 0 and the end at index 1. ALWAYS gets empty
     * bounds because it shows none. Each INTERVAL bound is built as current year, ".", the year
     * default, a space and the day default, which gives the two-token form that getStartEndText
     * splits into a date span and a time span.
     */
    private Map<WhenType, Pair<String, String>> getDefaultValues(Resources res) {
        Map<WhenType, Pair<String, String>> whenDefaultValues = new HashMap<WhenType, Pair<String, String>>();
        String[] dayDefaultStartEnd, weekDefaultStartEnd,
                monthDefaultStartEnd, yearDefaultStartEnd;
        dayDefaultStartEnd = res.getStringArray(R.array.setup_day_default);
        weekDefaultStartEnd = res.getStringArray(R.array.setup_week_default);
        monthDefaultStartEnd = res.getStringArray(R.array.setup_month_default);
        yearDefaultStartEnd = res.getStringArray(R.array.setup_year_default);

        // The year comes from the device calendar when the view is created.
        Calendar calendar = Calendar.getInstance();
        String year = Integer.toString(calendar.get(Calendar.YEAR));

        whenDefaultValues.put(WhenType.ALWAYS, new Pair<>("", ""));
        whenDefaultValues.put(WhenType.DAY, new Pair<>(dayDefaultStartEnd[START_FIELD], dayDefaultStartEnd[END_FIELD]));
        whenDefaultValues.put(WhenType.WEEK, new Pair<>(weekDefaultStartEnd[START_FIELD], weekDefaultStartEnd[END_FIELD]));
        whenDefaultValues.put(WhenType.MONTH, new Pair<>(monthDefaultStartEnd[START_FIELD], monthDefaultStartEnd[END_FIELD]));
        whenDefaultValues.put(WhenType.YEAR, new Pair<>(yearDefaultStartEnd[START_FIELD], yearDefaultStartEnd[END_FIELD]));
        whenDefaultValues.put(WhenType.INTERVAL, new Pair<>(year + "." + yearDefaultStartEnd[START_FIELD] + " " + dayDefaultStartEnd[START_FIELD],
                year + "." + yearDefaultStartEnd[END_FIELD] + " " + dayDefaultStartEnd[END_FIELD]));
        return whenDefaultValues;
    }

    /**
     * Renders a When: its bounds text, the visibility of the period block, the Save state and the
     * error marker. When buttonWasPressed is true the radio group already shows the type, so it is
     * not checked again.
     */
    private void setDataToView(When when, boolean buttonWasPressed) {
        if (!buttonWasPressed) {
            // The inverse lookup needs every WhenType to be present in WHEN_BUTTONS, otherwise
            // findViewById gets no id.
            RadioButton whenButton = (RadioButton) whenRadioGroup.findViewById(WHEN_BUTTONS.inverse().get(when.getWhenType()));
            whenButton.setChecked(true);
        }
        boolean isAlways = when.getWhenType() == WhenType.ALWAYS;
        boolean isWeek = when.getWhenType() == WhenType.WEEK;

        if (!isAlways) {
            String start;
            if (isWeek) {
                // WEEK bounds are 1-based day numbers, so "3" reads weekDaysStart[2]. The start
                // and end use separate name arrays.
                start = weekDaysStart[Integer.parseInt(when.getStart()) - 1];
            } else {
                start = when.getStart();
            }
            String end = isWeek ? weekDaysEnd[Integer.parseInt(when.getEnd()) - 1] : when.getEnd();
            Pair<String, String> textPair = new Pair<>(start, end);
            // The flag goes to getStartEndText, where it picks which of the two leading
            // prepositions starts the sentence.
            boolean tuesdayOrWednesday = when.isTuesdayOrWednesday();
            startEndText = getStartEndText(textPair, spanClickObserver, tuesdayOrWednesday);
            startEndTextView.setText(startEndText);
        }

        periodPart.setVisibility(isAlways ? View.GONE : View.VISIBLE);
        // Save is enabled only while the edited value differs from the stored setup's when.
        saveButton.setEnabled(!setup.getWhen().equals(when));
        // The error shows again whenever the value equals one the server rejected earlier, which
        // relies on When.equals.
        wrongParameters.setVisibility(wrongParametersWhens.contains(when) ? View.VISIBLE : View.GONE);
    }

    /**
     * Builds the preposition, the start, " по " and the end. Each space-separated token of a bound
     * becomes its own bold, enlarged and clickable span, numbered in order of appearance. A bound
     * "A B" gives two spans, so INTERVAL text has four spans (0 to 3), matching
     * INTERVAL_FIELD_ORDER. Single-token bounds give spans 0 and 1.
     */
    private SpannableString getStartEndText(Pair<String, String> pair, final Observer<Integer> spanClickObserver, boolean excluded) {
        StringBuilder sb = new StringBuilder();

        final List<Pair<Integer, Integer>> spans = new ArrayList<>();
        sb.append(excluded ? "Со " : "С ");
        if (pair.first.contains(" ")) {
            String[] splited = pair.first.split(" ");
            spans.addAll(appendSpans(sb, splited));
        } else {
            spans.add(appendSpan(sb, pair.first));
        }
        sb.append(" по ");
        if (pair.second.contains(" ")) {
            String[] splited = pair.second.split(" ");
            spans.addAll(appendSpans(sb, splited));
        } else {
            spans.add(appendSpan(sb, pair.second));
        }
        SpannableString spannable = new SpannableString(sb.toString());
        int spansSize = spans.size();
        for (int i = 0; i < spansSize; i++) {
            // A final copy, so each anonymous span reports its own index when clicked.
            final int id = i;
            Pair<Integer, Integer> span = spans.get(i);
            spannable.setSpan(new StyleSpan(Typeface.BOLD), span.first, span.second, 0);
            spannable.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    spanClickObserver.onNext(id);
                }
            }, span.first, span.second, 0);
            spannable.setSpan(new RelativeSizeSpan(1.2f), span.first, span.second, 0);
        }
        return spannable;
    }

    /**
     * Joins the tokens with single spaces, with no space after the last one, and returns their
     * ranges in order.
     */
    private static List<Pair<Integer, Integer>> appendSpans(StringBuilder builder, String[] splited) {
        List<Pair<Integer, Integer>> spans = new ArrayList<>();
        int splitedSize = splited.length;
        for (int j = 0; j < splitedSize; j++) {
            spans.add(appendSpan(builder, splited[j]));
            if (j < splitedSize - 1) {
                builder.append(" ");
            }
        }
        return spans;
    }

    /**
     * Returns the half-open range [start, end) of the appended text, as setSpan expects.
     */
    private static Pair<Integer, Integer> appendSpan(StringBuilder builder, String text) {
        int start = builder.length();
        int end = start + text.length();
        builder.append(text);
        return new Pair<>(start, end);
    }

    /**
     * Sends the setup with whenEdited in place of its when, and disables Save while the request
     * runs; onNext enables it again.
     */
    public void editSetup() {
        editSetup.execute(getEditSuccessSubscriber(), setuppable, setup.changeWhen(whenEdited));
        saveButton.setEnabled(false);
    }

    private Subscriber<Setup> getEditSuccessSubscriber() {
        return new ThrowableSubscriber<Setup>(throwableObserver) {
            @Override
            public void onError(Throwable e) {
                // On a bad-request error, a clone of the rejected value is stored so setDataToView
                // can show the error again whenever the user returns to it. Other errors go to
                // ThrowableSubscriber's own handling, which was given throwableObserver.
                if (e instanceof IgapiException && ((IgapiException) e).isBadRequestError()) {
                    wrongParametersWhens.add(whenEdited.clone());
                    wrongParameters.setVisibility(View.VISIBLE);
                } else {
                    super.onError(e);
                }
            }

            @Override
            public void onNext(Setup newSetup) {
                List<Setup> newSetups = new ArrayList<>();
                // The old setup is matched by identity, so only the exact instance held in setup
                // is replaced and the list order is kept.
                for (Setup oneOfSetups : setuppable.getSetups()) {
                    if (oneOfSetups == setup) {
                        newSetups.add(newSetup);
                    } else {
                        newSetups.add(oneOfSetups);
                    }
                }
                // Updating setup makes later Save-state checks compare against the saved value.
                setup = newSetup;
                setuppable.setSetups(newSetups);
                buttonIdObserver.onNext(HeaderPresenter.BACK_BUTTON);
                saveButton.setEnabled(true);
            }
        };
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
    public void setButtonIdObserver(Observer<ButtonId> buttonIdObserver) {
        this.buttonIdObserver = buttonIdObserver;
        // Also passed to the header, so header button clicks reach the same observer.
        headerPresenter.setButtonClickObserver(buttonIdObserver);
    }

    public Observer<Setup> getSetupObserver() {
        return setupObserver;
    }

    @Override
    public void setThrowableObserver(Observer<Throwable> throwableObserver) {
        this.throwableObserver = throwableObserver;
    }

    @Override
    public Observer<Setuppable> getSetuppableObserver() {
        return setuppableObserver;
    }

    public void setWhenObserver(Observer<When> whenObserver) {
        this.whenObserver = whenObserver;
    }

    /**
     * Starts editing from a clone of the setup's when, so changes leave the setup untouched until
     * they are saved.
     */
    private Observer<Setup> setupObserver = new SimpleObserver<Setup>() {
        @Override
        public void onNext(Setup setup) {
            WhenFragment.this.setup = setup;
            WhenFragment.this.whenEdited = WhenFragment.this.setup.getWhen().clone();
        }
    };

    private Observer<Setuppable> setuppableObserver = new SimpleObserver<Setuppable>() {
        @Override
        public void onNext(Setuppable setuppable) {
            WhenFragment.this.setuppable = setuppable;
        }
    };

    /**
     * Stores the current bounds under the outgoing type, then loads the bounds of the incoming
     * type. For example, switching DAY, then WEEK, then back to DAY brings back whatever DAY
     * bounds the user had set. It passes true so the radio button is not checked again.
     */
    private RadioGroup.OnCheckedChangeListener whenTypeCheckedListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            WhenType whenType = WHEN_BUTTONS.get(checkedId);
            Pair<String, String> currentPair = new Pair<>(whenEdited.getStart(), whenEdited.getEnd());
            startEndValues.put(whenEdited.getWhenType(), currentPair);
            Pair<String, String> pair = startEndValues.get(whenType);
            String start = pair.first;
            String end = pair.second;
            whenEdited = new When(whenType, start, end);
            setDataToView(whenEdited, true);
        }
    };

    /**
     * Records which bound was clicked, then opens the picker for the current type, filled with
     * that bound's value. The field stays set until the next click, because
     * startEndSelectedObserver reads it when the picker returns.
     */
    private Observer<Integer> spanClickObserver = new SimpleObserver<Integer>() {
        @Override
        public void onNext(Integer spanId) {
            WhenType whenType = whenEdited.getWhenType();
            field = getField(spanId, whenType);
            if (whenType == WhenType.INTERVAL) {
                switch (field) {
                    case START_FIELD:
                        datePickerFragment.setDate(whenEdited.getStartYearPart());
                        datePickerFragment.show(getFragmentManager(), DATE_PICKER);
                        break;
                    case END_FIELD:
                        datePickerFragment.setDate(whenEdited.getEndYearPart());
                        datePickerFragment.show(getFragmentManager(), DATE_PICKER);
                        break;
                    case START_FIELD_TIME:
                        timePickerFragment.setTime(whenEdited.getStartTimePart());
                        timePickerFragment.show(getFragmentManager(), TIME_PICKER);
                        break;
                    case END_FIELD_TIME:
                        timePickerFragment.setTime(whenEdited.getEndTimePart());
                        timePickerFragment.show(getFragmentManager(), TIME_PICKER);
                        break;
                }
            } else if (whenType == WhenType.DAY) {
                // DAY bounds are times of day.
                timePickerFragment.setTime( field == START_FIELD ? whenEdited.getStart() : whenEdited.getEnd());
                timePickerFragment.show(getFragmentManager(), TIME_PICKER);
            } else if (whenType == WhenType.YEAR) {
                // YEAR bounds are dates.
                datePickerFragment.setDate(field == START_FIELD ? whenEdited.getStart() : whenEdited.getEnd());
                datePickerFragment.show(getFragmentManager(), DATE_PICKER);
            } else if (whenType == WhenType.WEEK) {
                weekDayPickerFragment.setSelectedDay(field == START_FIELD ? whenEdited.getStart() : whenEdited.getEnd());
                // The weekday and month-day pickers also receive both bounds, not only the one
                // being edited.
                weekDayPickerFragment.setStartEnd(whenEdited.getStart(), whenEdited.getEnd());
                weekDayPickerFragment.show(getFragmentManager(), WEEKDAY_PICKER);
            } else if (whenType == WhenType.MONTH) {
                monthDayPickerFragment.setPickedDay(field == START_FIELD ? whenEdited.getStart() : whenEdited.getEnd());
                monthDayPickerFragment.setStartEnd(whenEdited.getStart(), whenEdited.getEnd());
                monthDayPickerFragment.show(getFragmentManager(), MONTHDAY_PICKER);
            }
        }
    };

    /**
     * Writes the picked value into the bound chosen by field, producing a new When, then renders
     * it.
     */
    private Observer<String> startEndSelectedObserver = new SimpleObserver<String>() {
        @Override
        public void onNext(String value) {
            boolean interval = whenEdited.getWhenType() == WhenType.INTERVAL;
            if (interval) {
                When when = null;
                switch (field) {
                    case START_FIELD:
                        when = whenEdited.changeStartYearPart(value);
                        break;
                    case END_FIELD:
                        when = whenEdited.changeEndYearPart(value);
                        break;
                    case START_FIELD_TIME:
                        when = whenEdited.changeStartTimePart(value);
                        break;
                    case END_FIELD_TIME:
                        when = whenEdited.changeEndTimePart(value);
                        break;
                }
                // INTERVAL bounds are compared as strings. If the new start is not before the end,
                // the two are swapped, so choosing an end earlier than the start reverses them.
                if (when.getStart().compareTo(when.getEnd()) < 0) {
                    whenEdited = when;
                } else {
                    whenEdited = new When(when.getWhenType(), when.getEnd(), when.getStart());
                }
            } else {
                // In other modes any field other than START_FIELD edits the end, and the bounds
                // are not reordered.
                if (field == START_FIELD) {
                    whenEdited = whenEdited.changeStart(value);
                } else {
                    whenEdited = whenEdited.changeEnd(value);
                }
            }
            setDataToView(whenEdited, true);
        }
    };
    /**
     * Created with the fragment, so setButtonIdObserver can use it even before onCreateView runs.
     */
    private HeaderPresenter headerPresenter = new HeaderPresenter();
}
