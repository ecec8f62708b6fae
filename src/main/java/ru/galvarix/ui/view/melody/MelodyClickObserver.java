package ru.galvarix.ui.view.melody;

import android.support.v4.util.Pair;
import android.util.Log;

import ru.galvarix.ui.button.ButtonId;

import rx.Observer;

/**
 * Central click handler that keeps at most one melody playing through this observer. STOP stops an
 * active melody and PLAY stops the previously played one before marking the new one as loading.
 * Both redraw through the adapter, and every event is then passed on to the subclass.
 * setMelodyAdapter must be called before any play or stop event arrives.
 */
public abstract class MelodyClickObserver implements Observer<Pair<MelodyData, ButtonId>> {

    private MelodyData playedMelody;
    private MelodyAdapter melodyAdapter;

    @Override
    public void onCompleted() {

    }

    @Override
    public void onError(Throwable e) {

    }

    @Override
    public void onNext(Pair<MelodyData, ButtonId> dataActionPair) {
        final ButtonId clickedButton = dataActionPair.second;
        MelodyData currentMelody = dataActionPair.first;

        if (clickedButton == MelodyViewHolder.STOP_BUTTON && currentMelody.isActive()) {
            currentMelody.stop();
            melodyAdapter.sync(currentMelody);
            Log.d("ZG", "stopping because of stop button click " + currentMelody.getTitle());
        }
        if (clickedButton == MelodyViewHolder.PLAY_BUTTON) {
            // Remembers the last melody started here, so starting another one first stops and
            // redraws the old one.
            if (playedMelody != null && playedMelody.isActive()) {
                playedMelody.stop();
                melodyAdapter.sync(playedMelody);
                Log.d("ZG", "stopping because of other track play click " + playedMelody.getTitle());
            }
            // The melody is only marked as loading here; the subclass hook receives the event
            // afterwards.
            currentMelody.setLoading(true);
            melodyAdapter.sync(currentMelody);
            playedMelody = currentMelody;
        }

        onMelodyClicked(dataActionPair);
    }

    public void setMelodyAdapter(MelodyAdapter melodyAdapter) {
        this.melodyAdapter = melodyAdapter;
    }

    public abstract void onMelodyClicked(Pair<MelodyData, ButtonId> dataActionPair);
}
