/*
 * Keeps the shown tab index and, after setView, the button and content views found by id. showTab
 * toggles visibility and selection, and notifyPressed passes the index to the observer. The
 * observer must be set before setView to receive the initial report. Before setView, showTab only
 * records the index, and setView then shows that tab.
 */
package ru.galvarix.ui.view;

import android.view.View;
import android.view.ViewGroup;

import rx.Observer;

/**
 * Tabs at the top of a screen: button i shows view i and hides the others. A click on a button and
 * the first display of the view report the tab index to the observer; showTab itself reports
 * nothing.
 */
public class TopTabsPresenter {
    private final int[] buttonIds;
    private final int[] viewIds;
    private int pressedIndex;
    private View[] buttons;
    private View[] views;
    private Observer<Integer> tabPressedObserver;

    public TopTabsPresenter(int[] buttonIds, int[] viewIds, int initialIndex) {
        this.buttonIds = buttonIds;
        this.viewIds = viewIds;
        this.pressedIndex = initialIndex;
    }

    public void setTabPressedObserver(Observer<Integer> tabPressedObserver) {
        this.tabPressedObserver = tabPressedObserver;
    }

    public void setView(ViewGroup root) {
        buttons = new View[buttonIds.length];
        views = new View[viewIds.length];
        // Loops over buttonIds, so viewIds needs at least as many entries or views[i] goes out of
        // bounds; an id not found leaves a null slot that later steps skip.
        for (int i = 0; i < buttonIds.length; i++) {
            // Copied into a final local so that each listener keeps its own index.
            final int index = i;
            buttons[i] = root.findViewById(buttonIds[i]);
            views[i] = root.findViewById(viewIds[i]);
            if (buttons[i] != null) {
                buttons[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A click shows and reports its tab even when that tab is already shown.
                        showTab(index, true);
                        notifyPressed();
                    }
                });
            }
        }
        // Shows and reports the initial tab once the views are bound.
        showTab(pressedIndex, true);
        notifyPressed();
    }

    /**
     * Shows the view of the tab; with updateButtons the tab's button becomes the selected one.
     */
    public void showTab(int index, boolean updateButtons) {
        pressedIndex = index;
        if (views == null) {
            return;
        }
        // Loops over views, so buttons past views.length are never updated; the bounds check
        // guards against fewer buttons than views.
        for (int i = 0; i < views.length; i++) {
            if (views[i] != null) {
                views[i].setVisibility(i == index ? View.VISIBLE : View.GONE);
            }
            // With updateButtons false the buttons keep their state: showTab(2, false) shows view
            // 2 while button 0 may still be selected.
            if (updateButtons && i < buttons.length && buttons[i] != null) {
                buttons[i].setSelected(i == index);
            }
        }
    }

    /**
     * Returns the tab index, not a view id.
     */
    public int getPressedId() {
        return pressedIndex;
    }

    private void notifyPressed() {
        if (tabPressedObserver != null) {
            tabPressedObserver.onNext(pressedIndex);
        }
    }
}
