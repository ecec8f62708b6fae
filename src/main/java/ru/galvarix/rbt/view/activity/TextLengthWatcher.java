/*
 * Calls onBigEnough with the comparison result after each edit, whether it is true or false, so a
 * listener can keep a control enabled or disabled in step with the text.
 */
package ru.galvarix.rbt.view.activity;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Reports after every change whether the text has at least minLength characters. The check lives
 * in afterTextChanged, so subclasses may override onTextChanged.
 */
public abstract class TextLengthWatcher implements TextWatcher {
    private final int minLength;

    public TextLengthWatcher(int minLength) {
        this.minLength = minLength;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // With minLength 3, "ab" gives false and "abc" gives true. A minLength of 0 or less always
        // gives true, even for empty text.
        onBigEnough(s.length() >= minLength);
    }

    public abstract void onBigEnough(boolean bigEnough);
}
