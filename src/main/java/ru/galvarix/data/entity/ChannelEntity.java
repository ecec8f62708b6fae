/*
 * Read-only carrier of a channel's name, price, reference and songs from server JSON; getSongs
 * exposes the tones field under another name and returns the stored list itself.
 */
package ru.galvarix.data.entity;

import java.util.List;

/**
 * Channel as the server sends it; field names are the JSON keys, its songs come under tones.
 */
public class ChannelEntity {
    private String name;
    private int price;
    private int reference;
    private List<SongEntity> tones;

    public String getName() {
        return name;
    }

    public int getPrice() {
        return price;
    }

    public int getReference() {
        return reference;
    }

    public List<SongEntity> getSongs() {
        return tones;
    }
}
