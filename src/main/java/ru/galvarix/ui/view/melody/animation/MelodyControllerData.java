/*
 * Holds the values MelodyController needs, read once from resources: timings, pulse strength,
 * three tint colors, the loading text, the cover placeholder and the list of clip circles. The
 * constructor is private, so getMelodyControllerData is the only way to build one. Its
 * package-level getters feed MelodyController.getMelodyController.
 */
package ru.galvarix.ui.view.melody.animation;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Path;
import android.graphics.drawable.Drawable;

import java.util.List;

import ru.galvarix.rbt.R;
import ru.galvarix.ui.ResourcesUtils;

public class MelodyControllerData {
    private final long transformationDuration;
    private final long pulseDuration;
    private final float pulsePower;
    private final int startColor;
    private final int endColor;
    private final int accentColor;
    private final List<Path> paths;
    private final String loading;
    private final Drawable artPlaceholder;

    private MelodyControllerData(
            long transformationDuration,
            long pulseDuration,
            float pulsePower,
            int startColor,
            int endColor,
            int accentColor,
            List<Path> paths,
            String loading,
            Drawable artPlaceholder
    ) {
        this.transformationDuration = transformationDuration;
        this.pulseDuration = pulseDuration;
        this.pulsePower = pulsePower;
        this.startColor = startColor;
        this.endColor = endColor;
        this.accentColor = accentColor;
        this.paths = paths;
        this.loading = loading;
        this.artPlaceholder = artPlaceholder;
    }

    public static MelodyControllerData getMelodyControllerData(Resources resources, Activity activity, int side) {
        int border = resources.getDimensionPixelSize(R.dimen.track_border);
        // side / 2 is integer division before widening to float, so an odd side of 201 gives half
        // 100.
        float half = side / 2;
        // Half the side divided by sin(π/4) is half the diagonal, the radius of the circle through
        // the square's corners. A side of 200 gives maxR ≈ 141.42, and with border 10 minR is 90.
        float maxR = (side / 2) / (float) Math.sin(Math.PI / 4);
        float minR = half - border;
        // With these numbers dR is (90 − 141.42) / 100 ≈ −0.514, so the radii end at about 90.51.
        int steps = 100;
        // radii run from the square's circumscribed circle down to the inner circle
        List<Path> paths = ClipPathAnimation.getCirclePaths(half, half, maxR, minR, steps);
        int startColor = resources.getColor(R.color.zg_white);
        int endColor = resources.getColor(R.color.zg_green);
        int accentColor = resources.getColor(R.color.chartreuse);
        // Read as ints and widened to long by the constructor; ValueAnimator treats them as
        // milliseconds.
        int transformationDuration = resources.getInteger(R.integer.transformation_duration);
        int pulseDuration = resources.getInteger(R.integer.pulse_duration);
        // The integer resource is a percentage: 30 becomes 0.3, which PulseAnimation uses as the
        // alpha swing.
        float pulsePower = resources.getInteger(R.integer.pulse_power) / 100f;
        String loading = resources.getString(R.string.loading);
        Drawable artPlaceholder = ResourcesUtils.getDrawable(activity, R.mipmap.album_placeholder);
        return new MelodyControllerData(
                transformationDuration,
                pulseDuration,
                pulsePower,
                startColor,
                endColor,
                accentColor,
                paths,
                loading,
                artPlaceholder
        );
    }

    long getTransformationDuration() {
        return transformationDuration;
    }

    long getPulseDuration() {
        return pulseDuration;
    }

    float getPulsePower() {
        return pulsePower;
    }

    List<Path> getPaths() {
        return paths;
    }

    int getStartColor() {
        return startColor;
    }

    int getEndColor() {
        return endColor;
    }

    int getAccentColor() {
        return accentColor;
    }

    public String getLoading() {
        return loading;
    }

    Drawable getArtPlaceholder() {
        return artPlaceholder;
    }
}
