/*
 * Checks the login screen from start to finish. The login helper builds a fresh LoginActivity,
 * types a mobile number and password, and taps the login button; each test then reads what the app
 * shows. Expected names, balances and refusal texts come from the server, partly fetched through
 * ServerApi, so the assertions follow the server's data rather than fixed copies. Tests that
 * depend on which device signs in first set the device id with onDevice, because an unseen device
 * adds an OTP step.
 */
package com.evnoto.paykwik.login;

import android.widget.EditText;
import android.widget.TextView;

import com.evnoto.paykwik.MainActivity;
import com.evnoto.paykwik.R;
import com.evnoto.paykwik.ServerApi;
import com.evnoto.paykwik.Utils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Logging in with mobile number and password, and the OTP asked on a device the account hasn't seen. */
public class LoginActivityTest extends SignInTestBase {

    /**
     * Each call builds its own activity, so calls repeated within one test start from empty fields
     * instead of editing the previous screen.
     */
    private LoginActivity login(String mobile, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.etMobile, mobile);
        type(login, R.id.etPassword, password);
        login.findViewById(R.id.txtLogin).performClick();
        return login;
    }

    @Test
    public void logInShowsNameAndBalance() throws Exception {
        MainActivity main = signIn("9876543210", "secret1", "356938035643809");

        // Asks the server for the same initial data the app loads for user 1. The name row is
        // expected to be that name, a line break, then the mobile number.
        JSONObject held = ServerApi.post("initial", "user_id", "1", "version_code", Utils.version_code);
        assertEquals(held.getJSONObject("content").getString("name") + "\n9876543210",
                ((TextView) main.findViewById(R.id.txtName)).getText().toString());
        assertEquals(main.getString(R.string.rupee_symbol) + " " + held.getString("balance"),
                MainActivity.txtBalance.getText().toString());
    }

    @Test
    public void newDeviceAsksForOtpThatTheServerChecks() {
        onDevice("356938035630001");
        LoginActivity login = login("9123456780", "secret2");
        EditText otp = otpBox();
        String sent = sentOtp("9123456780");
        // Picks a code that surely differs from the one sent. If the sent code is 000000 the wrong
        // one is 111111; otherwise it is 000000. Setting the text alone triggers the check.
        otp.setText(sent.equals("000000") ? "111111" : "000000");
        assertEquals("Error in Login: The OTP does not match.", waitForMessage("Error in Login"));

        // The right code goes into the same box with no further tap, and that alone is expected to
        // carry the login through to the main screen.
        otp.setText(sent);
        MainActivity main = next(login, MainActivity.class);
        assertTrue(((TextView) main.findViewById(R.id.txtName)).getText().toString().endsWith("\n9123456780"));
    }

    @Test
    public void inputIsCheckedBeforeSending() {
        // These three inputs are refused on the screen before any request, so the toast can be
        // read at once. A nine-digit number counts as invalid.
        login("", "secret1");
        assertEquals("Please Enter the Mobile Number", toast());
        login("987654321", "secret1");
        assertEquals("Please Enter the Valid Mobile Number", toast());
        login("9876543210", "");
        assertEquals("Please Enter the Password", toast());
    }

    @Test
    public void refusalsShowTheServersReason() {
        onDevice("356938035643809");
        login("9876543210", "wrong1");
        assertEquals("Error in Login: Invalid mobile number or password.", waitForMessage("Error in Login"));

        onDevice("356938035643812");
        login("9000000001", "blocked1");
        // For the blocked and pending accounts only the message prefix is checked; the text after
        // it comes from the server.
        waitForMessage("You Are Blocked: ");

        onDevice("356938035643813");
        login("9000000002", "pending1");
        waitForMessage("You Are Pending: ");
    }
}
