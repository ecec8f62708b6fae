/*
 * Tints an ImageView by multiplying it with a precomputed color per frame, driven by a
 * FrameAnimation at linear timing. getColors builds the ramp. It starts at the given white and
 * moves toward a blend that itself eases from colorA to colorB. Frames are dropped until setView
 * supplies the view.
 */
package ru.galvarix.ui.view.melody.animation;

import android.graphics.PorterDuff;
import android.support.v4.graphics.ColorUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

public class ColorFilterAnimation {
    private int[] colors;
    private ImageView image;
    private FrameAnimation frameAnimation;

    public ColorFilterAnimation(int[] colors, long duration) {
        this.colors = colors;
        int steps = colors.length - 1;
        frameAnimation = new FrameAnimation(steps, duration) {
            @Override
            public void animate(int frame) {
                if (image != null) {
                    // Under MULTIPLY an opaque white filter leaves pixels unchanged, so the first
                    // frame shows the image untinted.
                    image.setColorFilter(colors[frame], PorterDuff.Mode.MULTIPLY);
                }
            }
        };
        frameAnimation.setInterpolator(new LinearInterpolator());
    }

    public static ColorFilterAnimation getColorFilterAnimation(int white, int colorA, int colorB, int steps, long duration) {
        int[] colors = getColors(white, colorA, colorB, steps);
        return new ColorFilterAnimation(colors, duration);
    }

    public static int[] getColors(int white, int colorA, int colorB, int steps) {
        float d = 1f / steps;
        int[] result = new int[steps];
        int colorBlend;
        int whiteBlend;
        float a;
        for (int i = 0; i < steps; i++) {
            float progress = d * i;
            // Here a rises from 0 to 1 along an S-curve that lags progress because of the
            // exponent. At steps 100 and i 50, progress is 0.5 and 0.5^1.7 is about 0.308. The
            // cosine of π·0.308 is about 0.569, so a is about 0.216. The color is then 21.6% of
            // the way from colorA to colorB, mixed half and half with white. Since i stops at
            // steps - 1, the last entry stays slightly short of the full blend.
            a = 0.5f - 0.5f * (float) Math.cos(Math.PI * Math.pow(progress, 1.7f));
            colorBlend = ColorUtils.blendARGB(colorA, colorB, a);
            whiteBlend = ColorUtils.blendARGB(white, colorBlend, progress);
            result[i] = whiteBlend;
        }
        return result;
    }

    public void start() {
        frameAnimation.start();
    }

    public void reverse() {
        frameAnimation.reverse();
    }

    public void setView(ImageView image) {
        this.image = image;
    }

    public void end() {
        frameAnimation.end();
    }

    public void reset(){
        frameAnimation.reset();
    }
}
