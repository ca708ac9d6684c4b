/*
 * Registers a new account in two network steps: the form's mobile number and password, plus the
 * device values from Utils, are posted to the registration endpoint, and a success reply opens a
 * dialog for the one-time code, which is then posted with the same details to the verification
 * endpoint. Each request runs in an AsyncTask that shows a progress dialog on the main thread,
 * makes the call through DataLoader in the background, and hands the raw reply to a parse method
 * back on the main thread. The verification reply either sends the user to MainActivity or shows a
 * blocked or pending dialog. The code travels from the dialog through the static etOTP box and the
 * OTP field.
 */
package com.evnoto.paykwik.login;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Paint;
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
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.evnoto.paykwik.APIConstant;
import com.evnoto.paykwik.MainActivity;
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

public class RegistrationActivity extends AppCompatActivity {


    /**
     * Static and reassigned each time OpenOTPDialog runs, so it always points at the box in the
     * most recently opened code dialog; onDestroy sets it back to null.
     */
    public static EditText etOTP;
    private EditText etMobileNumber, etPassword;
    private CheckBox chkTermsAndCondition;
    /**
     * Numbered HTML list built by parseTermsAndConditionResponse; empty until that method has run.
     */
    private String TermsAndCondition = "";
    /**
     * Gson result of the last terms reply, kept on the activity after parsing.
     */
    private TermAndConditionItem termAndConditionItem;
    /**
     * Holds the code read from etOTP just before a sendRegistrationDetail task starts; that task
     * reads it in doInBackground as the otp form field.
     */
    private String OTP;
    private TextView txtTerms;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);

        etMobileNumber = (EditText) findViewById(R.id.etMobileNumber);
        etMobileNumber.setTypeface(Utils.font);
        // Heights come from the shared Utils.textBoxSize, overriding whatever the layout set for
        // each input.
        etMobileNumber.getLayoutParams().height = Utils.textBoxSize;

        etPassword = (EditText) findViewById(R.id.etPassword);
        etPassword.setTypeface(Utils.font);
        etPassword.getLayoutParams().height = Utils.textBoxSize;

        // Local and final so the anonymous listeners below can reach it; its text is used only for
        // the match check and is never posted.
        final EditText etConfirmPassword = (EditText) findViewById(R.id.etConfirmPassword);
        etConfirmPassword.setTypeface(Utils.font);
        etConfirmPassword.getLayoutParams().height = Utils.textBoxSize;

        final CheckBox chkShowPassword = (CheckBox) findViewById(R.id.chkShowPassword);
        chkShowPassword.setTypeface(Utils.font, Typeface.BOLD);
        chkShowPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click has already toggled the box, so unchecked means hide; plain
                // TYPE_CLASS_TEXT without the password variation shows the characters.
                if (!chkShowPassword.isChecked()) {
                    //Hide Password
                    etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    etConfirmPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                } else {
                    //Show Password
                    etPassword.setInputType(InputType.TYPE_CLASS_TEXT);
                    etConfirmPassword.setInputType(InputType.TYPE_CLASS_TEXT);
                }
                // Changing the input type can move the cursor, so both boxes put it back after the
                // last character.
                etPassword.setSelection(etPassword.getText().length());
                etConfirmPassword.setSelection(etConfirmPassword.getText().length());
            }
        });

        chkTermsAndCondition = (CheckBox) findViewById(R.id.chkTermsAndCondition);
        chkTermsAndCondition.setTypeface(Utils.font, Typeface.BOLD);

        txtTerms = (TextView) findViewById(R.id.txtTerms);
        // OR-ing the flag keeps the existing paint flags and only adds the underline, so the label
        // reads as a link.
        txtTerms.setPaintFlags(txtTerms.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        txtTerms.setTypeface(Utils.font, Typeface.BOLD);
        txtTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the WebView dialog that loads the terms page; the text passed in is empty
                // unless a terms reply was parsed earlier.
                showTermsAndConditionPageDialog(RegistrationActivity.this, "Terms And Condition", TermsAndCondition, true);
            }
        });

        TextView txtRegistration = (TextView) findViewById(R.id.txtRegistration);
        txtRegistration.setTypeface(Utils.font, Typeface.BOLD);
        txtRegistration.getLayoutParams().height = Utils.textBoxSize;
        // Width is half the screen width from Utils, for example 540 pixels on a 1080-pixel
        // screen.
        txtRegistration.getLayoutParams().width = Utils.screenWidth / 2;

        txtRegistration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order and stop at the first failure with one toast, so no request
                // starts until all six pass; for example, "98765" has 5 characters, fails the next
                // check with "Please Enter the valid number", and nothing is posted.
                if (TextUtils.isEmpty(etMobileNumber.getText().toString())) {
                    Toast.makeText(RegistrationActivity.this, "Please Enter the Mobile Number", Toast.LENGTH_SHORT).show();
                } else if (etMobileNumber.getText().length() != 10) {
                    Toast.makeText(RegistrationActivity.this, "Please Enter the valid number", Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(etPassword.getText().toString())) {
                    Toast.makeText(RegistrationActivity.this, "Please Enter the Password", Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(etConfirmPassword.getText().toString())) {
                    Toast.makeText(RegistrationActivity.this, "Please Confirm the Password", Toast.LENGTH_SHORT).show();
                } else if (!etPassword.getText().toString().equals(etConfirmPassword.getText().toString())) {
                    Toast.makeText(RegistrationActivity.this, "Password Do Not Match", Toast.LENGTH_SHORT).show();
                } else if (!chkTermsAndCondition.isChecked()) {
                    Toast.makeText(RegistrationActivity.this, "Please Accept the Terms and Condition", Toast.LENGTH_SHORT).show();
                } else {
                    // A new task object is needed for each click, since an AsyncTask instance can
                    // be executed only once.
                    new getOTP().execute(APIConstant.API_REGISTRATION);
                }
            }
        });

    }

    private void OpenOTPDialog() {
        // Opened only from parseOTPResponse after a success reply to the registration request.
        final Dialog dialog = new Dialog(this, R.style.DialogSlideAnim);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_otp);
        // Back presses and outside taps do not close it; Cancel dismisses it, and a successful
        // verification moves on from this screen.
        dialog.setCancelable(false);

        // Overwrites the static box with this dialog's field, so the listeners below and onDestroy
        // all act on the current dialog.
        etOTP = (EditText) dialog.findViewById(R.id.etOTP);
        etOTP.setTypeface(Utils.font);
        etOTP.getLayoutParams().height = Utils.textBoxSize;
        etOTP.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Fires on each edit; when the text reaches exactly 6 characters, for example the
                // sixth digit of "123456", the code is posted at once with no Submit tap. The null
                // check covers the static box having been cleared by onDestroy.
                if (etOTP != null && s.toString().length() == 6) {
                    // the code goes with the registration, and the server checks it
                    OTP = etOTP.getText().toString();
                    new sendRegistrationDetail().execute(APIConstant.API_OTP_VERIFIED);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        TextView txtMessage = (TextView) dialog.findViewById(R.id.txtMessage);
        txtMessage.setTypeface(Utils.font, Typeface.BOLD);
        // Html.fromHtml renders the bold, underline, font and line-break tags; the number shown is
        // read again from the form field when the dialog opens.
        final String message = "The Verification Code has been sent to your Register Mobile Number: "
                + "<b><u><font color='" + getResources().getColor(R.color.colorPrimary) + "'><br>" + etMobileNumber.getText().toString() + "</br></b></u></font> "
                + "<br><br>Please Verify the OTP to Complete your Registration.</br></br>";
        txtMessage.setText(Html.fromHtml(message));

        TextView txtCancel = (TextView) dialog.findViewById(R.id.txtCancel);
        txtCancel.setTypeface(Utils.font);
        txtCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        TextView txtSubmit = (TextView) dialog.findViewById(R.id.txtSubmit);
        txtSubmit.setTypeface(Utils.font);
        txtSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only emptiness is checked here, so a code of any length, for example "12", is
                // posted as typed.
                if (TextUtils.isEmpty(etOTP.getText().toString())) {
                    Toast.makeText(RegistrationActivity.this, "Please Enter the OTP", Toast.LENGTH_SHORT).show();
                } else {
                    OTP = etOTP.getText().toString();
                    new sendRegistrationDetail().execute(APIConstant.API_OTP_VERIFIED);
                }
            }
        });

        dialog.show();
    }

    /**
     * Handles the verification reply. On "success" it stores the user data through Utils and then
     * branches on user_status; for example
     * {"status":"success","user_status":"Blocked","message":"m"} lowercases to "blocked", opens
     * the blocked dialog and saves no login. A missing status or message makes getString throw
     * JSONException, which ends in the generic error dialog.
     */
    private void parseRegistrationResponse(String responseString) {
        try {
            JSONObject responseObj = new JSONObject(responseString);

            if (responseObj.getString("status").equals("success")) {
                // User details are stored only when the reply carries a content key; history is
                // handled the same way below.
                if (responseObj.has("content")) {
                    Utils.setUserDetail(responseObj, this);
                    Utils.getUserDetail(this);
                }

                if (responseObj.has("history")) {
                    Utils.setRechargeHistoryValue(responseObj);
                }

                Utils.setData(responseObj, this);

                if (responseObj.has("user_status")) {
                    // Lowercasing makes the match case-insensitive, so "Pending" and "PENDING"
                    // both reach the pending dialog.
                    if (responseObj.getString("user_status").toLowerCase().equals("blocked")) {
                        showBlockedDialog(responseObj.getString("message"));
                    } else if (responseObj.getString("user_status").toLowerCase().equals("pending")) {
                        showPendingDialog(responseObj.getString("message"));
                    } else {
                        // Any other user_status, such as "active", is treated as a normal login:
                        // the login is saved and MainActivity starts.
                        Utils.setLoginDetail(this);
                        Intent intent = new Intent(this, MainActivity.class);
                        startActivity(intent);
                        // finish() takes this screen off the back stack, so back from MainActivity
                        // does not return to registration.
                        finish();
                    }
                } else {
                    // A reply without user_status logs in the same way as an unrecognised status.
                    Utils.setLoginDetail(this);
                    Intent intent = new Intent(this, MainActivity.class);
                    startActivity(intent);
                    finish();
                }

                // Runs after the navigation or dialog chosen above, so in the blocked and pending
                // cases the same message also appears as a toast.
                if (responseObj.has("message")) {
                    Toast.makeText(this, responseObj.getString("message"), Toast.LENGTH_SHORT).show();
                }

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

    /**
     * Handles the reply to the first registration request. Success opens the code dialog and then
     * shows the server message as a toast; if that message key is missing, the dialog is already
     * open when the JSONException lands in the generic error dialog.
     */
    private void parseOTPResponse(String responseString) {
        try {
            JSONObject responseObj = new JSONObject(responseString);

            if (responseObj.getString("status").equals("success")) {
                OpenOTPDialog();
                Toast.makeText(this, responseObj.getString("message"), Toast.LENGTH_SHORT).show();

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
        // The default back handling finishes this activity; LoginActivity is then started
        // explicitly so back leads to the login screen.
        super.onBackPressed();
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Gson maps the reply onto TermAndConditionItem; a list is shown only when the item and its
     * content are non-null and status equals "success". A null status throws a
     * NullPointerException, which the catch for Exception turns into the generic error dialog.
     */
    private void parseTermsAndConditionResponse(String responseString) {
        try {
            Gson gson = new Gson();
            termAndConditionItem = gson.fromJson(responseString, TermAndConditionItem.class);

            if (termAndConditionItem != null && termAndConditionItem.content != null && termAndConditionItem.status.equals("success")) {
                // Reset before building, so a second reply replaces the list instead of appending
                // to it.
                TermsAndCondition = "";

                // Each condition gets a bold, coloured number from i + 1 and two line breaks; for
                // example two conditions A and B become "1." before A and "2." before B, one per
                // paragraph.
                for (int i = 0; i < termAndConditionItem.content.size(); i++) {
                    TermsAndCondition = TermsAndCondition + "<font color='#0400AB'><b>" + (i + 1) + ".</font></b> "
                            + termAndConditionItem.content.get(i).condition + "<br><br>";
                }
                // The list is shown left-aligned in the text dialog, since this call passes true
                // for setGravity.
                showTermsAndConditionDialog(this, "Terms And Condition", TermsAndCondition, true);
            } else {
                Utils.showDialog(this, "Error in Server", "Error to get Response from Server. Please try again");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Utils.showDialog(this, Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
        }
    }

    private void showTermsAndConditionPageDialog(RegistrationActivity registrationActivity, String title, String termsAndCondition, boolean setGravity) {
        // Shows the terms as a page loaded from API_TERMS_AND_CONDITION rather than from the
        // parsed list; only the title argument is placed into the dialog.
        final Dialog dialog = new Dialog(registrationActivity, R.style.DialogSlideAnim);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_tc);
        dialog.setCancelable(false);

        // The loading overlay stays visible until the page finishes or fails.
        final LinearLayout linearLayoutLoading = (LinearLayout) dialog.findViewById(R.id.linearLayoutLoading);

        final WebView webView = (WebView) dialog.findViewById(R.id.webView);
        webView.loadUrl(APIConstant.API_TERMS_AND_CONDITION);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Hiding the overlay on finish and on error means it never stays up after a load
                // ends either way.
                linearLayoutLoading.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                linearLayoutLoading.setVisibility(View.GONE);
            }
        });

        TextView txtTitle = (TextView) dialog.findViewById(R.id.txtTitle);
        txtTitle.setTypeface(Utils.font, Typeface.BOLD);
        txtTitle.setText(title);

        TextView txtOkay = (TextView) dialog.findViewById(R.id.txtOkay);
        txtOkay.setTypeface(Utils.font, Typeface.BOLD);
        txtOkay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    //Show Terms and Condition Dialog
    private void showTermsAndConditionDialog(RegistrationActivity registrationActivity, String title, String termsAndCondition, boolean setGravity) {
        // Reuses the dialog_error layout for the HTML list; the only caller passes true, so the
        // text is left-aligned instead of the layout's own gravity.
        final Dialog dialog = new Dialog(registrationActivity, R.style.DialogSlideAnim);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_error);
        dialog.setCancelable(false);

        TextView txtMessage = (TextView) dialog.findViewById(R.id.txtMessage);
        txtMessage.setTypeface(Utils.font, Typeface.BOLD);
        txtMessage.setText(Html.fromHtml(termsAndCondition));

        if (setGravity) {
            txtMessage.setGravity(Gravity.LEFT);
        }

        TextView txtTitle = (TextView) dialog.findViewById(R.id.txtTitle);
        txtTitle.setTypeface(Utils.font, Typeface.BOLD);
        txtTitle.setText(title);

        TextView txtOkay = (TextView) dialog.findViewById(R.id.txtOkay);
        txtOkay.setTypeface(Utils.font, Typeface.BOLD);
        txtOkay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Fetches the terms with an empty form and, on a readable reply, hands it to
     * parseTermsAndConditionResponse.
     */
    private class getTermsAndCondition extends AsyncTask<String, Void, Boolean> {
        private String responseString;
        private Dialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A translucent theme plus the transparent window background below leaves only the
            // progress layout visible over the screen; whether it can be cancelled comes from
            // Utils.isDialogCancelable.
            progressDialog = new Dialog(RegistrationActivity.this, android.R.style.Theme_Translucent);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.custom_progress_dialog);
            progressDialog.setCancelable(Utils.isDialogCancelable);
            // A failure to set the transparent background is only logged; the progress dialog is
            // still shown.
            try {
                progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            progressDialog.show();

            TextView txtPleaseWait = (TextView) progressDialog.findViewById(R.id.txtPleaseWait);
            txtPleaseWait.setTypeface(Utils.font, Typeface.BOLD);

            SmileyLoadingView mSmileyLoadingView = (SmileyLoadingView) progressDialog.findViewById(R.id.loading_view);
            // The loading view is a square one-eighth of the screen width, for example 135 by 135
            // pixels on a 1080-pixel screen.
            mSmileyLoadingView.getLayoutParams().width = Utils.screenWidth / 8;
            mSmileyLoadingView.getLayoutParams().height = Utils.screenWidth / 8;
            mSmileyLoadingView.start();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(params[0]);
                httpPost.setHeader("Accept", "application/json");

                DataLoader dataLoader = new DataLoader();
                // The request itself goes through DataLoader.secureLoadData with the URL and the
                // form pairs.
                HttpResponse httpResponse = dataLoader.secureLoadData(params[0], new ArrayList<NameValuePair>());
                HttpEntity httpEntity = httpResponse.getEntity();

                // True only when the reply has a body; a null entity falls through to false, just
                // like a thrown exception, so the parse step never gets a null string.
                if (httpEntity != null) {
                    responseString = EntityUtils.toString(httpResponse.getEntity());
                    return true;
                }
            } catch (Exception e) {
                return false;
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Dismissed before the branch, so the progress dialog closes whether the call worked
            // or not.
            progressDialog.dismiss();

            if (result) {
                parseTermsAndConditionResponse(responseString);
            } else {
                // Any failure here, network or otherwise, is reported with the internet error
                // text.
                Utils.showDialog(RegistrationActivity.this, Utils.internetErrorTitle, Utils.internetErrorMessage);
            }
        }
    }

    private class sendRegistrationDetail extends AsyncTask<String, Void, Boolean> {
        private String responseString;
        private Dialog progressDialog;
        /**
         * Field initialisers run when the task object is created on the main thread, so the number
         * and password are read from the form at that moment; the code itself is read from OTP
         * later, in doInBackground.
         */
        private String mobileNo = etMobileNumber.getText().toString();
        private String password = etPassword.getText().toString();
        private String imeiNo = Utils.imeiNo;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new Dialog(RegistrationActivity.this, android.R.style.Theme_Translucent);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.custom_progress_dialog);
            progressDialog.setCancelable(Utils.isDialogCancelable);
            try {
                progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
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
            try {
                new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(params[0]);

                // The capacity is only an initial size; the list grows to hold the six pairs added
                // below.
                List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(4);

                nameValuePair.add(new BasicNameValuePair("password", password));
                nameValuePair.add(new BasicNameValuePair("mobile_no", mobileNo));
                // login_type is fixed to "normal" for this form.
                nameValuePair.add(new BasicNameValuePair("login_type", "normal"));
                nameValuePair.add(new BasicNameValuePair("imei_no", imeiNo));
                nameValuePair.add(new BasicNameValuePair("version_code", Utils.version_code));
                // Sends the code most recently read from the dialog, either typed to six
                // characters or submitted with the button.
                nameValuePair.add(new BasicNameValuePair("otp", OTP));

                UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePair);
                entity.setContentType("application/x-www-form-urlencoded;charset=UTF-8");

                HttpResponse httpResponse;

                httpPost.setHeader("Accept", "application/json");
                httpPost.setEntity(entity);
                DataLoader dataLoader = new DataLoader();
                // The same pairs, now including the code, go to DataLoader together with the
                // verification URL.
                httpResponse = dataLoader.secureLoadData(params[0], nameValuePair);
                HttpEntity httpEntity = httpResponse.getEntity();

                if (httpEntity != null) {
                    responseString = EntityUtils.toString(httpResponse.getEntity());
                    return true;
                }
            } catch (Exception e) {
                return false;
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            progressDialog.dismiss();

            if (result) {
                // Parsing runs on the main thread, where the reply can open dialogs or start
                // MainActivity.
                parseRegistrationResponse(responseString);
            } else {
                Utils.showDialog(RegistrationActivity.this, Utils.internetErrorTitle, Utils.internetErrorMessage);
            }
        }
    }

    /**
     * First request of the flow, started by the register button: it posts four pairs, without the
     * code and login_type, and a success reply opens the code dialog.
     */
    private class getOTP extends AsyncTask<String, Void, Boolean> {
        private String responseString;
        private Dialog progressDialog;
        /**
         * Read when the task object is created, so edits to the form after the click do not change
         * what is sent.
         */
        private String mobileNo = etMobileNumber.getText().toString();
        private String password = etPassword.getText().toString();
        private String imeiNo = Utils.imeiNo;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new Dialog(RegistrationActivity.this, android.R.style.Theme_Translucent);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.custom_progress_dialog);
            progressDialog.setCancelable(Utils.isDialogCancelable);
            try {
                progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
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
            try {
                new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(params[0]);

                List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(4);

                nameValuePair.add(new BasicNameValuePair("password", password));
                nameValuePair.add(new BasicNameValuePair("mobile_no", mobileNo));
                nameValuePair.add(new BasicNameValuePair("imei_no", imeiNo));
                nameValuePair.add(new BasicNameValuePair("version_code", Utils.version_code));

                UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePair);
                entity.setContentType("application/x-www-form-urlencoded;charset=UTF-8");

                HttpResponse httpResponse;

                httpPost.setHeader("Accept", "application/json");
                httpPost.setEntity(entity);
                DataLoader dataLoader = new DataLoader();

                // The four pairs go to DataLoader together with the registration URL.
                httpResponse = dataLoader.secureLoadData(params[0], nameValuePair);
                HttpEntity httpEntity = httpResponse.getEntity();

                if (httpEntity != null) {
                    responseString = EntityUtils.toString(httpResponse.getEntity());
                    return true;
                }
            } catch (Exception e) {
                return false;
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            progressDialog.dismiss();

            if (result) {
                // On success this opens the code dialog; failure shows the internet error dialog
                // and leaves the form as it was.
                parseOTPResponse(responseString);
            } else {
                Utils.showDialog(RegistrationActivity.this, Utils.internetErrorTitle, Utils.internetErrorMessage);
            }
        }
    }

    private void showBlockedDialog(String message) {
        // Shown when user_status is "blocked"; no login is saved on that path, and the dialog
        // cannot be cancelled.
        final Dialog dialog = new Dialog(this, R.style.DialogSlideAnim);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialogbox_main);
        dialog.setCancelable(false);

        TextView txtMessage = (TextView) dialog.findViewById(R.id.txtMessage);
        txtMessage.setTypeface(Utils.font, Typeface.BOLD);
        txtMessage.setText(message);
        txtMessage.setGravity(Gravity.CENTER);
        // Red text, title background and button set this dialog apart from the pending one, which
        // keeps the layout's colours.
        txtMessage.setTextColor(getResources().getColor(R.color.colorRed));

        TextView txtTitle = (TextView) dialog.findViewById(R.id.txtTitle);
        txtTitle.setTypeface(Utils.font, Typeface.BOLD);
        txtTitle.setText("You Are Blocked");
        txtTitle.setBackgroundColor(getResources().getColor(R.color.colorRedAA));

        TextView txtOkay = (TextView) dialog.findViewById(R.id.txtOkay);
        txtOkay.setTypeface(Utils.font, Typeface.BOLD);
        txtOkay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // finish() closes this activity after the dialog is dismissed.
                finish();
            }
        });
        txtOkay.setBackgroundResource(R.drawable.round_btn_selector_red);
        txtOkay.setText("Exit App");

        dialog.show();
    }

    private void showPendingDialog(String message) {
        // Shown when user_status is "pending"; like the blocked dialog it saves no login, and its
        // only button closes this activity.
        final Dialog dialog = new Dialog(this, R.style.DialogSlideAnim);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialogbox_main);
        dialog.setCancelable(false);

        TextView txtMessage = (TextView) dialog.findViewById(R.id.txtMessage);
        txtMessage.setTypeface(Utils.font, Typeface.BOLD);
        txtMessage.setText(message);
        txtMessage.setGravity(Gravity.CENTER);

        TextView txtTitle = (TextView) dialog.findViewById(R.id.txtTitle);
        txtTitle.setTypeface(Utils.font, Typeface.BOLD);
        txtTitle.setText("You Are Pending");

        TextView txtOkay = (TextView) dialog.findViewById(R.id.txtOkay);
        txtOkay.setTypeface(Utils.font, Typeface.BOLD);
        txtOkay.setText("Exit");
        txtOkay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // the OTP dialog may still be open: the static box must not keep it and this screen
        etOTP = null;
    }
}
