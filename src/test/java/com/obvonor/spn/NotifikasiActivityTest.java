/*
 * Tests the announcement list. On launch it fills from the server and shows each title, message
 * and date, with the date written out in Indonesian, and it survives scrolling during a reload.
 * With the server cut off, loading ends on the no-data panel; after reconnecting, a swipe loads
 * the rows and hides that panel.
 */
package com.obvonor.spn;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;

public class NotifikasiActivityTest extends AppTestBase {

    @Test
    public void announcementsShowWithTheirDateAndBottomBarLeadsOn() throws Exception {
        NotifikasiActivity notif = launch(NotifikasiActivity.class, null);
        RecyclerView list = notif.findViewById(R.id.approval_recycler);
        // The adapter fills asynchronously, so the test polls until it holds three rows instead of
        // asserting at once.
        waitFor(() -> list.getAdapter().getItemCount() == 3);

        View first = rows(list).get(0);
        assertEquals("Apel Pagi", textOf(first, R.id.notif_title));
        assertEquals("Apel pagi dimulai pukul 06.00 di lapangan utama.", textOf(first, R.id.notif_message));
        assertEquals("5 Maret 2026", textOf(first, R.id.notif_tgl));
        scrollWhileReloading(notif, 3);

        assertTapsOpen(notif, new String[]{"Home", "Chat", "BMM", "Notif"},
                ProfilActivity.class, ChatRoomActivity.class, LaporanActivity.class, NotifikasiActivity.class);
    }

    @Test
    public void unreachableServerShowsNoDataUntilASwipeReloads() throws Exception {
        cutOff();
        NotifikasiActivity notif = launch(NotifikasiActivity.class, null);
        waitFor(() -> notif.findViewById(R.id.start_loading).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, notif.findViewById(R.id.layout_no_data).getVisibility());

        reconnect();
        swipe(notif);
        RecyclerView list = notif.findViewById(R.id.approval_recycler);
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        assertEquals(View.GONE, notif.findViewById(R.id.layout_no_data).getVisibility());
    }
}
