/*
 * Holds the chat reply that Gson fills in parseResponse: status, notice, active flag, three
 * balances and the message rows. Empty defaults make an absent balance keep its previous value.
 */
package com.evnoto.paykwik.chat;

import java.util.ArrayList;

public class ChatItem {
    public String status = "";
    public String message = "";
    public String is_active = "";
    public String balance = "";
    public String online = "";
    public String offline = "";
    public ArrayList<Content> content = new ArrayList<>();

    public static class Content {
        public String type = "";
        public String query = "";
        public String created = "";
    }
}
