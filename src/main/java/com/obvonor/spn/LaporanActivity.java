/*
 * Shows one fixed web page in a WebView and handles the four bottom-bar taps. Each handler starts
 * its screen and then calls finishAffinity, so the new screen becomes the only one in the task and
 * Back does not return here.
 */
package com.obvonor.spn;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;

/**
 * The BMM tab of the bottom bar: shows the BMM web page.
 */
public class LaporanActivity extends AppCompatActivity {
    WebView web_bmm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_laporan);

        web_bmm = (WebView) findViewById(R.id.web_bmm);
        web_bmm.loadUrl("http://portal.example/");
    }

    public void clickHome(View v) {
        startActivity(new Intent(getApplicationContext(), ProfilActivity.class));
        // finishAffinity closes this activity and those below it in the task, so tabs never pile
        // up as the user moves between them.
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
