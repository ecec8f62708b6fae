/*
 * Shows a list of MelodyData as gift rows in a RecyclerView, with an optional big header built
 * from the first item and an optional footer after the last item. A bidirectional map pairs each
 * shown item with the holder bound to it, so sync can refresh one visible row without a rebind.
 * When the footer is bound and the list holds data, lastItemSetObserver is told, which the pager
 * uses to load the next page. None of the list mutators call notify, so callers must call
 * notifyDataSetChanged after changing the data.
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
import ru.galvarix.rbt.view.activity.frag.contacts.DisplayNamePhone;
import ru.galvarix.ui.button.ButtonId;
import ru.galvarix.ui.view.catalog.GridLayoutUtils;
import ru.galvarix.ui.view.melody.animation.MelodyControllerData;

import rx.Observer;

public class GiftMelodyAdapter extends RecyclerView.Adapter<GiftViewHolder>  {
    /**
     * The header uses position 0 and the footer uses the position just after the last item; every
     * other position is a plain item.
     */
    private static final int ITEM_VIEW_TYPE_HEADER = 0;
    private static final int ITEM_VIEW_TYPE_ITEM = 2;
    private static final int ITEM_VIEW_TYPE_FOOTER = 3;

    private List<MelodyData> melodyDatas = new ArrayList<>();
    /**
     * Guava's BiMap keeps values unique, and put throws if the holder is already mapped to another
     * item, so onBindViewHolder removes a holder's old pairing first.
     */
    private HashBiMap<MelodyData, GiftViewHolder> holders = HashBiMap.create();

    private MelodyControllerData headerData;
    private MelodyControllerData itemData;
    private Observer<Pair<MelodyData, ButtonId>> clickObserver;
    private boolean firstItemAsHeader;
    private boolean showFooter;
    private @LayoutRes
    int itemLayout;
    private String[] buyTexts;
    private Observer<Void> lastItemSetObserver;
    private String friendsPhone;
    private Observer<DisplayNamePhone> displayNamePhoneObserver;

    public GiftMelodyAdapter(MelodyControllerData headerData, MelodyControllerData itemData, Observer<Pair<MelodyData, ButtonId>> clickObserver,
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

    public void addMelodyDatas(List<MelodyData> melodyDatas) {
        // Removes the already shown items from the caller's list before appending, so the argument
        // is changed. For example, with A and B shown, an input of B and C appends only C.
        // Matching depends on MelodyData equality.
        melodyDatas.removeAll(this.melodyDatas); // skip items that are already shown
        this.melodyDatas.addAll(melodyDatas);
    }

    public void showFirstItemAsHeader(boolean show) {
        this.firstItemAsHeader = show;
    }


    /**
     * The header is not an extra row: it shows melodyDatas[0] in the big layout.
     */
    public boolean isHeader(int position) {
        return (firstItemAsHeader && position == 0);
    }

    public boolean isFooter(int position) {
        // With five items and the footer on, the footer is at position 5 and getItemCount returns
        // 6.
        return (showFooter && position == melodyDatas.size());
    }

    @Override
    public GiftViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        GiftViewHolder viewHolder = null;
        View itemView;
        switch (viewType) {
            case ITEM_VIEW_TYPE_HEADER:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.gift_track_big_item, parent, false);
                viewHolder = new GiftViewHolder(itemView, headerData, clickObserver, buyTexts);
                // Only header holders get the phone, and only when they are created, so setPhone
                // has to come before the header is inflated.
                if (friendsPhone != null){
                    viewHolder.setPhone(friendsPhone);
                }
                break;
            case ITEM_VIEW_TYPE_ITEM:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(itemLayout, parent, false);
                viewHolder = new GiftViewHolder(itemView, itemData, clickObserver, buyTexts);
                break;
            case ITEM_VIEW_TYPE_FOOTER:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.melody_footer, parent, false);
                // The footer holder gets no data or observers and is never synced.
                viewHolder = new GiftViewHolder(itemView);
                break;
        }
        return viewHolder;
    }


    @Override
    public void onBindViewHolder(GiftViewHolder holder, int position) {
        // Any position that is not the footer is below melodyDatas.size(), so get cannot go out of
        // range.
        if (!isFooter(position)) {
            MelodyData melodyData = melodyDatas.get(position);
            // A recycled holder still points to its previous item. Dropping that pairing stops
            // sync on the old item from updating this row.
            if (holders.containsValue(holder)) {
                holders.inverse().remove(holder);
            }
            holder.sync(melodyData, true);
            holders.put(melodyData, holder);
        } else if (lastItemSetObserver != null && melodyDatas != null && melodyDatas.size() > 0) {
            lastItemSetObserver.onNext(null);
        }
    }

    /**
     * Only items that are currently bound have a holder; for any other item this does nothing.
     */
    public void sync(MelodyData melodyData) {
        if (holders.containsKey(melodyData)) {
            GiftViewHolder holder = holders.get(melodyData);
            if (holder != null)
                holder.sync(melodyData, false);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return isHeader(position) ? ITEM_VIEW_TYPE_HEADER : isFooter(position) ? ITEM_VIEW_TYPE_FOOTER : ITEM_VIEW_TYPE_ITEM;
    }


    @Override
    public int getItemCount() {
        return melodyDatas.size() + (showFooter ? 1 : 0);
    }

    public boolean hasData() {
        return melodyDatas.size() > 0;
    }


    public GridLayoutManager.SpanSizeLookup getSpanSizeLookup(final Context context) {
        return new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The header and the footer span the whole row, with the column count worked out
                // from the context on each call; plain items take one column.
                return (isHeader(position) || isFooter(position))
                        ? GridLayoutUtils.calculateNoOfColumns(context)
                        : 1;
            }
        };
    }

    /**
     * Copies the contents into the adapter's own list, so later changes to the argument do not
     * affect the adapter.
     */
    public void setMelodyDatas(List<MelodyData> melodyDatas) {
        this.melodyDatas.clear();
        this.melodyDatas.addAll(melodyDatas);
    }

    public void clear() {
        melodyDatas.clear();
    }

    public void setFirstItemAsHeader(boolean showFirstItemAsHeader) {
        this.firstItemAsHeader = showFirstItemAsHeader;
    }

    /**
     * Each playing item is stopped and then reported as a STOP_BUTTON click, so the click observer
     * reacts just as it would to a tap.
     */
    public void stopPlaying() {
        if (melodyDatas != null && melodyDatas.size() > 0){
            for (MelodyData melodyData : melodyDatas){
                if (melodyData.isPlaying()){
                    melodyData.stop();
                    clickObserver.onNext(new Pair<>(melodyData, GiftViewHolder.STOP_BUTTON));
                }
            }
        }
    }

    public List<MelodyData> getItems() {
        // This is the live internal list, so changes made through it change what the adapter
        // shows.
        return melodyDatas;
    }

    public void setPhone(String phone) {
        this.friendsPhone = phone;
    }
}
