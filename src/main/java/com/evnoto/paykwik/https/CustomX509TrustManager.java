/*
 * Gives an SSLContext its trust decisions for client and server certificate chains.
 */
package com.evnoto.paykwik.https;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Trusts every server certificate, as DataLoader's https requests expect.
 */
public class CustomX509TrustManager implements X509TrustManager {

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
    }

    /**
     * Returns without throwing for any chain and any authType, so each server chain is accepted.
     */
    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // An empty array names no accepted issuers.
        return new X509Certificate[0];
    }
}
