/*
 * Plain fields that Gson fills from the history reply: status and balance strings defaulting to
 * empty, plus one Content entry per transfer, rendered by the history grid.
 */
package com.evnoto.paykwik.wallet_transfer;

import java.util.ArrayList;

public class WalletTransferItem {

    public String status = "", balance = "", online = "", offline = "";
    public ArrayList<Content> content = new ArrayList<>();

    public class Content {
        public String transaction_id;
        public String email;
        public String mobile_no;
        public String wallet_name;
        public String amount;
        public String date;
        public String status;
        public String upi_id;
        public String reason;
        public String other_id;
        public String name;
    }
}
