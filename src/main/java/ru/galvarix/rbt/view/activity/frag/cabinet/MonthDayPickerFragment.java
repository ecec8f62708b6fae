/*
 * Shows a 31-cell month-day grid as a dialog and reports the tapped day as a two-digit string.
 * Callers pass the picked, start and end days as one-based strings, which are stored as zero-based
 * cell indexes. They must be set before the dialog is created, because onCreateDialog reads them
 * once to draw the grid. Each cell's background level marks it as picked, inside the start–end
 * range, or plain. A touch previews a new range, and the release sends the day and closes the
 * dialog.
 */
package ru.galvarix.rbt.view.activity.frag.cabinet;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.drawable.LevelListDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.galvarix.rbt.R;

import rx.Observer;

public class MonthDayPickerFragment extends DialogFragment {

    /**
     * Zero-based cell index; it stays 0, the first day, when setPickedDay is not called.
     */
    private int picked;
    private List<View> views;
    private int startDay;
    private int endDay;
    /**
     * Optional; when it is null, releasing a cell only dismisses the dialog.
     */
    private Observer<String> monthDateObserver;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        TableLayout tl = getTableLayout(getActivity());
        // The flat list must exist first, because highlighting, numbering and listeners all index
        // into it.
        views = getViews(tl);
        setPicked(views, picked, startDay, endDay);
        setNumbers(views);
        setListeners(views);
        builder.setView(tl);
        // Create the AlertDialog object and return it
        return builder.create();
    }

    /**
     * Flattens the table row by row, so list index i is the cell for day i + 1.
     */
    private List<View> getViews(TableLayout tl) {
        List<View> views = new ArrayList<>();
        for (int i = 0; i < tl.getChildCount(); i++) {
            TableRow tr = (TableRow) tl.getChildAt(i);
            for (int j = 0; j < tr.getChildCount(); j++) {
                View child = tr.getChildAt(j);
                views.add(child);
            }
        }
        return views;
    }

    private TableLayout getTableLayout(Activity activity) {
        LayoutInflater inflater = activity.getLayoutInflater();
        TableLayout tableLayout = new TableLayout(activity);

        int padding = activity.getResources().getDimensionPixelSize(R.dimen.calendar_border);
        tableLayout.setPadding(padding, padding, padding, padding);

        int currentColumn = 0;
        // Rows of seven give four full rows and a last row of three cells.
        final int totalCells = 31;
        TableRow tableRow = null;
        for (int i = 0; i < totalCells; i++) {
            if (currentColumn == 0) {
                tableRow = new TableRow(activity);
                tableLayout.addView(tableRow);
            }
            // Inflating with the row as root attaches the new cell to that row directly.
            inflater.inflate(R.layout.date, tableRow);
            if (currentColumn == 6) {
                currentColumn = 0;
            } else {
                currentColumn++;
            }
        }
        return tableLayout;
    }

    private void setPicked(List<View> views, int index, int start, int end) {
        int size = views.size();
        for (int i = 0; i < size; i++) {
            View view = views.get(i);
            TextView textView = (TextView) view.findViewById(R.id.text);
            LevelListDrawable background = (LevelListDrawable) textView.getBackground();
            // Level 1 marks the picked cell, level 2 a cell in the range and level 0 the rest; the
            // picked cell takes precedence over range membership.
            boolean contains = i == index;
            boolean linked = false;
            // Equal start and end mean no range is drawn.
            if (!contains && start != end) {
                if (start < end) {
                    linked = i >= start && i <= end;
                } else {
                    // A start after the end wraps past the month's end, e.g. start 27 and end 2
                    // link indexes 0–2 and 27–30, which are days 1–3 and 28–31.
                    linked = (i >= 0 && i <= end) || (i >= start && i < size);
                }
            }
            background.setLevel(contains ? 1 : linked ? 2 : 0);
        }
    }

    private void setNumbers(List<View> views) {
        for (int i = 0; i < views.size(); i++) {
            TextView textView = ((TextView) views.get(i).findViewById(R.id.text));
            // Cells show one-based numbers, so index 0 shows 1.
            textView.setText(Integer.toString(i + 1));
        }
    }

    private void setListeners(List<View> views) {
        for (int i = 0; i < views.size(); i++) {
            View view = views.get(i);
            final int number = i;
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        // Sends the day of the cell where the touch began, since the listener is
                        // bound to that view, then closes; picked, startDay and endDay are not
                        // updated.
                        case MotionEvent.ACTION_UP:
                            if (monthDateObserver != null) {
                                monthDateObserver.onNext(numberFromString(number + 1));
                            }
                            dismiss();
                            break;
                        case MotionEvent.ACTION_DOWN:
                            // If the picked day is the current start, the touched cell previews as
                            // the new start, otherwise as the new end; e.g. picked 4, start 4, end
                            // 9, touching index 1 draws 1 as picked and 2–9 as range.
                            boolean changingStart = picked == startDay;
                            int start = changingStart ? number : startDay;
                            int end = changingStart ? endDay : number;
                            setPicked(MonthDayPickerFragment.this.views, number, start, end);
                            break;
                        // A cancelled gesture redraws the stored state, which undoes the preview.
                        case MotionEvent.ACTION_CANCEL:
                            setPicked(MonthDayPickerFragment.this.views, picked, startDay, endDay);
                            break;
                    }
                    // Returning true keeps this cell receiving the gesture, so ACTION_UP or
                    // ACTION_CANCEL follows ACTION_DOWN.
                    return true;
                }
            });
        }
    }

    /**
     * Pads to two digits: 5 gives "05" and 12 gives "12".
     */
    private String numberFromString(int number) {
        String num = Integer.toString(number);
        if (number < 10) {
            num = "0" + num;
        }
        return num;
    }

    public void setPickedDay(String day) {
        picked = dayToId(day);
    }

    public void setMonthDateObserver(Observer<String> monthDateObserver) {
        this.monthDateObserver = monthDateObserver;
    }

    public void setStartEnd(String start, String end) {
        setStart(start);
        setEnd(end);
    }

    public void setStart(String start) {
        startDay = dayToId(start);
    }

    public void setEnd(String end) {
        endDay = dayToId(end);
    }

    /**
     * Converts "05" to index 4; text that Integer.parseInt rejects throws NumberFormatException,
     * and a picked day outside 1–31 leaves no cell at level 1.
     */
    private static int dayToId(String day) {
        return Integer.parseInt(day) - 1;
    }
}
