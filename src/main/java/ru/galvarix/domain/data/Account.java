/*
 * Immutable login and password pair with value equality, plus helpers that strip a phone number
 * down to the digit form used as the login.
 */
package ru.galvarix.domain.data;

/**
 * Login (phone digits, e.g. 79123456789) and password of a user; an APN login has no password.
 */
public class Account {
    public static final Account NO_ACCOUNT = new Account("", "");
    private final String login;
    private final String password;

    /**
     * Login and password must be non-null, because isAPN, equals and hashCode read them directly.
     */
    public Account(String login, String password) {
        this.login = login;
        this.password = password;
    }

    public String getLogin() {
        return login;
    }

    public String getPassword() {
        return password;
    }

    public boolean isAPN() {
        return password.length() == 0;
    }

    /**
     * Keeps only the digits, so "+7 912 345-67-89" becomes "79123456789".
     */
    public static String loginFromPhone(String phone) {
        return phone.replaceAll("[^0-9]", "");
    }

    /**
     * The digits without the leading country code, the form the phone field formats back to
     * "+7 ..." when it is set again.
     */
    public static String loginFromPhoneCached(String phone) {
        String digits = loginFromPhone(phone);
        // Drops the first digit, so "+7 912 345-67-89" gives "79123456789" and then "9123456789";
        // an input with no digits returns the empty string.
        return digits.length() > 0 ? digits.substring(1) : digits;
    }

    @Override
    public int hashCode() {
        // Equal accounts concatenate to the same string, so equal objects hash alike.
        return (login + password).hashCode();
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof Account) && ((Account) o).login.equals(login)
                && ((Account) o).password.equals(password);
    }
}
