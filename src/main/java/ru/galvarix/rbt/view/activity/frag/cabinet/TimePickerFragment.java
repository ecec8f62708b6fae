/*
 * Shows a 24-hour time picker seeded from hour and minute. setTime can fill these fields from text
 * before the dialog is shown, and they survive recreation through the saved state. When the user
 * confirms, onTimeSet formats the chosen values as text and passes them to the observer, if one
 * was set. The chosen values are not written back into the fields.
 */
package ru.galvarix.rbt.view.activity.frag.cabinet;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.TimePicker;

import rx.Observer;

/**
 * Time picker that reports the chosen time as a zero-padded "HH:mm" string.
 */
public class TimePickerFragment extends DialogFragment
        implements TimePickerDialog.OnTimeSetListener {
    private int hour;
    private int minute;

    private Observer<String> timeSelectedObserver;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Restored values override whatever setTime stored; the current fields are used only
            // as the fallback when a key is missing.
            hour = savedInstanceState.getInt("hour", hour);
            minute = savedInstanceState.getInt("minute", minute);
        }
        // The final true asks for 24-hour mode, which matches the HH:mm text this class produces.
        return new TimePickerDialog(getActivity(), this, hour, minute, true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("hour", hour);
        outState.putInt("minute", minute);
    }

    @Override
    public void onTimeSet(TimePicker view, int hour, int minute) {
        StringBuilder builder = new StringBuilder();
        addNumber(builder, hour);
        builder.append(":");
        addNumber(builder, minute);
        // Without an observer, the chosen time is dropped.
        if (timeSelectedObserver != null) timeSelectedObserver.onNext(builder.toString());
    }

    private void addNumber(StringBuilder builder, int number) {
        // 7 becomes "07" and 30 stays "30", so 7:30 yields "07:30".
        if (number < 10) builder.append("0");
        builder.append(number);
    }

    public void setTimeSelectedObserver(Observer<String> timeSelectedObserver) {
        this.timeSelectedObserver = timeSelectedObserver;
    }

    /**
     * "08:30" sets 8 hours 30 minutes.
     */
    public void setTime(String time) {
        // Text without a colon makes split[1] throw ArrayIndexOutOfBoundsException, and non-digits
        // make parseInt throw NumberFormatException. Any parts after the second are ignored.
        String[] split = time.split(":");
        hour = Integer.parseInt(split[0]);
        minute = Integer.parseInt(split[1]);
    }
}
