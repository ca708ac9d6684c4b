package com.evnoto.paykwik.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.evnoto.paykwik.APIConstant;
import com.evnoto.paykwik.AppTest;
import com.evnoto.paykwik.R;
import com.evnoto.paykwik.Utils;

import org.json.JSONObject;
import org.junit.After;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import static org.robolectric.Shadows.shadowOf;

/** Helpers of the sign-in tests: the phone's device id, the OTP the server sent, and a look at the server. */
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

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The OTP the server answered to this screen (the code the user gets by SMS). */
    protected static String sentOtp(Activity screen) {
        return ReflectionHelpers.getField(screen, "OTP");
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

    /** Posts a form to the backend replacement, as the app does, and answers its JSON. */
    protected static JSONObject post(String endpoint, String... keysAndValues) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(keysAndValues[i]).append('=')
                    .append(URLEncoder.encode(keysAndValues[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(APIConstant.API_PATH + endpoint).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        return new JSONObject(read(connection.getInputStream()));
    }

    protected static String read(InputStream in) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}
