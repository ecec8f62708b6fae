/*
 * Tests a tone preview end to end under Robolectric. A tap on a tone in the hits list makes the
 * app fetch that tone's mp3 from the backend stub into the cache directory and play it through
 * MelodyPlayer's MediaPlayer; a second tap stops it. ShadowMediaPlayer only plays data sources
 * that have media info registered, so the cached path is registered before the tap. The player is
 * read from MelodyPlayer's static mediaPlayer field by reflection.
 */
package ru.galvarix.rbt.view.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.galvarix.rbt.AppTestSupport.*;

import android.media.MediaPlayer;
import android.view.View;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import ru.galvarix.data.MelodyPlayer;
import ru.galvarix.rbt.R;
import stubs.backend.BackendStub;

/**
 * A12 from TabsActivity against the backend stand-in: play a tone's preview, then stop it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PlaybackTest {
    private BackendStub backend;

    @Before
    public void start() throws Exception {
        backend = startBackend();
        storeBranch("MGN");
    }

    @After
    public void stop() {
        stopBackend(backend);
    }

    /** A12: the centre of a tone downloads its mp3 to the cache and plays it; a second tap stops. */
    @Test
    public void playDownloadsAndPlaysThenStops() throws Exception {
        // The tests expect the app to save the download at this relative path under its cache
        // directory.
        File cached = new File(context().getCacheDir(), "zg/zg_5101");
        // Sets a duration of 24 × 3600 × 1000 = 86,400,000 ms and no preparation delay. Preparing
        // therefore finishes at once, and playback cannot end on its own during the test.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cached.getPath()),
                new ShadowMediaPlayer.MediaInfo(24 * 3600 * 1000, 0));
        View root = root(startTabs());
        clickText(root, "Хиты");
        // The tap goes to the track view found from the title's text view, not to the text itself.
        View track = near(findText(root, "Летний вечер"), R.id.track);
        tapCenter(track);

        // The cached file must match the stub's source mp3 byte for byte. The stub's file is read
        // relative to the test's working directory.
        assertArrayEquals(Files.readAllBytes(new File("stubs/data/files/tone-a.mp3").toPath()),
                Files.readAllBytes(cached.toPath()));
        MediaPlayer player = player();
        assertTrue(player.isPlaying());
        // The data source is the cached file, so playback comes from the cache rather than a
        // network address.
        assertEquals(DataSource.toDataSource(cached.getPath()), shadowOf(player).getDataSource());

        tapCenter(track);
        assertFalse(player.isPlaying());
    }

    private static MediaPlayer player() throws Exception {
        Field field = MelodyPlayer.class.getDeclaredField("mediaPlayer");
        field.setAccessible(true);
        // Passing null reads a static field. The result is null if the app has not created a
        // player yet.
        return (MediaPlayer) field.get(null);
    }
}
