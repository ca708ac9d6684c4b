// Stand-in for Google Play Services (sign-in and the availability check), written for running PayKwik here; it is not the real SDK.
package com.google.android.gms.common.api;

public interface ResultCallback<R> {

    void onResult(R result);
}
