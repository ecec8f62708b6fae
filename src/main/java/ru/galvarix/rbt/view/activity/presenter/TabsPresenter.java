/*
 * Builds a horizontal row of equal-width tabs from a list of TabData and slides the selected tab's
 * content and background upward while lowering the previously selected one. setView must run
 * first, because setTabData reads the row, width and tabs-per-width it stores. setTabData inflates
 * one tab per item, loads its image through Glide and records each tab's moving part in a map
 * keyed by item. Click listeners then animate through that map, track the selection in previousTab
 * and forward every clicked item to the observer.
 */
package ru.galvarix.rbt.view.activity.presenter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.RequestManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.galvarix.domain.data.TabData;
import ru.galvarix.rbt.R;

import rx.Observer;

public class TabsPresenter {
    private static final int DURATION = 200;

    private int imgId = R.id.tab_pic;
    private int textId = R.id.tab_text;

    private LinearLayout tabsRow;

    /**
     * Maps each item to its tab_moving view by equals/hashCode, so a duplicate item keeps only the
     * last tab's view.
     */
    private Map<TabData, View> moving = new HashMap<>();
    private TabData previousTab;
    private Interpolator interpolator = new DecelerateInterpolator();
    private int contentShift;
    private int bgShift;
    private Observer<TabData> tabInfoObserver;
    private int w;
    private int tabsPerWidth;


    public void setView(View root, int w, int contentShift, int bgShift, Observer<TabData> tabInfoObserver, int tabsPerWidth) {
        tabsRow = (LinearLayout) root.findViewById(R.id.tabs_row);
        this.contentShift = contentShift;
        this.bgShift = bgShift;
        this.w = w;
        this.tabInfoObserver = tabInfoObserver;
        this.tabsPerWidth = tabsPerWidth;
    }

    public void setTabData(RequestManager requestManager, List<TabData> items, LayoutInflater inflater, TabData active) {
            // Integer division: with w 1080 and tabsPerWidth 4, each tab is 270 wide. tabsPerWidth
            // must be non-zero.
            int tabWidth = w / tabsPerWidth;
            tabsRow.removeAllViews();
            moving.clear();
            for (TabData item : items) {
                View tab = inflater.inflate(R.layout.tab, null);
                TextView name = (TextView) tab.findViewById(textId);
                // The tab is inflated with no parent, so its XML layout params are not applied.
                // Here -1 is MATCH_PARENT for the height.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(tabWidth, -1);
                tab.setLayoutParams(params);
                name.setText(item.getName());
                ImageView pic = (ImageView) tab.findViewById(R.id.tab_pic);
                requestManager.load(item.getImgUrl())
                        .placeholder(R.mipmap.menu_item_popular)
                        .into(pic);
                setOnClickListener(tab.findViewById(R.id.tab_content), item);
                tabsRow.addView(tab);
                moving.put(item, tab.findViewById(R.id.tab_moving));
            }
            // A zero duration puts the active tab at its raised position at once. active must be
            // one of items, or the map lookup yields null.
            animateTab(active, -contentShift, -bgShift, 0);
            previousTab = active;
    }

    private void setOnClickListener(View tab, TabData item) {
        tab.setOnClickListener(v -> {
            // This is a reference comparison: clicking the tab that is already selected skips the
            // animation but still notifies the observer below.
            if (item != previousTab) {
                animateTab(item, -contentShift, -bgShift, DURATION);
                if (previousTab != null) {
                    animateTab(previousTab, 0, 0, DURATION);
                }
                previousTab = item;
            }
            tabInfoObserver.onNext(item);
        });
    }

    private void animateTab(TabData info, float yContent, float yBackground, int duration) {
        View view = moving.get(info);
        animateTab(view, yContent, yBackground, duration);
    }

    private void animateTab(View moving, float yContent, float yBackground, int duration) {
        View front = moving.findViewById(R.id.tab_content);
        View bg = moving.findViewById(R.id.tab_bg);
        // Negative translationY moves up, so content and background rise by their own shifts, and
        // 0 returns them to rest.
        front.animate()
                .translationY(yContent)
                .setInterpolator(interpolator)
                .setDuration(duration)
                .start();
        bg.animate()
                .translationY(yBackground)
                .setInterpolator(interpolator)
                .setDuration(duration)
                .start();
    }

}
