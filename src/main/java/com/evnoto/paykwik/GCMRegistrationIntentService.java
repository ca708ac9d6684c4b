/*
 * Runs on IntentService's worker thread for each start intent: it asks for a token for the
 * gcm_defaultSenderId sender, then sends either RegistrationSuccess with a "token" extra or
 * RegistrationError.
 */
package com.evnoto.paykwik;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

/**
 * Gets this install's push token and hands it to SplashScreen by a local broadcast.
 */
public class GCMRegistrationIntentService extends IntentService {

    public GCMRegistrationIntentService() {
        super("GCMRegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Intent registrationComplete;
        try {
            String token = InstanceID.getInstance(this).getToken(getString(R.string.gcm_defaultSenderId),
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE);
            registrationComplete = new Intent("RegistrationSuccess");
            registrationComplete.putExtra("token", token);
        } catch (Exception e) {
            registrationComplete = new Intent("RegistrationError");
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }
}
