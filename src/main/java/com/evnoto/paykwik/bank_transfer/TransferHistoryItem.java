/*
 * Plain data holder for a transfer listing: a status, three balance strings, and a list of Content
 * records giving each transfer's bank account details.
 */
package com.evnoto.paykwik.bank_transfer;

import java.util.ArrayList;

public class TransferHistoryItem {

    /**
     * A non-static inner class, so each Content needs an enclosing TransferHistoryItem instance.
     */
    public class Content {
        public String transaction_id;
        public String date;
        public String bank_name;
        public String mobile_no;
        public String name;
        public String reason;
        public String user_remark;
        public String status;
        public String type; // bank
        public String amount;
        public String account_number;
        public String ifsc_code;
        public String account_type;

    }

    public String status = "";

    public String balance = "";
    public String online = "";
    public String offline = "";

    public ArrayList<Content> content = new ArrayList<Content>();

    public TransferHistoryItem() {

    }
}
