/*
 * Reformats a phone field after every edit: the text is stripped to at most ten digits, prefixed
 * with +7 and given separators, so typing 9123456789 yields +7 912 345-67-89.
 */
package ru.galvarix.rbt.view.activity;

import android.text.Editable;
import android.text.TextWatcher;

import java.util.HashMap;

public class PhoneNumberWatcher implements TextWatcher{

    /**
     * Maps an index in the formatted text to the separator inserted there.
     */
    private static HashMap<Integer, String> pattern = new HashMap<>();

    private boolean isInAfterTextChanged; // flag to prevent recurrence;
    private static final int MAX_LENGTH = 9;

    static {
        pattern.put(2, " ");
        pattern.put(6, " ");
        pattern.put(10, "-");
        pattern.put(13, "-");
    }

    public PhoneNumberWatcher() {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Editing the Editable inside format fires afterTextChanged again, and the flag turns that
        // nested call into a no-op.
        if(!isInAfterTextChanged) {
            isInAfterTextChanged = true;
            format(s);
            isInAfterTextChanged = false;
        }
    }

    private void format(Editable text) {
        normalizedNumber(text);
        text.insert(0, "+7");
        // Indices rise on the growing text, so each insertion shifts later digits into the
        // positions the map expects.
        for(int i = 0; i < text.length(); i++)
            if(pattern.containsKey(i))
                text.insert(i, pattern.get(i));
    }

    private void normalizedNumber(Editable text) {
        // A lone leading 8 is dropped so that the +7 prefix replaces it.
        if(text.length() == 1 && text.charAt(0) == '8')
            text.delete(0, 1);
        // Strips the prefix added by an earlier pass before the text is rebuilt.
        if(text.length() > 1 && text.subSequence(0,2).toString().equals("+7"))
            text.delete(0,2);
        for(int i = 0; i < text.length(); i++){
            // Separators and any digit past index 9 are deleted.
            if (i <= MAX_LENGTH && Character.isDigit(text.charAt(i)))
                continue;
            else {
                text.delete(i, i + 1); //delete symbol by index
                i--; // the next symbol has moved to this index
            }
        }
    }
}
