package com.evnoto.paykwik.login;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.evnoto.paykwik.MainActivity;
import com.evnoto.paykwik.R;
import com.evnoto.paykwik.Utils;
import com.evnoto.paykwik.bank_transfer.BankTransferFragment;
import com.evnoto.paykwik.bank_transfer.CashRequestFragment;
import com.evnoto.paykwik.paykwik_transfer.PaykwikTransferFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;

import static org.junit.Assert.assertEquals;

/** J13: an SMS from Utils.SENDER_ID fills the open OTP box (SMSReceiveBroadcastReceiver, registered in the manifest). */
public class SmsOtpTest extends SignInTestBase {

    /** A fresh process: no OTP box is open on any screen yet (other tests in this JVM leave theirs). */
    @Before
    public void noOtpBoxOpen() {
        forgetOtpBoxes();
        BankTransferFragment.etOTP = null;
        CashRequestFragment.etOTP = null;
        PaykwikTransferFragment.etOTP = null;
    }

    /** GSM 7-bit packing of plain ASCII letters, digits and spaces (the same codes in the GSM alphabet). */
    private static byte[] septets(String text) {
        byte[] packed = new byte[(text.length() * 7 + 7) / 8];
        for (int i = 0; i < text.length(); i++) {
            int bit = i * 7, value = text.charAt(i) & 0x7f;
            packed[bit / 8] |= (byte) (value << (bit % 8));
            if (bit % 8 > 1) {
                packed[bit / 8 + 1] |= (byte) (value >> (8 - bit % 8));
            }
        }
        return packed;
    }

    /** A GSM SMS-DELIVER PDU from an alphanumeric sender, as the radio hands it to the phone. */
    private static byte[] pdu(String sender, String body) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00);                              // no service centre address
        pdu.write(0x04);                              // SMS-DELIVER, no more messages
        byte[] address = septets(sender);
        pdu.write((sender.length() * 7 + 3) / 4);     // address length in semi-octets
        pdu.write(0xD0);                              // alphanumeric sender
        pdu.write(address, 0, address.length);
        pdu.write(0x00);                              // protocol identifier
        pdu.write(0x00);                              // GSM 7-bit default alphabet
        byte[] timestamp = {0x52, 0x10, 0x10, 0x21, 0x43, 0x00, 0x00};
        pdu.write(timestamp, 0, timestamp.length);
        byte[] text = septets(body);
        pdu.write(body.length());                     // user data length in septets
        pdu.write(text, 0, text.length);
        return pdu.toByteArray();
    }

    private void receiveSms(String sender, String body) {
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
        sms.putExtra("pdus", new byte[][]{pdu(sender, body)});
        sms.putExtra("format", "3gpp");
        app.sendBroadcast(sms);
        advance(0);
    }

    private RegistrationActivity register(String mobile) {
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
    public void smsFillsOtpAndRegistrationGoesOn() {
        RegistrationActivity registration = register("7003000501");
        EditText box = otpBox();
        String code = sentOtp(registration);

        receiveSms("AD-PAYKWK", code + " is your PayKwik verification code");
        assertEquals(code, box.getText().toString());
        next(registration, MainActivity.class);
        assertEquals("7003000501", Utils.mobileNo);
    }

    @Test
    public void otherSmsAreIgnored() {
        RegistrationActivity registration = register("7003000502");
        EditText box = otpBox();
        String code = sentOtp(registration);

        receiveSms("AD-BANKSM", code + " is your bank code");
        receiveSms("AD-PAYKWK", "Your code is " + code);
        assertEquals("", box.getText().toString());
    }
}
