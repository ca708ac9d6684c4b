/*
 * Holds a decoded credit-history reply: a status, balance strings that default to empty, and a
 * list of Content rows, each of whose string fields describe one credit.
 */
package com.evnoto.paykwik.transaction;

import java.util.ArrayList;

public class CreditHistoryItem {
    public String status = "", balance = "", online = "", offline = "", note = "";
    public ArrayList<Content> content=new ArrayList<>();

    public class Content{
       public String type,transaction_id,amount,status,remark,date,tracking_id,payment_mode,card_name,currency,billing_name,billing_address,
                billing_city, billing_state,billing_zip,billing_country,billing_tel,billing_email,status_message,payment_type;
    }
}
