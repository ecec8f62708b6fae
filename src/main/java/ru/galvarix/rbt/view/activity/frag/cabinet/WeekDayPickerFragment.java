/*
 * Shows a dialog with one row per week day and lets the user pick a day, while the start..end
 * range stays highlighted. Callers pass the selected day and the range ends as one-based number
 * strings, which are stored as zero-based row indices. Those indices are kept across recreation
 * through the saved-state bundle. Pressing a row previews the new range and releasing it reports
 * the day and closes the dialog.
 */
package ru.galvarix.rbt.view.activity.frag.cabinet;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.drawable.LevelListDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.galvarix.rbt.R;

import rx.Observer;

public class WeekDayPickerFragment extends DialogFragment {

    private static final String KEY_SELECTED_DAY = "selectedDay";
    private static final String KEY_START_DAY = "startDay";
    private static final String KEY_END_DAY = "endDay";

    /**
     * Receives the chosen day as a one-based string. It may be null, and then a pick only closes
     * the dialog.
     */
    private Observer<String> weekDayObserver;
    private int selectedDay;

    private int startDay;
    private int endDay;
    private List<View> views;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Saved values replace those set through the setters. The current field value is the
        // fallback when a key is missing.
        if (savedInstanceState != null) {
            this.selectedDay = savedInstanceState.getInt(KEY_SELECTED_DAY, this.selectedDay);
            this.startDay = savedInstanceState.getInt(KEY_START_DAY, this.startDay);
            this.endDay = savedInstanceState.getInt(KEY_END_DAY, this.endDay);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LinearLayout linearLayout = new LinearLayout(getActivity());
        int p = getResources().getDimensionPixelSize(R.dimen.calendar_border);
        linearLayout.setPadding(p, p, p, p);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        String[] days = getResources().getStringArray(R.array.setup_day_of_the_week);

        // Each inflate call attaches one week_day row to linearLayout, so the layout gets one
        // child per array entry, in array order, and getViews collects them in that order.
        for (int i = 0; i < days.length; i++) {
            layoutInflater.inflate(R.layout.week_day, linearLayout);
        }

        views = getViews(linearLayout);
        setTexts(views, days);
        // For example, selectedDay 2, startDay 2 and endDay 4 give row 2 level 1, rows 3 and 4
        // level 2, and every other row level 0.
        setSelectedDay(views, this.selectedDay, this.startDay, this.endDay);
        setListeners(views);

        builder.setView(linearLayout);
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_SELECTED_DAY, this.selectedDay);
        outState.putInt(KEY_START_DAY, this.startDay);
        outState.putInt(KEY_END_DAY, this.endDay);
    }

    /**
     * Each listener captures its row index in number. Returning true consumes the gesture, so the
     * later CANCEL or UP events of the same touch reach this listener.
     */
    private void setListeners(List<View> v) {

        for (int i = 0; i < v.size(); i++) {
            final View view = v.get(i);
            final int number = i;
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // The selected day is either the range start or its end; preview the range with the touched day in its place
                            boolean start = WeekDayPickerFragment.this.selectedDay == WeekDayPickerFragment.this.startDay;

                            setSelectedDay(WeekDayPickerFragment.this.views, number, start ? number : WeekDayPickerFragment.this.startDay,
                                    start ? WeekDayPickerFragment.this.endDay : number);

                            break;
                        // Repaints from the stored fields, which undoes the preview drawn on
                        // ACTION_DOWN.
                        case MotionEvent.ACTION_CANCEL:
                            setSelectedDay(WeekDayPickerFragment.this.views, WeekDayPickerFragment.this.selectedDay, WeekDayPickerFragment.this.startDay, WeekDayPickerFragment.this.endDay);
                            break;
                        // The fields are left unchanged; the pick only reaches the observer, as
                        // number + 1, so row 0 sends "1".
                        case MotionEvent.ACTION_UP:
                            if (weekDayObserver != null) {
                                weekDayObserver.onNext(Integer.toString(number + 1));
                            }
                            dismiss();
                    }

                    return true;
                }
            });
        }


    }

    private List<View> getViews(ViewGroup linearLayout) {
        List<View> views = new ArrayList<>();
        for (int i = 0; i < linearLayout.getChildCount(); i++) {
            views.add(linearLayout.getChildAt(i));
        }
        return views;
    }

    /**
     * Needs at least days.length rows, matched to days by index, and each row must contain a
     * TextView with id name.
     */
    public void setTexts(List<View> views, String[] days) {
        for (int i = 0; i < days.length; i++) {
            View view = views.get(i);
            TextView textView = (TextView) view.findViewById(R.id.name);
            textView.setText(days[i]);
        }
    }

    // Drawable level 1 marks the selected day, 2 the other days in the start..end range (which may wrap past the week's end), 0 the rest
    private void setSelectedDay(List<View> views, int n, int start, int end) {
        int size = views.size();
        for (int i = 0; i < size; i++) {
            LevelListDrawable background = (LevelListDrawable) views.get(i).findViewById(R.id.name).getBackground();
            boolean xx = i == n;
            // When end is below start the range wraps. With 7 rows, start 5 and end 1, rows 5, 6,
            // 0 and 1 are outlined. When start equals end, no row is outlined.
            boolean outlined = !xx && start != end && (end > start ? (i >= start) && (i <= end) : (i >= 0) && (i <= end) || (i >= start) && (i < size));
            Log.d("ZG", i + " selected:" + xx + " outlined:" + outlined);
            background.setLevel(xx ? 1 : outlined ? 2 : 0);
        }
    }

    public void setWeekDayObserver(Observer<String> weekDayObserver) {
        this.weekDayObserver = weekDayObserver;
    }

    public void setSelectedDay(String day) {
        this.selectedDay = dayToId(day);
    }

    public void setStartEnd(String start, String end) {
        setStart(start);
        setEnd(end);
    }

    public void setStart(String start) {
        this.startDay = dayToId(start);
    }

    public void setEnd(String end) {
        this.endDay = dayToId(end);
    }

    /**
     * Turns a one-based day string into a row index, so "3" becomes 2. A non-numeric string throws
     * NumberFormatException.
     */
    private static int dayToId(String day) {
        return Integer.parseInt(day) - 1;
    }
}
