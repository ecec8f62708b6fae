/*
 * Mutable data holder for one contact: an id, a display name and a flag. The fields start as 0,
 * null and false until they are set.
 */
package ru.galvarix.rbt.view.activity.frag.gift;

/**
 * A contact of the phone book in the contact lists; first marks the first contact of its letter.
 */
public class Contact {
    private int id;
    private String name;
    private boolean first;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isFirst() {
        return first;
    }

    public void setFirst(boolean first) {
        this.first = first;
    }
}
