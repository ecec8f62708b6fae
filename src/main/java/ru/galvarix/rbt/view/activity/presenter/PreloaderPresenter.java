/*
 * Switches a ViewGroup between a preloader view and a content view: the preloader while data is
 * pending, the content once onDataReceived is called. init resets to the pending state. Both init
 * and onDataReceived touch the views, so setView must run first.
 */
package ru.galvarix.rbt.view.activity.presenter;

import android.support.annotation.IdRes;
import android.view.View;
import android.view.ViewGroup;

import java.util.concurrent.atomic.AtomicBoolean;

public class PreloaderPresenter implements Presenter<ViewGroup> {
    private AtomicBoolean dataReceived = new AtomicBoolean(false);
    private final int preloaderId;
    private final int contentId;

    private View preloader;
    private View content;

    public PreloaderPresenter(@IdRes int preloaderId, @IdRes int contentId) {
        this.preloaderId = preloaderId;
        this.contentId = contentId;
    }


    public void init() {
        dataReceived.set(false);
        syncViewsWithState();
    }

    public void onDataReceived() {
        dataReceived.set(true);
        syncViewsWithState();
    }

    private void showPreloader(boolean show) {
        setVisible(content, !show);
        setVisible(preloader, show);
    }

    /**
     * A view that is INVISIBLE counts as not visible, so asking to hide it leaves it INVISIBLE
     * rather than GONE. Visibility is written only when it needs to change.
     */
    private static void setVisible(View v, boolean visible) {
        boolean isVisible = v.getVisibility() == View.VISIBLE;
        if (isVisible != visible) {
            v.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private void syncViewsWithState() {
        boolean preloadNeeded = !dataReceived.get();
        showPreloader(preloadNeeded);
    }

    @Override
    public void setView(ViewGroup view) {
        // Finds both views by the ids given to the constructor and shows whichever matches the
        // current flag.
        preloader = view.findViewById(preloaderId);
        content = view.findViewById(contentId);
        syncViewsWithState();
    }
}
