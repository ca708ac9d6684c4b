package com.evnoto.paykwik.login;

import android.app.Dialog;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.evnoto.paykwik.AppTest;
import com.evnoto.paykwik.R;
import com.evnoto.paykwik.Utils;

import org.junit.After;
import org.robolectric.shadows.ShadowDialog;


import static org.robolectric.Shadows.shadowOf;

/** Helpers of the sign-in tests: the phone's device id, and the OTP the server sent. */
abstract class SignInTestBase extends AppTest {

    /** Closes the OTP boxes this test opened: the screens keep them in static fields, and an SMS fills every one. */
    @After
    public void forgetOtpBoxes() {
        LoginActivity.etOTP = null;
        RegistrationActivity.etOTP = null;
        VerifyMobileNumberActivity.etOTP = null;
        OTPActivity.etOTP = null;
    }

    /** The phone's device id, as SplashScreen reads it into Utils.imeiNo. */
    protected void onDevice(String deviceId) {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(deviceId);
        Utils.imeiNo = deviceId;
    }

    /** Waits for the dialog_otp dialog and answers its OTP box. */
    protected EditText otpBox() {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.etOTP) != null);
        return (EditText) ShadowDialog.getLatestDialog().findViewById(R.id.etOTP);
    }

    /** Waits for a message dialog (one with a title and a message; not the progress dialog) and answers dialogText. */
    protected String waitForMessage(String start) {
        waitFor(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.txtTitle) != null
                    && dialog.findViewById(R.id.txtMessage) != null
                    && dialogText().startsWith(start);
        });
        return dialogText();
    }
}
