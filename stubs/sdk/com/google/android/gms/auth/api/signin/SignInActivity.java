// Stand-in for Google Play Services (sign-in and the availability check), written for running PayKwik here; it is not the real SDK.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The sign-in screen: it shows nothing and returns at once. With the system property paykwik.google.email set it
 * answers RESULT_OK with that account (its name from paykwik.google.name, else the part of the email before '@');
 * otherwise RESULT_CANCELED.
 */
public class SignInActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String email = System.getProperty("paykwik.google.email", "").trim();
        if (email.isEmpty()) {
            setResult(RESULT_CANCELED);
        } else {
            String name = System.getProperty("paykwik.google.name", "").trim();
            if (name.isEmpty()) {
                name = email.contains("@") ? email.substring(0, email.indexOf('@')) : email;
            }
            Intent data = new Intent();
            data.putExtra(GoogleSignInApi.EXTRA_EMAIL, email);
            data.putExtra(GoogleSignInApi.EXTRA_NAME, name);
            setResult(RESULT_OK, data);
        }
        finish();
    }
}
