/*
 * Sets up a grid of songs whose items carry a cover, artist, title and add, favourite and gift
 * buttons. Click events are offered as pairs of integers through an RxJava subject. Each holder
 * finds and caches its item's views when it is created.
 */
package ru.galvarix.ui.adapters;

import android.os.Handler;
import android.support.v4.util.Pair;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import ru.galvarix.domain.data.Song;
import ru.galvarix.rbt.R;
import ru.galvarix.ui.view.SongView;

import rx.Observable;
import rx.subjects.PublishSubject;

public class SongGridAdapter extends RecyclerView.Adapter<SongGridAdapter.ViewHolder> {

    private List<Song> mSong;
    private SongView lastSongHolder;
    private Handler mProgressHandler;
    /**
     * Callers get this subject only through getPositionClicks, which wraps it with asObservable so
     * they cannot push values into it.
     */
    private final PublishSubject<Pair<Integer, Integer>> onClickSubject = PublishSubject.create();
    private int activePosition = 0;

    public SongGridAdapter(List<Song> songList) {
        this.mSong = songList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.
                from(parent.getContext()).
                inflate(R.layout.grid_songs_item, parent, false);

        return new ViewHolder(itemView);
    }


    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
    }

    @Override
    public long getItemId(int position) {
        // An item's id is simply its position.
        return position;
    }

    public Observable<Pair<Integer, Integer>> getPositionClicks(){
        return onClickSubject.asObservable();
    }


    @Override
    public int getItemCount() {
        // There is no null check, so the list given to the constructor must be non-null.
        return mSong.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        ImageView mAddButton;
        ImageView mFavButton;
        ImageView mGiftButton;
        TextView mArtist;
        TextView mSongName;
        SongView mCover;

        ViewHolder(View v) {
            super(v);
            // A non-recyclable holder is not reused for other positions, so each one keeps its own
            // views and their state for as long as it lives.
            setIsRecyclable(false);
            mAddButton = (ImageView) v.findViewById(R.id.song_add_button);
            mFavButton = (ImageView) v.findViewById(R.id.song_fav_button);
            mGiftButton = (ImageView) v.findViewById(R.id.song_gift_button);
            mArtist = (TextView) v.findViewById(R.id.grid_artist);
            mSongName = (TextView) v.findViewById(R.id.grid_song_name);
            mCover = (SongView) v.findViewById(R.id.grid_cover);
        }
    }
}
