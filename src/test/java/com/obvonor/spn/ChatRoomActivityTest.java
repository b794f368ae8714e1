/*
 * Covers the ticket list: an empty list shows the no-data view, and the New Chat form sends a
 * ticket that then appears. A refused ticket and an unreachable server each show their own dialog,
 * a swipe reloads the list, and the bottom bar opens the other screens and finishes this one.
 */
package com.obvonor.spn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class ChatRoomActivityTest extends AppTestBase {

    @Test
    public void newTicketIsSentAndListed() throws Exception {
        signIn("budi@spn.example", "budi1234");
        ChatRoomActivity tickets = launch(ChatRoomActivity.class, null);
        // The loading view goes away once the first load answers, here with no tickets.
        waitFor(() -> tickets.findViewById(R.id.start_loading).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, tickets.findViewById(R.id.layout_no_data).getVisibility());

        tap(tickets, "New Chat");
        MaterialDialog form = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("New Chat", form.getTitleView().getText().toString());
        ((EditText) form.getCustomView().findViewById(R.id.subject)).setText("Seragam");
        ((EditText) form.getCustomView().findViewById(R.id.detail)).setText("Ukuran seragam kurang pas");
        press(form, DialogAction.POSITIVE);
        // After the success dialog, the list shows the new ticket and hides the no-data view.
        press(dialogSaying("Berhasil menambahkan chat baru"), DialogAction.POSITIVE);

        RecyclerView list = tickets.findViewById(R.id.approval_recycler);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        List<View> rows = rows(list);
        assertEquals("Seragam", textOf(rows.get(0), R.id.txt_personnel_name));
        assertEquals("Ukuran seragam kurang pas", textOf(rows.get(0), R.id.txt_last_chat));
        assertEquals(View.GONE, tickets.findViewById(R.id.layout_no_data).getVisibility());
    }

    @Test
    public void refusedTicketShowsFailureAndUnreachableServerOffersTryAgain() throws Exception {
        signIn("budi@spn.example", "budi1234");
        ChatRoomActivity tickets = launch(ChatRoomActivity.class, null);

        tap(tickets, "New Chat");
        // Sending the form with both fields empty ends in the failure dialog.
        press((MaterialDialog) ShadowDialog.getLatestDialog(), DialogAction.POSITIVE);
        press(dialogSaying("Gagal menambahkan chat baru"), DialogAction.POSITIVE);

        cutOff();
        tap(tickets, "New Chat");
        press((MaterialDialog) ShadowDialog.getLatestDialog(), DialogAction.POSITIVE);
        // NEGATIVE closes the time-out dialog without retrying.
        press(dialogSaying("Connection time out, please try again"), DialogAction.NEGATIVE);

        tap(tickets, "New Chat");
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        tickets.finish();
        assertNoDialogSaying("Connection time out, please try again");
    }

    @Test
    public void swipeReloadsAndBottomBarLeadsOn() throws Exception {
        signIn("budi@spn.example", "budi1234");
        String izin = "{\"personnel_id\":\"1\",\"subject\":\"Izin\",\"detail\":\"Izin pulang\"}";
        // Two tickets exist before the screen opens and a third is added after it has loaded, so
        // only a reload can show three rows.
        callBackend("personnel/ticket_new", izin);
        callBackend("personnel/ticket_new", izin);
        ChatRoomActivity tickets = launch(ChatRoomActivity.class, null);
        RecyclerView list = tickets.findViewById(R.id.approval_recycler);
        waitFor(() -> list.getAdapter().getItemCount() == 2);

        callBackend("personnel/ticket_new", izin);
        scrollWhileReloading(tickets, 3);
        // All three tickets share one subject, so this only checks that the third row is bound.
        assertEquals("Izin", textOf(rows(list).get(2), R.id.txt_personnel_name));

        // Each label is paired with the screen it opens, in this order.
        assertTapsOpen(tickets, new String[]{"Home", "Chat Room", "Chat", "BMM"},
                MainActivity.class, NotifikasiActivity.class, ChatActivity.class, LaporanActivity.class);
        // Bottom-bar taps finish the screen they leave.
        assertTrue(tickets.isFinishing());
    }
}
