/*
 * Shows a date picker dialog and reports the chosen date to an observer as dot-separated text,
 * with the year first when the year is enabled. setDate parses such text to preset the picker and
 * decide whether the year is shown. onCreateDialog builds the dialog from those fields, and
 * onDateSet formats the picked value back into the same form. The fields are saved in the instance
 * state so a recreated dialog keeps them.
 */
package ru.galvarix.rbt.view.activity.frag.cabinet;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.util.Calendar;

import rx.Observer;

public class DatePickerFragment extends DialogFragment
        implements DatePickerDialog.OnDateSetListener {
    private int year;
    private int month;
    private int day;
    /**
     * False when setDate got only a month and a day. The picker is then limited to the current
     * year, and the year is left out of the result.
     */
    private boolean yearEnabled = true;

    private Observer<String> dateSelectedObserver;

    private static final String KEY_YEAR = "year";
    private static final String KEY_MONTH = "month";
    private static final String KEY_DAY = "day";
    private static final String KEY_YEAR_ENABLED = "yearEnabled";

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_YEAR, year);
        outState.putInt(KEY_MONTH, month);
        outState.putInt(KEY_DAY, day);
        outState.putBoolean(KEY_YEAR_ENABLED, yearEnabled);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if(savedInstanceState != null){
            // Saved values override fields preset by setDate; each field is its own default when
            // its key is missing.
            year = savedInstanceState.getInt(KEY_YEAR, year);
            month = savedInstanceState.getInt(KEY_MONTH, month);
            day = savedInstanceState.getInt(KEY_DAY, day);
            yearEnabled = savedInstanceState.getBoolean(KEY_YEAR_ENABLED, yearEnabled);
        }
        // Create a new instance of DatePickerDialog and return it
        DatePickerDialog pickerDialog = new DatePickerDialog(getActivity(), getTheme(), this, year, month, day);
        // Without a year the range runs from January 1 to December 31 of the current year, so only
        // month and day can change.
        if(!yearEnabled){
            DatePicker datePicker = pickerDialog.getDatePicker();
            datePicker.setMinDate(getCurrentMinDate());
            datePicker.setMaxDate(getCurrentMaxDate());
        }
        return pickerDialog;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        StringBuilder builder = new StringBuilder();
        if(yearEnabled) {
            addNumber(builder, year);
            builder.append(".");
        }
        // DatePicker months are zero-based, so month index 4 with day 9 becomes "05.09".
        addNumber(builder, month + 1);
        builder.append(".");
        addNumber(builder, day);

        if(dateSelectedObserver != null) {
            dateSelectedObserver.onNext(builder.toString());
        }
    }

    /**
     * Pads values below 10 with one leading zero, so 7 becomes "07"; a year of 10 or more is
     * written unpadded.
     */
    private void addNumber(StringBuilder builder, int number){
        if(number < 10) builder.append("0");
        builder.append(number);
    }

    public void setDateSelectedObserver(Observer<String> dateSelectedObserver) {
        this.dateSelectedObserver = dateSelectedObserver;
    }

    private long getCurrentMinDate(){
        Calendar minDate = Calendar.getInstance();
        // Keeps the current year and time of day and moves only the day and month.
        minDate.set(Calendar.DAY_OF_MONTH, 1);
        minDate.set(Calendar.MONTH, Calendar.JANUARY);
        return minDate.getTimeInMillis();
    }

    private long getCurrentMaxDate(){
        Calendar maxDate = Calendar.getInstance();
        maxDate.set(Calendar.DAY_OF_MONTH,31);
        maxDate.set(Calendar.MONTH, Calendar.DECEMBER);
        return maxDate.getTimeInMillis();
    }

    public void setDate(String date) {
        // Expects numbers separated by dots: three parts are year, month and day, while two parts
        // are month and day with the current year filled in. The month is stored zero-based. A
        // non-numeric part throws NumberFormatException, and a single part throws
        // ArrayIndexOutOfBoundsException.
        String[] split = date.split("\\.");
        yearEnabled = split.length > 2;
        if(yearEnabled){
            year = Integer.parseInt(split[0]);
            month = Integer.parseInt(split[1])-1;
            day = Integer.parseInt(split[2]);
        } else {
            Calendar calendar = Calendar.getInstance();
            year = calendar.get(Calendar.YEAR);
            month = Integer.parseInt(split[0])-1;
            day = Integer.parseInt(split[1]);
        }

    }
}
