// Stand-in for Google Cloud Messaging (play-services-gcm), written for running PayKwik here; it is not the real SDK.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Receives nothing by itself: there is no push host here. A test may call onMessageReceived on a subclass.
 */
public abstract class GcmListenerService extends Service {

    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
