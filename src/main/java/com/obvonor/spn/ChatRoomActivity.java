/*
 * Shows the signed-in user's chat list and lets them open a new chat. onCreate builds the views,
 * then calls generatePersonnelChat. That method posts the stored personnel id to the ticket_list
 * endpoint and refills, in place, the list the adapter reads. It also switches the empty-state,
 * loading and swipe-refresh views. clickNewChat collects a subject and detail in a dialog and
 * hands them to sendNewChat, which posts to ticket_new and reloads the list once the user confirms
 * the success dialog. The four bottom-bar handlers each start another activity and close this one.
 */
package com.obvonor.spn;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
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

public class ChatRoomActivity extends AppCompatActivity {

    /**
     * The views and the adapter are all set in initialize, so they are null until onCreate has
     * called it.
     */
    RecyclerView rv;
    SwipeRefreshLayout swipe;
    ChatRoomAdapter adapter;
    /**
     * The adapter holds this same list object and reads its size and items directly, so it is
     * cleared and refilled in place, never replaced, and every change is followed by
     * notifyDataSetChanged.
     */
    List<PersonnelChat> listPersonnelChat;
    /**
     * start_loading is only ever hidden here, at the end of the first reply. layout_no_data is
     * shown for an empty list, an unparsable reply or a request error, and hidden again when a
     * reload starts.
     */
    FrameLayout start_loading, layout_no_data;
    /**
     * Read by sendNewChat for the user id. generatePersonnelChat opens the same "DataUser"
     * preferences on its own.
     */
    SharedPreferences prefs;
    /**
     * Spinner shown while a ticket_new request is pending and dismissed on each branch of its
     * callback.
     */
    private AlertDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chatroom);
        // initialize has to run first, because generatePersonnelChat uses the list, the adapter
        // and the views it creates.
        initialize();
        generatePersonnelChat();
    }

    private void initialize() {
        progressDialog = new SpotsDialog(this, R.style.ProgressDialog);
        prefs = getSharedPreferences("DataUser", MODE_PRIVATE);

        listPersonnelChat = new ArrayList<>();
        // No item listener is passed, so a tapped row is handled only by the row's own click
        // handler in the adapter, which opens the detail screen.
        adapter = new ChatRoomAdapter(listPersonnelChat, null, this);
        rv = (RecyclerView) findViewById(R.id.approval_recycler);
        start_loading = (FrameLayout) findViewById(R.id.start_loading);
        layout_no_data = (FrameLayout) findViewById(R.id.layout_no_data);

        swipe = (SwipeRefreshLayout) findViewById(R.id.swipe);
        // Pulling down reloads the whole list. The spinner stops when the reload's callback
        // reaches its last lines.
        swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                generatePersonnelChat();
            }
        });

        rv.setAdapter(adapter);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        rv.setLayoutManager(llm);
    }

    /**
     * Loads the user's chats. The list is emptied at once, the request is sent, and the callback
     * rebuilds the list from the reply's "data" array. Three cases end with the empty-state view
     * shown: an empty array, a reply that cannot be parsed and a failed request.
     */
    private void generatePersonnelChat() {
        layout_no_data.setVisibility(View.GONE);
        // The list is cleared before the request returns, and the adapter is told at once, so
        // RecyclerView never holds a stale item count while the request is pending.
        listPersonnelChat.clear();
        adapter.notifyDataSetChanged();
        SharedPreferences prefs = getSharedPreferences("DataUser", MODE_PRIVATE);
        // Post Parameters
        JSONObject dataJSON = new JSONObject();
        try {
            // When no "id" is stored, "0" is sent as the personnel id.
            dataJSON.put("personnel_id", prefs.getString("id", "0"));
        } catch (JSONException jsonEx) {
            jsonEx.printStackTrace();
        }
        // The body is the JSON text passed through UtilHelper.encodeData. The reply is read as a
        // plain string and parsed by hand below.
        Ion.with(ChatRoomActivity.this)
                .load(UtilHelper.getUrl_server() + "personnel/ticket_list")
                .setStringBody(UtilHelper.encodeData(dataJSON.toString()))
                .asString().setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                // A non-null e means the request itself failed. Otherwise result holds the reply
                // body.
                if (e == null) {
                    System.out.println(result);
                    try {
                        // If the body is not a JSON object or has no "data" array, a JSONException
                        // jumps to the catch, which shows the empty-state view.
                        JSONArray dataResult = new JSONObject(result).getJSONArray("data");
                        // Cleared again here, so that overlapping reloads don't list a row twice.
                        listPersonnelChat.clear();
                        if (dataResult.length() != 0) {
                            for (int i = 0; i < dataResult.length(); i++) {
                                // Each element is turned back into text and mapped by Gson onto
                                // PersonnelChat, field by name.
                                PersonnelChat personnelChat = new Gson().fromJson(dataResult.getJSONObject(i).toString(), PersonnelChat.class);
                                // A JSON null in last_chat is stored as an empty last_chat_string
                                // rather than left unset.
                                if(dataResult.getJSONObject(i).isNull("last_chat")){
                                    personnelChat.setLast_chat_string("");
                                }
                                listPersonnelChat.add(personnelChat);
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
                    // Runs after both the parsed and the failed-parse paths, so the adapter always
                    // sees the list's final state.
                    adapter.notifyDataSetChanged();
                } else {
                    layout_no_data.setVisibility(View.VISIBLE);
                    e.printStackTrace();
                }
                // Reached on every outcome, so the first-load view is hidden and the swipe spinner
                // stops even after an error.
                start_loading.setVisibility(View.GONE);
                swipe.setRefreshing(false);
            }
        });
    }

    /**
     * finishAffinity closes this activity and the ones below it in the task with the same
     * affinity, so Back does not return here. The three handlers below do the same.
     */
    public void clickHome(View view) {
        startActivity(new Intent(getApplicationContext(), MainActivity.class));
        finishAffinity();
    }

    public void clickChatroom(View view) {
        startActivity(new Intent(getApplicationContext(), NotifikasiActivity.class));
        finishAffinity();
    }

    public void clickChat(View view) {
        startActivity(new Intent(getApplicationContext(), ChatActivity.class));
        finishAffinity();
    }

    public void clickBMM(View view) {
        startActivity(new Intent(getApplicationContext(), LaporanActivity.class));
        finishAffinity();
    }

    /**
     * Shows a form dialog. The two fields are final so the Send callback can read their text when
     * the button is pressed. Empty fields are not checked and are sent as empty strings.
     */
    public void clickNewChat(View view) {
        View dialog_edit = View.inflate(ChatRoomActivity.this, R.layout.dialog_new_chat, null);
        final EditText subject = (EditText) dialog_edit.findViewById(R.id.subject);
        final EditText detail = (EditText) dialog_edit.findViewById(R.id.detail);
        new MaterialDialog.Builder(ChatRoomActivity.this)
                .customView(dialog_edit, true)
                .title("New Chat")
                .positiveText("Send")
                .negativeText("Cancel")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        try {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("subject", subject.getText().toString());
                            jsonObject.put("detail", detail.getText().toString());
                            sendNewChat(jsonObject);
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                        // The form closes on Send whether or not building the request succeeded.
                        dialog.dismiss();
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

    /**
     * jsonObject is final so the retry button in the connection-error dialog can resend the same
     * subject and detail without reopening the form.
     */
    private void sendNewChat(final JSONObject jsonObject) {
        // Post Parameters
        JSONObject dataJSON = new JSONObject();
        try {
            dataJSON.put("personnel_id", prefs.getString("id", "0"));
            dataJSON.put("subject", jsonObject.getString("subject"));
            dataJSON.put("detail", jsonObject.getString("detail"));
            // The spinner is shown only after all three values were put.
            progressDialog.show();
        } catch (JSONException jsonEx) {
            jsonEx.printStackTrace();
        }
        // The request is tied to this activity, so Ion drops the callback, which builds dialogs
        // on ChatRoomActivity.this, once the activity is finishing.
        Ion.with(ChatRoomActivity.this)
                .load(UtilHelper.getUrl_server() + "personnel/ticket_new")
                .setStringBody(UtilHelper.encodeData(dataJSON.toString()))
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        if (e == null) {
                            System.out.println(result);
                            try {
                                // A reply without a boolean "success", or one that is not JSON,
                                // lands in the catch and shows the server-error dialog.
                                if (new JSONObject(result).getBoolean("success")) { // success

                                    // The chat list is reloaded only when this dialog's OK is
                                    // tapped, not when the reply arrives.
                                    new MaterialDialog.Builder(ChatRoomActivity.this)
                                            .content("Berhasil menambahkan chat baru")
                                            .positiveText("OK")
                                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                @Override
                                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                    generatePersonnelChat();
                                                    dialog.dismiss();
                                                }
                                            })
                                            .show();
                                    progressDialog.dismiss();
                                } else {
                                    progressDialog.dismiss();
                                    new MaterialDialog.Builder(ChatRoomActivity.this)
                                            .content("Gagal menambahkan chat baru")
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
                                new MaterialDialog.Builder(ChatRoomActivity.this)
                                        .content("Server Error")
                                        .positiveText("OK")
                                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                dialog.dismiss();
                                            }
                                        })
                                        .show();
                                progressDialog.dismiss();
                                jsonEx.printStackTrace();
                            }
                        } else {
                            progressDialog.dismiss();
                            // Error Connection
                            e.printStackTrace();
                            // Any request exception, not only a timeout, gets this dialog. Try
                            // Again calls sendNewChat again with the same values, which shows the
                            // spinner again.
                            new MaterialDialog.Builder(ChatRoomActivity.this)
                                    .content("Connection time out, please try again")
                                    .positiveText("Try Again")
                                    .negativeText("Cancel")
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                            sendNewChat(jsonObject);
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
                    }
                });
    }
}
