/*
 * Takes a six-character one-time code from SMS sent by an address containing Utils.SENDER_ID and
 * writes it into the static etOTP field of each login, registration and transfer screen that is
 * non-null. onReceive handles incoming messages from the broadcast's PDUs, and refreshSmsInbox
 * scans the stored inbox newest first and stops at the first matching message. Both methods store
 * the code in Utils.OTPReceived and put the space-stripped body into the shared message field.
 */
package com.evnoto.paykwik;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.evnoto.paykwik.bank_transfer.BankTransferFragment;
import com.evnoto.paykwik.bank_transfer.CashRequestFragment;
import com.evnoto.paykwik.login.LoginActivity;
import com.evnoto.paykwik.login.OTPActivity;
import com.evnoto.paykwik.login.RegistrationActivity;
import com.evnoto.paykwik.login.VerifyMobileNumberActivity;
import com.evnoto.paykwik.paykwik_transfer.PaykwikTransferFragment;

public class SMSReceiveBroadcastReceiver extends BroadcastReceiver{

    /**
     * The extras key under which the SMS-received broadcast carries the raw PDUs.
     */
    public static final String SMS_BUNDLE = "pdus";

    /**
     * The body of the last matching message, with spaces removed. Both methods overwrite it.
     */
    private String message="";

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle sms_bundle = intent.getExtras();
        // A broadcast with no extras is ignored.
        if (sms_bundle != null){
            Object[] sms_pdus = (Object[])sms_bundle.get(SMS_BUNDLE);
            assert sms_pdus != null;
            // Each PDU is decoded and checked on its own, so a code split across two parts is
            // never joined.
            for (Object pdu : sms_pdus) {
                SmsMessage sms_msg = SmsMessage.createFromPdu((byte[]) pdu);
                String sms_body = sms_msg.getMessageBody();

                String sender=sms_msg.getOriginatingAddress();

                // The address is upper-cased before the substring test, so the match works only if
                // SENDER_ID is in upper case.
                if(sender.toUpperCase().contains(Utils.SENDER_ID)) {
                    Utils.OTPReceived="";
                    // Spaces are removed before the cut. For example, "123 456 is your code"
                    // becomes "123456isyourcode", and its first six characters, "123456", become
                    // the code.
                    message=sms_body.replace(" ","");
                    // messages shorter than an OTP fail the numeric check below
                    Utils.OTPReceived=message.length() >= 6 ? message.substring(0,6) : "";

                    // The flag turns false when the six characters do not parse as an int. For
                    // example, "12345a" fails, and so does the empty string left by a short
                    // message, and then no field is filled.
                    boolean isOTPNumeric=true;
                    try{
                        Integer.parseInt(Utils.OTPReceived);
                    }catch (Exception ex){
                        ex.printStackTrace();
                        isOTPNumeric=false;
                    }

                    // Each check is separate, so every screen whose etOTP is non-null gets the
                    // code, even when several are set at once. setSelection puts the cursor after
                    // the last digit.
                    if(isOTPNumeric) {
                        if(RegistrationActivity.etOTP!=null) {
                            RegistrationActivity.etOTP.setText(Utils.OTPReceived);
                            RegistrationActivity.etOTP.setSelection(Utils.OTPReceived.length());
                        }if(VerifyMobileNumberActivity.etOTP!=null) {
                            VerifyMobileNumberActivity.etOTP.setText(Utils.OTPReceived);
                            VerifyMobileNumberActivity.etOTP.setSelection(Utils.OTPReceived.length());
                        }if(OTPActivity.etOTP!=null) {
                            OTPActivity.etOTP.setText(Utils.OTPReceived);
                            OTPActivity.etOTP.setSelection(Utils.OTPReceived.length());
                        }if(BankTransferFragment.etOTP!=null) {
                            BankTransferFragment.etOTP.setText(Utils.OTPReceived);
                            BankTransferFragment.etOTP.setSelection(Utils.OTPReceived.length());
                        }if(CashRequestFragment.etOTP!=null) {
                            CashRequestFragment.etOTP.setText(Utils.OTPReceived);
                            CashRequestFragment.etOTP.setSelection(Utils.OTPReceived.length());
                        }if(PaykwikTransferFragment.etOTP!=null) {
                            PaykwikTransferFragment.etOTP.setText(Utils.OTPReceived);
                            PaykwikTransferFragment.etOTP.setSelection(Utils.OTPReceived.length());
                        }if(LoginActivity.etOTP!=null) {
                            LoginActivity.etOTP.setText(Utils.OTPReceived);
                            LoginActivity.etOTP.setSelection(Utils.OTPReceived.length());
                        }
                    }
                }
            }
        }

    }

    /**
     * Reads the stored inbox through the SMS content provider, newest message first, as an
     * alternative to waiting for a broadcast. It needs READ_SMS, which SplashScreen requests.
     */
    public void refreshSmsInbox(Context mContext) {
        Cursor smsInboxCursor = null;
        try {
            ContentResolver contentResolver = mContext.getContentResolver();
            smsInboxCursor = contentResolver.query(Uri.parse("content://sms/inbox"), null, null, null, "DATE DESC");
            // A column that is missing gives -1. A missing body column, or an empty inbox where
            // moveToFirst fails, returns at once, and the finally block still closes the cursor.
            int indexBody = smsInboxCursor.getColumnIndex("body");
            int indexAddress = smsInboxCursor.getColumnIndex("address");
            if (indexBody < 0 || !smsInboxCursor.moveToFirst()) return;

            do {
                String sender = smsInboxCursor.getString(indexAddress);

                // Uses the same upper-cased containment test as onReceive, so only the newest
                // message from a matching address is used.
                if(sender.toUpperCase().contains(Utils.SENDER_ID)){
                    message=smsInboxCursor.getString(indexBody).replace(" ", "");
                    Utils.OTPReceived=message.substring(0, 6);

                    if(RegistrationActivity.etOTP!=null) {
                        RegistrationActivity.etOTP.setText(Utils.OTPReceived);
                        RegistrationActivity.etOTP.setSelection(Utils.OTPReceived.length());
                    }if(VerifyMobileNumberActivity.etOTP!=null) {
                        VerifyMobileNumberActivity.etOTP.setText(Utils.OTPReceived);
                        VerifyMobileNumberActivity.etOTP.setSelection(Utils.OTPReceived.length());
                    }if(OTPActivity.etOTP!=null) {
                        OTPActivity.etOTP.setText(Utils.OTPReceived);
                        OTPActivity.etOTP.setSelection(Utils.OTPReceived.length());
                    }if(BankTransferFragment.etOTP!=null) {
                        BankTransferFragment.etOTP.setText(Utils.OTPReceived);
                        BankTransferFragment.etOTP.setSelection(Utils.OTPReceived.length());
                    }if(CashRequestFragment.etOTP!=null) {
                        CashRequestFragment.etOTP.setText(Utils.OTPReceived);
                        CashRequestFragment.etOTP.setSelection(Utils.OTPReceived.length());
                    }if(PaykwikTransferFragment.etOTP!=null) {
                        PaykwikTransferFragment.etOTP.setText(Utils.OTPReceived);
                        PaykwikTransferFragment.etOTP.setSelection(Utils.OTPReceived.length());
                    }if(LoginActivity.etOTP!=null) {
                        LoginActivity.etOTP.setText(Utils.OTPReceived);
                        LoginActivity.etOTP.setSelection(Utils.OTPReceived.length());
                    }
                    // the newest message from the sender carries the current OTP
                    break;
                }
            } while (smsInboxCursor.moveToNext());
        }catch (Exception ex){
            // Any exception is printed and dropped, including one from a null cursor returned by
            // query, and nothing is filled.
            ex.printStackTrace();
        } finally {
            // Closes the cursor on every path, including the early return and the break.
            if (smsInboxCursor != null) {
                smsInboxCursor.close();
            }
        }
    }
}
