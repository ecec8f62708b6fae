/*
 * Shows a grid of melodies to gift and handles their play and stop buttons. Item clicks go through
 * clickObserver. It first forwards each click to any external observer, then stops or switches
 * playback and resyncs the changed rows in the GiftMelodyAdapter. Playback start is split: a play
 * click only marks the melody as loading, and startPlaying later moves it to playing. The data
 * methods replace or append items and refresh the whole adapter.
 */
package ru.galvarix.rbt.view.activity.presenter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.support.v4.util.Pair;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;

import java.util.List;

import ru.galvarix.rbt.R;
import ru.galvarix.rbt.view.activity.frag.contacts.DisplayNamePhone;
import ru.galvarix.ui.button.ButtonId;
import ru.galvarix.ui.view.catalog.GridLayoutUtils;
import ru.galvarix.ui.view.melody.GiftMelodyAdapter;
import ru.galvarix.ui.view.melody.MelodyData;
import ru.galvarix.ui.view.melody.MelodyViewHolder;
import ru.galvarix.ui.view.melody.animation.MelodyControllerData;

import rx.Observer;

public class GiftPresenter implements ListPresenter<MelodyData, RecyclerView> {

    private GiftMelodyAdapter melodyAdapter;

    //item clicks
    private Observer<Pair<MelodyData, ButtonId>> externalObserver;
    /**
     * The last melody a play click was made on; it is stopped when a play click arrives for
     * another item.
     */
    private MelodyData playedMelody;

    private Context context;
    private Resources resources;
    private MelodyControllerData headerData;
    private MelodyControllerData itemData;

    private Observer<Pair<MelodyData, ButtonId>> clickObserver = new Observer<Pair<MelodyData, ButtonId>>() {
        @Override
        public void onCompleted() {
        }

        @Override
        public void onError(Throwable error) {
        }

        @Override
        public void onNext(Pair<MelodyData, ButtonId> melodyWithButton) {
            if (externalObserver != null) externalObserver.onNext(melodyWithButton);
            ButtonId button = melodyWithButton.second;
            MelodyData clickedMelody = melodyWithButton.first;

            // A stop click only acts on a melody that is still active; the change is pushed to its
            // row with sync.
            if (button == MelodyViewHolder.STOP_BUTTON && clickedMelody.isActive()) {
                clickedMelody.stop();
                melodyAdapter.sync(clickedMelody);
                Log.d("ZG", "stopping because of stop button click " + clickedMelody.getTitle());

            }
            // Example: A is playing and play is clicked on B. A is stopped and synced, B is set to
            // loading and synced, and playedMelody becomes B. Clicking play on A again while it
            // plays stops it and then marks it loading.
            if (button == MelodyViewHolder.PLAY_BUTTON) {
                if (playedMelody != null && playedMelody.isActive()) {
                    playedMelody.stop();
                    melodyAdapter.sync(playedMelody);
                    Log.d("ZG", "stopping because of other track play click " + playedMelody.getTitle());
                }
                clickedMelody.setLoading(true);

                melodyAdapter.sync(clickedMelody);
                playedMelody = clickedMelody;
            }
        }
    };

    /**
     * context must be an Activity, since it is cast for building the controller data. The header
     * and the items get separate controller data, built at the big and small art sizes. The
     * adapter also receives the per-day and per-month payment labels.
     */
    public GiftPresenter(Context context, Observer<Void> lastItemSetObserver) {
        this.context = context;
        Activity activity = (Activity) context;
        this.resources = context.getResources();
        int smallImgSize = resources.getDimensionPixelSize(R.dimen.track_art_size);
        int bigImgSize = resources.getDimensionPixelSize(R.dimen.track_big_art_size);
        headerData = MelodyControllerData.getMelodyControllerData(resources, activity, bigImgSize);
        itemData = MelodyControllerData.getMelodyControllerData(resources, activity, smallImgSize);
        melodyAdapter = new GiftMelodyAdapter(headerData, itemData, clickObserver, lastItemSetObserver, true,
                R.layout.track_small_item, new String[]{
                context.getString(R.string.add_payment_per_day),
                context.getString(R.string.add_payment_per_month)
        });
    }

    public void setFirstItemAsHeader(boolean firstItemAsHeader) {
        melodyAdapter.setFirstItemAsHeader(firstItemAsHeader);
    }

    /**
     * Each data mutation refreshes the whole adapter with notifyDataSetChanged.
     */
    @Override
    public void addData(MelodyData data) {
        melodyAdapter.addMelodyData(data);
        melodyAdapter.notifyDataSetChanged();
    }

    /**
     * friend must not be null; only its phone number is passed to the adapter.
     */
    public void setFriendsPhone(DisplayNamePhone friend) {
        melodyAdapter.setPhone(friend.getPhone());

    }

    @Override
    public void addData(List<MelodyData> dataSet) {
        melodyAdapter.addMelodyDatas(dataSet);
        melodyAdapter.notifyDataSetChanged();
    }

    public GiftMelodyAdapter getMelodyAdapter() {
        return melodyAdapter;
    }

    @Override
    public void setData(List<MelodyData> dataSet) {
        melodyAdapter.setMelodyDatas(dataSet);
        melodyAdapter.notifyDataSetChanged();
    }

    /**
     * The column count comes from GridLayoutUtils for this context, and the adapter's span lookup
     * decides how many columns each position spans.
     */
    @Override
    public void setView(RecyclerView rv) {
        rv.setHasFixedSize(true);
        GridLayoutManager layoutManager = new GridLayoutManager(context, GridLayoutUtils.calculateNoOfColumns(context));
        rv.setLayoutManager(layoutManager);
        rv.setAdapter(melodyAdapter);
        layoutManager.setSpanSizeLookup(melodyAdapter.getSpanSizeLookup(context));
    }

    /**
     * Changes the melody's state first, then syncs so that its row is redrawn.
     */
    public void startPlaying(MelodyData melodyData) {
        melodyData.startPlaying();
        melodyAdapter.sync(melodyData);
    }

    public void stopPlaying(MelodyData melodyData) {
        melodyData.stop();
        melodyAdapter.sync(melodyData);
    }

    public void setItemClickObserver(Observer<Pair<MelodyData, ButtonId>> observer) {
        externalObserver = observer;
    }


    @Override
    public boolean hasData() {
        return melodyAdapter.hasData();
    }

    @Override
    public List<MelodyData> getData() {
        return melodyAdapter.getItems();
    }

    /**
     * Also resets the phone set by setFriendsPhone.
     */
    public void clear() {
        melodyAdapter.clear();
        melodyAdapter.setPhone(null);
    }

    public void notifyDataSetChanged() {
        melodyAdapter.notifyDataSetChanged();
    }
}
