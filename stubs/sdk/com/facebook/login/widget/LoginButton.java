// Stand-in for the Facebook Android SDK (login), written for running PayKwik here; it is not the real SDK.
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.Profile;
import com.facebook.login.LoginResult;

/**
 * A click signs in the account named by the system properties paykwik.facebook.email and paykwik.facebook.name
 * (the name defaults to the part of the email before '@') and calls onSuccess; with no email set it calls onCancel.
 * The sign-in runs in performClick, so it runs whether or not an OnClickListener is set on the button too.
 */
public class LoginButton extends Button {

    private FacebookCallback<LoginResult> callback;

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setReadPermissions(String... permissions) {
        // The stand-in grants whatever is asked for.
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        signIn();
        return true;
    }

    private void signIn() {
        if (callback == null) {
            return;
        }
        String email = System.getProperty("paykwik.facebook.email", "").trim();
        if (email.isEmpty()) {
            callback.onCancel();
            return;
        }
        String name = System.getProperty("paykwik.facebook.name", "").trim();
        if (name.isEmpty()) {
            name = email.contains("@") ? email.substring(0, email.indexOf('@')) : email;
        }
        String userId = String.valueOf(email.toLowerCase().hashCode() & 0x7fffffffL);

        AccessToken accessToken = new AccessToken(userId, name, email);
        AccessToken.setCurrentAccessToken(accessToken);
        Profile.setCurrentProfile(new Profile());
        callback.onSuccess(new LoginResult(accessToken));
    }
}
