/*
 * Covers the forgot-password flow. askForOtp follows the login screen's link to OTPActivity and
 * asks for a code; the code the server sent is typed into the OTP dialog, and
 * ResetPasswordActivity sets the new password. The successful test proves the change by signing in
 * with the new password and then being refused with the old one.
 */
package com.evnoto.paykwik.login;

import com.evnoto.paykwik.R;
import com.evnoto.paykwik.ServerApi;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;

/** Forgot password (OTPActivity) and the new password (ResetPasswordActivity). */
public class PasswordResetTest extends SignInTestBase {

    /**
     * One device id for the whole reset flow; the account is created on this device before the
     * reset starts.
     */
    private static final String DEVICE = "356938035630201";

    private OTPActivity askForOtp(String mobile) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.txtForgotPassword).performClick();
        OTPActivity otp = next(login, OTPActivity.class);
        type(otp, R.id.etMobileNumber, mobile);
        otp.findViewById(R.id.txtSendOTP).performClick();
        return otp;
    }

    @Test
    public void forgotAndResetPassword() throws Exception {
        // A fresh account, so the password change affects only this number and the shared accounts
        // keep their passwords.
        ServerApi.newAccount("7003000201", "before1", DEVICE);
        onDevice(DEVICE);
        OTPActivity otp = askForOtp("7003000201");
        otpBox().setText(sentOtp("7003000201"));
        ResetPasswordActivity reset = next(otp, ResetPasswordActivity.class);
        type(reset, R.id.etPassword, "after1");
        type(reset, R.id.etConfirmPassword, "after1");
        reset.findViewById(R.id.txtResetPassword).performClick();

        next(reset, LoginActivity.class);
        assertEquals("Your password has been changed. Please log in.", toast());
        signIn("7003000201", "after1", DEVICE);

        // A new login screen with empty fields, so the refusal of the old password comes from the
        // server.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.etMobile, "7003000201");
        type(login, R.id.etPassword, "before1");
        login.findViewById(R.id.txtLogin).performClick();
        assertEquals("Error in Login: Invalid mobile number or password.", waitForMessage("Error in Login"));
    }

    @Test
    public void unknownNumberAndMismatchAreRefused() {
        askForOtp("7003000299");
        assertEquals("Error: No account is registered with this mobile number.", waitForMessage("Error: "));

        // Built directly, without the OTP step, because a mismatch is caught on this screen before
        // anything is sent.
        ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class).setup().get();
        type(reset, R.id.etPassword, "after1");
        type(reset, R.id.etConfirmPassword, "after2");
        reset.findViewById(R.id.txtResetPassword).performClick();
        assertEquals("Password Do Not Match", toast());
    }
}
