/*
 * Plays a song's melody file through one shared MediaPlayer. play first resolves a local path in
 * the app cache, either reusing a recent file or asking RestApi to download it, and then restarts
 * the player on that path. Before each lookup, cached files untouched for more than 30 minutes are
 * deleted, so the cache stays small.
 */
package ru.galvarix.data;

import android.content.Context;
import android.media.MediaPlayer;

import java.io.File;

import ru.galvarix.data.net.RestApi;
import ru.galvarix.domain.data.Song;
import ru.galvarix.domain.data.Success;

import rx.Observable;

public class MelodyPlayer {

    /**
     * Static and created by the private constructor, so every caller of getInstance drives the
     * same player.
     */
    private static MediaPlayer mediaPlayer;
    private static MelodyPlayer instance = new MelodyPlayer();

    /**
     * Don't instantiate me, use {@link #getInstance()}
     */
    private MelodyPlayer() {
        mediaPlayer = new MediaPlayer();
    }

    public static MelodyPlayer getInstance() {
        return instance;
    }

    public Observable<Success> play(Context context, Song song, String branch, RestApi restApi) {
        return getMelodyFilePath(context, song, branch, restApi).flatMap(path -> {
            try {
                // reset comes before setDataSource so that a player which already played or failed
                // can accept a new source.
                mediaPlayer.reset();
                mediaPlayer.setDataSource(path);
                mediaPlayer.prepare();
                mediaPlayer.start();
            } catch (Exception e) {
                // Failures are only printed, and the stream still emits SUCCESS afterwards.
                e.printStackTrace();
            }

            return Observable.just(Success.SUCCESS);
        });

    }

    public Observable<Success> stop() {
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            mediaPlayer.reset();
        }
        return Observable.just(Success.SUCCESS);
    }

    private Observable<String> getMelodyFilePath(Context context, Song song, String branch, RestApi restApi) {
        File sdCard = new File(context.getCacheDir() + "/zg");
        sdCard.mkdirs();

        // clear old files
        deleteFiles(sdCard);

        // Cleanup runs before this check, so a cached file older than 30 minutes is already gone
        // here and is downloaded again.
        File file = new File(sdCard, "/zg_" + song.getRemoteId());
        if (file.exists()) {
            return Observable.just(sdCard + "/zg_" + song.getRemoteId());
        } else {
            return restApi.downloadMelody(sdCard + "/zg_" + song.getRemoteId(), song, branch);
        }
    }

    // Deletes files in the directory that are older than 30 minutes
    private void deleteFiles(File file) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            for (int i = 0; i < children.length; i++) {
                // 1000 * 60 * 30 = 1,800,000 ms, which is the 30-minute age limit counted from the
                // file's last modification.
                if (System.currentTimeMillis() - children[i].lastModified() > 1000 * 60 * 30) {
                    children[i].delete();
                }
            }
        }
    }
}
