/*
 * Bundles a status, balance strings and recharge type with a list of provider entries.
 */
package com.evnoto.paykwik.recharge;

import java.util.ArrayList;

class OperatorItem {
    ArrayList<Content> providers;
    String status = "", balance = "", online = "", offline = "", recharge_type = "";

    class Content {
        String provider_id, provider_name, provider_code, logo, service;
    }
}
