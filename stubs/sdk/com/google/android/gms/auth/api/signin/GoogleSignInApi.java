// Stand-in for Google Play Services (sign-in and the availability check), written for running PayKwik here; it is not the real SDK.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/**
 * Sign-in goes through SignInActivity, which answers with the account the system properties name. The account
 * signed in last is kept for this process, for silentSignIn, until signOut.
 */
public class GoogleSignInApi {

    static final String EXTRA_EMAIL = "com.google.android.gms.auth.api.signin.email";
    static final String EXTRA_NAME = "com.google.android.gms.auth.api.signin.name";

    private static GoogleSignInAccount signedIn;

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(client.getContext(), SignInActivity.class);
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null || data.getStringExtra(EXTRA_EMAIL) == null) {
            return new GoogleSignInResult(null);
        }
        signedIn = new GoogleSignInAccount(data.getStringExtra(EXTRA_NAME), data.getStringExtra(EXTRA_EMAIL));
        return new GoogleSignInResult(signedIn);
    }

    public OptionalPendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client) {
        return new OptionalPendingResult<>(new GoogleSignInResult(signedIn), signedIn != null);
    }

    public PendingResult<Status> signOut(GoogleApiClient client) {
        signedIn = null;
        return new PendingResult<>(new Status());
    }
}
