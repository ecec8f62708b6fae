/*
 * Shows a plain list of items in a RecyclerView with no footer, in a linear layout for one column
 * or a grid otherwise. Subclasses fill each row through setDataToView, and addItems appends to the
 * shared list and refreshes the adapter. Item clicks are mapped back to the list through the
 * position stored as the view tag when the row is bound, then passed to itemClickObserver.
 */
package ru.galvarix.ui.view.catalog;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import ru.galvarix.rbt.view.activity.presenter.Presenter;

import rx.Observer;

public abstract class RecyclerViewPresenter<A> implements Presenter<RecyclerView> {
    private int columns;
    private List<A> items = new ArrayList<>();
    /**
     * Replaced in setView; the adapter reads the outer items list, so data added earlier survives
     * the swap.
     */
    private RecyclerViewAdapter adapter = new RecyclerViewAdapter();
    private final int itemLayout;
    private Observer<A> itemClickObserver;
    private Context context;

    public RecyclerViewPresenter(@LayoutRes int itemLayout, Observer<A> itemClickObserver,
                                 Context context, int columns) {
        this.itemLayout = itemLayout;
        this.itemClickObserver = itemClickObserver;
        this.context = context;
        this.columns = columns;
    }

    private class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewHolder> {

        @Override
        public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View layoutView;
            layoutView = LayoutInflater.from(parent.getContext()).inflate(itemLayout, null);
            layoutView.setOnClickListener(itemClickListener);
            return new RecyclerViewHolder(layoutView);
        }

        @Override
        public void onBindViewHolder(RecyclerViewHolder holder, int position) {
            RecyclerViewPresenter.this.setDataToView(holder.getItemView(), items.get(position));
            // Lets itemClickListener find the item for this row's position.
            holder.getItemView().setTag(position);
        }

        @Override
        public int getItemCount() {
            // Exactly one row per item; an empty list shows nothing.
            return items.size();
        }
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

    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int position = (Integer) view.getTag();
            // Only itemClickObserver receives the item at the tagged position.
            itemClickObserver.onNext(items.get(position));
        }
    };

    @Override
    public void setView(RecyclerView recyclerView) {
        RecyclerView.LayoutManager layoutManager;
        if (columns == 1) {
            layoutManager = new LinearLayoutManager(context);
        } else {
            // No span lookup is set, so every item takes one column.
            layoutManager = new GridLayoutManager(context, columns);
        }
        recyclerView.hasFixedSize();
        recyclerView.setLayoutManager(layoutManager);
        adapter = new RecyclerViewAdapter();
        recyclerView.setAdapter(adapter);
    }

    public void addItems(List<A> items) {
        // Appends without checking for duplicates, unlike FooterRVPresenter.addData; the same item
        // added twice shows twice.
        this.items.addAll(items);
        adapter.notifyDataSetChanged();
    }

    public abstract void setDataToView(View view, A data);
}
