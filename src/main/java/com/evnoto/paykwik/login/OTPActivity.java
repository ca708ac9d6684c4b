/*
 * First step of a password reset. A ten-character mobile number is checked, then posted with the
 * typed password, the device IMEI and the app version through DataLoader in the getOTP background
 * task. A "success" reply stores the returned user id in ResetPasswordActivity.user_id and opens a
 * dialog asking for the verification code. Six typed characters, or Submit with any non-empty
 * code, put the code in ResetPasswordActivity.otp and move on to that screen. The two screens
 * share state only through those static fields, so this one must run first.
 */
package com.evnoto.paykwik.login;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.evnoto.paykwik.APIConstant;
import com.evnoto.paykwik.R;
import com.evnoto.paykwik.Utils;
import com.evnoto.paykwik.https.DataLoader;
import com.evnoto.paykwik.progress.SmileyLoadingView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class OTPActivity extends AppCompatActivity{

    private EditText etMobileNumber;
    private EditText etPassword;
    /**
     * Static so the watcher can reach it; it stays null until the code dialog opens.
     */
    public static EditText etOTP;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otp);

        etMobileNumber = (EditText) findViewById(R.id.etMobileNumber);
        etMobileNumber.setTypeface(Utils.font);
        etMobileNumber.getLayoutParams().height = Utils.textBoxSize;


        etPassword = (EditText) findViewById(R.id.etPassword);
        etPassword.setTypeface(Utils.font);
        etPassword.getLayoutParams().height = Utils.textBoxSize;

        // Final so the show-password listener can change its input type as well.
        final EditText etConfirmPassword = (EditText) findViewById(R.id.etConfirmPassword);
        etConfirmPassword.setTypeface(Utils.font);
        etConfirmPassword.getLayoutParams().height = Utils.textBoxSize;

        final CheckBox chkShowPassword = (CheckBox) findViewById(R.id.chkShowPassword);
        chkShowPassword.setTypeface(Utils.font, Typeface.BOLD);
        chkShowPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unchecked masks both fields with the password variation; checked shows plain
                // text.
                if (!chkShowPassword.isChecked()) {
                    etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    etConfirmPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                } else {
                    etPassword.setInputType(InputType.TYPE_CLASS_TEXT);
                    etConfirmPassword.setInputType(InputType.TYPE_CLASS_TEXT);
                }
                // Puts the cursor back at the end after the input type change, so typing continues
                // after the existing text.
                etPassword.setSelection(etPassword.getText().length());
                etConfirmPassword.setSelection(etConfirmPassword.getText().length());
            }
        });

        TextView txtSendOTP = (TextView) findViewById(R.id.txtSendOTP);
        txtSendOTP.setTypeface(Utils.font, Typeface.BOLD);
        txtSendOTP.setText("Send OTP");
        txtSendOTP.getLayoutParams().height = Utils.textBoxSize;
        txtSendOTP.getLayoutParams().width = Utils.screenWidth / 2;
        txtSendOTP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Empty is checked before length. The length counts typed characters, so "98765"
                // passes the first check and fails the second.
                if (TextUtils.isEmpty(etMobileNumber.getText().toString())) {
                    Toast.makeText(OTPActivity.this, "Please Enter the Mobile Number", Toast.LENGTH_SHORT).show();
                }
                else if(etMobileNumber.getText().length() != 10){
                    Toast.makeText(OTPActivity.this, "Please Enter the valid number", Toast.LENGTH_SHORT).show();
                } else {
                    // Creating the task reads the number and password fields right here, on the
                    // main thread.
                    new getOTP().execute(APIConstant.API_CHANGE_PASSWORD_OTP);
                }
            }
        });

    }

    private void OpenOTPDialog() {
        final Dialog dialog = new Dialog(this, R.style.DialogSlideAnim);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_otp);
        // Not cancelable, so the back key cannot close it; only Cancel, Submit or a full code
        // does.
        dialog.setCancelable(false);

        etOTP = (EditText) dialog.findViewById(R.id.etOTP);
        etOTP.setTypeface(Utils.font);
        etOTP.getLayoutParams().height = Utils.textBoxSize;
        etOTP.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Go on once a full six-digit code has been typed: the server checks it with the new password
                if (OTPActivity.etOTP != null && s.toString().length() == 6) {
                    // Same path as Submit: the code goes into the static field, the dialog closes,
                    // and finish() drops this screen from the back stack. A paste that takes the
                    // text straight past six characters never matches.
                    ResetPasswordActivity.otp = etOTP.getText().toString();
                    dialog.dismiss();
                    Intent intent = new Intent(OTPActivity.this, ResetPasswordActivity.class);
                    startActivity(intent);
                    finish();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        TextView txtMessage = (TextView) dialog.findViewById(R.id.txtMessage);
        txtMessage.setTypeface(Utils.font, Typeface.BOLD);
        // The typed number is placed inside the HTML as is and rendered by Html.fromHtml.
        String message = "The Verification Code has been sent to your Register Mobile Number: <b><u><font color='" + getResources().getColor(R.color.colorPrimary) + "'>" + "<br>" + etMobileNumber.getText().toString() + "</br>" + "</b></u></font>" + " " + "<br><br>Please Verify the OTP to Complete your Registration.</br></br>";
        txtMessage.setText(Html.fromHtml(message));

        TextView txtCancel = (TextView) dialog.findViewById(R.id.txtCancel);
        txtCancel.setTypeface(Utils.font);
        txtCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Only closes the dialog; the user stays here and can ask for another code.
                dialog.dismiss();
            }
        });

        TextView txtSubmit = (TextView) dialog.findViewById(R.id.txtSubmit);
        txtSubmit.setTypeface(Utils.font);
        txtSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Submit accepts a code of any non-empty length, unlike the six-character check in
                // the watcher.
                if (TextUtils.isEmpty(etOTP.getText().toString())) {
                    Toast.makeText(OTPActivity.this, "Please Enter the OTP", Toast.LENGTH_SHORT).show();
                } else {
                    ResetPasswordActivity.otp = etOTP.getText().toString();
                    dialog.dismiss();
                    Intent intent = new Intent(OTPActivity.this, ResetPasswordActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        });
        dialog.show();
    }


    /**
     * Field initialisers run when the task is constructed on the main thread, so doInBackground
     * works from a snapshot and never touches views.
     */
    private class getOTP extends AsyncTask<String, Void, Boolean> {
        private String responseString;
        private Dialog progressDialog;
        private String mobileNo = etMobileNumber.getText().toString();
        private String password = etPassword.getText().toString();
        private String imeiNo = Utils.imeiNo;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new Dialog(OTPActivity.this, android.R.style.Theme_Translucent);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.custom_progress_dialog);
            progressDialog.setCancelable(Utils.isDialogCancelable);
            try {
                // A failure setting the transparent background is only logged; the dialog is still
                // shown.
                progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                        android.graphics.Color.TRANSPARENT));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            progressDialog.show();
            TextView txtPleaseWait = (TextView) progressDialog.findViewById(R.id.txtPleaseWait);
            txtPleaseWait.setTypeface(Utils.font, Typeface.BOLD);
            SmileyLoadingView mSmileyLoadingView = (SmileyLoadingView) progressDialog.findViewById(R.id.loading_view);
            // The spinner is a square one eighth of the screen width, e.g. 135 by 135 pixels on a
            // 1080-pixel-wide screen.
            mSmileyLoadingView.getLayoutParams().width = Utils.screenWidth / 8;
            mSmileyLoadingView.getLayoutParams().height = Utils.screenWidth / 8;
            mSmileyLoadingView.start();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Stays false on any exception, including connection or TLS errors, or when the
            // response has no body. An error reply that has a body still counts as success, and
            // the parser handles its status.
            boolean success = false;

            try {
                DefaultHttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(params[0]);

                // Add your data
                List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(4);

                nameValuePair.add(new BasicNameValuePair("password", password));
                nameValuePair.add(new BasicNameValuePair("mobile_no", mobileNo));
                nameValuePair.add(new BasicNameValuePair("imei_no", imeiNo));
                nameValuePair.add(new BasicNameValuePair("version_code", Utils.version_code));

                UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePair);
                entity.setContentType("application/x-www-form-urlencoded;charset=UTF-8");
                httpPost.setHeader("Accept","application/json");
                httpPost.setEntity(entity);

                DataLoader dataLoader = new DataLoader();
                // DataLoader builds its own POST from the URL and this list.
                HttpResponse httpResponse = dataLoader.secureLoadData(params[0], nameValuePair);

                HttpEntity httpEntity = httpResponse.getEntity();
                if (httpEntity != null) {
                    // Reads the whole body, using the charset from the content type, or ISO-8859-1
                    // when none is given.
                    responseString = EntityUtils.toString(httpResponse.getEntity());
                    success = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Dismissed before branching, so the spinner goes away in both outcomes.
            progressDialog.dismiss();
            if (result) {
                parseOTPResponse(responseString);
            } else {
                // Exceptions and empty bodies both end here, so both show as an internet error.
                Utils.showDialog(OTPActivity.this, Utils.internetErrorTitle, Utils.internetErrorMessage);
            }
        }
    }
    /**
     * getString throws JSONException for a missing key. A body that is not JSON, or
     * {"status":"fail"} with no message, lands in the catch and shows the generic error.
     */
    private void parseOTPResponse(String responseString) {
        JSONObject responseObj = null;
        try {
            responseObj = new JSONObject(responseString);
            if (responseObj.getString("status").equals("success")) {
                // Kept for ResetPasswordActivity, which sends it with the new password.
                ResetPasswordActivity.user_id = responseObj.getString("user_id");
                OpenOTPDialog();
            } else if (responseObj.getString("status").equals("fail")) {
                Utils.showDialog(this, Utils.exceptionErrorTitle, responseObj.getString("message"));
            } else {
                Utils.showDialog(this, Utils.exceptionErrorTitle, responseObj.getString("message"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Utils.showDialog(this, Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Back always opens the login screen, and finish() removes this one.
        Intent intent = new Intent(OTPActivity.this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // the OTP dialog may still be open: the static box must not keep it and this screen
        etOTP = null;
    }
}
