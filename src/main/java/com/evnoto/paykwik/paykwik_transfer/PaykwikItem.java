/*
 * Gson target for the history response: a status and three balance strings that default to empty,
 * plus a list of Content rows, one per credit or debit transfer.
 */
package com.evnoto.paykwik.paykwik_transfer;

import java.util.ArrayList;

public class PaykwikItem {

    public String status = "";
    public String balance = "";
    public String online = "";
    public String offline = "";
    public ArrayList<Content> content = new ArrayList<>();

    public class Content {
        public String type;
        public String amount;
        public String mobile_no;
        public String user_remark;
        public String reason;
        public String date;
        public String transaction_id;
        public String status;
    }
}
