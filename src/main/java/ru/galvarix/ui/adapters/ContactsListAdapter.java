/*
 * Displays contacts, shows an initial-letter header on each contact marked first, and filters them
 * by name as the user types. contactsList holds what is displayed, while filteredContactsList
 * keeps the complete list; both start as the same list. The Filter searches the complete list,
 * replaces contactsList with the matches and refreshes. Clicking a name emits its id and name as a
 * Pair to the observer.
 */
package ru.galvarix.ui.adapters;

import android.support.v4.util.Pair;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.galvarix.rbt.R;
import ru.galvarix.rbt.view.activity.frag.gift.Contact;

import rx.Observer;

public class ContactsListAdapter extends RecyclerView.Adapter<ContactsListAdapter.ViewHolder> implements Filterable {

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        Observer<Pair<Integer, String>> mListener;
        TextView mContactName;
        TextView mFirstLetter;

        Contact contact;

        ViewHolder(View v, Observer<Pair<Integer, String>> listener) {
            super(v);
            mListener = listener;
            mContactName = (TextView) v.findViewById(R.id.contact_name);
            mFirstLetter = (TextView) v.findViewById(R.id.contact_first_letter);
            mContactName.setOnClickListener(this);
        }

        public void setData(Contact contact) {
            this.contact = contact;

            mContactName.setText(contact.getName());
            // The header letter is the first character of the trimmed name, so names need at least
            // one non-space character.
            if (contact.isFirst()) {
                mFirstLetter.setVisibility(View.VISIBLE);
                mFirstLetter.setText(contact.getName().trim().substring(0, 1));
            } else {
                mFirstLetter.setVisibility(View.GONE);
            }
        }

        @Override
        public void onClick(View v) {
            // Emits the contact bound most recently, so the event follows the row as holders are
            // reused.
            mListener.onNext(new Pair<>(contact.getId(), contact.getName()));
        }


    }

    List<Contact> contactsList;
    // full, unfiltered list that the filter searches in
    List<Contact> filteredContactsList;
    Observer<Pair<Integer, String>> contactListener;
    public ContactsListAdapter(List<Contact> contacts, Observer<Pair<Integer, String>> contactListener) {
        contactsList = contacts;
        filteredContactsList = contacts;
        this.contactListener = contactListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.
                from(parent.getContext())
                .inflate(R.layout.list_contacts_item, parent, false);
        ViewHolder vh = new ViewHolder(itemView, contactListener);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Binds from the displayed list, so positions refer to the current filter result, not the
        // complete list.
        holder.setData(contactsList.get(position));
    }


    @Override
    public int getItemCount() {
        return contactsList == null ? 0 : contactsList.size();
    }

    private String getFirstLetter(String contact) {
        return contact.trim().substring(0, 1);
    }

    @Override
    public Filter getFilter() {
        // Each call returns a new Filter. Per Android's Filter, performFiltering runs on a worker
        // thread and publishResults on the UI thread.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Matching is a case-insensitive substring test: constraint "An" becomes "an", so
                // both "Anna" and "Ivan" match.
                CharSequence sequence = constraint.toString().toLowerCase();
                FilterResults result = new FilterResults();
                if(sequence != null && sequence.toString().length() > 0){
                    List<Contact> founded = new ArrayList<>();
                    for(Contact item : filteredContactsList)
                    {
                        if(item.getName().toString().toLowerCase().contains(sequence))
                        {
                            founded.add(item);
                        }
                    }
                    result.values = founded;
                    result.count = founded.size();
                } else {
                    // An empty constraint restores the complete list.
                    result.values = filteredContactsList;
                    result.count = filteredContactsList.size();
                }
                return result;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The displayed list is replaced as a whole. filteredContactsList is only assigned
                // in the constructor, so a later, wider search again covers all contacts.
                contactsList = (ArrayList<Contact>) results.values;
                notifyDataSetChanged();
            }
        };
    }
}
