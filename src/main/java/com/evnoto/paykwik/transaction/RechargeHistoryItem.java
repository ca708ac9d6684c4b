/*
 * Gson target for the history response: a top-level status and note plus content rows of string
 * fields read by the history list.
 */
package com.evnoto.paykwik.transaction;

import java.util.ArrayList;

public class RechargeHistoryItem {
    public ArrayList<Content> content = new ArrayList<>();
    public String note, status;

    public class Content {
        public String amount, city, circle_id, circle_name,
                logo, mobile_no, provider_code, provider_id, provider_name, recharge_date, status, transaction_id, type;
    }
}
