/*
 * Holds a wallet's status, balance and related strings plus a list of nested Content entries, with
 * no logic of its own.
 */
package com.evnoto.paykwik.wallet_transfer;

import java.util.ArrayList;

class WalletItem {
    String status,balance,online,offline,recharge_type;
    /**
     * The constructor leaves this null, unlike the strings.
     */
    ArrayList<Content> content;

    WalletItem()
    {
        status="";
        balance="";
        online="";
        offline="";
        recharge_type="";
    }

    /**
     * Non-static inner class, so each Content needs an enclosing WalletItem instance.
     */
    class Content
    {
String charge_type,charge,max_point,min_point,point,name,id,app_icon,rate,currency;

    }
}
