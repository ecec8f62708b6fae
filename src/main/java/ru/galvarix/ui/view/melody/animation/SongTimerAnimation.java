/*
 * Shows elapsed song time as mm:ss text, driven by a linear ValueAnimator that runs from 0 to 1.
 * setDuration must run before start: it sets the animator's length and attaches the listener. The
 * listener turns the animated fraction into whole elapsed seconds of the stored duration and
 * updates the TextView only when the second changes. start can jump to an offset, while pause and
 * end simply forward to the animator.
 */
package ru.galvarix.ui.view.melody.animation;

import android.animation.ValueAnimator;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

public class SongTimerAnimation {

    /**
     * Holds the played fraction of the song, which the listener scales by duration.
     */
    private ValueAnimator timeAnimation = ValueAnimator.ofFloat(0, 1);
    private TextView textView;
    private long duration;
    private int secCurrent;
    private int secPassed;

    private ValueAnimator.AnimatorUpdateListener timeUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
        // The fraction times the duration in milliseconds, divided by 1000 and floored: 0.5 of a
        // 125000 ms song gives 62 seconds.
        secCurrent = (int)Math.floor((float) animation.getAnimatedValue() * duration / 1000);
            if(secCurrent != secPassed) {
                setTimerText(secCurrent);
                secPassed = secCurrent;
            }
        }
    };

    public SongTimerAnimation() {
        super();
    }

    /**
     * Starts the animator, seeks to playTime milliseconds and shows that offset at once; 65000
     * shows 01:05.
     */
    public void start(long playTime) {
        timeAnimation.start();
        timeAnimation.setCurrentPlayTime(playTime);
        setTimerText((int)Math.floor(playTime / 1000));
    }

    private void setTimerText(int sec) {
        // Text is written only while a view is set; updates before setView are dropped.
        if(textView != null) textView.setText(getTimerText(sec));
    }

    private static String getTimerText(int sec) {
        StringBuilder result = new StringBuilder();
        // 125 seconds gives minutes 2 and seconds 5, formatted as 02:05; minutes of 100 or more
        // print unpadded.
        int minutes = (int)Math.floor(sec/60);
        int seconds = sec - (minutes * 60);

        if(minutes == 0) result.append("00");
        else if(minutes < 10) {
            result.append("0");
            result.append(minutes);
        } else result.append(minutes);

        result.append(":");

        if(seconds == 0) result.append("00");
        else if(seconds < 10) {
            result.append("0");
            result.append(seconds);
        }
        else result.append(seconds);

        return result.toString();
    }

    public void end() {
        timeAnimation.end();
    }

    public void setView(TextView view) {
        textView = view;
    }

    public void setDuration(long duration) {
        // animator runs for the duration truncated to whole seconds
        int durationSec = (int)Math.floor(duration / 1000) * 1000;
        this.duration = duration;
        timeAnimation.setDuration(durationSec);
        timeAnimation.setInterpolator(new LinearInterpolator());
        timeAnimation.addUpdateListener(timeUpdateListener);
    }

    public void pause() {
        timeAnimation.pause();
    }
}
