/*
 * Search request holding the query text, a branch, whether to match by artist and by name, and
 * optionally the song the search started from.
 */
package ru.galvarix.domain.data;

public class SearchData {
    private final String query;
    private final String branch;
    private final boolean searchByArtist;
    private final boolean searchByName;
    private Song song;

    /**
     * Leaves song null; only the five-argument constructor sets it.
     */
    public SearchData(String query, String branch, boolean searchByArtist, boolean searchByName) {
        this.query = query;
        this.branch = branch;
        this.searchByArtist = searchByArtist;
        this.searchByName = searchByName;
    }

    public SearchData(String query, String branch, boolean searchByArtist, boolean searchByName, Song song) {
        this.query = query;
        this.branch = branch;
        this.searchByArtist = searchByArtist;
        this.searchByName = searchByName;
        this.song = song;
    }

    /**
     * Builds an artist-only search that uses the song's artist as the query and keeps the song;
     * the brand argument becomes the branch.
     */
    public static SearchData getSearchDataForArtist(Song song, String brand) {
        return new SearchData(song.getArtist(), brand, true, false, song);
    }

    public String getQuery() {
        return query;
    }

    public String getBranch() {
        return branch;
    }

    public boolean searchByArtist() {
        return searchByArtist;
    }

    public boolean searchByName() {
        return searchByName;
    }

    public Song getSong() {
        return song;
    }
}
