/*
 * Feeds server-shaped JSON strings through RBTJsonMapper into entity objects, then through the
 * entity mappers into domain objects, and checks field by field what survives both steps.
 * Favourite marking is driven by lists of references passed to the mappers. The last test skips
 * the Gson step and uses ParseUtil on a JSONArray for account tones with their setups. The SONG
 * literal is reused as a single tone, inside lists, inside boxes and as the base of the extended
 * account tone.
 */
package ru.galvarix.data.mapper;

import org.json.JSONArray;
import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ru.galvarix.domain.data.Branch;
import ru.galvarix.domain.data.CatalogueData;
import ru.galvarix.domain.data.Melody;
import ru.galvarix.domain.data.ServiceType;
import ru.galvarix.domain.data.Setup;
import ru.galvarix.domain.data.Song;
import ru.galvarix.domain.data.TabData;
import ru.galvarix.domain.data.TargetType;
import ru.galvarix.domain.data.WhenType;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Server answers (shapes of the igapi2 responses) through the Gson mapper and the entity mappers,
 * and through ParseUtil for the account lists.
 */
public class JsonMappersTest {

    /**
     * remoteId is a JSON string "77", while the asserts expect the int 77, so the conversion from
     * string is covered too. Reference 501 is the value the favourite lists match.
     */
    private static final String SONG = "{\"name\":\"Song\",\"artist\":\"Artist\",\"price\":1250,"
            + "\"period\":1,\"remoteId\":\"77\",\"reference\":501}";

    private final RBTJsonMapper json = new RBTJsonMapper();

    @Test
    public void bundlesBecomeTabsFollowedByCatalogueAndCabinet() {
        // One bundle gives three tabs: the bundle with its order and id, followed by the catalogue
        // and cabinet tabs named by the mapper's constants.
        List<TabData> tabs = new ToolbarItemEntityMapper().transform(json.transformBundleEntity(
                "{\"bundles\":[{\"name\":\"Hits\",\"order\":2,\"reference\":11}]}"));

        assertEquals(3, tabs.size());
        assertEquals("Hits", tabs.get(0).getName());
        assertEquals(Integer.valueOf(2), tabs.get(0).getOrder());
        assertEquals(Integer.valueOf(11), tabs.get(0).getBundleId());
        assertEquals(ToolbarItemEntityMapper.CATALOG_ID, tabs.get(1).getName());
        assertEquals(ToolbarItemEntityMapper.CABINET_ID, tabs.get(2).getName());
    }

    @Test
    public void branchesAndServiceState() {
        // The test expects the first of the two branches to equal Branch.DEFAULT, while the second
        // keeps its own code and name.
        List<Branch> branches = new BranchesEntityMapper().transform(json.transformBranchesEntity(
                "[{\"code\":\"MGN\",\"name\":\"Moscow\"},{\"code\":\"SIB\",\"name\":\"Siberia\"}]"));

        assertEquals(2, branches.size());
        assertEquals("SIB", branches.get(1).getCode());
        assertEquals("Siberia", branches.get(1).getName());
        assertEquals(Branch.DEFAULT, branches.get(0));

        // A service entity is reduced to its state string.
        assertEquals("ON", new ServicesEntityMapper().transform(
                json.transformServiceEntity("{\"service\":{\"state\":\"ON\"}}")));
    }

    @Test
    public void cataloguesAndChildrenBecomeMelodies() {
        // The image URL must end with the catalogue name followed by a fixed "/800x800" size.
        // Children go through their own mapper and keep name and reference.
        List<Melody> melodies = new MelodyEntityMapper().transform(json.transformMelodyEntity(
                "{\"catalogues\":[{\"name\":\"Pop\",\"code\":\"pop\",\"reference\":7,\"remoteId\":70}]}"));
        List<Melody> children = new MelodyChildEntityMapper().transform(json.transformMelodyChildEntity(
                "{\"catalogues\":[{\"name\":\"Dance\",\"reference\":8}]}"));

        assertEquals("Pop", melodies.get(0).getName());
        assertEquals(7, melodies.get(0).getReference());
        assertTrue(melodies.get(0).getImgUrl().endsWith("/category/Pop/800x800"));
        assertEquals("Dance", children.get(0).getName());
        assertEquals(8, children.get(0).getReference());
    }

    @Test
    public void tonesBecomeSongsMarkedFavourite() {
        // 501 is in the favourites list and matches the tone's reference, so the song comes out
        // favourite. transformFavorite marks a single song favourite with no list.
        List<Song> songs = BranchSongsMapper.transform(json.transformSongsEntity(
                "{\"tones\":[" + SONG + "]}"), Collections.singletonList(501));
        Song favourite = BranchSongsMapper.transformFavorite(json.transformSongEntity(SONG));

        Song song = songs.get(0);
        assertEquals("Song", song.getName());
        assertEquals("Artist", song.getArtist());
        assertEquals(1250, song.getPrice());
        assertEquals(1, song.getPeriod());
        assertEquals(77, song.getRemoteId());
        assertEquals(501, song.getReference());
        assertTrue(song.isFavorite());
        assertEquals(501, favourite.getReference());
        assertTrue(favourite.isFavorite());
    }

    @Test
    public void boxesBecomeChannelsAndMusicBoxesWithTheirTones() {
        // One box, "Rock", with reference 9 and price 3000, holding the SONG tone. The same text
        // is read as a channel and as a music box.
        String boxes = "{\"boxes\":[{\"name\":\"Rock\",\"price\":3000,\"reference\":9,\"tones\":[" + SONG + "]}]}";

        // Reference 9 is among the favourites, so the channel is favourite. The same JSON read as
        // a music box, with no favourites, gets the music-box flag instead.
        CatalogueData channel = ChannelsEntityMapper.transform(json.transformChannelEntity(boxes),
                Arrays.asList(9)).get(0);
        CatalogueData box = MusicBoxesEntityMapper.transform(json.transformMusicBoxEntity(boxes),
                Collections.<Integer>emptyList()).get(0);
        // The other-channel variant takes a bare array, not one wrapped in "boxes", and an empty
        // tones array is accepted.
        CatalogueData other = ChannelsEntityMapper.transform(json.transformOtherChannelEntity(
                "[{\"name\":\"Jazz\",\"price\":100,\"reference\":4,\"tones\":[]}]"),
                Collections.<Integer>emptyList()).get(0);

        assertEquals("Rock", channel.getName());
        assertEquals(3000, channel.getPrice());
        assertEquals(9, channel.getReference());
        assertEquals("Song", channel.getSongs().get(0).getName());
        assertTrue(channel.isFavorite());
        assertFalse(channel.isMusicBox());
        assertTrue(box.isMusicBox());
        assertEquals(1, box.getSongs().size());
        assertEquals("Jazz", other.getName());
    }

    @Test
    public void accountTonesWithSetupsThroughParseUtil() throws Exception {
        String setup = "{\"id\":5,\"group\":{\"type\":\"USER_KIT\",\"id\":\"g1\"},\"params\":{"
                + "\"service\":\"zg\",\"target\":{\"type\":\"contact\",\"code\":\"79001112233\",\"name\":\"Ann\"},"
                + "\"time\":{\"type\":\"day\",\"start\":\"08:00\",\"end\":\"20:00\"}}}";
        // Drops SONG's closing brace and appends order 42 plus a setups array, so the tone keeps
        // all of SONG's fields.
        String tone = SONG.substring(0, SONG.length() - 1) + ",\"order\":42,\"setups\":[" + setup + "]}";

        // With true as the second argument, the test expects the songs to come out purchased.
        List<Song> songs = ParseUtil.parseSongsObject(new JSONArray("[" + tone + "]"), true);

        Song song = songs.get(0);
        assertTrue(song.isPurchased());
        assertEquals(42, song.getOrder());
        assertEquals(77, song.getRemoteId());
        Setup parsed = song.getSetups().get(0);
        assertEquals(5, parsed.getId());
        // The string codes map to enums: service "zg" to ZAMENI_GOODOK, target "contact" to
        // CONTACT, and time "day" to DAY, which keeps its end time "20:00".
        assertEquals(ServiceType.ZAMENI_GOODOK, parsed.getServiceType());
        assertEquals(TargetType.CONTACT, parsed.getTarget().getType());
        assertEquals(WhenType.DAY, parsed.getWhen().getWhenType());
        assertEquals("20:00", parsed.getWhen().getEnd());
    }
}
