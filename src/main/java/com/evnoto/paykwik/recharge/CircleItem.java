/*
 * Holds status and balance strings plus a list of circle entries, each an id, code and name.
 */
package com.evnoto.paykwik.recharge;

import java.util.ArrayList;

class CircleItem {

    String status = "", balance = "", online = "", offline = "";

    // CIRCLE CONTENT
    ArrayList<Content> content =new ArrayList<Content>();
    class Content{
        String id,code,name;
    }
}
