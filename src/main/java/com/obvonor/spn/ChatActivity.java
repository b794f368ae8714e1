/*
 * Shows the signed-in user's chat partners in a pull-to-refresh list and links to the app's other
 * screens. onCreate wires the views through initialize, then calls generatePersonnelChat. That
 * method posts the stored user id to the server's chat_list endpoint with Ion. Its callback parses
 * the reply's "data" array into PersonnelChat objects in listPersonnelChat, the list given to
 * PersonnelChatAdapter, and notifies the adapter. A swipe reruns the same load, and each working
 * navigation handler starts its screen and then finishes the whole task.
 */
package com.obvonor.spn;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;

import com.google.gson.Gson;
import com.obvonor.spn.object.PersonnelChat;
import com.obvonor.spn.util.UtilHelper;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatActivity extends AppCompatActivity {
    /**
     * Given listPersonnelChat in initialize, and told of every change to that list through
     * notifyDataSetChanged.
     */
    PersonnelChatAdapter adapter;
    RecyclerView rv;
    List<PersonnelChat> listPersonnelChat;
    /**
     * start_loading is hidden once the first response or failure arrives. layout_no_data is shown
     * for an empty "data" array, an unparsable reply or a failed request.
     */
    FrameLayout start_loading, layout_no_data;
    SwipeRefreshLayout swipe;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        // Must run before the first load, because generatePersonnelChat uses the list, adapter and
        // views that initialize assigns.
        initialize();

        generatePersonnelChat();
    }

    private void initialize(){
        listPersonnelChat = new ArrayList<>();

        adapter = new PersonnelChatAdapter(listPersonnelChat, null, this);

        rv = (RecyclerView) findViewById(R.id.approval_recycler);
        start_loading = (FrameLayout)findViewById(R.id.start_loading);
        layout_no_data = (FrameLayout)findViewById(R.id.layout_no_data);
        swipe = (SwipeRefreshLayout) findViewById(R.id.swipe);

        swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh reuses the full load, and the callback turns the swipe spinner
                // off again.
                generatePersonnelChat();
            }
        });

        rv.setAdapter(adapter);

        LinearLayoutManager llm = new LinearLayoutManager(this);
        rv.setLayoutManager(llm);
    }

    /**
     * Clears the list, and tells the adapter, before the request returns; the callback refills it
     * on the main thread.
     */
    private void generatePersonnelChat() {
        layout_no_data.setVisibility(View.GONE);
        listPersonnelChat.clear();
        adapter.notifyDataSetChanged();
        // The user id is read from the DataUser preferences under "id"; if none is stored, the
        // string "0" is sent.
        SharedPreferences prefs = getSharedPreferences("DataUser", MODE_PRIVATE);

        JSONObject dataJSON = new JSONObject();
        try{
            dataJSON.put("id", prefs.getString("id", "0"));
        } catch (JSONException jsonEx){
            jsonEx.printStackTrace();
        }

        // The JSON body goes through UtilHelper.encodeData before it is posted, and the reply is
        // read as a single string.
        Ion.with(this)
                .load(UtilHelper.getUrl_server()+"user/chat_list")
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
                                // Cleared again here, so that overlapping reloads don't list a
                                // partner twice.
                                listPersonnelChat.clear();
                                if (dataResult.length() != 0) {
                                    for (int i = 0; i < dataResult.length(); i++) {
                                        // Gson maps each array element to a PersonnelChat. Its
                                        // last_chat array is then also kept as raw JSON text
                                        // through setLast_chat_string.
                                        PersonnelChat personnelChat = new Gson().fromJson(dataResult.getJSONObject(i).toString(), PersonnelChat.class);
                                        personnelChat.setLast_chat_string(dataResult.getJSONObject(i).getJSONArray("last_chat").toString());
                                        listPersonnelChat.add(personnelChat);
                                    }
                                    adapter.notifyDataSetChanged();
                                } else {
                                    adapter.notifyDataSetChanged();
                                    layout_no_data.setVisibility(View.VISIBLE);
                                }
                            } catch (JSONException jsonEx) {
                                // A reply that is not JSON, or that has no "data" array, shows the
                                // no-data layout. Any partners parsed before the error stay in the
                                // list.
                                layout_no_data.setVisibility(View.VISIBLE);
                                jsonEx.printStackTrace();
                            }
                            adapter.notifyDataSetChanged();
                        }
                        else{
                            // On a network failure the list is already empty, because it was
                            // cleared at the start of the load, so the no-data layout explains the
                            // blank screen.
                            layout_no_data.setVisibility(View.VISIBLE);
                            e.printStackTrace();
                        }
                        // Runs after success and after failure, so the loading overlay and the
                        // swipe indicator always stop.
                        start_loading.setVisibility(View.GONE);
                        swipe.setRefreshing(false);
                    }
                });
    }

    public void clickHome(View view){
        startActivity(new Intent(getApplicationContext(), MainActivity.class));
        // finishAffinity closes this activity and those below it in the task, so the started
        // screen becomes the root and Back does not return here.
        finishAffinity();
    }

    public void clickChatroom(View view){
        startActivity(new Intent(getApplicationContext(), ChatRoomActivity.class));
        finishAffinity();
    }

    public void clickChat(View view){

    }

    public void clickBMM(View view){
        startActivity(new Intent(getApplicationContext(), LaporanActivity.class));
        finishAffinity();
    }
}
