/*
 * Checks that the screen loads its fixed page and that each bottom-bar control opens its screen.
 */
package com.obvonor.spn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;

public class LaporanActivityTest extends AppTestBase {

    @Test
    public void showsTheBmmPageAndBottomBarLeadsOn() {
        LaporanActivity bmm = launch(LaporanActivity.class, null);
        // The WebView's shadow records the last URL given to loadUrl.
        assertEquals("http://portal.example/", shadowOf((WebView) bmm.findViewById(R.id.web_bmm)).getLastLoadedUrl());

        // The BMM tab starts this same screen again.
        assertTapsOpen(bmm, new String[]{"Home", "Chat", "BMM", "Notif"},
                ProfilActivity.class, ChatRoomActivity.class, LaporanActivity.class, NotifikasiActivity.class);
    }
}
