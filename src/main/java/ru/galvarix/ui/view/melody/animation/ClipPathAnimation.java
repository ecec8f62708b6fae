/*
 * Animates a ClipImageView's clip shape by stepping through a prepared list of Path objects, one
 * per frame. A FrameAnimation subclass uses the animator's integer frame as a list index and
 * pushes that path to the view. Frames are dropped until setView supplies the view. getCirclePaths
 * builds evenly spaced concentric circles for this, and start, reverse, end and reset drive the
 * shared animator.
 */
package ru.galvarix.ui.view.melody.animation;

import android.animation.Animator;
import android.graphics.Path;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import java.util.ArrayList;
import java.util.List;

public class ClipPathAnimation {
    private ClipImageView image;
    private List<Path> paths = new ArrayList<>();
    private long time;
    private FrameAnimation frameAnimation;
    private Interpolator decelerateInterpolator = new DecelerateInterpolator();

    public ClipPathAnimation(List<Path> paths, long duration) {
        this.paths = paths;
        // FrameAnimation runs frames 0 to steps - 1, so with 100 paths the indices used go from 0
        // to 98.
        int steps = paths.size() - 1;
        frameAnimation = new FrameAnimation(steps, duration) {
            @Override
            public void animate(int frame) {
                if (image != null) {
                    image.setClipPath(paths.get(frame));
                }
            }
        };
        // Decelerating timing makes the clip change quickly at first and settle slowly.
        frameAnimation.setInterpolator(decelerateInterpolator);
    }

    public static ClipPathAnimation getCircleClipPathAnimation(float x, float y, float minR, float maxR, int steps, long duration) {
        List<Path> paths = getCirclePaths(x, y, minR, maxR, steps);
        return new ClipPathAnimation(paths, duration);
    }

    public void start() {
        frameAnimation.start();
    }

    public void reverse() {
        frameAnimation.reverse();
    }

    public static List<Path> getCirclePaths(float x, float y, float minR, float maxR, int steps) {
        List<Path> result = new ArrayList<>();
        // Radii step linearly and maxR itself is never reached: minR 10, maxR 30 and steps 4 give
        // dR 5 and radii 10, 15, 20, 25. A maxR below minR makes dR negative, so the circles
        // shrink instead. A steps of 0 skips the loop and returns an empty list.
        float dR = (maxR - minR) / steps;
        for (int i = 0; i < steps; i++) {
            result.add(getCirclePath(x, y, i * dR + minR));
        }
        return result;
    }

    private static Path getCirclePath(float x, float y, float r) {
        Path path = new Path();
        path.addCircle(x, y, r, Path.Direction.CW);
        return path;
    }

    public void setView(ClipImageView view) {
        this.image = view;
    }

    public void addAnimatorListener(Animator.AnimatorListener clipPathListener) {
        frameAnimation.addAnimatorListener(clipPathListener);
    }

    public void end() {
        frameAnimation.end();
    }

    public void reset(){
        frameAnimation.reset();
    }
}
