/*
 * Holds one drawer row's title, as read from nav_drawer_labels.
 */
package com.evnoto.paykwik;

public class NavDrawerItem {
    private String title;

    public NavDrawerItem(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
