/*
 * ImageView subclass with only the two constructors, one for code and one for XML inflation with
 * attributes; it adds no behaviour of its own.
 */
package ru.galvarix.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Cover image of a tone in the song grid.
 */
public class SongView extends ImageView {

    public SongView(Context context) {
        super(context);
    }

    public SongView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
