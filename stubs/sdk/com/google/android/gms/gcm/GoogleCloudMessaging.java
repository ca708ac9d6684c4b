// Stand-in for Google Cloud Messaging (play-services-gcm), written for running PayKwik here; it is not the real SDK.
package com.google.android.gms.gcm;

public final class GoogleCloudMessaging {

    public static final String INSTANCE_ID_SCOPE = "GCM";

    private GoogleCloudMessaging() {
    }
}
