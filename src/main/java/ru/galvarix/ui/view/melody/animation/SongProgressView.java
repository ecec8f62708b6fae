/*
 * Draws a circular track-progress ring as two arcs. A green arc starts at the top (−90°) and
 * sweeps clockwise by the played fraction, and a white arc covers the rest of the circle. Each
 * constructor runs init, which reads the stroke width and colours and applies zero progress. Size
 * changes, or a size mismatch noticed in onDraw, rebuild the drawing rectangle, centre and radius.
 * setProgress recomputes the sweep angles and invalidates only a square around the chord between
 * the previous and new progress points, except at zero progress, where it repaints the whole view.
 */
package ru.galvarix.ui.view.melody.animation;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import ru.galvarix.rbt.R;

public class SongProgressView extends View {

    private final boolean debugInvalidation = false;

    private final double pi2 = Math.PI * 2;
    private Paint debugInvalidatePaing = new Paint(Color.BLUE);

    private Paint greenLine;
    private Paint whiteLine;

    private float whiteSweep;
    private float greenSweep;
    /**
     * Fixed start angle of the green arc; −90 degrees is the top of the circle in Canvas arc
     * coordinates, so progress grows clockwise from twelve o'clock.
     */
    private float greenStart = -90;
    private float whiteStart;
    private float progress;
    private float oldProgress;
    private float dProgress;
    private float border;

    /**
     * Current and previous progress converted to radians and shifted back a quarter turn; these
     * locate the two ends of the changed segment on the circle.
     */
    private double progress90;
    private double oldProgress90;

    private float left;
    private float right;
    private float top;
    private float bottom;
    private float cx;
    private float cy;
    private float r;

    private RectF rect;

    private float oldX;
    private float oldY;

    private float newX;
    private float newY;

    private int midX;
    private int midY;

    private float lineWidth;

    private int w;
    private int h;

    private int currentW;
    private int currentH;



    private float dX;
    private float dY;

    private int side;

    public SongProgressView(Context context) {
        super(context);
        init();
    }

    public SongProgressView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SongProgressView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SongProgressView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        initDimensions(w, h);
    }

    private void init() {

        lineWidth = getResources().getDimensionPixelSize(R.dimen.track_progress_width);

        int green = ContextCompat.getColor(getContext(), R.color.zg_green);
        int white = ContextCompat.getColor(getContext(), R.color.signal_white);

        greenLine = getLinePaint(green, lineWidth);
        whiteLine = getLinePaint(white, lineWidth);

        setProgress(0);

    }

    private void initDimensions(int w, int h) {
        this.w = w;
        this.h = h;
        // The stroke is centred on the oval, so insetting the rectangle by half the stroke width
        // keeps the whole line inside the view bounds.
        border = lineWidth / 2;
        left = border;
        right = w - border;
        top = border;
        bottom = h - border;
        rect = new RectF(left, top, right, bottom);
        // The centre uses integer division, and the radius is taken from the width minus the
        // border on both sides, matching the stroke centreline of rect horizontally.
        cx = w/2;
        cy = h/2;
        r = (w - (border * 2))/2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        currentW = getWidth();
        currentH = getHeight();

        // Re-derives the geometry whenever the real size differs from the last stored size, so
        // drawing never uses a stale rectangle.
        if(w != currentW || h != currentH) {
            initDimensions(currentW, currentH);
        }

        // Green is drawn first, then white; the white arc begins where green ends, so together
        // they span 360 degrees.
        canvas.drawArc(rect, greenStart, greenSweep, false, greenLine); 
        canvas.drawArc(rect, whiteStart, whiteSweep, false, whiteLine); 
    }

    public void setProgress(float progress) {
        this.progress = progress;
        // Progress is a fraction of a full turn: 0.25 gives greenSweep 90, whiteSweep 270 and
        // whiteStart 0, which is three o'clock.
        greenSweep = 360 * this.progress;
        whiteSweep = 360 - greenSweep;
        whiteStart = greenStart + greenSweep;
        dProgress = Math.abs(oldProgress - progress);

        // angles in radians, shifted so that zero progress points up
        progress90 = (double) (progress - 0.25F) * pi2;
        oldProgress90 = (double) (oldProgress - 0.25F) * pi2;

        // Points on the circle for the two progress values; at progress 0.25 the angle is 0, so
        // the point is (cx + r, cy).
        oldX = (float) (cx + r * Math.cos(progress90));
        oldY = (float) (cy + r * Math.sin(progress90));

        newX = (float) (cx + r * Math.cos(oldProgress90));
        newY = (float) (cy + r * Math.sin(oldProgress90));

        // The midpoint of the chord between the two points, rounded to pixels, is the centre of
        // the dirty square.
        midX = Math.round((newX + oldX)/2);
        midY = Math.round((newY + oldY)/2);

        dX = Math.abs(newX - oldX);
        dY = Math.abs(newY - oldY);

        // half-size of the square around the changed arc segment to redraw
        side = Math.round((dX > dY ? dX : dY)/2 + lineWidth);


        // Zero progress, as in the call from init, repaints everything so that a green arc of any
        // length is cleared. Otherwise only the square reaching side pixels from the chord
        // midpoint is invalidated. Padding by lineWidth covers the stroke edges, so when both
        // points coincide, side equals lineWidth.
        if(progress == 0) {
            invalidate();
        }
        else {
            invalidate(midX - side, midY - side, midX + side, midY + side);
        }

        // Stored so that the next call can size its dirty region from this position.
        oldProgress = progress;
    }

    /**
     * The stroke style draws only the arc outline at the given width, and anti-aliasing smooths
     * its curved edges.
     */
    private static Paint getLinePaint(int color, float width) {
        Paint paint = new Paint();
        paint.setStrokeWidth(width);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        paint.setAntiAlias(true);
        return paint;
    }
}
