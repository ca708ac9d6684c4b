/*
 * Data shape for an offers reply: a status, three balance strings, a note and a list of offers,
 * each with an id, description, discount, discount type and code.
 */
package com.evnoto.paykwik.offer;

import java.util.ArrayList;

public class CashbackItem {
    /**
     * Empty-string defaults let callers run equals on these fields when the JSON has no such key.
     */
    public String status = "";
    public String balance = "";
    public String online = "";
    public String offline = "";
    public String note = "";
    public ArrayList<Content> content = new ArrayList<Content>();

    public class Content {
        public String id;
        public String description;
        public String discount;
        public String discount_type;
        public String code;
    }
}
