/*
 * Wraps a Song with per-row UI state: gift mode, a loading flag, a details-button flag, an entered
 * phone number and a start time from which playback progress is derived. Song fields, the favorite
 * and purchased flags and setups are read and written through to the wrapped Song, so every
 * MelodyData built on the same Song sees the same values. Playback is inferred rather than
 * tracked: startPlaying stamps the clock, stop resets it, and isPlaying compares elapsed time with
 * the duration.
 */
package ru.galvarix.ui.view.melody;

import java.util.ArrayList;
import java.util.List;

import ru.galvarix.domain.data.Setup;
import ru.galvarix.domain.data.Setuppable;
import ru.galvarix.domain.data.Song;

public class MelodyData implements Setuppable {
    private boolean isGift = false;
    private boolean loading = false;
    private boolean detailsButtonEnabled = true;
    /**
     * Shared with any copy made by copyAsGift and never replaced; equals delegates to it.
     */
    private final Song song;
    /**
     * Milliseconds from System.currentTimeMillis, or 0 when the item was never started or has been
     * stopped.
     */
    private long startTime;
    private String phoneNumber;

    private MelodyStateObserver stateObserver;

    public MelodyData(Song song) {
        this.song = song;
    }

    public MelodyData(Song song, long startTime, String phoneNumber, boolean isGift, boolean loading,
            boolean detailsButtonEnabled, MelodyStateObserver stateObserver) {
        this.song = song;
        this.startTime = startTime;
        this.phoneNumber = phoneNumber;
        this.isGift = isGift;
        this.loading = loading;
        this.detailsButtonEnabled = detailsButtonEnabled;
        this.stateObserver = stateObserver;
    }

    public static MelodyData fromSong(Song song) {
        return new MelodyData(song);
    }

    /**
     * Each item gets default flags: not a gift, not loading, and the details button enabled.
     */
    public static List<MelodyData> fromSongs(List<Song> songs) {
        List<MelodyData> result = new ArrayList<>();
        for (Song song : songs) {
            result.add(fromSong(song));
        }
        return result;
    }

    /**
     * Same as the one-argument overload, but sets the details-button flag on every item to the
     * given value.
     */
    public static List<MelodyData> fromSongs(List<Song> songs, boolean purchasedDetailsEnabled) {
        List<MelodyData> result = new ArrayList<>();
        for (Song song : songs) {
            MelodyData data = fromSong(song);
            data.setDetailsButtonEnabled(purchasedDetailsEnabled);
            result.add(data);
        }
        return result;
    }

    public void setStateObserver(MelodyStateObserver stateObserver) {
        this.stateObserver = stateObserver;
    }

    public boolean isDetailsButtonEnabled() {
        return detailsButtonEnabled;
    }

    public void setDetailsButtonEnabled(boolean detailsButtonEnabled) {
        this.detailsButtonEnabled = detailsButtonEnabled;
    }

    public int getPrice() {
        return song.getPrice();
    }

    public boolean isFavorite() {
        return song.isFavorite();
    }

    public void setFavorite(boolean favorite) {
        song.setFavorite(favorite);
    }

    public String getArtist() {
        return song.getArtist();
    }

    public String getName() {
        return song.getName();
    }

    /**
     * Scaled by 1000 so it can be compared with getPlayHead, which is in milliseconds; a duration
     * of 30 gives 30000.
     */
    public long getDuration() {
        return song.getDuration() * 1000;
    }

    public String getCoverImage() {
        return song.getCoverImg();
    }

    public String getSongUrl() {
        return song.getSongLink();
    }

    /**
     * Starting playback also ends the loading state, so isActive moves from loading to playing
     * without a gap.
     */
    public void startPlaying() {
        startTime = System.currentTimeMillis();

        if (loading) {
            setLoading(false);
        }
    }

    /**
     * With startTime 0 the playhead equals the current epoch time, far beyond any duration, so a
     * stopped or never-started item reports false. Example: started 5000 ms ago with a 30 s song
     * gives 0 < 5000 < 30000, true; once 30000 ms have passed it turns false without any call.
     */
    public boolean isPlaying() {
        long playhead = getPlayHead();

        return playhead > 0 && playhead < getDuration();
    }

    public long getPlayHead() {
        return System.currentTimeMillis() - startTime;
    }

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public void stop() {
        startTime = 0;
        setLoading(false);
    }

    public String getTitle() {
        return song.getArtist() + " " + song.getName();
    }

    /**
     * Items are equal when their Songs are equal, whatever their gift, loading or phone state.
     */
    @Override
    public boolean equals(Object o) {
        boolean result = false;

        if (o instanceof MelodyData) {
            MelodyData other = (MelodyData) o;

            result = other.song.equals(song);
        }

        return result;
    }

    @Override
    public int hashCode() {
        return getTitle().hashCode();
    }

    /**
     * True from the moment loading is set until the playhead passes the duration or stop is
     * called.
     */
    public boolean isActive() {
        return isPlaying() || isLoading();
    }

    public Song getSong() {
        return song;
    }

    public String getPriceInRoubles() {
        return Song.priceInRoubles(getPrice());
    }

    public boolean isPurchased() {
        return song.isPurchased();
    }

    public void setPurchased(boolean purchased) {
        song.setPurchased(purchased);
    }

    public void notifyMelodyUpdated() {
        if (stateObserver != null) {
            stateObserver.onMelodyUpdated();
        }
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public boolean isGift() {
        return isGift;
    }

    public void setGift(boolean gift) {
        isGift = gift;
    }

    /**
     * The Setuppable methods all delegate to the wrapped Song.
     */
    @Override
    public void setSetups(List<Setup> setups) {
        song.setSetups(setups);
    }

    @Override
    public List<Setup> getSetups() {
        return song.getSetups();
    }

    @Override
    public void addSetups(List<Setup> setups) {
        song.addSetups(setups);
    }

    @Override
    public void addSetup(Setup setup) {
        song.addSetup(setup);
    }

    @Override
    public int getReference() {
        return song.getReference();
    }

    @Override
    public void setReference(int reference) {
        song.setReference(reference);
    }

    /**
     * The copy shares the same Song and observer, so favorite, purchased and setup changes on
     * either are seen by both; only the gift flag may differ.
     */
    public MelodyData copyAsGift(boolean isGift) {
        return new MelodyData(song, startTime, phoneNumber, isGift, loading, detailsButtonEnabled, stateObserver);
    }
}
