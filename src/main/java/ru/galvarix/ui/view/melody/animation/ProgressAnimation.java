/*
 * Wraps a ValueAnimator that runs a float from 0 to 1 and hands each interpolated value to the
 * subclass's animate method, which maps it onto a view property. The remaining methods forward to
 * the animator, so listeners, repeat counts, delays and seeking follow ValueAnimator's rules.
 * getAnimator exposes it for direct control.
 */
package ru.galvarix.ui.view.melody.animation;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.animation.Interpolator;

public abstract class ProgressAnimation {
    private ValueAnimator animator;

    private ValueAnimator.AnimatorUpdateListener updateListener = new ValueAnimator.AnimatorUpdateListener() {
        private ValueAnimator animator;

        @Override
        public void onAnimationUpdate(ValueAnimator valueAnimator) {
            // The value is already shaped by the interpolator: a DecelerateInterpolator reports
            // 0.75 at half the duration.
            animate((float) valueAnimator.getAnimatedValue());
        }
    };

    public ProgressAnimation() {
        // No duration is set here, so ValueAnimator's default of 300 ms applies until setDuration
        // is called.
        this.animator = ValueAnimator.ofFloat(0f, 1f);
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

    public void addListener(Animator.AnimatorListener listener) {
        animator.addListener(listener);
    }

    public void end() {
        animator.end();
    }

    public void setDuration(long duration) {
        this.animator.setDuration(duration);
    }

    public boolean isRunning() {
        return animator.isRunning();
    }

    /**
     * pause holds the current value; a later start runs again from 0, which SongProgressAnimation
     * then seeks.
     */
    public void pause() {
        animator.pause();
    }

    public void setRepeatCount(int count) {
        animator.setRepeatCount(count);
    }

    public int getRepeatCount() {
        return animator.getRepeatCount();
    }

    public void setDelay(long delay) {
        animator.setStartDelay(delay);
    }

    public boolean isStarted() {
        return animator.isStarted();
    }

    public void setCurrentPlayTime(long currentPlayTime) {
        animator.setCurrentPlayTime(currentPlayTime);
    }

    public ValueAnimator getAnimator() {
        return animator;
    }

    /**
     * Seeking to 0 triggers an update, so animate runs with the interpolated value for time 0.
     */
    public void reset(){
        animator.setCurrentPlayTime(0);
    }

    abstract void animate(float progress);
}
