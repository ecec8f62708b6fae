/*
 * Makes a view breathe by cycling its alpha on a cosine between 1 and 1 − pulsePower, repeating
 * indefinitely after a start delay. A ProgressAnimation drives the cycle, and a listener counts in
 * repeats each time its onEnd runs. stopRepeating sets the repeat count to that number so the
 * animator stops looping, while end stops it outright.
 */
package ru.galvarix.ui.view.melody.animation;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.LinearInterpolator;

public class PulseAnimation {
    private ProgressAnimation pulseAnimation;
    private View view;
    private float pulsePower;
    private float pulseFloor;
    private int repeats = 0;
    private Animator.AnimatorListener pulseListener = new AnimationEndListener() {
        @Override
        void onEnd(Animator animator) {
            repeats++;
        }
    };

    public PulseAnimation(long duration, long delay, float pulsePower) {
        pulseAnimation = new ProgressAnimation() {
            @Override
            void animate(float progress) {
                if (view != null) {
                    // With pulsePower 0.3 the floor is 0.7. Progress 0 gives pulse 1 and alpha
                    // 1.0, progress 0.5 gives pulse 0 and alpha 0.7, and progress 1 is back at
                    // 1.0, so each cycle starts and ends fully opaque.
                    view.setAlpha(pulseFloor + pulse(progress) * PulseAnimation.this.pulsePower);
                }
            }
        };
        pulseAnimation.setDuration(duration);
        pulseAnimation.setDelay(delay);
        pulseAnimation.setInterpolator(new LinearInterpolator());
        pulseAnimation.addListener(pulseListener);
        this.pulsePower = pulsePower;
        this.pulseFloor = 1f - pulsePower;
    }

    /**
     * Clears the counter and restores infinite repeats. An animator that has already started keeps
     * its current cycle instead of restarting.
     */
    public void start() {
        repeats = 0;
        pulseAnimation.setRepeatCount(ValueAnimator.INFINITE);
        if (!pulseAnimation.isStarted()) {
            pulseAnimation.start();
        }
    }

    public void stopRepeating() {
        if (pulseAnimation.isStarted()) {
            pulseAnimation.setRepeatCount(repeats);
        }
    }

    public void end() {
        if (pulseAnimation.isStarted()) {
            pulseAnimation.end();
        }
    }

    public void setView(View view) {
        this.view = view;
    }

    private float pulse(float x) {
        return 1f / 2f + (float) (1f / 2f * Math.cos(2 * Math.PI * x));
    }
}
