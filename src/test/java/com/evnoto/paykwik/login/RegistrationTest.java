/*
 * Tests registration reached through the login screen's new-user link. fill walks there, types the
 * number, password and confirmation, sets the terms box and taps register; each test then checks
 * either the screen's own toast or the server's answer. The successful path goes through the OTP
 * dialog to the main screen and then logs in again with the same password, which only works if the
 * server stored the new account.
 */
package com.evnoto.paykwik.login;

import android.app.Dialog;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.evnoto.paykwik.APIConstant;
import com.evnoto.paykwik.MainActivity;
import com.evnoto.paykwik.R;
import com.evnoto.paykwik.ServerApi;
import com.evnoto.paykwik.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Registering from the login screen, the terms dialog, and the checks before sending. */
public class RegistrationTest extends SignInTestBase {

    /**
     * terms sets the checkbox either way, so one helper covers both the accepted case and the
     * refused case.
     */
    private RegistrationActivity fill(String mobile, String password, String confirm, boolean terms) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.txtNewUser).performClick();
        RegistrationActivity registration = next(login, RegistrationActivity.class);
        type(registration, R.id.etMobileNumber, mobile);
        type(registration, R.id.etPassword, password);
        type(registration, R.id.etConfirmPassword, confirm);
        ((CheckBox) registration.findViewById(R.id.chkTermsAndCondition)).setChecked(terms);
        registration.findViewById(R.id.txtRegistration).performClick();
        return registration;
    }

    @Test
    public void registerThenLogIn() {
        onDevice("356938035630101");
        RegistrationActivity registration = fill("7003000101", "fresh1", "fresh1", true);
        otpBox().setText(sentOtp("7003000101"));

        MainActivity main = next(registration, MainActivity.class);
        // A newly registered account has an empty name, so the name row holds only the line break
        // and the number.
        assertEquals("7003000101", Utils.mobileNo);
        assertEquals("\n7003000101", ((TextView) main.findViewById(R.id.txtName)).getText().toString());
        assertEquals("Your account is ready.", toast());

        signIn("7003000101", "fresh1", "356938035630101");
        assertEquals("7003000101", Utils.mobileNo);
    }

    @Test
    public void termsLinkOpensTermsDialog() throws Exception {
        // Built directly, because the terms link works without passing through the login screen.
        RegistrationActivity registration = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        registration.findViewById(R.id.txtTerms).performClick();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Terms And Condition", ((TextView) dialog.findViewById(R.id.txtTitle)).getText().toString());
        assertEquals(APIConstant.API_TERMS_AND_CONDITION, shadowOf((WebView) dialog.findViewById(R.id.webView)).getLastLoadedUrl());
        // The shadow WebView only records the URL it was given, so the same URL is fetched here to
        // show that it serves the terms text.
        assertTrue(ServerApi.get(APIConstant.API_TERMS_AND_CONDITION).contains("Keep your password and OTPs secret."));

        dialog.findViewById(R.id.txtOkay).performClick();
        assertTrue(!dialog.isShowing());
    }

    @Test
    public void inputIsCheckedBeforeSending() {
        // Each case breaks exactly one rule, so the toast names that rule: passwords that differ,
        // an unchecked terms box, then a nine-digit number.
        fill("7003000102", "fresh2", "fresh3", true);
        assertEquals("Password Do Not Match", toast());
        fill("7003000102", "fresh2", "fresh2", false);
        assertEquals("Please Accept the Terms and Condition", toast());
        fill("700300010", "fresh2", "fresh2", true);
        assertEquals("Please Enter the valid number", toast());

        // A number that already has an account passes every check on the screen and is refused by
        // the server instead.
        fill("9876543210", "fresh2", "fresh2", true);
        assertEquals("Error: This mobile number is already registered. Please log in.", waitForMessage("Error: "));
    }
}
