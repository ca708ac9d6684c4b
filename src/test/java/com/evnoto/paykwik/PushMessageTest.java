/*
 * Delivers push payloads straight to the receiver service and reads back the notification posted
 * under id 0, so each push replaces the one before it. The test checks the heading with and
 * without a message, and the title. It also checks that the tap's pending intent targets
 * MainActivity, which on start shows chat with drawer position 7 selected.
 */
package com.evnoto.paykwik;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.evnoto.paykwik.chat.ChatFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A push message: the notification it posts, its text, and its tap opening the main screen on chat. */
public class PushMessageTest extends AppTest {

    /** Delivers a push (message null: a push without the "message" key) and answers notification 0. */
    private Notification push(String message) {
        Bundle data = new Bundle();
        if (message != null) {
            data.putString("message", message);
        }
        // setupService builds and creates a new service instance for each push.
        Robolectric.setupService(GCMPushReceiverService.class).onMessageReceived("sender", data);
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
    }

    private static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void pushPostsANotificationWhoseTapOpensChat() {
        signIn("9123456780", "secret2", "356938035643810");
        // With no message key, only the heading shows.
        assertEquals("New Chat Message From PayKwik", text(push(null)));
        Notification notification = push("Your ticket was answered");
        assertEquals("New Chat Message From PayKwik\n>> Your ticket was answered", text(notification));
        assertEquals("PayKwik", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        advance(20);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container_body) instanceof ChatFragment);
        assertEquals("Chat", MainActivity.txtTitle.getText().toString());
        assertEquals(7, NavigationDrawerAdapter.selectedItem);

        // Once main is open on chat, the posted text is only the ">> " line, with no heading.
        assertEquals(">> Thanks", text(push("Thanks")));
    }
}
