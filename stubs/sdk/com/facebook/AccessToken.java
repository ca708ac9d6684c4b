// Stand-in for the Facebook Android SDK (login), written for running PayKwik here; it is not the real SDK.
package com.facebook;

/**
 * The token of the signed-in account. It carries the account itself, so that the me-request can answer with it.
 */
public final class AccessToken {

    private static AccessToken current;

    final String userId;
    final String name;
    final String email;

    public AccessToken(String userId, String name, String email) {
        this.userId = userId;
        this.name = name;
        this.email = email;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        AccessToken old = current;
        current = accessToken;
        if (old != accessToken) {
            AccessTokenTracker.notifyTrackers(old, accessToken);
        }
    }
}
