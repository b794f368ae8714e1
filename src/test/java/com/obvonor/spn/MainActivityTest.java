/*
 * Signs in as the second account and checks the home screen. It must show that account's name and
 * registration number, load the portal page in its WebView, and open the right screen for each of
 * the four bottom-bar labels, paired in list order.
 */
package com.obvonor.spn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;

public class MainActivityTest extends AppTestBase {

    @Test
    public void homeShowsTheAccountThePortalAndTheBottomBar() throws Exception {
        MainActivity home = signIn("siti@spn.example", "siti1234");

        assertEquals("Siti Rahayu", ((TextView) home.findViewById(R.id.name)).getText().toString());
        assertEquals("SPN-2026-002", ((TextView) home.findViewById(R.id.no_reg)).getText().toString());
        assertEquals("http://portal.example/", shadowOf((WebView) home.findViewById(R.id.web_bmm)).getLastLoadedUrl());

        assertTapsOpen(home, new String[]{"Home", "Chat", "BMM", "Notif"},
                ProfilActivity.class, ChatRoomActivity.class, LaporanActivity.class, NotifikasiActivity.class);
    }
}
