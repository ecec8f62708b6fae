/*
 * Immutable pair of a contact's display name and one of its phone numbers, passed to
 * displayNamePhoneObserver. Two pairs are equal when both strings match.
 */
package ru.galvarix.rbt.view.activity.frag.contacts;

public class DisplayNamePhone {
    private final String displayName;
    private final String phone;

    public DisplayNamePhone(String displayName, String phone) {
        this.displayName = displayName;
        this.phone = phone;
    }

    public String getName() {
        return displayName;
    }

    public String getPhone() {
        return phone;
    }

    @Override
    public int hashCode() {
        // Equal pairs concatenate to the same string, so the hash agrees with equals, e.g. "Ann"
        // and "123" hash "Ann123".
        return (displayName + phone).hashCode();
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if(o instanceof DisplayNamePhone){
            DisplayNamePhone d = (DisplayNamePhone) o;
            if(d.displayName.equals(displayName) && d.phone.equals(phone)){
                result = true;
            }
        }
        return result;
    }
}
