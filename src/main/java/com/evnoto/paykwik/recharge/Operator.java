/*
 * Holds one operator's id, name, code and logo URL; the gas grid shows name and logo and keeps the
 * id.
 */
package com.evnoto.paykwik.recharge;

public class Operator {

    public String provider_id, provider_name, provider_code, logo;
    public Operator(String provider_id, String provider_name, String provider_code, String logo) {
        super();
        this.provider_id = provider_id;
        this.provider_name = provider_name;
        this.provider_code = provider_code;
        this.logo = logo;
    }
}
