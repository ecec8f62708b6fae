/*
 * Drives a RecyclerView whose adapter shows each item of a shared list followed by one extra
 * footer row, with subclasses filling each item view through setDataToView. Data enters through
 * addData or setData, which update the list and notify the adapter, and setView attaches a linear
 * or grid layout where the footer spans every column. Clicks reach the observers by reading the
 * position stored as the view tag during binding. Each footer bind tells the observer from
 * setLastElementObserver, which subclasses use to load more.
 */
package ru.galvarix.ui.view.catalog;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.v4.util.Pair;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import ru.galvarix.rbt.view.activity.presenter.ListPresenter;
import ru.galvarix.ui.button.ButtonId;

import rx.Observer;

public abstract class FooterRVPresenter<A> implements ListPresenter<A, RecyclerView> {

    /**
     * 1 selects a linear list; any other value is used as the grid span count.
     */
    private int columns;
    /**
     * Backing list read by the adapter, the click listeners and the span lookup; getData returns
     * this same list.
     */
    private List<A> items = new ArrayList<>();
    private List<Observer<A>> externalObservers = new ArrayList<>();
    /**
     * Replaced in setView; this first instance only serves calls made before a view is attached.
     */
    private RecyclerViewAdapter adapter = new RecyclerViewAdapter();
    private final int itemLayout;
    private final int footerLayout;
    private Observer<A> itemClickObserver;
    private Context context;
    private Observer<Void> lastElementSetObserver;
    private RecyclerView recyclerView;

    /**
     * Parallel arrays: subButtons[i] holds a view id inside the item layout and buttonIds[i] is
     * its ButtonId.
     */
    private int[] subButtons;
    private ButtonId[] buttonIds;
    private Observer<Pair<A, ButtonId>> subButtonObserver;

    public FooterRVPresenter(@LayoutRes int itemLayout, @LayoutRes int footerLayout,
                             Observer<A> itemClickObserver,
                             Context context, int columns) {
        this.itemLayout = itemLayout;
        this.footerLayout = footerLayout;
        this.itemClickObserver = itemClickObserver;
        this.context = context;
        this.columns = columns;
    }

    /**
     * Linear search over subButtons that returns the ButtonId at the matching index, or null when
     * the id is absent; with subButtons {7, 9} and buttonIds {first, second}, id 9 maps to second.
     */
    private ButtonId getButtonIdForButton(int id) {
        int l = subButtons.length;
        ButtonId buttonId = null;
        for (int i = 0; i < l; ++i) {
            if (subButtons[i] == id) {
                buttonId = buttonIds[i];
                break;
            }
        }
        return buttonId;
    }

    private class RecyclerViewHolder extends RecyclerView.ViewHolder {
        private View itemView;

        public RecyclerViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
        }

        public View getItemView() {
            return itemView;
        }
    }

    /**
     * The tag is written in onBindViewHolder, so the position matches the row as it was last
     * bound.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int position = (Integer) view.getTag();
            A next = items.get(position);
            itemClickObserver.onNext(next);
            for (Observer<A> observer : externalObservers) {
                observer.onNext(next);
            }
        }
    };

    public void addObserver(Observer<A> itemClickObserver) {
        externalObservers.add(itemClickObserver);
    }

    /**
     * subButtonObserver has to be set before a sub-button is clicked; the paired ButtonId is null
     * when the clicked id is not in subButtons.
     */
    private View.OnClickListener itemSubClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int position = (Integer) view.getTag();
            subButtonObserver.onNext(new Pair<>(items.get(position),
                    getButtonIdForButton(view.getId())));
        }
    };

    public void setLastElementObserver(Observer<Void> lastElementSetObserver) {
        this.lastElementSetObserver = lastElementSetObserver;
    }

    /**
     * The span lookup comes from the adapter that is replaced below, but it only reads the shared
     * items list and columns, so it stays correct for the new adapter.
     */
    @Override
    public void setView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        this.recyclerView.hasFixedSize();
        if (columns == 1) {
            LinearLayoutManager layoutManager = new LinearLayoutManager(context);
            recyclerView.setLayoutManager(layoutManager);
        } else {
            GridLayoutManager layoutManager = new GridLayoutManager(context, columns);
            layoutManager.setSpanSizeLookup(adapter.getSpanSizeLookup());
            recyclerView.setLayoutManager(layoutManager);
        }
        adapter = new RecyclerViewAdapter();
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void addData(List<A> items) {
        // removeAll first moves entries equal to incoming ones to the end instead of duplicating
        // them: [a, b, c] plus [b, d] gives [a, c, b, d].
        this.items.removeAll(items);
        this.items.addAll(items);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void addData(A item) {
        items.add(item);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void setData(List<A> items) {
        // After clear, the removeAll in addData finds nothing, so the list becomes the given items
        // in their order.
        this.items.clear();
        addData(items);

    }

    /**
     * Has to be called before view holders are created, because onCreateViewHolder attaches
     * sub-button listeners only at creation time.
     */
    public void setSubButtons(int[] subButtons, ButtonId[] buttonIds) {
        this.subButtons = subButtons;
        this.buttonIds = buttonIds;
    }

    public void setSubButtonObserver(Observer<Pair<A, ButtonId>> subButtonObserver) {
        this.subButtonObserver = subButtonObserver;
    }

    @Override
    public boolean hasData() {
        return items.size() > 0;
    }

    @Override
    public List<A> getData() {
        return items;
    }

    public abstract void setDataToView(View view, A data);

    @SuppressWarnings("ConstantConditions")
    private class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewHolder> {
        private final int FOOTER = 1;
        private final int ITEM = 0;

        @Override
        public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View layoutView;
            if (viewType == ITEM) {
                layoutView = LayoutInflater.from(parent.getContext()).inflate(itemLayout, parent, false);
                layoutView.setOnClickListener(itemClickListener);
                if (subButtons != null) {
                    for (int id : subButtons) {
                        View view = layoutView.findViewById(id);
                        view.setOnClickListener(itemSubClickListener);
                    }
                }
            } else {
                layoutView = LayoutInflater.from(parent.getContext()).inflate(footerLayout, null);
            }
            return new RecyclerViewHolder(layoutView);
        }

        @Override
        public void onBindViewHolder(RecyclerViewHolder holder, int position) {
            if (!isFooter(position)) {
                FooterRVPresenter.this.setDataToView(holder.getItemView(), items.get(position));
                // Stores the position for itemClickListener; the sub-button views get the same tag
                // so their clicks resolve to the same item.
                holder.getItemView().setTag(position);
                if (FooterRVPresenter.this.subButtons != null) {
                    View view;
                    for (int id : subButtons) {
                        view = holder.getItemView().findViewById(id);
                        view.setTag(position);
                    }
                }
            } else {
                // Binding the footer means the end of the list has been reached
                if (FooterRVPresenter.this.lastElementSetObserver != null) {
                    FooterRVPresenter.this.lastElementSetObserver.onNext(null);
                }
            }
        }

        @Override
        public int getItemCount() {
            // One row more than the items, for the footer; with no items the footer alone shows,
            // at position 0.
            return items.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            return isFooter(position) ? FOOTER : ITEM;
        }

        private boolean isFooter(int position) {
            // The footer is always the last position: with 5 items, positions 0 to 4 are items and
            // 5 is the footer.
            return position == items.size();
        }

        public GridLayoutManager.SpanSizeLookup getSpanSizeLookup() {
            return new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // In a grid the footer takes every column, so with 3 columns it fills a whole
                    // row under the items.
                    return isFooter(position) ? columns : 1;
                }
            };
        }
    }

    public void clear() {
        items.clear();
        adapter.notifyDataSetChanged();
    }

    public void notifyDataSetChanged() {
        adapter.notifyDataSetChanged();
    }
}
