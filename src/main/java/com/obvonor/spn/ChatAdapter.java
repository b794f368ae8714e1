/*
 * Renders a conversation's Chat messages as RecyclerView rows inflated from list_chat, each laid
 * out as an outgoing or an incoming bubble. onCreateViewHolder inflates a row and caches its views
 * in a MyViewHolder. onBindViewHolder then hands the message at that position, the listener and
 * the context to MyViewHolder.bind, which compares the sender with the user id saved in the
 * DataUser preferences. The list belongs to the caller, which must notify the adapter after
 * changing it.
 */
package com.obvonor.spn;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvonor.spn.font.MaterialDesignIconsTextView;
import com.obvonor.spn.object.Chat;
import com.obvonor.spn.util.UtilHelper;

import java.util.List;

public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.MyViewHolder> {

    /**
     * Holds the caller's own list, as the constructor assigns it directly; getItemCount and
     * onBindViewHolder read it on every call.
     */
    private List<Chat> mDataset;
    private final OnItemClickListener listener;

    private Context context;

    public ChatAdapter(List<Chat> chatList, OnItemClickListener listener, Context context) {
        mDataset = chatList;
        this.listener = listener;
        this.context = context;
    }

    @Override
    public ChatAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_chat, parent, false);
        MyViewHolder vh = new MyViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        holder.bind(mDataset.get(position), listener, context);
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    /**
     * Rows are recycled, so bind sets again every property it may have changed for an earlier
     * message: the message text, visibilities, alignment and background.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder {
        public Context context;
        public TextView txtMessage, sender_name, txtTime;
        public LinearLayout contentWithBackground, content, layout_bottom;
        public TextView support_title, support_desc, helpful, not_helpful;
        public LinearLayout content_support;

        public MaterialDesignIconsTextView status_chat;

        public MyViewHolder(View v) {
            super(v);

            txtMessage = (TextView) v.findViewById(R.id.txtMessage);
            sender_name = (TextView) v.findViewById(R.id.sender_name);
            txtTime = (TextView) v.findViewById(R.id.txtTime);
            contentWithBackground = (LinearLayout) v.findViewById(R.id.contentWithBackground);
            content = (LinearLayout) v.findViewById(R.id.content);
            layout_bottom = (LinearLayout) v.findViewById(R.id.layout_bottom);
        }

        public void bind(final Chat item, final OnItemClickListener listener, Context context) {
            this.context = context;
            Integer user_id = 0;
            SharedPreferences prefs = context.getSharedPreferences("DataUser", Context.MODE_PRIVATE);
            txtMessage.setVisibility(View.VISIBLE);
            // Parsed on every bind. A missing id becomes 0, while a stored id that is not a number
            // throws NumberFormatException.
            user_id = Integer.parseInt(prefs.getString("id","0"));
            Log.d("data chat", user_id+" => "+item.getFrom_id());
            txtTime.setText(UtilHelper.getTime(item.getCreated_at()));
            sender_name.setVisibility(View.GONE);

            // A message whose sender matches the stored user is drawn as outgoing: right-aligned
            // with the chat_app_out background. Any other sender, for example user 12 when the
            // stored id is 7, gets a left-aligned chat_app_in bubble.
            if(item.getFrom_id().equals(user_id)){
                //chat out
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // Fresh layout params replace the old ones on each bind, so a recycled row keeps
                // no alignment rule from its previous message.
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                content.setLayoutParams(params);
                contentWithBackground.setBackgroundResource(R.drawable.chat_app_out);
                txtMessage.setText(item.getDetail());
                sender_name.setVisibility(View.GONE);
            }
            else{
                txtMessage.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                content.setLayoutParams(params);
                contentWithBackground.setBackgroundResource(R.drawable.chat_app_in);
                txtMessage.setText(item.getDetail());
                sender_name.setVisibility(View.GONE);
                // The sender name appears only on incoming messages that carry a name; it stays
                // hidden otherwise.
                if(item.getName() != null){
                    sender_name.setText(item.getName());
                    sender_name.setVisibility(View.VISIBLE);
                }
            }

        }


    }
    public interface OnItemClickListener {
        void onItemClick(Chat item);
    }

}
