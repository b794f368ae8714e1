/*
 * Checks the chat-partner list: each row shows the partner's name with the last message and its
 * time, and a tap opens the conversation. It also checks that a reload while scrolling keeps the
 * rows and that the bottom bar opens the other screens.
 */
package com.obvonor.spn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.obvonor.spn.object.PersonnelChat;

import org.junit.Test;

public class ChatActivityTest extends AppTestBase {

    @Test
    public void partnersShowTheLastMessageAndOpenTheConversation() throws Exception {
        signIn("budi@spn.example", "budi1234");
        ChatActivity chats = launch(ChatActivity.class, null);
        RecyclerView list = chats.findViewById(R.id.approval_recycler);
        // Ion answers on its own thread, so the test waits until the list holds the one partner
        // that the backend's data gives the signed-in user.
        waitFor(() -> list.getAdapter().getItemCount() == 1);

        View row = rows(list).get(0);
        assertEquals("Siti Rahayu", textOf(row, R.id.txt_personnel_name));
        assertEquals("Sudah, sampai bertemu di lapangan.", textOf(row, R.id.txt_last_chat));
        assertEquals("06:12", textOf(row, R.id.txt_last_time));

        row.performClick();
        Intent conversation = startedBy(chats, ChatDetailActivity.class);
        // The row's partner travels as the serializable "data" extra. Id 2 is the other seeded
        // user, since the signed-in user receives messages as to_id 1.
        assertEquals(Integer.valueOf(2), ((PersonnelChat) conversation.getSerializableExtra("data")).getId());
    }

    @Test
    public void reloadWhileScrollingAndAPartnerWithNoLastMessage() throws Exception {
        signIn("budi@spn.example", "budi1234");
        // Registering a third user and then posting a message from id 3 to id 1 gives the
        // signed-in user a second partner.
        callBackend("user/register", "{\"username\":\"andi\",\"name\":\"Andi\",\"email\":\"andi@spn.example\","
                + "\"password\":\"andi1234\",\"phone\":\"081234560003\"}");
        callBackend("user/chat_store", "{\"from_id\":\"3\",\"to_id\":\"1\",\"messages\":\"Halo\"}");
        ChatActivity chats = launch(ChatActivity.class, null);
        RecyclerView list = chats.findViewById(R.id.approval_recycler);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        scrollWhileReloading(chats, 2);

        // Setting the first partner's last chat to an empty JSON array checks that a partner with
        // no last message shows a blank text and time.
        chats.listPersonnelChat.get(0).setLast_chat_string("[]");
        list.getAdapter().notifyDataSetChanged();
        View row = rows(list).get(0);
        assertEquals("Siti Rahayu", textOf(row, R.id.txt_personnel_name));
        assertEquals("", textOf(row, R.id.txt_last_chat));
        assertEquals("", textOf(row, R.id.txt_last_time));
    }

    @Test
    public void bottomBarLeadsOn() {
        ChatActivity chats = launch(ChatActivity.class, null);
        tap(chats, "Chat");
        // Tapping the current screen's own tab starts nothing.
        assertNull(shadowOf(chats).getNextStartedActivity());
        assertTapsOpen(chats, new String[]{"Home", "Chat Room", "BMM"},
                MainActivity.class, ChatRoomActivity.class, LaporanActivity.class);
    }
}
