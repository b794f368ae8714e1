/*
 * Drives the conversation screen: it lists both sides' messages, sends a typed message and clears
 * the box, and picks up a message from another client through the refresh menu item. On a failed
 * send it keeps the text and offers Try Again, but it shows nothing once the screen is finished.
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

public class ChatDetailActivityTest extends AppTestBase {

    @Test
    public void conversationShowsSendsAndRefreshes() throws Exception {
        ChatDetailActivity conversation = openConversation();
        RecyclerView list = conversation.findViewById(R.id.approval_recycler);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        List<View> rows = rows(list);
        // A null sender means the user's own message, laid out on the right.
        assertMessage(rows.get(0), "Selamat pagi, sudah siap untuk apel?", null);
        assertMessage(rows.get(1), "Sudah, sampai bertemu di lapangan.", "Siti Rahayu");
        scrollWhileReloading(conversation, 2);

        TextView message = conversation.findViewById(R.id.txt_message);
        message.setText("Siap");
        conversation.findViewById(R.id.send_message).performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        assertMessage(rows(list).get(2), "Siap", null);
        // The box empties only after a successful send, as the failing case below shows.
        assertEquals("", message.getText().toString());

        // This message is posted from outside the app as user 2, so only the refresh item can
        // bring it in.
        callBackend("user/chat_store", "{\"from_id\":\"2\",\"to_id\":\"1\",\"messages\":\"Oke\"}");
        shadowOf(conversation).clickMenuItem(R.id.refresh);
        waitFor(() -> list.getAdapter().getItemCount() == 4);
        assertMessage(rows(list).get(3), "Oke", "Siti Rahayu");
    }

    @Test
    public void failedSendKeepsTheMessageForTryAgain() throws Exception {
        ChatDetailActivity conversation = openConversation();
        RecyclerView list = conversation.findViewById(R.id.approval_recycler);
        waitFor(() -> list.getAdapter().getItemCount() == 2);

        // From here every request fails to connect.
        cutOff();
        TextView message = conversation.findViewById(R.id.txt_message);
        message.setText("Siap");
        conversation.findViewById(R.id.send_message).performClick();
        MaterialDialog offline = dialogSaying("Connection time out, please try again");
        assertEquals("Siap", message.getText().toString());

        // Ion must point at the backend again before the retry, or Try Again would fail once more.
        reconnect();
        press(offline, DialogAction.POSITIVE);
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        assertMessage(rows(list).get(2), "Siap", null);

        cutOff();
        message.setText("Sampai jumpa");
        conversation.findViewById(R.id.send_message).performClick();
        // The screen finishes before the failed reply arrives, so it must then show no time-out
        // dialog.
        conversation.finish();
        assertNoDialogSaying("Connection time out, please try again");
    }

    /** Budi's conversation with Siti, opened by tapping her row in the chat list. */
    private ChatDetailActivity openConversation() throws Exception {
        signIn("budi@spn.example", "budi1234");
        ChatActivity chats = launch(ChatActivity.class, null);
        RecyclerView partners = chats.findViewById(R.id.approval_recycler);
        waitFor(() -> partners.getAdapter().getItemCount() == 1);
        rows(partners).get(0).performClick();
        // Robolectric only records the started intent, so the test builds the conversation screen
        // from it.
        return launch(ChatDetailActivity.class, startedBy(chats, ChatDetailActivity.class));
    }
}
