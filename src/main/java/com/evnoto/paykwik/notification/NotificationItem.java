/*
 * Holds a status string and a list of notification texts, each wrapped in a Content.
 */
package com.evnoto.paykwik.notification;

import java.util.ArrayList;

public class NotificationItem {
    public String status;
    public ArrayList<Content> content;

    public class Content {
        public String notification;
    }
}
