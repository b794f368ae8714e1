/*
 * Exercises one ticket's conversation: the ticket's own detail shows as the user's first message,
 * and replies from personnel 2 show as incoming ones. It also checks that a typed reply is sent
 * and the box cleared, and that the refresh item fetches replies posted elsewhere. An empty reply
 * ends in the failure dialog, and a failed send keeps the text for Try Again unless the screen has
 * been finished.
 */
package com.obvonor.spn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.List;

import org.junit.Test;

public class ChatRoomDetailActivityTest extends AppTestBase {

    /**
     * Body of a reply posted by personnel 2 to ticket 1, the ticket that openTicket creates; %s
     * takes the reply text.
     */
    private static final String SITI_REPLIES = "{\"personnel_id\":\"2\",\"id\":\"1\",\"detail\":\"%s\"}";

    @Test
    public void tappedTicketShowsItsConversationAndTakesAReply() throws Exception {
        ChatRoomDetailActivity ticket = openTicket();
        RecyclerView list = ticket.findViewById(R.id.approval_recycler);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        List<View> rows = rows(list);
        // The ticket's detail is the first row, laid out as the user's own message.
        assertMessage(rows.get(0), "Ukuran seragam kurang pas", null);
        assertMessage(rows.get(1), "Silakan datang ke gudang", "Siti Rahayu");
        // Rows out of sight are bound while the list reloads, and the count stays at two.
        scrollWhileReloading(ticket, 2);

        TextView message = ticket.findViewById(R.id.txt_message);
        message.setText("Terima kasih");
        ticket.findViewById(R.id.send_message).performClick();

        waitFor(() -> list.getAdapter().getItemCount() == 3);
        assertMessage(rows(list).get(2), "Terima kasih", null);
        assertEquals("", message.getText().toString());
    }

    @Test
    public void refreshItemReloadsAndRefusedReplyShowsFailure() throws Exception {
        ChatRoomDetailActivity ticket = openTicket();
        RecyclerView list = ticket.findViewById(R.id.approval_recycler);
        waitFor(() -> list.getAdapter().getItemCount() == 2);

        callBackend("personnel/ticket_store", String.format(SITI_REPLIES, "Jam 10 pagi"));
        // The reply came from another client, so it appears only after the refresh item reloads.
        shadowOf(ticket).clickMenuItem(R.id.refresh);
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        assertMessage(rows(list).get(2), "Jam 10 pagi", "Siti Rahayu");

        // Sending with an empty box is refused and shows the failure dialog.
        ticket.findViewById(R.id.send_message).performClick();
        press(dialogSaying("Gagal mengirim pesan"), DialogAction.POSITIVE);
    }

    @Test
    public void failedSendKeepsTheReplyForTryAgain() throws Exception {
        ChatRoomDetailActivity ticket = openTicket();
        RecyclerView list = ticket.findViewById(R.id.approval_recycler);
        waitFor(() -> list.getAdapter().getItemCount() == 2);

        cutOff();
        TextView message = ticket.findViewById(R.id.txt_message);
        message.setText("Terima kasih");
        ticket.findViewById(R.id.send_message).performClick();
        MaterialDialog offline = dialogSaying("Connection time out, please try again");
        assertEquals("Terima kasih", message.getText().toString());

        reconnect();
        // The backend is reachable again, so Try Again sends the kept reply.
        press(offline, DialogAction.POSITIVE);
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        assertMessage(rows(list).get(2), "Terima kasih", null);
        // The reload after the failed send offered a Try Again of its own.
        press(dialogSaying("Connection time out, please try again"), DialogAction.NEGATIVE);

        cutOff();
        message.setText("Sampai jumpa");
        ticket.findViewById(R.id.send_message).performClick();
        // The screen finishes before the failing send answers, so no time-out dialog may show.
        ticket.finish();
        assertNoDialogSaying("Connection time out, please try again");
    }

    /** Budi's ticket with a reply from Siti, opened by tapping its row in the ticket list. */
    private ChatRoomDetailActivity openTicket() throws Exception {
        signIn("budi@spn.example", "budi1234");
        // Each test starts a fresh backend, so this ticket is number 1 and is the one the reply
        // template above targets.
        callBackend("personnel/ticket_new", "{\"personnel_id\":\"1\",\"subject\":\"Seragam\",\"detail\":\"Ukuran seragam kurang pas\"}");
        callBackend("personnel/ticket_store", String.format(SITI_REPLIES, "Silakan datang ke gudang"));
        ChatRoomActivity tickets = launch(ChatRoomActivity.class, null);
        RecyclerView list = tickets.findViewById(R.id.approval_recycler);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        rows(list).get(0).performClick();
        // A started activity is only recorded, so the tapped row's intent is used to build the
        // ticket screen.
        return launch(ChatRoomDetailActivity.class, startedBy(tickets, ChatRoomDetailActivity.class));
    }
}
