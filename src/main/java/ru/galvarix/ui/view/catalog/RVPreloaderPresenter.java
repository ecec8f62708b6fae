/*
 * Switches a container between a preloader, a list and a no-content view around a wrapped list
 * presenter. Until setItems first runs only the preloader shows; after that the list shows if the
 * presenter has data and the no-content view if not. setView has to run before setItems or the
 * state setters, since they use the views it looks up.
 */
package ru.galvarix.ui.view.catalog;

import android.support.annotation.IdRes;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import ru.galvarix.rbt.view.activity.presenter.ListPresenter;
import ru.galvarix.rbt.view.activity.presenter.Presenter;

public class RVPreloaderPresenter<A> implements Presenter<ViewGroup> {

    private ListPresenter<A, RecyclerView> presenter;
    private RecyclerView rv;
    private View preloader;
    private View noContent;
    /**
     * Set by the first setItems and never cleared, so a later setView restores the list or
     * no-content state.
     */
    private boolean receivedResult = false;
    private int rvId;
    private int preloaderId;
    private int noContentId;
    private ViewGroup viewGroup;

    public RVPreloaderPresenter(ListPresenter<A, RecyclerView> presenter,
                                @IdRes int rvId, @IdRes int preloaderId,
                                @IdRes int noContentId) {
        this.presenter = presenter;
        this.rvId = rvId;
        this.preloaderId = preloaderId;
        this.noContentId = noContentId;
    }

    public void setItems(List<A> data) {
        this.presenter.setData(data);
        if (!receivedResult) {
            receivedResult = true;
        }
        syncViewsWithData(receivedResult, presenter.hasData());
    }

    @Override
    public void setView(ViewGroup viewGroup) {
        this.viewGroup = viewGroup;
        rv = (RecyclerView) viewGroup.findViewById(rvId);
        preloader = viewGroup.findViewById(preloaderId);
        noContent = viewGroup.findViewById(noContentId);
        presenter.setView(rv);
        syncViewsWithData(receivedResult, presenter.hasData());
    }

    private void syncViewsWithData(boolean receivedResult, boolean hasData) {
        rv.setVisibility(receivedResult && hasData ? View.VISIBLE : View.GONE);
        noContent.setVisibility(receivedResult && !hasData ? View.VISIBLE : View.GONE);
        preloader.setVisibility(!receivedResult ? View.VISIBLE : View.GONE);
    }

    public void show(boolean show) {
        // Hides or shows the whole container, leaving the inner views as they are.
        viewGroup.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Changes the views without touching receivedResult, so the next setItems or setView
     * recomputes visibility from the data.
     */
    public void setPreloadState() {
        rv.setVisibility(View.GONE);
        noContent.setVisibility(View.GONE);
        preloader.setVisibility(View.VISIBLE);
    }

    public void setNoContentState() {
        rv.setVisibility(View.GONE);
        noContent.setVisibility(View.VISIBLE);
        preloader.setVisibility(View.GONE);
    }

    public List<A> getItems() {
        return presenter.getData();
    }
}
