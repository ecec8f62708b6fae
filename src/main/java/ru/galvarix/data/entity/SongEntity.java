/*
 * Read-only carrier of one song's name, artist, price, period, remote id and reference from server
 * JSON; ChannelEntity and MusicBoxEntity hold lists of it under their tones key.
 */
package ru.galvarix.data.entity;

/**
 * Song as the server sends it; field names are the JSON keys.
 */
public class SongEntity {
    private String name;
    private String artist;
    private int price;
    private int period;
    private int remoteId;
    private int reference;

    public String getName() {
        return name;
    }

    public String getArtist() {
        return artist;
    }

    public int getPrice() {
        return price;
    }

    public int getPeriod() {
        return period;
    }

    public int getRemoteId() {
        return remoteId;
    }

    public int getReference() {
        return reference;
    }
}
