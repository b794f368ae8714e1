/*
 * Shows the messages of one chat and lets the user post replies. The chat arrives in the launching
 * intent under "data", as the list screen's adapter puts it. generateChat posts the chat id to
 * ticket_detail, refills the list the adapter reads from the reply's "detail" array, then scrolls
 * to the last message. clickSendMessage posts the user id, the chat id and the typed text to
 * ticket_store, and reloads the conversation afterwards whatever the outcome. Reloads also come
 * from the swipe gesture, the menu item at order 0 and the retry dialogs.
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

public class ChatRoomDetailActivity extends AppCompatActivity {

    RecyclerView rv;
    SwipeRefreshLayout swipe;
    ChatAdapter adapter;
    /**
     * The adapter shares this list object, so it is cleared and refilled in place and followed by
     * notifyDataSetChanged.
     */
    List<Chat> listChat;

    /**
     * Read by every request for its id, so it must be set before generateChat or clickSendMessage
     * runs.
     */
    PersonnelChat personnelChat;

    FrameLayout start_loading, layout_no_data;

    AutoCompleteTextView txt_message;
    MaterialDesignIconsTextView send_message;
    private AlertDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_room_detail);
        initialize();
        // Set after initialize, which does not use it, and before generateChat, which reads its
        // id.
        personnelChat = (PersonnelChat) getIntent().getSerializableExtra("data");
        generateChat();
    }

    private void initialize() {
        listChat = new ArrayList<>();
        adapter = new ChatAdapter(listChat, null, this);
        rv = (RecyclerView) findViewById(R.id.approval_recycler);
        start_loading = (FrameLayout) findViewById(R.id.start_loading);
        layout_no_data = (FrameLayout) findViewById(R.id.layout_no_data);

        txt_message = (AutoCompleteTextView) findViewById(R.id.txt_message);

        send_message = (MaterialDesignIconsTextView) findViewById(R.id.send_message);
        // The send icon routes to clickSendMessage, which is also the retry target, called with a
        // null view.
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
        // Stack from end places the rows against the bottom, so a short conversation sits next to
        // the input box, as in a chat.
        llm.setStackFromEnd(true);
        rv.setLayoutManager(llm);
    }

    /**
     * Reloads the whole conversation. The list is emptied at once, and the callback refills it,
     * toggles the empty-state view and stops the loading views.
     */
    private void generateChat() {
        layout_no_data.setVisibility(View.GONE);
        listChat.clear();
        adapter.notifyDataSetChanged();
        // Post Parameters
        JSONObject dataJSON = new JSONObject();
        try {
            // The chat's id is sent as is, under the key "id".
            dataJSON.put("id", personnelChat.getId());
        } catch (JSONException jsonEx) {
            jsonEx.printStackTrace();
        }
        Ion.with(ChatRoomDetailActivity.this)
                .load(UtilHelper.getUrl_server() + "personnel/ticket_detail")
                .setStringBody(UtilHelper.encodeData(dataJSON.toString()))
                .asString().setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                if (e == null) {
                    System.out.println(result);
                    try {
                        // The reply must be a JSON object with a "detail" array. Anything else
                        // throws and shows the empty-state view.
                        JSONArray dataResult = new JSONObject(result).getJSONArray("detail");
                        // Cleared again here, so that overlapping reloads don't show a message
                        // twice.
                        listChat.clear();
                        if (dataResult.length() != 0) {
                            for (int i = 0; i < dataResult.length(); i++) {
                                // Each element is re-serialised and mapped by Gson onto Chat,
                                // field by name.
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
                } else {
                    // Unlike the list screen, a failed request shows a retry dialog here instead
                    // of the empty-state view.
                    e.printStackTrace();
                    new MaterialDialog.Builder(ChatRoomDetailActivity.this)
                            .content("Connection time out, please try again")
                            .positiveText("Try Again")
                            .negativeText("Cancel")
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    // Try Again starts a new reload. A further failure opens
                                    // another dialog.
                                    generateChat();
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
                // Runs on every outcome, so the loading view hides and the swipe spinner stops.
                start_loading.setVisibility(View.GONE);
                swipe.setRefreshing(false);
                // Moves to the last index, so the newest message is on screen. For example, 12
                // messages give position 11.
                rv.scrollToPosition(listChat.size()-1);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.chat_detail_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The switch is on the item's order, not its id, so the item whose order is 0 triggers a
        // reload. Any other order does nothing here.
        switch (item.getOrder()) {
            case 0: // Refresh
                generateChat();
                break;
        }
        // The parent's result is returned even after a reload was handled.
        return super.onOptionsItemSelected(item);
    }

    /**
     * The view argument is never read, which is why the retry dialog can pass null.
     */
    public void clickSendMessage(View view) {
        progressDialog.show();
        SharedPreferences prefs = getSharedPreferences("DataUser", MODE_PRIVATE);
        // Post Parameters
        JSONObject dataJSON = new JSONObject();
        try {
            dataJSON.put("personnel_id", prefs.getString("id", "0"));
            // Both values are concatenated with "" so they are sent as strings. An empty message
            // is not checked and is sent as is.
            dataJSON.put("id", "" + personnelChat.getId());
            dataJSON.put("detail", "" + txt_message.getText());
        } catch (JSONException jsonEx) {
            jsonEx.printStackTrace();
        }
        System.out.println(dataJSON.toString());
        // Tied to this activity, so Ion drops the callback and its dialogs once it is finishing.
        Ion.with(ChatRoomDetailActivity.this)
                .load(UtilHelper.getUrl_server() + "personnel/ticket_store")
                .setStringBody(UtilHelper.encodeData(dataJSON.toString()))
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        if (e == null) {
                            System.out.println(result);
                            try {
                                if (new JSONObject(result).getBoolean("success")) { // success
                                    progressDialog.dismiss();
                                    // The input is cleared only after the reply confirms success.
                                    // The new message then comes back through the reload below.
                                    txt_message.setText("");
                                } else {
                                    progressDialog.dismiss();
                                    new MaterialDialog.Builder(ChatRoomDetailActivity.this)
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
                            } catch (JSONException jsonEx) {
                                // An unparsable reply only closes the spinner, without any dialog.
                                progressDialog.dismiss();
                                jsonEx.printStackTrace();
                            }
                        } else {
                            progressDialog.dismiss();
                            e.printStackTrace();
                            new MaterialDialog.Builder(ChatRoomDetailActivity.this)
                                    .content("Connection time out, please try again")
                                    .positiveText("Try Again")
                                    .negativeText("Cancel")
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                            // The retry rebuilds the body from whatever the input
                                            // holds at that moment, and its own callback reloads
                                            // again.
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
                        // This reload happens on every outcome, failure included. The input is
                        // cleared only once the reply is stored, so a retry rereads the same text.
                        generateChat();
                    }
                });
    }
}
