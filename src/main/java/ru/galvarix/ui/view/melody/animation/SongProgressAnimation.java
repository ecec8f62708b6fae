/*
 * Drives a SongProgressView's fill from 0 to 1 over the track's duration through a
 * ProgressAnimation, starting from a given play position. One outside listener is stored, and
 * localListener forwards the animation's end event to it. MelodyController uses that forwarding to
 * stop when the track finishes.
 */
package ru.galvarix.ui.view.melody.animation;

import android.animation.Animator;
import android.view.animation.Interpolator;

public class SongProgressAnimation {
    private boolean settingDuration = false;
    private Animator.AnimatorListener listener;

    private Animator.AnimatorListener localListener = new AnimationEndListener() {
        @Override
        void onEnd(Animator animator) {
            // The stored listener is called without a check, so addAnimatorListener must run
            // before the animation can end; MelodyController does this in its constructor.
            listener.onAnimationEnd(animator);
        }
    };

    private SongProgressView progressView;
    private ProgressAnimation progressAnimation;

    public SongProgressAnimation() {
        progressAnimation = new ProgressAnimation() {
            @Override
            void animate(float progress) {
                if (progressView != null) {
                    progressView.setProgress(progress);
                }
            }
        };
        progressAnimation.addListener(localListener);
    }

    public void setDuration(long duration) {
        progressAnimation.setDuration(duration);
    }

    /**
     * start runs from 0, then seeking to playHead, in the same milliseconds as the duration, jumps
     * to the position: 30000 of 120000 shows 0.25 with a linear interpolator.
     */
    public void start(long playHead) {
        progressAnimation.start();
        progressAnimation.setCurrentPlayTime(playHead);
    }

    /**
     * Sets the view to 0 without touching the animator, so a paused animator keeps its position;
     * progressView must already be set.
     */
    public void reset(){
        progressView.setProgress(0f);
    }

    /**
     * Only one listener is held; a second call replaces the first.
     */
    public void addAnimatorListener(Animator.AnimatorListener listener) {
        this.listener = listener;
    }

    public void pause(){
        progressAnimation.pause();
    }

    public void end(){
        progressAnimation.end();
    }

    public void setView(SongProgressView progressView) {
        this.progressView = progressView;
    }

    public void setInterpolator(Interpolator interpolator){
        progressAnimation.setInterpolator(interpolator);
    }

    public boolean isRunning(){
        return progressAnimation.isRunning();
    }
}
