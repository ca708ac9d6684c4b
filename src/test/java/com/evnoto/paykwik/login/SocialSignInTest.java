/*
 * Covers sign-in with Facebook and Google accounts chosen through System properties. facebook taps
 * its button; google also runs the sign-in screen and hands its result back to LoginActivity. An
 * e-mail the server does not know leads to VerifyMobileNumberActivity, where signUp adds a mobile
 * number, accepts the terms and confirms the OTP. After that the same e-mail signs in directly, or
 * asks for an OTP on a new device.
 */
package com.evnoto.paykwik.login;

import android.content.Intent;
import android.widget.CheckBox;

import com.evnoto.paykwik.MainActivity;
import com.evnoto.paykwik.R;
import com.evnoto.paykwik.Utils;
import com.google.android.gms.auth.api.signin.SignInActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Facebook and Google sign-in through the stand-ins, which sign in the account the
 * System properties name; an unknown e-mail signs up on VerifyMobileNumberActivity.
 */
public class SocialSignInTest extends SignInTestBase {

    @After
    public void signOutOfStandIns() {
        // clearProperty on a key that was never set does nothing, so all four keys are cleared
        // whichever provider the test used.
        System.clearProperty("paykwik.facebook.email");
        System.clearProperty("paykwik.facebook.name");
        System.clearProperty("paykwik.google.email");
        System.clearProperty("paykwik.google.name");
    }

    private LoginActivity facebook() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.txtLoginWithFacebook).performClick();
        return login;
    }

    /** Taps the Google button, runs the stand-in's sign-in screen and hands its result back. */
    private LoginActivity google() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.txtLoginWithGmail).performClick();
        // The Google button starts an activity for a result; that request intent is taken from the
        // shadow and used to build the sign-in screen.
        Intent request = shadowOf(login).getNextStartedActivity();
        SignInActivity chooser = Robolectric.buildActivity(SignInActivity.class, request).create().get();
        // The result code and intent set by the sign-in screen are delivered to LoginActivity as
        // if that screen had returned.
        shadowOf(login).receiveResult(request, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        return login;
    }

    /** VerifyMobileNumberActivity: number, terms, signup (Volley), the OTP, otp_verified, main screen. */
    private void signUp(LoginActivity login, String loginType, String mobile) {
        VerifyMobileNumberActivity verify = next(login, VerifyMobileNumberActivity.class);
        // The login type handed over says which provider started the sign-up: facebook or gmail.
        assertEquals(loginType, verify.getIntent().getStringExtra("login_type"));
        type(verify, R.id.etMobileNumber, mobile);
        ((CheckBox) verify.findViewById(R.id.chkTermsAndCondition)).setChecked(true);
        verify.findViewById(R.id.txtRegistration).performClick();
        // The OTP dialog opens after the signup request, and the code the server sent completes
        // the sign-up.
        otpBox().setText(sentOtp(mobile));
        next(verify, MainActivity.class);
    }

    @Test
    public void facebookSignUpThenSignIn() {
        System.setProperty("paykwik.facebook.email", "asha.fb@example.com");
        System.setProperty("paykwik.facebook.name", "Asha Rao");
        onDevice("356938035630301");
        signUp(facebook(), "facebook", "7003000301");
        // After sign-up, the name and e-mail come from the provider's account and the mobile
        // number from the form.
        assertEquals("Asha Rao", Utils.userName);
        assertEquals("asha.fb@example.com", Utils.email);
        assertEquals("7003000301", Utils.mobileNo);

        // the e-mail is known now: the next Facebook sign-in goes straight to the main screen
        next(facebook(), MainActivity.class);
    }

    @Test
    public void googleSignUpThenSignInOnNewDevice() {
        System.setProperty("paykwik.google.email", "vikram.g@example.com");
        System.setProperty("paykwik.google.name", "Vikram Das");
        onDevice("356938035630401");
        signUp(google(), "gmail", "7003000401");
        assertEquals("Vikram Das", Utils.userName);
        assertEquals("vikram.g@example.com", Utils.email);

        // A second device id makes the now-known Google account ask for an OTP before the main
        // screen.
        onDevice("356938035630402");
        LoginActivity login = google();
        otpBox().setText(sentOtp("7003000401"));
        next(login, MainActivity.class);
        assertEquals("7003000401", Utils.mobileNo);
    }

    @Test
    public void verifyMobileChecksInput() {
        // Started with the extras the screen reads, so this test needs no sign-in.
        VerifyMobileNumberActivity verify = Robolectric.buildActivity(VerifyMobileNumberActivity.class,
                new Intent().putExtra("login_type", "gmail").putExtra("email", "x@example.com").putExtra("name", "X"))
                .setup().get();
        // A nine-digit number is refused first; the ten-digit number then fails only because the
        // terms box is unchecked.
        type(verify, R.id.etMobileNumber, "700300049");
        verify.findViewById(R.id.txtRegistration).performClick();
        assertEquals("Please Enter the valid number", toast());
        type(verify, R.id.etMobileNumber, "7003000499");
        verify.findViewById(R.id.txtRegistration).performClick();
        assertEquals("Please Accept the Terms and Condition", toast());
    }
}
