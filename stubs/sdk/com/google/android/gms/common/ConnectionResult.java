// Stand-in for Google Play Services (sign-in and the availability check), written for running PayKwik here; it is not the real SDK.
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;
}
