/*
 * Turns a ValueAnimator's integer output into discrete frames: each update passes the current int
 * to the subclass's animate method, which owners use as an index into precomputed data. The other
 * methods forward straight to the animator.
 */
package ru.galvarix.ui.view.melody.animation;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.animation.Interpolator;

public abstract class FrameAnimation {
    private ValueAnimator animator;

    private ValueAnimator.AnimatorUpdateListener updateListener = valueAnimator -> animate((int) valueAnimator.getAnimatedValue());

    public FrameAnimation(int steps, long duration) {
        // Frames run from 0 through steps - 1 inclusive; steps of 1 yields the single frame 0.
        this.animator = ValueAnimator.ofInt(0, steps - 1);
        this.animator.setDuration(duration);
        this.animator.addUpdateListener(updateListener);
    }

    public void setInterpolator(Interpolator interpolator) {
        animator.setInterpolator(interpolator);
    }

    public void start() {
        animator.start();
    }

    public void reverse() {
        animator.reverse();
    }

    public void addAnimatorListener(Animator.AnimatorListener listener) {
        animator.addListener(listener);
    }

    public void end() {
        animator.end();
    }

    public void reset(){
        // Seeking to time 0 fires an update, so animate receives frame 0 and the view jumps to its
        // first state without running.
        animator.setCurrentPlayTime(0);
    }

    public abstract void animate(int frame);
}
