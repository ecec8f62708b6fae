/*
 * Coordinates the cover transformation (clip, tint and shadow), a pulsing progress view, the
 * progress bar and the timer for three states: playing, loading and stopped. getMelodyController
 * builds every animation from MelodyControllerData, and setView binds them to children of the
 * layout. sync chooses the state from MelodyData. Loading runs or snaps the transformation
 * forward, stopping plays or snaps it back, and playing reuses the loading step before seeking
 * progress and timer. When the progress animation ends, the controller stops itself.
 */
package ru.galvarix.ui.view.melody.animation;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.List;

import ru.galvarix.rbt.R;
import ru.galvarix.ui.view.melody.MelodyData;

public class MelodyController {
    private SongProgressAnimation progressViewAnimation;
    private SongTimerAnimation timerAnimation;
    private ClipPathAnimation clipPathAnimation;
    private ColorFilterAnimation colorFilterAnimation;
    private ShadowAnimation shadowAnimation;
    private PulseAnimation pulseAnimation;
    private String loading;
    private Drawable artPlaceholder;

    /**
     * Fires when the song progress animation ends, so reaching the end of the track returns the UI
     * to the stopped state with the reverse transformation.
     */
    private Animator.AnimatorListener progressAnimationListener = new AnimationEndListener() {
        @Override
        void onEnd(Animator animator) {
            stop(false);
        }
    };

    private TextView timeText;
    private SongProgressView progressView;
    private View playImage;
    private View stopImage;
    private ClipImageView art;
    private View shadowRound;
    private View shadowSquare;

    public MelodyController(SongProgressAnimation progressViewAnimation,
                            SongTimerAnimation timerAnimation,
                            ClipPathAnimation clipPathAnimation,
                            ColorFilterAnimation colorFilterAnimation,
                            ShadowAnimation shadowAnimation,
                            PulseAnimation pulseAnimation,
                            String loading,
                            Drawable artPlaceholder) {
        this.progressViewAnimation = progressViewAnimation;
        this.progressViewAnimation.addAnimatorListener(progressAnimationListener);
        this.timerAnimation = timerAnimation;
        this.clipPathAnimation = clipPathAnimation;
        this.colorFilterAnimation = colorFilterAnimation;
        this.shadowAnimation = shadowAnimation;
        this.pulseAnimation = pulseAnimation;
        this.loading = loading;
        this.artPlaceholder = artPlaceholder;
    }

    /**
     * With skipAnimation the clip, tint and shadow jump straight to their final state; otherwise
     * they run forward. In both cases the bar is cleared, the loading text replaces the timer, the
     * pulse begins and the stop button shows.
     */
    private void startLoading(boolean skipAnimation) {
        if (skipAnimation) {
            clipPathAnimation.end();
            colorFilterAnimation.end();
            shadowAnimation.end();
        } else {
            clipPathAnimation.start();
            colorFilterAnimation.start();
            shadowAnimation.start();
        }
        // SongProgressAnimation.reset uses its view without a null check, so setView must run
        // before any state change.
        progressViewAnimation.reset();
        if (timeText != null) {
            timeText.setText(loading);
        }
        pulseAnimation.start();
        switchButtons(true);
    }

    public void stop(boolean skipAnimation) {
        // Pausing rather than ending keeps stop from firing the end listener that itself calls
        // stop.
        progressViewAnimation.pause();
        timerAnimation.end();
        pulseAnimation.end();
        // With skipAnimation the transformations are seeked to their start at once; otherwise they
        // play backward from wherever they are.
        if (skipAnimation) {
            clipPathAnimation.reset();
            colorFilterAnimation.reset();
            shadowAnimation.reset();
        } else {
            clipPathAnimation.reverse();
            colorFilterAnimation.reverse();
            shadowAnimation.reverse();

        }
        switchButtons(false);
    }

    /**
     * true shows the timer text and stop button; false shows only the play button.
     */
    private void switchButtons(boolean active) {
        if (active) {
            setViewVisibility(timeText, View.VISIBLE);
            setViewVisibility(playImage, View.GONE);
            setViewVisibility(stopImage, View.VISIBLE);
        } else {
            setViewVisibility(timeText, View.GONE);
            setViewVisibility(playImage, View.VISIBLE);
            setViewVisibility(stopImage, View.GONE);
        }
    }

    /**
     * Null views are skipped, and visibility is written only when it actually changes.
     */
    private void setViewVisibility(View view, int visibility) {
        if (view != null && view.getVisibility() != visibility) {
            view.setVisibility(visibility);
        }
    }

    /**
     * The placeholder shows at once while Glide loads the url into art. art is set by setView,
     * which must run first.
     */
    public void loadImage(Context context, String url) {
        art.setImageDrawable(artPlaceholder);
        Glide.with(context).load(url)
                .placeholder(artPlaceholder)
                .into(art);
    }

    /**
     * Same as the string overload, but for an int model, which Glide loads as a resource id.
     */
    public void loadImage(Context context, int url) {
        art.setImageDrawable(artPlaceholder);
        Glide.with(context).load(url)
                .placeholder(artPlaceholder)
                .into(art);
    }

    /**
     * startLoading(true) snaps the cover to its transformed state and starts the pulse. A playHead
     * above 0 ends the pulse at once, while at 0 its repeat count is capped instead. Each
     * animation is then paused, given the track duration and started at playHead. For example,
     * duration 200000 and playHead 50000 show a quarter of the bar under the linear interpolator.
     */
    public void startPlaying(long playHead, long duration) {
        startLoading(true);
        if (playHead > 0) {
            pulseAnimation.end();
        } else {
            pulseAnimation.stopRepeating();
        }
        progressViewAnimation.pause();
        progressViewAnimation.setDuration(duration);
        progressViewAnimation.start(playHead);
        timerAnimation.pause();
        timerAnimation.setDuration(duration);
        timerAnimation.start(playHead);
    }

    /**
     * Looks up fixed child ids and hands each view to its animation. Clip and tint share art, and
     * the progress view carries both the fill and the pulse alpha.
     */
    public void setView(View content) {
        timeText = (TextView) content.findViewById(R.id.overlay_text);
        progressView = (SongProgressView) content.findViewById(R.id.progress);
        playImage = content.findViewById(R.id.play_image);
        stopImage = content.findViewById(R.id.stop_image);
        art = (ClipImageView) content.findViewById(R.id.art);
        shadowRound = content.findViewById(R.id.shadow_round);
        shadowSquare = content.findViewById(R.id.shadow_square);
        progressViewAnimation.setView(progressView);
        timerAnimation.setView(timeText);
        clipPathAnimation.setView(art);
        colorFilterAnimation.setView(art);
        shadowAnimation.setViews(shadowRound, shadowSquare);
        pulseAnimation.setView(progressView);
    }

    /**
     * The color ramp gets paths.size() entries so tint and clip cover matching frame ranges. Clip,
     * tint and shadow run for transformationDuration, and the pulse uses it as its start delay, so
     * its first cycle begins once the transformation time has passed.
     */
    public static MelodyController getMelodyController(MelodyControllerData mcd) {
        SongProgressAnimation progressViewAnimation = new SongProgressAnimation();
        progressViewAnimation.setInterpolator(new LinearInterpolator());
        SongTimerAnimation timerAnimation = new SongTimerAnimation();
        List<Path> paths = mcd.getPaths();
        long transformationDuration = mcd.getTransformationDuration();
        long pulseDuration = mcd.getPulseDuration();
        float pulsePower = mcd.getPulsePower();
        ClipPathAnimation clipPathAnimation = new ClipPathAnimation(paths, transformationDuration);
        ColorFilterAnimation colorFilterAnimation = ColorFilterAnimation.getColorFilterAnimation(mcd.getStartColor(), mcd.getAccentColor(), mcd.getEndColor(), paths.size(), transformationDuration);
        ShadowAnimation shadowAnimation = new ShadowAnimation();
        shadowAnimation.setDuration(transformationDuration);
        PulseAnimation pulseAnimation = new PulseAnimation(pulseDuration, transformationDuration, pulsePower);
        return new MelodyController(progressViewAnimation, timerAnimation, clipPathAnimation, colorFilterAnimation, shadowAnimation, pulseAnimation, mcd.getLoading(), mcd.getArtPlaceholder());
    }

    /**
     * Playing takes priority over loading, and anything else counts as stopped. skipAnimation has
     * no effect while playing, which always snaps the transformation.
     */
    public void sync(MelodyData melodyData, boolean skipAnimation) {
        if (melodyData.isPlaying()) {
            startPlaying(melodyData.getPlayHead(), melodyData.getDuration());
        } else if (melodyData.isLoading()) {
            startLoading(skipAnimation);
        } else {
            stop(skipAnimation);
        }
    }
}
