/*
 * A list of entries, each with a name and an id; it starts empty.
 */
package com.evnoto.paykwik.profile;

import java.util.ArrayList;

public class CityItem {
    public ArrayList<Content> content = new ArrayList<>();

    public class Content {
        public String name, id;
    }
}
