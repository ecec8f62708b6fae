/*
 * Read-only carrier of a category's name, code, reference and remote id from server JSON; the
 * domain Melody has these fields plus an image URL.
 */
package ru.galvarix.data.entity;

/**
 * Catalogue category as the server sends it; field names are the JSON keys.
 */
public class MelodyEntity {
    private String name;
    private String code;
    private int reference;
    private int remoteId;

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public int getReference() {
        return reference;
    }

    public int getRemoteId() {
        return remoteId;
    }
}
