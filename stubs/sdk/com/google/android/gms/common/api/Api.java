// Stand-in for Google Play Services (sign-in and the availability check), written for running PayKwik here; it is not the real SDK.
package com.google.android.gms.common.api;

/**
 * Names an API that a GoogleApiClient is built with; O is the type of its options.
 */
public final class Api<O> {
}
