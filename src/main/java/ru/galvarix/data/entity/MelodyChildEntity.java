/*
 * Read-only carrier of a catalogue subcategory's name and reference as parsed from server JSON.
 */
package ru.galvarix.data.entity;

/**
 * Catalogue subcategory as the server sends it; field names are the JSON keys.
 */
public class MelodyChildEntity {
    private String name;
    private int reference;

    public String getName() {
        return name;
    }

    public int getReference() {
        return reference;
    }
}
