/*
 * Adapter for Animator.AnimatorListener: the start, cancel and repeat callbacks are empty and the
 * end callback forwards to onEnd.
 */
package ru.galvarix.ui.view.melody.animation;

import android.animation.Animator;

/**
 * Animator listener that only reacts to the end of the animation.
 */
public abstract class AnimationEndListener implements Animator.AnimatorListener {

    /**
     * Package-private, so only subclasses in this package can implement it; it also runs after a
     * cancel, since Animator calls onAnimationEnd after onAnimationCancel.
     */
    abstract void onEnd(Animator animator);

    @Override
    public void onAnimationStart(Animator animator) {
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        onEnd(animator);
    }

    @Override
    public void onAnimationCancel(Animator animator) {
    }

    @Override
    public void onAnimationRepeat(Animator animator) {
    }
}
