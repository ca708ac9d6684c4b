/*
 * Drives the chat screen against the in-JVM backend: helpers sign in, open chat from the home tile
 * and read rows through the fragment's static list, with the server's own message count as the
 * expected row count. Poll timing is driven by moving the main looper's clock by
 * ChatFragment.REFRESH_TIME, and some tests swap the AsyncTask executor to count or order the
 * fragment's requests.
 */
package com.evnoto.paykwik;

import android.os.AsyncTask;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evnoto.paykwik.chat.ChatFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Support chat: load, send, the empty message, the 9 s poll, pull to refresh, a chat switched off, and unusual replies. */
public class ChatFragmentTest extends AppTest {

    /** Signs in and opens chat from the home screen's Chat tile; answers the conversation list. */
    private ListView openChat(String mobile, String password, String deviceId) {
        MainActivity main = signIn(mobile, password, deviceId);
        main.findViewById(R.id.txtChat).performClick();
        // Runs 20 ms of posted main-thread work so the chat fragment is in place before its static
        // list is read.
        advance(20);
        return ChatFragment.listView;
    }

    /** The number of messages the server holds for the user (an empty query only reads). */
    private int serverCount(String userId) throws Exception {
        // The server's count is the reference for expected rows; a reply without content throws
        // and fails the test.
        return ServerApi.post("chat", "user_id", userId, "query", "", "type", "user").getJSONArray("content").length();
    }

    private void waitForRows(ListView list, int count) {
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
    }

    private View row(ListView list, int position) {
        // A null convertView inflates a fresh row on each call; rows count from 0, so the newest
        // one is at count - 1.
        return list.getAdapter().getView(position, null, list);
    }

    private String rowText(ListView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.txtMessage)).getText().toString();
    }

    /** Pulls the list down, as the user does to reload. */
    private void pull(ListView list) throws Exception {
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) list.getParent();
        // Reads the private listener and calls onRefresh directly, skipping the drag gesture; this
        // relies on the list's parent being the SwipeRefreshLayout.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    @Test
    public void conversationLoadsAndATypedMessageShowsOnTheRight() throws Exception {
        // Posting first guarantees that user 2 has at least one message, so count - 1 is a valid
        // row.
        ServerApi.post("chat", "user_id", "2", "query", "Is my KYC done?", "type", "user");
        int count = serverCount("2");
        ListView list = openChat("9123456780", "secret2", "356938035643810");
        waitForRows(list, count);
        assertTrue(rowText(list, count - 1).startsWith("Is my KYC done?"));

        ChatFragment.etMessage.setText("Please call me back");
        ChatFragment.btnSend.performClick();
        // The field is cleared right on tap, before the server answers.
        assertEquals("", ChatFragment.etMessage.getText().toString());
        waitForRows(list, count + 1);
        assertEquals(count + 1, serverCount("2"));
        View mine = row(list, count);
        assertTrue(rowText(list, count).startsWith("Please call me back"));
        // Own messages align right on chat_bg1; the admin reply below aligns left on chat_bg2.
        assertEquals(Gravity.RIGHT, ((LinearLayout) mine.findViewById(R.id.linearLayout)).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        assertEquals(R.drawable.chat_bg1, shadowOf(mine.findViewById(R.id.txtMessage).getBackground()).getCreatedFromResId());

        ServerApi.post("chat", "user_id", "2", "query", "We will call you at noon", "type", "admin");
        // One refresh period of clock triggers the poll that brings the admin reply.
        advance(ChatFragment.REFRESH_TIME);
        waitForRows(list, count + 2);
        assertTrue(rowText(list, count + 1).startsWith("We will call you at noon"));
        View reply = row(list, count + 1);
        assertEquals(Gravity.LEFT, ((LinearLayout) reply.findViewById(R.id.linearLayout)).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        assertEquals(R.drawable.chat_bg2, shadowOf(reply.findViewById(R.id.txtMessage).getBackground()).getCreatedFromResId());
    }

    @Test
    public void emptyMessageSendsNothingWhilePollAndPullReload() throws Exception {
        ListView list = openChat("9988776655", "dealer1", "356938035643811");
        int count = serverCount("3");
        waitForRows(list, count);
        AtomicInteger requests = new AtomicInteger();
        // Counts each AsyncTask the fragment starts, then runs it on the usual pool; reset in
        // finally restores the default executor for later tests.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            requests.incrementAndGet();
            AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
        });
        try {
            ChatFragment.btnSend.performClick();
            // An empty field starts no request at all.
            assertEquals(0, requests.get());

            ServerApi.post("chat", "user_id", "3", "query", "Sent from the web", "type", "user");
            advance(ChatFragment.REFRESH_TIME);
            waitForRows(list, count + 1);
            assertTrue(rowText(list, count).startsWith("Sent from the web"));

            ServerApi.post("chat", "user_id", "3", "query", "Sent again", "type", "user");
            pull(list);
            waitForRows(list, count + 2);
            // Two requests in all: the one poll and the one pull.
            assertEquals(2, requests.get());
        } finally {
            ShadowPausedAsyncTask.reset();
        }
    }

    @Test
    public void aTypedMessageReachesTheServerOnceAsTyped() throws Exception {
        ListView list = openChat("9123456780", "secret2", "356938035643810");
        int count = serverCount("2");
        waitForRows(list, count);
        AtomicInteger finished = new AtomicInteger();
        // The serial executor runs the send and then the pull's reload one after another, and
        // finished counts them, so waiting for 2 means both replies are handled.
        ShadowPausedAsyncTask.overrideExecutor(task -> AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            task.run();
            finished.incrementAndGet();
        }));
        try {
            ChatFragment.etMessage.setText("Please call me, धन्यवाद");
            ChatFragment.btnSend.performClick();
            pull(list); // before the send's reply is handled
            waitFor(() -> finished.get() == 2);
        } finally {
            ShadowPausedAsyncTask.reset();
        }
        // One new row and one new server message: the overlapping replies add no duplicate, and
        // the Devanagari text arrives unchanged.
        waitForRows(list, count + 1);
        assertEquals(count + 1, serverCount("2"));
        assertTrue(rowText(list, count).startsWith("Please call me, धन्यवाद"));
    }

    @Test
    public void leavingChatEndsItsPoll() throws Exception {
        ListView first = openChat("9988776655", "dealer1", "356938035643811");
        waitFor(() -> first.getAdapter() != null);
        MainActivity main = (MainActivity) first.getContext();
        // Goes to drawer position 0, then to 7, which the test expects to open chat anew;
        // ChatFragment.listView is then read again.
        main.onDrawerItemSelected(null, 0);
        main.onDrawerItemSelected(null, 7);
        advance(20);
        ListView second = ChatFragment.listView;
        waitFor(() -> second.getAdapter() != null);
        AtomicInteger requests = new AtomicInteger();
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            requests.incrementAndGet();
            AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
        });
        try {
            advance(ChatFragment.REFRESH_TIME);
            // Exactly one request over one period: only the current chat polls, and the one left
            // behind does not.
            assertEquals(1, requests.get());
        } finally {
            ShadowPausedAsyncTask.reset();
        }
    }

    /** Replies the server replacement does not send: an empty one, a failed one, a row without type and time. */
    @Test
    public void unusualRepliesKeepTheConversationReadable() throws Exception {
        ListView list = openChat("9123456780", "secret2", "356938035643810");
        int count = serverCount("2");
        waitForRows(list, count);
        ChatFragment chat = fragment((MainActivity) list.getContext(), ChatFragment.class);
        // The reply the server gives for user 0 serves as the failed reply.
        String failed = ServerApi.post("chat", "user_id", "0", "query", "", "type", "user").toString();
        for (String reply : new String[]{"", failed}) {
            ReflectionHelpers.callInstanceMethod(chat, "parseResponse", ClassParameter.from(String.class, reply));
            // Neither an empty reply nor a failed reply changes the rows already shown.
            assertEquals(count, list.getAdapter().getCount());
        }
        ReflectionHelpers.callInstanceMethod(chat, "parseResponse", ClassParameter.from(String.class,
                "{\"status\":\"success\",\"is_active\":\"1\",\"content\":[{\"query\":\"Hello\"}]}"));
        // A success reply replaces the conversation: its single row, which has no type or time,
        // still shows its query text.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Hello", rowText(list, 0).trim());
    }

    @Test
    public void chatSwitchedOffDisablesInputAndShowsTheServerMessage() throws Exception {
        // The expected toast is read from the server for user 7 rather than written into the test.
        String message = ServerApi.post("chat", "user_id", "7", "query", "", "type", "user").getString("message");
        openChat("9000000004", "nochat1", "356938035643815");
        waitForToast(message);
        // With chat switched off, the message box is disabled.
        assertFalse(ChatFragment.etMessage.isEnabled());
    }
}
