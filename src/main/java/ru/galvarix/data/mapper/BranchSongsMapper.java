/*
 * Turns SongEntity records into domain Song objects, adding a listen link built from the remote id
 * and a cover image URL derived from the artist name. Each candidate cover URL is checked over
 * HTTP: if it answers with a 3xx status, getCoverImageUrl retries with the single artists split
 * out of the artist string and with two-word names reversed, within a time budget. The list
 * transform shares a per-call map from artist string to URL, so each distinct artist is checked
 * once, and marks songs whose reference is in the favorites list. These checks block on the
 * network, so the mappings must run off Android's main thread.
 */
package ru.galvarix.data.mapper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import ru.galvarix.data.entity.SongEntity;
import ru.galvarix.domain.data.Song;

public class BranchSongsMapper {

    static final String MEDIA_TYPE = "mp3";
    public static final String DEFAULT_URL = "default_url";

    /**
     * Separators between co-artists, tried in this order; getArtists splits on the first one that
     * the artist string contains.
     */
    private static final String[] FEAT = new String[]{" feat. ", " Feat. ", " feat ",
            " Feat ", " and ", " AND ", " FT. ", " ft. ", " ft ", " FT ", " и ", " И ", ","};
    private static final String IMG_URL_PREFIX = "https://content.example/static/thumbs/singers/";
    private static final String IMG_URL_SUFFIX = "/244x244";

    /**
     * Milliseconds allowed for trying split artist names; the budget is checked before each name,
     * so one slow request can still overrun it.
     */
    private static final long TIME_BUDGET_FOR_IMG_URL = 200;

    @Inject
    BranchSongsMapper() {
    }

    /**
     * Null input gives null; unlike transformFavorite, this leaves the remote id and the favorite
     * flag unset.
     */
    public static Song transform(SongEntity songItemsEntity) {
        Song songItem = null;
        if (songItemsEntity != null) {
            songItem = new Song();
            songItem.setName(songItemsEntity.getName());
            songItem.setArtist(songItemsEntity.getArtist());
            songItem.setPrice(songItemsEntity.getPrice());
            songItem.setCoverImg(getCoverImageUrl(songItemsEntity));
            songItem.setPeriod(songItemsEntity.getPeriod());
            songItem.setSongLink("https://content.example/api2/listen/mgn/" + songItemsEntity.getRemoteId() + "/" + MEDIA_TYPE);
            songItem.setReference(songItemsEntity.getReference());
        }
        return songItem;
    }

    /**
     * Copies the same fields as transform plus the remote id, and marks the song favorite in every
     * case.
     */
    public static Song transformFavorite(SongEntity songItemsEntity) {
        Song songItem = null;
        if (songItemsEntity != null) {
            songItem = new Song();
            songItem.setName(songItemsEntity.getName());
            songItem.setArtist(songItemsEntity.getArtist());
            songItem.setPrice(songItemsEntity.getPrice());
            songItem.setCoverImg(getCoverImageUrl(songItemsEntity));
            songItem.setPeriod(songItemsEntity.getPeriod());
            songItem.setSongLink("https://content.example/api2/listen/mgn/" + songItemsEntity.getRemoteId() + "/" + MEDIA_TYPE);
            songItem.setReference(songItemsEntity.getReference());
            songItem.setRemoteId(songItemsEntity.getRemoteId());
            songItem.setFavorite(true);
        }
        return songItem;
    }

    /**
     * The cache key is the whole artist string, so songs by A feat. B and by A are cached
     * separately; a cache hit skips every network check for that artist.
     */
    private static Song transform(SongEntity songItemsEntity, Map<String, String> cache, List<Integer> favoriteSongsRef) {
        Song songItem = null;
        if (songItemsEntity != null) {
            songItem = new Song();
            songItem.setName(songItemsEntity.getName());
            songItem.setArtist(songItemsEntity.getArtist());
            songItem.setPrice(songItemsEntity.getPrice());
            String currentName = songItemsEntity.getArtist();
            if (cache.containsKey(currentName)) {
                songItem.setCoverImg(cache.get(currentName));
            } else {
                String imgUrl = getCoverImageUrl(songItemsEntity);
                songItem.setCoverImg(imgUrl);
                cache.put(currentName, imgUrl);
            }
            songItem.setPeriod(songItemsEntity.getPeriod());
            songItem.setRemoteId(songItemsEntity.getRemoteId());
            songItem.setSongLink("https://content.example/api2/listen/mgn/" + songItemsEntity.getRemoteId() + "/" + MEDIA_TYPE);
            songItem.setReference(songItemsEntity.getReference());
            if (favoriteSongsRef.contains(songItem.getReference())) {
                songItem.setFavorite(true);
            }
        }
        return songItem;
    }

    /**
     * Null entries are skipped; the URL cache lives only for this call, so separate calls repeat
     * the network checks.
     */
    public static List<Song> transform(Collection<SongEntity> branchEntityCollection, List<Integer> favoriteSongsRef) {
        List<Song> itemsList;
        itemsList = new ArrayList<>();
        Map<String, String> cachedUrls = new HashMap<>();
        Song songItem;
        for (SongEntity songEntity : branchEntityCollection) {
            songItem = transform(songEntity, cachedUrls, favoriteSongsRef);
            if (songItem != null) {
                itemsList.add(songItem);
            }
        }
        return itemsList;
    }

    private static String getCoverImageUrl(SongEntity entity) {
        return getCoverImageUrl(entity.getArtist());
    }

    /**
     * Example: for A feat. B the full-name URL is tried first; if it redirects, the names become A
     * and B, then A's URL is tried, then A's swapped form if A has two words, then B the same way,
     * stopping at the first URL that does not redirect. When all fail, the last URL tried is
     * returned. For a single name, the swapped form is returned without being checked.
     */
    static String getCoverImageUrl(String artist) {
        String imgUrl = coverUrlFromName(artist);
        long timeStart = System.currentTimeMillis();
        if (urlRedirects(imgUrl)) {
            String[] names = getArtists(artist);
            if (names.length > 1) {
                for (String name : names) {
                    if (System.currentTimeMillis() - timeStart > TIME_BUDGET_FOR_IMG_URL) {
                        break;
                    }
                    if (name.length() > 0) {
                        imgUrl = coverUrlFromName(name);
                        if (!urlRedirects(imgUrl)) {
                            break;
                        } else {
                            if (hasTwoWords(name)) {
                                imgUrl = coverUrlFromName(switchWords(name));
                                if (!urlRedirects(imgUrl)) {
                                    break;
                                }
                            }
                        }
                    }
                }
            } else {
                if (hasTwoWords(names[0])) {
                    imgUrl = coverUrlFromName(switchWords(names[0]));
                }
            }
        }
        return imgUrl;
    }

    /**
     * Swaps only when the string splits on spaces into exactly two parts, so Foo Bar gives Bar
     * Foo; anything else comes back unchanged.
     */
    private static String switchWords(String s) {
        String[] split = s.split(" ");
        return split.length == 2 ? split[1] + " " + split[0] : s;
    }

    /**
     * True when the string holds exactly one space character; counting stops at the second space.
     */
    private static boolean hasTwoWords(String string) {
        int count = 0;
        for (int i = 0; i < string.length(); i++) {
            if (string.charAt(i) == ' ') {
                if (++count > 1) {
                    break;
                }
            }
        }
        return count == 1;
    }

    private static String coverUrlFromName(String name) {
        return IMG_URL_PREFIX + name + IMG_URL_SUFFIX;
    }

    private static String contains(String src, String[] checkArray) {
        String result = null;
        for (String a : checkArray) {
            if (src.contains(a)) {
                result = a;
                break;
            }
        }
        return result;
    }

    /**
     * Null or empty input comes back as a one-element array holding it; otherwise the string is
     * split on the first separator found and each part is trimmed.
     */
    private static String[] getArtists(String src){
        String str = null;
        if (src != null && src.length() != 0) {
            str = contains(src, FEAT);
        }
        if (str == null){
            return new String[]{src};
        }
        String[] split = src.split(str);
        return trim(split);
    }

    private static String[] trim(String[] src){
        String[] result = new String[src.length];
        for (int i = 0; i < src.length; i++) {
            result[i] = src[i].trim();
        }
        return result;
    }

    /**
     * Redirects are not followed, so a 3xx code stays visible; any IOException is logged and
     * reported as no redirect, so a URL that cannot be reached is accepted.
     */
    private static boolean urlRedirects(String url){
        boolean redirects = false;
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
            con.setInstanceFollowRedirects(false);
            con.connect();
            int responseCode = con.getResponseCode();
            con.disconnect();
            redirects = responseCode >= 300 && responseCode < 400;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return redirects;
    }
}
