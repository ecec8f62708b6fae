/*
 * Holds an optional Path and limits the image drawing to it. The field keeps the caller's Path
 * object itself, so changes the caller makes to it show on the next draw.
 */
package ru.galvarix.ui.view.melody.animation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image view drawn only inside a clip path (the growing circle of ClipPathAnimation); no path
 * draws the whole image.
 */
public class ClipImageView extends ImageView {
    private Path clipPath;

    public ClipImageView(Context context) {
        super(context);
    }

    public ClipImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setClipPath(Path clipPath) {
        this.clipPath = clipPath;
        // Requests a redraw with the new path; later changes to the same Path object need another
        // setClipPath or invalidate to become visible.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (clipPath != null) {
            // save and restore keep the clip from reaching drawing that follows on the same
            // canvas.
            canvas.save();
            canvas.clipPath(clipPath);
            super.onDraw(canvas);
            canvas.restore();
        } else {
            super.onDraw(canvas);
        }
    }
}
