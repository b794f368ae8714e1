/*
 * Shows one conversation between the signed-in user and the partner passed in the launching
 * Intent, and sends new messages to that partner. onCreate wires the views, reads the
 * PersonnelChat extra "data" and calls generateChat. That method posts from_id and to_id to
 * chat_detail and fills listChat, the list given to ChatAdapter, from the reply's "data" array.
 * clickSendMessage posts the typed text to chat_store and then calls generateChat, so the list is
 * rebuilt from the server rather than updated locally. A swipe, or the menu item whose order is 0,
 * reruns the same load.
 */
package com.obvonor.spn;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.obvonor.spn.font.MaterialDesignIconsTextView;
import com.obvonor.spn.object.Chat;
import com.obvonor.spn.object.PersonnelChat;
import com.obvonor.spn.util.UtilHelper;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import dmax.dialog.SpotsDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatDetailActivity extends AppCompatActivity {
    AutoCompleteTextView txt_message;
    MaterialDesignIconsTextView send_message;
    private AlertDialog progressDialog;

    ChatAdapter adapter;
    RecyclerView rv;
    List<Chat> listChat;
    FrameLayout start_loading, layout_no_data;
    SwipeRefreshLayout swipe;

    /**
     * The conversation partner. Its id is sent as to_id on every load and every send, so it must
     * be set before generateChat first runs.
     */
    PersonnelChat personnelChat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_detail);

        initialize();

        // The launching Intent must carry the partner under "data". This is read after initialize
        // but before the first load, because generateChat reads its id.
        personnelChat = (PersonnelChat) getIntent().getSerializableExtra("data");
        generateChat();
    }

    private void initialize(){
        listChat = new ArrayList<>();

        adapter = new ChatAdapter(listChat, null, this);

        rv = (RecyclerView) findViewById(R.id.approval_recycler);
        start_loading = (FrameLayout)findViewById(R.id.start_loading);
        layout_no_data = (FrameLayout)findViewById(R.id.layout_no_data);

        txt_message = (AutoCompleteTextView) findViewById(R.id.txt_message);
        send_message = (MaterialDesignIconsTextView) findViewById(R.id.send_message);

        // The send icon and the retry dialog both call clickSendMessage. The retry passes a null
        // view, which the method never reads.
        send_message.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickSendMessage(view);
            }
        });

        progressDialog = new SpotsDialog(this, R.style.ProgressDialog);

        swipe = (SwipeRefreshLayout) findViewById(R.id.swipe);

        swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                generateChat();
            }
        });

        rv.setAdapter(adapter);

        LinearLayoutManager llm = new LinearLayoutManager(this);
        // Fills the list from the bottom, so a short conversation sits at the bottom of the list
        // rather than at the top.
        llm.setStackFromEnd(true);
        rv.setLayoutManager(llm);
    }

    private void generateChat() {
        layout_no_data.setVisibility(View.GONE);
        // Cleared at once, so the old messages disappear while the request runs. The callback
        // clears the list again before refilling it.
        listChat.clear();
        adapter.notifyDataSetChanged();
        SharedPreferences prefs = getSharedPreferences("DataUser", MODE_PRIVATE);

        JSONObject dataJSON = new JSONObject();
        try{
            // from_id is the stored user id as a string, or "0" if none is stored. to_id is the
            // partner's id as returned by getId.
            dataJSON.put("from_id", prefs.getString("id", "0"));
            dataJSON.put("to_id", personnelChat.getId());
        } catch (JSONException jsonEx){
            jsonEx.printStackTrace();
        }

        Ion.with(this)
                .load(UtilHelper.getUrl_server()+"user/chat_detail")
                .setStringBody(UtilHelper.encodeData(dataJSON.toString()))
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        if(e == null) {
                            System.out.println(result);
                            try {
                                JSONObject responseJson = new JSONObject(result);
                                JSONArray dataResult = responseJson.getJSONArray("data");
                                // Cleared again here, so that overlapping reloads don't show a
                                // message twice.
                                listChat.clear();
                                if (dataResult.length() != 0) {
                                    for (int i = 0; i < dataResult.length(); i++) {
                                        // Gson maps each element of the array to a Chat by
                                        // matching field names.
                                        Chat chat = new Gson().fromJson(dataResult.getJSONObject(i).toString(), Chat.class);
                                        listChat.add(chat);
                                    }
                                    adapter.notifyDataSetChanged();
                                } else {
                                    adapter.notifyDataSetChanged();
                                    layout_no_data.setVisibility(View.VISIBLE);
                                }
                            } catch (JSONException jsonEx) {
                                layout_no_data.setVisibility(View.VISIBLE);
                                jsonEx.printStackTrace();
                            }
                            adapter.notifyDataSetChanged();
                        }
                        else{
                            // A failed load leaves the no-data layout hidden, unlike a failed load
                            // on the chat list screen, so the user sees an empty list.
                            e.printStackTrace();
                        }
                        start_loading.setVisibility(View.GONE);
                        swipe.setRefreshing(false);
                        // Jumps to the last row after each load, including the reload that follows
                        // every send.
                        rv.scrollToPosition(listChat.size()-1);
                    }
                });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.chat_detail_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items are matched by their order in the menu resource, not by their id. Order 0 reloads
        // the conversation, and every item is still passed to the superclass.
        switch (item.getOrder()) {
            case 0:
                generateChat();
                break;
        }
        return super.onOptionsItemSelected(item);

    }

    public void clickSendMessage(View view){
        // An empty field sends nothing.
        if (txt_message.length() == 0) {
            return;
        }
        progressDialog.show();
        SharedPreferences prefs = getSharedPreferences("DataUser", MODE_PRIVATE);
        JSONObject dataJSON = new JSONObject();
        try{
            dataJSON.put("from_id", prefs.getString("id", "0"));
            // Here to_id is forced into a string, while generateChat puts the id value as it is.
            dataJSON.put("to_id", personnelChat.getId()+"");
            // The message text is sent as typed.
            dataJSON.put("messages", txt_message.getText()+"");
        } catch (JSONException jsonEx){
            jsonEx.printStackTrace();
        }
        System.out.println(dataJSON.toString());
        // The request is tied to this activity, so Ion drops the callback, which touches its views
        // and dialogs, once the activity is finishing.
        Ion.with(this)
                .load(UtilHelper.getUrl_server() + "user/chat_store")
                .setStringBody(UtilHelper.encodeData(dataJSON.toString()))
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        if(e == null){
                            System.out.println(result);
                            try{
                                JSONObject jsonData = new JSONObject(result);
                                // A reply with no boolean "success" key throws a JSONException.
                                // The catch below then only dismisses the dialog and shows no
                                // message.
                                if (jsonData.getBoolean("success")) {
                                    // Every branch dismisses the progress dialog shown above.
                                    progressDialog.dismiss();
                                    // The field is emptied only after the server accepts the
                                    // message, so after any failed send the text is still there to
                                    // try again.
                                    txt_message.setText("");
                                } else {
                                    progressDialog.dismiss();
                                    // When the server refuses the message, a one-button notice is
                                    // shown and the typed text stays in the field.
                                    new MaterialDialog.Builder(ChatDetailActivity.this)
                                            .content("Gagal mengirim pesan")
                                            .positiveText("OK")
                                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                @Override
                                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                    dialog.dismiss();
                                                }
                                            })
                                            .show();
                                }
                            } catch (JSONException jsonEx){
                                progressDialog.dismiss();
                                jsonEx.printStackTrace();
                            }
                        }
                        else{
                            progressDialog.dismiss();
                            e.printStackTrace();
                            // After a network error the dialog offers a resend. Choosing it calls
                            // clickSendMessage again, which shows the progress dialog and posts a
                            // new request.
                            new MaterialDialog.Builder(ChatDetailActivity.this)
                                    .content("Connection time out, please try again")
                                    .positiveText("Try Again")
                                    .negativeText("Cancel")
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                            // Retry resends the current text field, which keeps
                                            // the message until it is stored.
                                            clickSendMessage(null);
                                        }
                                    })
                                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                        }
                        // Runs after success and failure alike, so the conversation is reloaded
                        // even when the send failed.
                        generateChat();
                    }
                });
    }
}
