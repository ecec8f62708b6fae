/*
 * Checks a phone number as it is typed: each text change is turned into a login string by
 * Account.loginFromPhone, its length is compared with the expected size and its first digit with
 * 7, and subclasses get the results through onChange while the getters return the latest ones.
 */
package ru.galvarix.rbt.view.activity;

import android.text.Editable;
import android.text.TextWatcher;

import ru.galvarix.domain.data.Account;

public abstract class PhoneLengthWatcher implements TextWatcher {

    /**
     * Default expected length when the no-argument constructor is used.
     */
    public static final int PHONE_LENGTH = 11;
    private final int size;
    private boolean isProperLength;
    private boolean isRussian;

    public PhoneLengthWatcher() {
        this.size = PHONE_LENGTH;
    }

    public PhoneLengthWatcher(int size) {
        this.size = size;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        String number = Account.loginFromPhone(s.toString());
        int length = number.length();
        isProperLength = length == size;
        isRussian = number.startsWith("7");
        onChange(isProperLength, isRussian, length, number);
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    public abstract void onChange(boolean isProperLength, boolean isRussian,
                                  int phoneLength, String phoneNumber);

    public boolean isProperLength() {
        return isProperLength;
    }

    public boolean isRussian() {
        return isRussian;
    }
}
