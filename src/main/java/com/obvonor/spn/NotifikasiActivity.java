/*
 * Shows the user's announcements from the server's personnel/announcement endpoint in a
 * RecyclerView, reloading when the user pulls to refresh. generateList empties the list shared
 * with NotifAdapter, posts an empty body, parses each element of the reply's "data" array into a
 * Notif with Gson and fills the list again. Two overlays report state: start_loading is hidden
 * after the first reply, and layout_no_data appears on failure or an empty result. Its bottom
 * navigation handlers behave like MainActivity's.
 */
package com.obvonor.spn;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;

import com.google.gson.Gson;
import com.obvonor.spn.object.Notif;
import com.obvonor.spn.util.UtilHelper;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotifikasiActivity extends AppCompatActivity {
    Toolbar myToolbar;

    RecyclerView rv;
    FrameLayout start_loading, layout_no_data;

    /**
     * The adapter holds the same listNotif object, so generateList changes the list and then
     * notifies the adapter rather than creating a new one.
     */
    NotifAdapter adapter;
    List<Notif> listNotif;
    SwipeRefreshLayout swipe;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifikasi);

        initialize();
        // Must run after initialize, which creates the list, the adapter and every view that
        // generateList touches.
        generateList();

    }

    private void initialize() {


        listNotif = new ArrayList<>();
        // No click listener is passed, so rows only display announcements.
        adapter = new NotifAdapter(listNotif, null, this);

        //initialize UI
        rv = (RecyclerView) findViewById(R.id.approval_recycler);
        start_loading = (FrameLayout) findViewById(R.id.start_loading);
        layout_no_data = (FrameLayout) findViewById(R.id.layout_no_data);
        swipe = (SwipeRefreshLayout) findViewById(R.id.swipe);
        // A pull reruns the full load; the spinner is stopped at the end of the response callback
        // via setRefreshing(false).
        swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                generateList();

            }
        });


        //initialize recyclerview
        rv.setAdapter(adapter);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        rv.setLayoutManager(llm);

    }

    private void generateList() {
        // Hidden at the start of each load so an earlier empty result does not stay on screen
        // while the new request runs.
        layout_no_data.setVisibility(View.GONE);
        // The adapter is told of the clearing at once, so the RecyclerView never reads stale
        // positions while the request is pending.
        listNotif.clear();
        adapter.notifyDataSetChanged();
        //hit request Notif
        Ion.with(this)
                .load(UtilHelper.getUrl_server() + "personnel/announcement")
                .setStringBody("")
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        // On a failed request the list stays empty from the clear above and the
                        // no-data view is shown.
                        if (e != null) {
                            layout_no_data.setVisibility(View.VISIBLE);
                            e.printStackTrace();
                        } else {
                            System.out.println(result);
                            try {
                                JSONObject resultJSON = new JSONObject(result);
                                // getJSONArray throws when "data" is missing or is not an array,
                                // which leads to the catch and shows the no-data view.
                                JSONArray dataResult = resultJSON.getJSONArray("data");
                                // Cleared again here, so that overlapping reloads don't list an
                                // announcement twice.
                                listNotif.clear();
                                // For example, a "data" array of three objects adds three Notif
                                // items before one notify, while an empty array shows the no-data
                                // view over an empty list.
                                if (dataResult.length() != 0) {
                                    for (int i = 0; i < dataResult.length(); i++) {
                                        // Gson fills Notif's fields from the JSON keys of the same
                                        // names; a new instance is made for each element.
                                        Gson gson = new Gson();
                                        Notif dataNotif = gson.fromJson(dataResult.getJSONObject(i).toString(), Notif.class);
                                        listNotif.add(dataNotif);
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
                            // Also runs after the catch, so items added before a malformed
                            // element, where getJSONObject(i) throws, are still shown.
                            adapter.notifyDataSetChanged();

                        }
                        // Runs on every path, success or failure, so the first-load overlay and
                        // the refresh spinner are always cleared.
                        start_loading.setVisibility(View.GONE);
                        swipe.setRefreshing(false);
                    }
                });
    }
    /**
     * Each of these handlers opens one screen and finishes this one together with those below it
     * in the task.
     */
    public void clickHome(View v) {
        startActivity(new Intent(getApplicationContext(), ProfilActivity.class));
        finishAffinity();
    }

    public void clickChat(View v) {
        startActivity(new Intent(getApplicationContext(), ChatRoomActivity.class));
        finishAffinity();
    }

    public void clickBMM(View v) {
        startActivity(new Intent(getApplicationContext(), LaporanActivity.class));
        finishAffinity();
    }

    public void clickNotif(View v) {
        startActivity(new Intent(getApplicationContext(), NotifikasiActivity.class));
        finishAffinity();
    }
}
