/*
 * Backs a melody list or grid. It keeps an ordered list of MelodyData and maps each position to a
 * header, normal item or footer view type, each with its own layout and controller data. A
 * bidirectional map between data and bound holders lets sync(data) redraw just the row showing
 * that melody without rebinding the list. Binding the footer row notifies lastItemSetObserver.
 * None of the list mutators call notify methods, so callers must notify the adapter after changing
 * data.
 */
package ru.galvarix.ui.view.melody;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.v4.util.Pair;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.collect.HashBiMap;

import java.util.ArrayList;
import java.util.List;

import ru.galvarix.rbt.R;
import ru.galvarix.ui.button.ButtonId;
import ru.galvarix.ui.view.catalog.GridLayoutUtils;
import ru.galvarix.ui.view.melody.animation.MelodyControllerData;

import rx.Observer;

public class MelodyAdapter extends RecyclerView.Adapter<MelodyViewHolder> {

    private static final int ITEM_VIEW_TYPE_HEADER = 0;
    private static final int ITEM_VIEW_TYPE_ITEM = 2;
    private static final int ITEM_VIEW_TYPE_FOOTER = 3;

    private MelodyControllerData headerData;
    private MelodyControllerData itemData;
    private Observer<Pair<MelodyData, ButtonId>> clickObserver;
    private Observer<Void> lastItemSetObserver;

    private List<MelodyData> melodyDatas = new ArrayList<>();
    /**
     * Each data object maps to at most one holder and each holder to at most one data object;
     * onBindViewHolder keeps both sides current as holders are recycled.
     */
    private HashBiMap<MelodyData, MelodyViewHolder> holders = HashBiMap.create();

    private boolean firstItemAsHeader;
    private boolean showFooter;
    private int itemLayout;
    private String[] buyTexts;

    public MelodyAdapter(MelodyControllerData headerData, MelodyControllerData itemData, Observer<Pair<MelodyData, ButtonId>> clickObserver,
                         Observer<Void> lastItemSetObserver, boolean showFooter, @LayoutRes int itemLayout, String[] buyTexts) {
        this.headerData = headerData;
        this.itemData = itemData;
        this.clickObserver = clickObserver;
        this.lastItemSetObserver = lastItemSetObserver;
        this.showFooter = showFooter;
        this.itemLayout = itemLayout;
        this.buyTexts = buyTexts;
    }

    public void setLastItemSetObserver(Observer<Void> lastItemSetObserver) {
        this.lastItemSetObserver = lastItemSetObserver;
    }

    public void addMelodyData(MelodyData melodyData) {
        melodyDatas.add(melodyData);
    }

    /**
     * Mutates the caller's list: items already present (by equals) are removed from it first, so
     * only new items are appended. Example: existing [a, b] plus [b, c] gives [a, b, c].
     */
    public void addMelodyDatas(List<MelodyData> datas) {
        datas.removeAll(melodyDatas);
        melodyDatas.addAll(datas);
    }

    public void showFirstItemAsHeader(boolean b) {
        firstItemAsHeader = b;
    }

    /**
     * The header is the first data item drawn with the big layout, not an extra row, so it does
     * not change the item count.
     */
    public boolean isHeader(int position) {
        return firstItemAsHeader && position == 0;
    }

    /**
     * The footer is the extra row one past the last data item. Example: 5 items with the footer on
     * gives a count of 6, and position 5 is the footer.
     */
    public boolean isFooter(int position) {
        return showFooter && position == melodyDatas.size();
    }

    @Override
    public MelodyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        MelodyViewHolder holder;
        View v;
        switch (viewType) {
            case ITEM_VIEW_TYPE_HEADER:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.track_big_item, parent, false);
                holder = new MelodyViewHolder(v, headerData, clickObserver, buyTexts);
                break;
            case ITEM_VIEW_TYPE_ITEM:
                v = LayoutInflater.from(parent.getContext()).inflate(itemLayout, parent, false);
                holder = new MelodyViewHolder(v, itemData, clickObserver, buyTexts);
                break;
            case ITEM_VIEW_TYPE_FOOTER:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.melody_footer, parent, false);
                holder = new MelodyViewHolder(v);
                break;
            default:
                holder = null;
                break;
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(MelodyViewHolder holder, int position) {
        if (!isFooter(position)) {
            MelodyData data = melodyDatas.get(position);
            // The holder's old mapping is dropped first because HashBiMap.put rejects a value that
            // is already bound to another key. If the data was bound to another holder, put then
            // replaces that mapping.
            if (holders.containsValue(holder)) {
                holders.inverse().remove(holder);
            }
            holder.sync(data, true);
            holders.put(data, holder);
        } else if (lastItemSetObserver != null && melodyDatas != null && melodyDatas.size() > 0) {
            lastItemSetObserver.onNext(null);
        }
    }

    /**
     * Only melodies currently bound to a holder are redrawn, with animation; off-screen data is
     * picked up on its next bind.
     */
    public void sync(MelodyData data) {
        if (holders.containsKey(data)) {
            MelodyViewHolder holder = holders.get(data);
            if (holder != null) {
                holder.sync(data, false);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        return isHeader(position) ? ITEM_VIEW_TYPE_HEADER : isFooter(position) ? ITEM_VIEW_TYPE_FOOTER : ITEM_VIEW_TYPE_ITEM;
    }

    @Override
    public int getItemCount() {
        int size = melodyDatas.size();
        return size + (showFooter ? 1 : 0);
    }

    public boolean hasData() {
        return melodyDatas.size() > 0;
    }

    public GridLayoutManager.SpanSizeLookup getSpanSizeLookup(final Context context) {
        GridLayoutManager.SpanSizeLookup lookup = new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Header and footer span the full row width, using the column count computed for
                // this context; other items take one column.
                return isHeader(position) || isFooter(position) ? GridLayoutUtils.calculateNoOfColumns(context) : 1;
            }
        };
        return lookup;
    }

    /**
     * Copies the elements into the adapter's own list, so later changes to the argument do not
     * affect the adapter.
     */
    public void setMelodyDatas(List<MelodyData> melodyDatas) {
        this.melodyDatas.clear();
        this.melodyDatas.addAll(melodyDatas);
    }

    public void clear() {
        melodyDatas.clear();
    }

    public void setFirstItemAsHeader(boolean b) {
        firstItemAsHeader = b;
    }

    /**
     * Each stopped melody is also reported to the click observer as a STOP_BUTTON event, so
     * listeners react as if the user pressed stop.
     */
    public void stopPlaying() {
        if (melodyDatas != null && melodyDatas.size() > 0) {
            for (MelodyData melodyData : melodyDatas) {
                if (melodyData.isPlaying()) {
                    melodyData.stop();
                    clickObserver.onNext(new Pair<>(melodyData, MelodyViewHolder.STOP_BUTTON));
                }
            }
        }
    }

    /**
     * Returns the live internal list, not a copy.
     */
    public List<MelodyData> getItems() {
        return melodyDatas;
    }
}
