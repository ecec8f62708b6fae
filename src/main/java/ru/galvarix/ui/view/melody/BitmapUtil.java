/*
 * Blurs a bitmap with the RenderScript blur intrinsic: the source is copied into a mutable
 * ARGB_8888 bitmap, loaded into an input allocation, blurred into an output allocation of the same
 * type and copied back into the copy.
 */
package ru.galvarix.ui.view.melody;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

/**
 * Bitmap helpers for the tone covers.
 */
public class BitmapUtil {

    /**
     * Returns a blurred copy of the bitmap; radius in pixels, 1 to 25.
     */
    public static Bitmap blurRenderScript(Context context, Bitmap source, int radius) {
        // The source is left unchanged; the copy must be mutable so that output.copyTo can write
        // into it, and ARGB_8888 matches the U8_4 element the blur uses.
        Bitmap bitmap = source.copy(Bitmap.Config.ARGB_8888, true);
        RenderScript renderScript = RenderScript.create(context);
        Allocation input = Allocation.createFromBitmap(renderScript, bitmap);
        Allocation output = Allocation.createTyped(renderScript, input.getType());
        ScriptIntrinsicBlur blur = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
        // A radius outside 1 to 25 makes setRadius throw.
        blur.setRadius(radius);
        blur.setInput(input);
        blur.forEach(output);
        output.copyTo(bitmap);
        // Destroying the context releases its allocations and script; the blurred pixels are
        // already in the copied bitmap.
        renderScript.destroy();
        return bitmap;
    }
}
