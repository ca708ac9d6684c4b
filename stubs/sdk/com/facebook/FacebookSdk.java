// Stand-in for the Facebook Android SDK (login), written for running PayKwik here; it is not the real SDK.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
        // Nothing to set up: the stand-in signs in from a system property, see LoginButton.
    }
}
