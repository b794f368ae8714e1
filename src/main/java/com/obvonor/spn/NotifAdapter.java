/*
 * Binds a list of Notif items to a RecyclerView, one list_notif row per item showing title,
 * message and a creation date formatted by UtilHelper.getIndonesianDateString. The adapter keeps
 * the caller's own list object, so the owner changes that list in place and then calls
 * notifyDataSetChanged, as NotifikasiActivity does. Views for each row are looked up once when the
 * holder is created and filled again on every bind.
 */
package com.obvonor.spn;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obvonor.spn.custom_view.MaterialRippleLayout;
import com.obvonor.spn.object.Notif;
import com.obvonor.spn.util.UtilHelper;

import java.util.List;

public class NotifAdapter extends RecyclerView.Adapter<NotifAdapter.MyViewHolder> {
    /**
     * Same List instance the caller passed in; any change to its size must be followed by a notify
     * call before the RecyclerView lays out again.
     */
    private List<Notif> mDataset;
    private final NotifAdapter.OnItemClickListener listener;
    private Context context;

    /**
     * Holders are recycled across positions, so each one caches its views once and gets new
     * content through bind.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder {
        public CardView mCardView;
        public MaterialRippleLayout ripple;
        public Context context;
        public TextView notif_title, notif_message, notif_tgl;


        public MyViewHolder(View v) {
            super(v);
            mCardView = (CardView) v.findViewById(R.id.notif_card_view);
            ripple = (MaterialRippleLayout) v.findViewById(R.id.ripple);
            notif_title = (TextView) v.findViewById(R.id.notif_title);
            notif_message = (TextView) v.findViewById(R.id.notif_message);
            notif_tgl = (TextView) v.findViewById(R.id.notif_tgl);
        }

        /**
         * All three text views are overwritten on every bind, so a recycled holder never shows an
         * earlier row's text.
         */
        public void bind(final Notif item, final NotifAdapter.OnItemClickListener listener, Context context) {
            this.context = context;

            notif_title.setText(item.getTitle());
            notif_message.setText(item.getMessages());
            notif_tgl.setText(UtilHelper.getIndonesianDateString(item.getCreated_at()));
        }
    }

    // Provide a suitable constructor (depends on the kind of dataset)
    public NotifAdapter(List<Notif> myDataset, NotifAdapter.OnItemClickListener listener, Context context) {
        mDataset = myDataset;
        this.listener = listener;
        this.context = context;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public NotifAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_notif, parent, false);
        // Inflated with attachToRoot false because the RecyclerView attaches the row itself;
        // passing the parent keeps the layout params set in list_notif.
        NotifAdapter.MyViewHolder vh = new NotifAdapter.MyViewHolder(v);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(NotifAdapter.MyViewHolder holder, int position) {
        // The layout manager only asks for positions from 0 to getItemCount() minus one, so get
        // cannot go out of range while the list and notifications stay in step.
        holder.bind(mDataset.get(position), listener, context);
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    /**
     * Callback type for a tapped notification item.
     */
    public interface OnItemClickListener {
        void onItemClick(Notif item);
    }
}
