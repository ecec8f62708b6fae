/*
 * Mutable catalogue entry, either a music box or a channel, holding its songs, price, cover image,
 * favourite and purchase flags, an order value and a list of setups. Because it is both
 * Purchaseable and Setuppable, Setup.merge and PurchaseableUtil can work on it by reference.
 * equals and hashCode rest on name and reference, while compareTo orders by reference alone.
 */
package ru.galvarix.domain.data;

import java.util.ArrayList;
import java.util.List;

public class CatalogueData implements Setuppable, Purchaseable, Comparable<CatalogueData> {
    private List<Song> songs;
    private String name;
    private int reference;
    private int price;
    private String coverImgUrl;
    private boolean isMusicBox;
    private boolean favorite;
    private boolean purchased;
    private int order;
    private List<Setup> setups;

    public List<Song> getSongs() {
        return songs;
    }

    public void setSongs(List<Song> songs) {
        this.songs = songs;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public int getReference() {
        return reference;
    }

    @Override
    public void setReference(int reference) {
        this.reference = reference;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public String getCoverImgUrl() {
        return coverImgUrl;
    }

    public void setCoverImgUrl(String coverImgUrl) {
        this.coverImgUrl = coverImgUrl;
    }

    public String getPriceInRoubles() {
        return Song.priceInRoubles(price);
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public void setPurchased(boolean purchased) {
        this.purchased = purchased;
    }

    @Override
    public void setOrder(int order) {
        this.order = order;
    }

    public int getOrder() {
        return order;
    }

    @Override
    public boolean isPurchased() {
        return purchased;
    }

    /**
     * Stores the given list itself, not a copy, so later addSetup or addSetups calls also change
     * the caller's list.
     */
    @Override
    public void setSetups(List<Setup> setups) {
        this.setups = setups;
    }

    @Override
    public List<Setup> getSetups() {
        return setups;
    }

    /**
     * The list is created lazily, so adding works whether or not setSetups was called first;
     * addSetup does the same.
     */
    @Override
    public void addSetups(List<Setup> setups) {
        if (this.setups == null) {
            this.setups = new ArrayList<>();
        }
        this.setups.addAll(setups);
    }

    @Override
    public void addSetup(Setup setup) {
        if (setups == null)
            this.setups = new ArrayList<>();
        setups.add(setup);
    }

    public void setMusicBox(boolean musicBox) {
        isMusicBox = musicBox;
    }

    public boolean isMusicBox() {
        return isMusicBox;
    }

    /**
     * A channel is anything that is not a music box; there is no separate flag for it.
     */
    public boolean isChannel() {
        return !isMusicBox;
    }

    /**
     * Orders by descending reference. With this at 3 and the other at 5 the result is 1, so 5
     * sorts first. Comparing instead of subtracting avoids int overflow.
     */
    @Override
    public int compareTo(CatalogueData catalogueData) {
        return catalogueData.reference == reference ?
                0 : catalogueData.reference > reference ? 1 : -1;
    }

    /**
     * Stops at the first unpurchased song. An empty song list gives true, and songs must have been
     * set before this is called.
     */
    public boolean allSongsPurchased() {
        boolean result = true;
        for (Song s: songs) {
            if (!s.isPurchased()) {
                result = false;
                break;
            }
        }
        return result;
    }

    /**
     * Concatenates name and reference, so "Rock" with 12 hashes as "Rock12". Entries that are
     * equal under equals therefore always hash alike.
     */
    @Override
    public int hashCode() {
        return (name + reference).hashCode();
    }

    @Override
    public boolean equals(Object o) {
        boolean result;
        if (o instanceof  CatalogueData) {
            CatalogueData other = (CatalogueData) o;
            result = other.name.equals(name) && other.reference == reference;
        } else {
            result = false;
        }

        return result;
    }
}
