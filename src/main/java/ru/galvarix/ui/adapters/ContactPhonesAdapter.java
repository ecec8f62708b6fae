/*
 * Lists a contact's phone numbers with their types and passes the tapped number string to a
 * listener. The adapter hands its single listener to every holder it creates. Each holder
 * remembers the phone last bound to it, so a click reports the row it currently shows.
 */
package ru.galvarix.ui.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import ru.galvarix.rbt.R;
import ru.galvarix.rbt.view.activity.frag.gift.ContactPhone;

public class ContactPhonesAdapter extends RecyclerView.Adapter<ContactPhonesAdapter.ViewHolder> {

    /**
     * The class is static, so holders keep no adapter reference and reach the caller only through
     * the listener passed in.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public interface IPhoneViewHolderClicks {
            void onPhoneClick(String phone);
        }

        IPhoneViewHolderClicks mListener;
        TextView mPhoneType;
        TextView mPhoneNumber;

        ContactPhone contactPhone;

        ViewHolder(View v, IPhoneViewHolderClicks listener) {
            super(v);
            mListener = listener;
            mPhoneType = (TextView) v.findViewById(R.id.phone_type);
            mPhoneNumber = (TextView) v.findViewById(R.id.phone_number);
            // Only the number text responds to taps, not the whole row.
            mPhoneNumber.setOnClickListener(this);
        }

        public void setData(ContactPhone contactPhone) {
            this.contactPhone = contactPhone;

            mPhoneType.setText(contactPhone.getType());
            mPhoneNumber.setText(contactPhone.getNumber());
        }

        @Override
        public void onClick(View v) {
            // The listener must be non-null and setData must have run before a click, since both
            // are used without checks.
            mListener.onPhoneClick(contactPhone.getNumber());
        }
    }

    List<ContactPhone> phonesList;
    ViewHolder.IPhoneViewHolderClicks contactListener;

    public ContactPhonesAdapter(List<ContactPhone> phonesList, ViewHolder.IPhoneViewHolderClicks contactListener) {
        this.phonesList = phonesList;
        this.contactListener = contactListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.
                from(parent.getContext())
                .inflate(R.layout.list_contacts_phone_item, parent, false);
        ViewHolder vh = new ViewHolder(itemView, contactListener);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.setData(phonesList.get(position));
    }

    @Override
    public int getItemCount() {
        // A null list shows as empty.
        return phonesList == null ? 0 : phonesList.size();
    }
}
