/*
 * Mutable song record carrying catalogue data, purchase state, ordering and a list of setups. The
 * setups list stays null until setSetups, addSetup or addSetups runs, and hasSetups reports only
 * whether it is non-null. Static helpers format a price given in hundredths and merge two song
 * lists by reference, appending setups from the second list onto matching songs of the first.
 */
package ru.galvarix.domain.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Equality and hashCode use artist, name, price and period, while compareTo uses only reference.
 */
public class Song implements Setuppable, Purchaseable, Comparable<Song> {

    /**
     * Default value for the duration field of every new song.
     */
    public static final int DURATION = 45;
    private String name;
    private String artist;
    private int price;
    private int period;
    private int remoteId;
    private String songLink;
    private String coverImg;
    private int duration = DURATION;
    private boolean favorite;
    private int reference;
    private boolean purchased;
    private int order;

    /**
     * Null until assigned or first added to. A list passed to setSetups is kept as is, so later
     * add calls also change the caller's list.
     */
    private List<Setup> setups;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public int getPrice() {
        return price;
    }

    public int getRemoteId() {
        return remoteId;
    }

    public void setRemoteId(int remoteId) {
        this.remoteId = remoteId;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public String getCoverImg() {
        return coverImg;
    }

    public void setCoverImg(String coverImg) {
        this.coverImg = coverImg;
    }

    public String getSongLink() {
        return songLink;
    }

    public void setSongLink(String songLink) {
        this.songLink = songLink;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getDuration() {
        return duration;
    }

    public void setPeriod(int period) {
        this.period = period;
    }

    public int getPeriod() {
        return period;
    }

    @Override
    public void setReference(int reference) {
        this.reference = reference;
    }

    @Override
    public int getReference() {
        return reference;
    }

    @Override
    public void setPurchased(boolean purchased) {
        this.purchased = purchased;
    }

    @Override
    public void setOrder(int order) {
        this.order = order;
    }

    @Override
    public int getOrder() {
        return order;
    }

    @Override
    public boolean isPurchased() {
        return purchased;
    }

    @Override
    public void setSetups(List<Setup> setups) {
        this.setups = setups;
    }

    @Override
    public List<Setup> getSetups() {
        return setups;
    }

    @Override
    public void addSetups(List<Setup> setups) {
        // Creates the list on first use, so adding to a song without setups works.
        if (this.setups == null) {
            this.setups = new ArrayList<Setup>();
        }
        this.setups.addAll(setups);
    }

    @Override
    public void addSetup(Setup setup){
        if(setups == null){
            setups = new ArrayList<Setup>();
        }
        setups.add(setup);
    }

    /**
     * True for an empty list as well; only null counts as having no setups.
     */
    public boolean hasSetups() {
        return setups != null;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    /**
     * Splits an amount in hundredths into whole units and a two-digit fraction, and omits the
     * fraction when it is zero. For example, 1505 gives 15 and 5, formatted as "15,05", while 1500
     * gives "15".
     */
    public static String priceInRoubles(int price) {
        int roubles = (int) Math.floor((float) price / 100);
        int copeykas = price - roubles * 100;
        String result;
        if (copeykas == 0) {
            result = Integer.toString(roubles);
        } else {
            result = (roubles + "," + (copeykas < 10 ? "0" : "") + copeykas);
        }
        return result;
    }

    /**
     * Keys songs by reference, so a later song in a replaces an earlier one with the same
     * reference. A song in b whose reference is already present has its setups appended to the
     * kept song, which is changed in place; other songs from b are added. The result follows
     * HashMap iteration order, not the order of either input.
     */
    public static List<Song> mergeSongs(List<Song> a, List<Song> b) {
        Map<Integer, Song> songMap = new HashMap<Integer, Song>();
        for (Song song : a) {
            songMap.put(song.getReference(), song);
        }
        for (Song song : b) {
            if (songMap.containsKey(song.getReference())) {
                Song aSong = songMap.get(song.getReference());
                if (song.hasSetups()) {
                    aSong.addSetups(song.getSetups());
                }
            } else {
                songMap.put(song.getReference(), song); 
            }
        }
        List<Song> result = new ArrayList<Song>();
        result.addAll(songMap.values());
        return result;
    }

    @Override
    public boolean equals(Object o) {
        boolean result;
        if (o instanceof Song) {
            Song s = (Song) o;
            result = s.artist.equals(artist) && s.name.equals(name) && s.price == price && s.period == period;
        } else {
            result = false;
        }
        return result;
    }

    @Override
    public int hashCode() {
        int result = artist != null ? artist.hashCode() : 0;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + price;
        result = 31 * result + period;
        return result;
    }

    @Override
    public int compareTo(Song song) {
        // Orders by reference in descending order: with this reference 5 and the other 7 the
        // result is 1, so this song sorts after the other.
        return song.reference == reference ? 0 : (song.reference > reference ? 1 : -1);
    }

}
