/*
 * Main screen after login: it loads a fixed page into a WebView and shows the user's name and
 * registration number taken from the JSON that LoginActivity stored under "data" in the "DataUser"
 * preferences. Four click handlers open the other screens and call finishAffinity, so only the
 * newly opened screen stays in the task.
 */
package com.obvonor.spn;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;

import com.obvonor.spn.font.RobotoTextView;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    RobotoTextView name, no_reg;
    WebView web_bmm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        initialize();
    }

    private void initialize() {

        web_bmm = (WebView) findViewById(R.id.web_bmm);
        // The page is requested each time the activity is created, since initialize runs from
        // onCreate.
        web_bmm.loadUrl("http://portal.example/");


        name = (RobotoTextView) findViewById(R.id.name);
        no_reg = (RobotoTextView) findViewById(R.id.no_reg);

        //initialize sharedPref
        SharedPreferences prefs = getSharedPreferences("DataUser", MODE_PRIVATE);

        //retrieve json data
        JSONObject data;
        try {
            // With no stored data the default "{}" parses, but getString("name") then throws and
            // both text views keep their layout text; a missing "nrp" leaves the name set but not
            // the number.
            data = new JSONObject(prefs.getString("data", "{}"));
            name.setText(data.getString("name"));
            no_reg.setText(data.getString("nrp"));

        } catch (JSONException jsonEx) {
            jsonEx.printStackTrace();
        }


    }
    /**
     * finishAffinity closes this activity and those below it with the same affinity, so Back from
     * the profile screen leaves the app rather than returning here.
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
