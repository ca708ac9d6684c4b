/*
 * Second step of a password reset. A new password is taken twice, and when the two match it is
 * posted through DataLoader with the user id and code that OTPActivity left in this class's static
 * fields, plus the IMEI and app version. A "success" status calls Utils.setLoginDetail, opens
 * LoginActivity and toasts any server message. Any other status, a bad body or a network failure
 * shows an error dialog. The static fields must be set before this screen opens, or they are sent
 * with their initial values.
 */
package com.evnoto.paykwik.login;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.text.TextUtils;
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

public class ResetPasswordActivity extends AppCompatActivity {

    private EditText etMobileNumber;
    private EditText etPassword;
    /**
     * Written by OTPActivity and read here in the background task. Both are static, so they carry
     * over between screens in the same process, and nothing here clears them after success.
     */
    public static String user_id="";
    public static String otp="";

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);

        etMobileNumber = (EditText) findViewById(R.id.etMobileNumber);
        etMobileNumber.setTypeface(Utils.font);
        etMobileNumber.getLayoutParams().height = Utils.textBoxSize;

        etPassword = (EditText) findViewById(R.id.etPassword);
        etPassword.setTypeface(Utils.font);
        etPassword.getLayoutParams().height = Utils.textBoxSize;

        final EditText etConfirmPassword = (EditText) findViewById(R.id.etConfirmPassword);
        etConfirmPassword.setTypeface(Utils.font);
        etConfirmPassword.getLayoutParams().height = Utils.textBoxSize;

        // Works as on the OTP screen: unchecked masks both fields, checked shows plain text, and
        // the cursor returns to the end.
        final CheckBox chkShowPassword = (CheckBox) findViewById(R.id.chkShowPassword);
        chkShowPassword.setTypeface(Utils.font, Typeface.BOLD);
        chkShowPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!chkShowPassword.isChecked()) {
                    etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    etConfirmPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                } else {
                    etPassword.setInputType(InputType.TYPE_CLASS_TEXT);
                    etConfirmPassword.setInputType(InputType.TYPE_CLASS_TEXT);
                }
                etPassword.setSelection(etPassword.getText().length());
                etConfirmPassword.setSelection(etConfirmPassword.getText().length());
            }
        });

        TextView txtResetPassword = (TextView) findViewById(R.id.txtResetPassword);
        txtResetPassword.setTypeface(Utils.font, Typeface.BOLD);
        txtResetPassword.setText("Reset Password");
        txtResetPassword.getLayoutParams().height = Utils.textBoxSize;
        txtResetPassword.getLayoutParams().width = Utils.screenWidth / 2;
        txtResetPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                // Checks run in order: password empty, confirmation empty, then exact
                // case-sensitive equality, so "abc" against "Abc" is refused.
                if (TextUtils.isEmpty(etPassword.getText().toString())) {
                    Toast.makeText(ResetPasswordActivity.this, "Please Enter the Password", Toast.LENGTH_SHORT).show();
                }
                else if (TextUtils.isEmpty(etConfirmPassword.getText().toString())) {
                    Toast.makeText(ResetPasswordActivity.this, "Please Confirm the Password", Toast.LENGTH_SHORT).show();
                }
                else if (!etPassword.getText().toString().equals(etConfirmPassword.getText().toString())) {
                    Toast.makeText(ResetPasswordActivity.this, "Password Do Not Match", Toast.LENGTH_SHORT).show();
                } else {
                    // The task copies the password field when constructed, on the main thread.
                    new sendNewPassword().execute(APIConstant.API_RESET_PASSWORD);
                }
            }
        });

    }


    /**
     * Like getOTP, it snapshots the password at construction. user_id and otp are read from the
     * static fields when doInBackground runs.
     */
    private class sendNewPassword extends AsyncTask<String, Void, Boolean> {
        private String responseString;
        private Dialog progressDialog;

        private String password = etPassword.getText().toString();
        private String imeiNo = Utils.imeiNo;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new Dialog(ResetPasswordActivity.this, android.R.style.Theme_Translucent);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.custom_progress_dialog);
            progressDialog.setCancelable(Utils.isDialogCancelable);
            try {
                progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                        Color.TRANSPARENT));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            progressDialog.show();
            TextView txtPleaseWait = (TextView) progressDialog.findViewById(R.id.txtPleaseWait);
            txtPleaseWait.setTypeface(Utils.font, Typeface.BOLD);
            SmileyLoadingView mSmileyLoadingView = (SmileyLoadingView) progressDialog.findViewById(R.id.loading_view);
            mSmileyLoadingView.getLayoutParams().width = Utils.screenWidth / 8;
            mSmileyLoadingView.getLayoutParams().height = Utils.screenWidth / 8;
            mSmileyLoadingView.start();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            boolean success = false;

            try {
                DefaultHttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(params[0]);

                // Add your data
                List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(4);

                // Five pairs go out, so the capacity of four grows. DataLoader may add gcm_id as a
                // sixth.
                nameValuePair.add(new BasicNameValuePair("user_id", user_id));
                nameValuePair.add(new BasicNameValuePair("password", password));
                nameValuePair.add(new BasicNameValuePair("imei_no", imeiNo));
                nameValuePair.add(new BasicNameValuePair("version_code", Utils.version_code));
                nameValuePair.add(new BasicNameValuePair("otp", otp));

                UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePair);
                entity.setContentType("application/x-www-form-urlencoded;charset=UTF-8");
                httpPost.setHeader("Accept","application/json");
                httpPost.setEntity(entity);

                DataLoader dataLoader = new DataLoader();
                // DataLoader builds its own POST from the URL and this list.
                HttpResponse httpResponse = dataLoader.secureLoadData(params[0],nameValuePair);

                HttpEntity httpEntity = httpResponse.getEntity();
                // Success means only that a body arrived; its status is judged in
                // parsePasswordResponse.
                if (httpEntity != null) {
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
            // Dismissed first, so the spinner is gone before any dialog or screen change.
            progressDialog.dismiss();
            if (result) {
                parsePasswordResponse(responseString);
            } else {
                Utils.showDialog(ResetPasswordActivity.this, Utils.internetErrorTitle, Utils.internetErrorMessage);
            }
        }
    }
    /**
     * A missing status, a missing message on a non-success reply, or a body that is not JSON all
     * throw JSONException and show the generic error.
     */
    private void parsePasswordResponse(String responseString) {
        JSONObject responseObj = null;
        try {
            responseObj = new JSONObject(responseString);
            if (responseObj.getString("status").equals("success")) {
                // Called before leaving so the login screen opens with whatever this stores.
                Utils.setLoginDetail(this);
                Intent intent = new Intent(ResetPasswordActivity.this, LoginActivity.class);
                startActivity(intent);
                finish();

                // The message is optional on success, so it is guarded with has(). The toast is
                // raised after finish() and shows over the login screen.
                if (responseObj.has("message")) {
                    Toast.makeText(ResetPasswordActivity.this, responseObj.getString("message"), Toast.LENGTH_SHORT).show();
                }


            } else if (responseObj.getString("status").equals("fail")) {
                // "fail" and any other status both show the server's message.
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
        // Back goes to the login screen, not the OTP screen, which finished itself.
        Intent intent = new Intent(ResetPasswordActivity.this, LoginActivity.class);
        startActivity(intent);
        finish();
    }
}
