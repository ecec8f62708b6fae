/*
 * Makes a Glide bitmap transformation that crops a horizontally centred strip of the source at the
 * target's aspect ratio, blurs it and tints it with a fixed colour. transform sizes the crop from
 * the source height, takes a bitmap of that size from the pool, and draws the blurred source into
 * it through a multiplying colour filter. The result is as tall as the source, not outHeight.
 */
package ru.galvarix.ui.view.melody;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

public class BlurColorOverlayTransformation extends BitmapTransformation {
    private final Context context;
    private final int overlayColor;

    public BlurColorOverlayTransformation(Context context, int overlayColor) {
        super(context);
        this.context = context;
        this.overlayColor = overlayColor;
    }

    @Override
    public String getId() {
        return "blurColorTransformation3";
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        // The crop keeps the full source height and takes its width from the target ratio: for a
        // 400x200 target and a 1000x300 source, ratio 2.0 gives cropWidth 600 and x 200.
        float aspectRatio = (float) outWidth / outHeight;
        int cropWidth = Math.round(toTransform.getHeight() * aspectRatio);
        int cropHeight = toTransform.getHeight();

        int x = (toTransform.getWidth() - cropWidth) / 2;
        int y = 0;

        Rect srcRect = new Rect(x, y, x + cropWidth, y + toTransform.getHeight());
        Rect dstRect = new Rect(0, 0, cropWidth, cropHeight);
        int recycledWidth = cropWidth;
        int recycledHeight = cropHeight;

        // Reuses a pooled bitmap of the crop size when Glide has one and allocates otherwise.
        Bitmap recycled = pool.get(recycledWidth, recycledHeight, Bitmap.Config.ARGB_8888);
        if (recycled == null)
            recycled = Bitmap.createBitmap(recycledWidth, recycledHeight, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(recycled);
        Paint paint = new Paint();
        // MULTIPLY scales each channel by overlayColor's, so a white overlay leaves the colours as
        // they are and darker colours darken the image.
        paint.setColorFilter(new PorterDuffColorFilter(overlayColor, PorterDuff.Mode.MULTIPLY));
        // The whole source is blurred, and only then is srcRect cut from the blurred copy.
        Bitmap b = BitmapUtil.blurRenderScript(context, toTransform, 13);
        canvas.drawBitmap(b, srcRect, dstRect, paint);
        return recycled;
    }
}
