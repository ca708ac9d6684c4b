/*
 * Puts codes into the open OTP box the way the phone would. receiveSms hands a message to the
 * receiver, and Inbox serves the rows the receiver reads when it scans the SMS inbox. register
 * opens RegistrationActivity and submits it, so the server sends a code and the OTP dialog opens.
 * Before each test the static OTP fields of the screens and transfer fragments are cleared, so
 * only the box this test opened can be filled.
 */
package com.evnoto.paykwik.login;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;

import com.evnoto.paykwik.MainActivity;
import com.evnoto.paykwik.R;
import com.evnoto.paykwik.SMSReceiveBroadcastReceiver;
import com.evnoto.paykwik.Utils;
import com.evnoto.paykwik.bank_transfer.BankTransferFragment;
import com.evnoto.paykwik.bank_transfer.CashRequestFragment;
import com.evnoto.paykwik.paykwik_transfer.PaykwikTransferFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;

/** An SMS from Utils.SENDER_ID fills the open OTP box (SMSReceiveBroadcastReceiver, registered in the manifest). */
public class SmsOtpTest extends SignInTestBase {

    /** A fresh process: no OTP box is open on any screen yet (other tests in this JVM leave theirs). */
    @Before
    public void noOtpBoxOpen() {
        // The base class clears the sign-in screens' fields; the transfer fragments hold their
        // own, which are cleared below.
        forgetOtpBoxes();
        BankTransferFragment.etOTP = null;
        CashRequestFragment.etOTP = null;
        PaykwikTransferFragment.etOTP = null;
    }

    private RegistrationActivity register(String mobile) {
        // All registrations here use one device id, and each test registers a different number.
        onDevice("356938035630501");
        RegistrationActivity registration = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        type(registration, R.id.etMobileNumber, mobile);
        type(registration, R.id.etPassword, "smsotp1");
        type(registration, R.id.etConfirmPassword, "smsotp1");
        ((CheckBox) registration.findViewById(R.id.chkTermsAndCondition)).setChecked(true);
        registration.findViewById(R.id.txtRegistration).performClick();
        return registration;
    }

    @Test
    public void smsFillsOtpAndRegistrationGoesOn() throws Exception {
        RegistrationActivity registration = register("7003000501");
        EditText box = otpBox();
        String code = sentOtp("7003000501");

        // The sender matches and the body starts with the code, so the receiver is expected to
        // copy the code into the box.
        receiveSms("AD-PAYKWK", code + " is your PayKwik verification code");
        assertEquals(code, box.getText().toString());
        next(registration, MainActivity.class);
        assertEquals("7003000501", Utils.mobileNo);
    }

    /** The phone's SMS inbox: answers its rows, newest first, as the receiver's "DATE DESC" asks. */
    public static class Inbox extends QueryProvider {
        /**
         * Set by the test before the provider is registered. It is static because Robolectric
         * creates the provider instance itself.
         */
        static MatrixCursor rows;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Ignores the URI, projection, selection and sort order; the rows are already stored
            // newest first.
            return rows;
        }
    }

    @Test
    public void inboxFillsTheNewestCode() {
        register("7003000503");
        EditText box = otpBox();
        String code = sentOtp("7003000503");
        Inbox.rows = new MatrixCursor(new String[]{"address", "body"});
        Inbox.rows.addRow(new Object[]{"AD-PAYKWK", code + " is your PayKwik verification code"});
        // The older row holds a different code: its first digit is swapped (1 becomes 2, anything
        // else becomes 1). That way the assertion shows which row was used.
        Inbox.rows.addRow(new Object[]{"AD-PAYKWK", (code.startsWith("1") ? "2" : "1") + code.substring(1) + " is your PayKwik verification code"});
        // Registered under the sms authority, so the receiver's inbox query reaches this provider.
        Robolectric.setupContentProvider(Inbox.class, "sms");

        // Called directly instead of through a broadcast, so only the inbox rows can supply the
        // code.
        new SMSReceiveBroadcastReceiver().refreshSmsInbox(app);
        assertEquals(code, box.getText().toString());
    }

    @Test
    public void otherSmsAreIgnored() throws Exception {
        register("7003000502");
        EditText box = otpBox();
        String code = sentOtp("7003000502");

        // One message has another sender; the other has the right sender but does not start with
        // the code. Neither may fill the box.
        receiveSms("AD-BANKSM", code + " is your bank code");
        receiveSms("AD-PAYKWK", "Your code is " + code);
        assertEquals("", box.getText().toString());
    }
}
