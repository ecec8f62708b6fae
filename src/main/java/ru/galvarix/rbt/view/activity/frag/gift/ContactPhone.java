/*
 * Mutable holder for a number and its type label. Both are null until set, and neither value is
 * checked.
 */
package ru.galvarix.rbt.view.activity.frag.gift;

/**
 * One phone number of a contact with its type label.
 */
public class ContactPhone {
    private String number;
    private String type;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
