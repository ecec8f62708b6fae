/*
 * Finds the art image view in the given layout and keeps it; the three state constants are
 * per-instance fields.
 */
package ru.galvarix.rbt.view.activity.presenter;

import android.view.ViewGroup;
import android.widget.ImageView;

import ru.galvarix.rbt.R;

public class TrackPresenter implements Presenter<ViewGroup> {
    private ImageView art;
    
    public final int STATE_IDLE = 0;
    public final int STATE_PLAYING = 1;
    public final int STATE_PAUSED = 2;
    
    @Override
    public void setView(ViewGroup viewGroup) {
        art = (ImageView) viewGroup.findViewById(R.id.art);
    }
}
