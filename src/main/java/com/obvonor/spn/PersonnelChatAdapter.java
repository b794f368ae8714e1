/*
 * Lists chat partners in a RecyclerView: each row shows a name, the last message and its time, and
 * a photo loaded with Ion. The last message comes from a JSON-array string on each PersonnelChat,
 * of which only the first element is read. Tapping a row opens ChatDetailActivity with the
 * PersonnelChat item as the "data" extra, so PersonnelChat has to be Parcelable or Serializable
 * for putExtra to accept it. Like NotifAdapter, it keeps the caller's list object rather than a
 * copy.
 */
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
import com.obvonor.spn.util.UtilHelper;
import com.koushikdutta.ion.Ion;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonnelChatAdapter extends RecyclerView.Adapter<PersonnelChatAdapter.MyViewHolder> {
    /**
     * Same List instance the caller passed in; the caller must notify the adapter after changing
     * it.
     */
    private List<PersonnelChat> mDataset;
    private final OnItemClickListener listener;
    private Context context;

    public static class MyViewHolder extends RecyclerView.ViewHolder {
        /**
         * Set on each bind and read later by loadImageFromUrl and by the click listener, so bind
         * must run before either one.
         */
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

        public void bind(final PersonnelChat item, final OnItemClickListener listener, Context context) {
            this.context = context;
            txt_personnel_name.setText(item.getName());

            try {

                // The last chat is a JSON array string, and only element 0 is used. An empty array
                // or a parse failure blanks both fields, so a recycled holder shows no other row's.
                JSONObject dataLast = new JSONArray(item.getLast_chat_string()).getJSONObject(0);
                txt_last_chat.setText(dataLast.getString("messages"));
                // UtilHelper.getTime formats the raw "created_at" string of that first element for
                // display.
                txt_last_time.setText(UtilHelper.getTime(dataLast.getString("created_at")));

            } catch (JSONException jsonEx) {
                txt_last_chat.setText("");
                txt_last_time.setText("");
                jsonEx.printStackTrace();
            }
            loadImageFromUrl(item.getPhoto(), img_partner);


            // A new listener is set on each bind, so a recycled card opens the item it now shows
            // rather than one it showed before.
            content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The adapter's context is used to start the activity, with the item passed
                    // under the "data" key.
                    Intent intent = new Intent(context.getApplicationContext(), ChatDetailActivity.class);
                    intent.putExtra("data", item);
                    context.startActivity(intent);
                }
            });
        }

        /**
         * The image name is appended after a fixed "150_" prefix, so a photo "a.jpg" is requested
         * as .../150_a.jpg and a null name becomes "150_null"; the placeholder shows while loading
         * and on error.
         */
        void loadImageFromUrl(String image_name, ImageView imgView) {
            Ion.with(context)
                    .load("http://media.example/upload/personnel/150_" + image_name)
                    .withBitmap()
                    .placeholder(R.drawable.ic_no_image)
                    .error(R.drawable.ic_no_image)
                    .intoImageView(imgView);
        }
    }

    // Provide a suitable constructor (depends on the kind of dataset)
    public PersonnelChatAdapter(List<PersonnelChat> myDataset, OnItemClickListener listener, Context context) {
        mDataset = myDataset;
        this.listener = listener;
        this.context = context;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public PersonnelChatAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_personnel_chat, parent, false);
        PersonnelChatAdapter.MyViewHolder vh = new PersonnelChatAdapter.MyViewHolder(v);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(PersonnelChatAdapter.MyViewHolder holder, int position) {
        // Passes the adapter's context to each holder so the holder's image load and click
        // handling can use it.
        holder.bind(mDataset.get(position), listener, context);
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // Reads the size of the shared list each time, so the count follows any change the caller
        // has reported with a notify call.
        return mDataset.size();
    }

    /**
     * Callback type for a tapped chat partner.
     */
    public interface OnItemClickListener {
        void onItemClick(PersonnelChat item);
    }
}
