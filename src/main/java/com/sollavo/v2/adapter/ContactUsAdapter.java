/*
 * Lists contact options as buttons, each showing a logo and a caption. When a row is bound, the
 * holder stores the item's id as the view tag and registers itself as the click handler. A click
 * reads that tag back and passes it to the listener given to the constructor. The caller owns the
 * item list; the adapter keeps a reference to it and does not copy it.
 */
package com.sollavo.v2.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sollavo.v2.models.GetInTouchModel;
import com.bralevio.v2.rc.R;

import java.util.ArrayList;

public class ContactUsAdapter extends RecyclerView.Adapter<ContactUsAdapter.ContactViewHolder> {

    /**
     * The inflater is built from this context, not from the parent's, when rows are created.
     */
    Context context;
    private ArrayList<GetInTouchModel.ContactUsItem> items;
    private ContactItemClickListener clickListener;

    public ContactUsAdapter(Context context, ArrayList<GetInTouchModel.ContactUsItem> items, ContactItemClickListener listener) {
        this.context = context;
        this.items = items;
        this.clickListener = listener;
    }

    @NonNull
    @Override
    public ContactViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflates with the parent so the row gets the parent's layout params, but does not attach
        // it, because RecyclerView attaches rows itself.
        return new ContactViewHolder(LayoutInflater.from(context).inflate(R.layout.contact_us_button, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ContactViewHolder holder, int position) {
        holder.onBind(position);
    }

    @Override
    public int getItemCount() {
        // items must not be null; the constructor stores it without checking.
        return items.size();
    }

    /**
     * Receives only the contact type of the tapped row, not its position or item.
     */
    public interface ContactItemClickListener {
        void onItemClick(GetInTouchModel.ContactType type);
    }

    class ContactViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private View view;
        private AppCompatImageView contactLogo;
        private AppCompatTextView contactTitle;

        ContactViewHolder(@NonNull View itemView) {
            super(itemView);
            this.view = itemView;
            this.contactLogo = itemView.findViewById(R.id.contact_us_logo);
            this.contactTitle = itemView.findViewById(R.id.contact_us_title);
        }

        public void onBind(int position) {
            GetInTouchModel.ContactUsItem item = items.get(position);

            contactLogo.setImageResource(item.getImageSource());
            contactTitle.setText(item.getCaption());
            // The id stored here is what onClick casts to ContactType, so every item's getId must
            // return a ContactType or the click throws a ClassCastException.
            view.setTag(item.getId());
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Reads the tag of the clicked view; a recycled holder is rebound before a click, so
            // the tag always matches the row currently shown.
            ContactUsAdapter.this.clickListener.onItemClick((GetInTouchModel.ContactType) view.getTag());
        }
    }

}
