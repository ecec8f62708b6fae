/*
 * Shows a list of branches with a check mark on the selected one and reports selections to an
 * observer. The selection starts at Branch.DEFAULT. When a new list arrives and the current
 * selection is absent, it falls back to the first branch. Each row click replaces the selection
 * and rebinds all rows.
 */
package ru.galvarix.ui.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import ru.galvarix.domain.data.Branch;
import ru.galvarix.rbt.R;

import rx.Observer;

public class BranchesListAdapter extends RecyclerView.Adapter<BranchesListAdapter.ViewHolder> {

    private List<Branch> branchList;
    private Observer<Branch> itemClickObserver;
    private Branch selected;

    public BranchesListAdapter() {
        this.selected = Branch.DEFAULT;
    }

    public void setBranchList(List<Branch> branchList) {
        this.branchList = branchList;
        // Nothing is emitted for an empty list or before setItemClickObserver is called, and
        // selected then stays unchanged.
        if (itemClickObserver != null && branchList.size() > 0) {
            boolean containsDefault = false;
            for (Branch b : branchList) {
                if (b.equals(selected)) {
                    containsDefault = true;
                    break;
                }
            }
            // Example: selected is DEFAULT and the list holds A and B but not DEFAULT, so A
            // becomes selected and is emitted.
            if (!containsDefault) {
                selected = branchList.get(0);
            }
            itemClickObserver.onNext(selected);
        }
    }

    public void setItemClickObserver(Observer<Branch> itemClickObserver) {
        this.itemClickObserver = itemClickObserver;
    }

    @Override
    public BranchesListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.
                from(parent.getContext())
                .inflate(R.layout.selectable_item, parent, false);

        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.setData(branchList.get(position));
    }

    @Override
    public int getItemCount() {
        return branchList == null ? 0 : branchList.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder{
        ImageView mCheck;
        TextView mBranchName;
        private Branch branch;

        View.OnClickListener viewClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickObserver != null) {
                    itemClickObserver.onNext(branch);
                }
                // The selection changes even with no observer. notifyDataSetChanged rebinds every
                // row so the old check mark clears.
                selected = branch;
                notifyDataSetChanged();
            }
        };

        ViewHolder(View v) {
            super(v);
            mCheck = (ImageView) v.findViewById(R.id.checkbox);
            mBranchName = (TextView) v.findViewById(R.id.branch_name);
            v.setOnClickListener(viewClickListener);
        }

        public void setData(Branch branch) {
            this.branch = branch;
            mBranchName.setText(branch.getName());
            // The check state uses equals, so a different Branch object equal to the selected one
            // still shows as checked.
            mCheck.setSelected(branch.equals(selected));
        }
    }
}
