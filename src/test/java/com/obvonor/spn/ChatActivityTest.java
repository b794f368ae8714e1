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
        waitFor(() -> list.getAdapter().getItemCount() == 1);

        View row = rows(list).get(0);
        assertEquals("Siti Rahayu", textOf(row, R.id.txt_personnel_name));
        assertEquals("Sudah, sampai bertemu di lapangan.", textOf(row, R.id.txt_last_chat));
        assertEquals("06:12", textOf(row, R.id.txt_last_time));

        row.performClick();
        Intent conversation = startedBy(chats, ChatDetailActivity.class);
        assertEquals(Integer.valueOf(2), ((PersonnelChat) conversation.getSerializableExtra("data")).getId());
    }

    @Test
    public void bottomBarLeadsOn() {
        ChatActivity chats = launch(ChatActivity.class, null);
        tap(chats, "Chat");
        assertNull(shadowOf(chats).getNextStartedActivity());
        assertTapsOpen(chats, new String[]{"Home", "Chat Room", "BMM"},
                MainActivity.class, ChatRoomActivity.class, LaporanActivity.class);
    }
}
