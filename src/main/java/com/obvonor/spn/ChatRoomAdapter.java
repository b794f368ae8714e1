package com.obvonor.spn;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvonor.spn.font.RobotoTextView;
import com.obvonor.spn.object.PersonnelChat;
import com.koushikdutta.ion.Ion;

import java.util.List;

/**
 * RecyclerView adapter for ticket rows. It holds the caller's list by reference, so callers change
 * that list and then call notifyDataSetChanged.
 */
public class ChatRoomAdapter extends RecyclerView.Adapter<ChatRoomAdapter.MyViewHolder> {
    private List<PersonnelChat> mDataset;
    private Context context;

    /**
     * This may be null, as ChatRoomActivity passes it. bind() receives it but never calls it, and
     * row taps use their own click handler.
     */
    private final OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(PersonnelChat item);
    }

    // Provide a suitable constructor (depends on the kind of dataset)
    public ChatRoomAdapter(List<PersonnelChat> myDataset, OnItemClickListener listener, Context context) {
        mDataset = myDataset;
        this.listener = listener;
        this.context = context;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent,
                                           int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_personnel_chat, parent, false);
        MyViewHolder vh = new MyViewHolder(v);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        holder.bind(mDataset.get(position), listener, context);
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class MyViewHolder extends RecyclerView.ViewHolder {
        public Context context;
        public CardView content;
        public RobotoTextView txt_personnel_name, txt_last_chat;
        public TextView txt_last_time;
        public ImageView img_partner;

        public MyViewHolder(View v) {
            super(v);
            content = (CardView) v.findViewById(R.id.content);

            txt_personnel_name = (RobotoTextView) v.findViewById(R.id.txt_personnel_name);
            txt_last_chat = (RobotoTextView) v.findViewById(R.id.txt_last_chat);
            txt_last_time = (TextView) v.findViewById(R.id.txt_last_time);

            img_partner = (ImageView) v.findViewById(R.id.img_partner);
        }

        /**
         * Fills one row. The subject is used as the title and the detail as the subtitle. A tap
         * opens ChatRoomDetailActivity with the whole item as the "data" extra, which requires
         * PersonnelChat to be Serializable.
         */
        public void bind(final PersonnelChat item, final OnItemClickListener listener, final Context context) {
            // The context is stored on the holder because loadImageFromUrl uses the field rather
            // than a parameter. It must be set before that call.
            this.context = context;
            txt_personnel_name.setText(item.getSubject());
            txt_last_chat.setText(item.getDetail());
            loadImageFromUrl(item.getPhoto(), img_partner);
            content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context.getApplicationContext(), ChatRoomDetailActivity.class);
                    intent.putExtra("data", item);
                    context.startActivity(intent);
                }
            });
        }

        /**
         * Builds the thumbnail URL by prefixing "150_" to the image name. For example, "a.jpg"
         * becomes ".../personnel/150_a.jpg". The logo is shown while loading and on error, and
         * also when the name is null, because the URL then ends in "150_null".
         */
        void loadImageFromUrl(String image_name, ImageView imgView) {
            Ion.with(context)
                    .load("http://media.example/upload/personnel/150_" + image_name)
                    .withBitmap()
                    .placeholder(R.drawable.logo_spn)
                    .error(R.drawable.logo_spn)
                    .intoImageView(imgView);
        }
    }
}
