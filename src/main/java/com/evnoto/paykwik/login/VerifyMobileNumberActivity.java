/*
 * Registers a user by mobile number in two server round trips. Tapping the registration button
 * checks that the number is filled in, is exactly 10 characters long, and that the terms box is
 * ticked. It then calls getOTP to post the number, and a success reply from parseOTPResponse opens
 * the code dialog. Typing six characters or tapping submit stores the code in OTP, and
 * sendRegistrationDetail posts it together with the name, email and login type taken from the
 * launching Intent. parseRegistrationResponse saves the user data through Utils and then shows a
 * blocked or pending dialog, or opens MainActivity; both requests share one lazily created queue
 * that onDestroy stops.
 */
package com.evnoto.paykwik.login;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Html;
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

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.evnoto.paykwik.APIConstant;
import com.evnoto.paykwik.MainActivity;
import com.evnoto.paykwik.R;
import com.evnoto.paykwik.Utils;
import com.evnoto.paykwik.progress.SmileyLoadingView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen state lives in fields that the request builders read later: the mobile box, the current
 * code and the three Intent extras.
 */
public class VerifyMobileNumberActivity extends AppCompatActivity {

    private EditText etMobileNumber;

    /**
     * Holds the code last taken from the dialog; it is set just before each sendRegistrationDetail
     * call, which copies it into a local for the request body.
     */
    private String OTP;
    /** One queue for the screen's requests, stopped when the screen goes. */
    private RequestQueue queue;

    private CheckBox chkTermsAndCondition;

    /**
     * Static so the dialog's text watcher can test it for null after onDestroy clears it; it
     * points at the code box of the most recently opened dialog.
     */
    public static EditText etOTP;

    /**
     * These start as empty strings so the registration form gets a value when the Intent has no
     * extras. If extras exist but a key is absent, Bundle.getString returns null and overwrites
     * the default.
     */
    private String login_type = "";
    private String email = "";
    private String name  = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_mobile);


        // The extras are only read here; they are used later as form fields of the registration
        // request.
        Bundle b = getIntent().getExtras();
        if (b != null) {
            login_type = b.getString("login_type");
            email = b.getString("email");
            name = b.getString("name");
        }

        etMobileNumber = (EditText) findViewById(R.id.etMobileNumber);
        etMobileNumber.setTypeface(Utils.font);
        // The LayoutParams object is changed in place to the shared text-box height from Utils,
        // before the view is first laid out.
        etMobileNumber.getLayoutParams().height = Utils.textBoxSize;

        chkTermsAndCondition = (CheckBox) findViewById(R.id.chkTermsAndCondition);
        chkTermsAndCondition.setTypeface(Utils.font, Typeface.BOLD);

        TextView txtTerms = (TextView) findViewById(R.id.txtTerms);
        // OR-ing in the underline flag keeps every paint flag already set on the view.
        txtTerms.setPaintFlags(txtTerms.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        txtTerms.setTypeface(Utils.font, Typeface.BOLD);
        txtTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTermsAndConditionDialog();
            }
        });

        TextView txtRegistration = (TextView) findViewById(R.id.txtRegistration);
        txtRegistration.setTypeface(Utils.font, Typeface.BOLD);
        txtRegistration.getLayoutParams().height = Utils.textBoxSize;
        // The button is half the screen width, e.g. 540 px on a 1080 px wide screen.
        txtRegistration.getLayoutParams().width = Utils.screenWidth / 2;
        txtRegistration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run in order and stop at the first failure, so at most one toast
                // shows. The length test counts characters, so "12345" fails at 5 and any 10
                // characters pass.
                if (TextUtils.isEmpty(etMobileNumber.getText().toString())) {
                    Toast.makeText(VerifyMobileNumberActivity.this, "Please Enter the Mobile Number", Toast.LENGTH_SHORT).show();
                    return;
                }

                if (etMobileNumber.getText().length() != 10) {
                    Toast.makeText(VerifyMobileNumberActivity.this, "Please Enter the valid number", Toast.LENGTH_SHORT).show();
                    return;
                }

                if (!chkTermsAndCondition.isChecked()) {
                    Toast.makeText(VerifyMobileNumberActivity.this, "Please Accept the Terms and Condition", Toast.LENGTH_SHORT).show();
                    return;
                }

                // This only requests the code; the dialog opens later from parseOTPResponse when
                // the server answers success.
                getOTP(APIConstant.API_REGISTRATION);

            }
        });
    }

    /**
     * A new dialog is built each time a code request succeeds, so a second request creates a
     * second dialog and repoints the static etOTP at its box. The dialog is not cancelable, so
     * only the Cancel button closes it.
     */
    private void OpenOTPDialog() {

        final Dialog dialog = new Dialog(VerifyMobileNumberActivity.this, R.style.DialogSlideAnim);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_otp);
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

                // Stops the watcher from acting once onDestroy has nulled the static field.
                if (VerifyMobileNumberActivity.etOTP == null) return;

                // Fires whenever the text becomes exactly six characters: typing "12345" does
                // nothing, and the sixth digit posts the registration without pressing submit. An
                // edit that brings the length back to six posts again.
                if (s.toString().length() == 6) {
                    // the code goes with the registration, and the server checks it
                    OTP = etOTP.getText().toString();
                    sendRegistrationDetail(APIConstant.API_OTP_VERIFIED);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        TextView txtMessage = (TextView) dialog.findViewById(R.id.txtMessage);
        txtMessage.setTypeface(Utils.font, Typeface.BOLD);

        // The number is read from the main screen's box when the dialog opens and is embedded in
        // HTML that Html.fromHtml renders below.
        String message = "The Verification Code has been sent to your Register Mobile Number:"
                + " <b><u><font color='" + getResources().getColor(R.color.colorPrimary) +
                "'><br>" + etMobileNumber.getText().toString() + "</br></b></u></font> " +
                "<br><br>Please Verify the OTP to Complete your Registration.</br></br>";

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


                // Submit only rejects empty input, so a code of any length is posted here, unlike
                // the six-character trigger in the watcher.
                if (TextUtils.isEmpty(etOTP.getText().toString())) {
                    Toast.makeText(VerifyMobileNumberActivity.this, "Please Enter the OTP", Toast.LENGTH_SHORT).show();
                    return;
                }

                OTP = etOTP.getText().toString();
                sendRegistrationDetail(APIConstant.API_OTP_VERIFIED);
            }
        });


        dialog.show();
    }

    /**
     * Interprets the registration reply. If "status" is absent, getString throws and the catch
     * shows the generic error. On success it stores the user data and then routes by
     * "user_status".
     */
    private void parseRegistrationResponse(String response) {
        try {
            JSONObject jsonMainNode = new JSONObject(response);

            if (jsonMainNode.getString("status").equals("success"))
            {
                 // User detail is written and then read back through Utils only when "content" is
                 // present; recharge history is stored separately when "history" is present.
                 if(jsonMainNode.has("content")){
                     Utils.setUserDetail(jsonMainNode,this);
                     Utils.getUserDetail(this);
                 }

                if(jsonMainNode.has("history")){
                    Utils.setRechargeHistoryValue(jsonMainNode);
                }

                // Runs on every success reply, before user_status is checked.
                Utils.setData(jsonMainNode, this);
                    // The comparison is case-insensitive, so "Blocked" and "BLOCKED" both show the
                    // blocked dialog. Any other value, or no user_status key at all, records the
                    // login and opens MainActivity, finishing this screen.
                    if (jsonMainNode.has("user_status")) {
                        if (jsonMainNode.getString("user_status").toLowerCase().equals("blocked")) {
                            // If "message" is missing, getString throws before any dialog shows,
                            // and the catch shows the generic error instead.
                            showBlockedDialog(jsonMainNode.getString("message"));
                        } else if (jsonMainNode.getString("user_status").toLowerCase().equals("pending")) {
                            showPendingDialog(jsonMainNode.getString("message"));
                        } else {
                            Utils.setLoginDetail(this);
                            Intent i = new Intent(VerifyMobileNumberActivity.this, MainActivity.class);
                            startActivity(i);
                            finish();
                        }

                    } else {
                        Utils.setLoginDetail(this);
                        Intent i = new Intent(VerifyMobileNumberActivity.this, MainActivity.class);
                        startActivity(i);
                        finish();
                    }



                // This also runs after startActivity and finish on the login path, because those
                // calls do not return from this method, so the server message still toasts.
                if (jsonMainNode.has("message")) {
                    Toast.makeText(this, jsonMainNode.getString("message"), Toast.LENGTH_SHORT).show();
                }
            } else if (jsonMainNode.getString("status").equals("fail")) {
                Utils.showDialog(VerifyMobileNumberActivity.this, Utils.exceptionErrorTitle, jsonMainNode.getString("message"));
            } else {
                Utils.showDialog(VerifyMobileNumberActivity.this, Utils.exceptionErrorTitle, jsonMainNode.getString("message"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Utils.showDialog(VerifyMobileNumberActivity.this, Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
        }
    }

    /**
     * On success this opens the code dialog first and then toasts the server message. If "message"
     * is missing, the throw comes after the dialog is open, so the error dialog appears over it.
     */
    private void parseOTPResponse(String response) {
        try {
            JSONObject jsonMainNode = new JSONObject(response);

            if (jsonMainNode.getString("status").equals("success")) {
                OpenOTPDialog();
                Toast.makeText(this, jsonMainNode.getString("message"), Toast.LENGTH_SHORT).show();
            } else if (jsonMainNode.getString("status").equals("fail")) {
                Utils.showDialog(VerifyMobileNumberActivity.this, Utils.exceptionErrorTitle, jsonMainNode.getString("message"));
            } else {
                Utils.showDialog(VerifyMobileNumberActivity.this, Utils.exceptionErrorTitle, jsonMainNode.getString("message"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Utils.showDialog(VerifyMobileNumberActivity.this, Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
        }
    }

    /**
     * super.onBackPressed finishes this activity; LoginActivity is then started, so back leads to
     * the login screen rather than whatever lies below in the task.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent i = new Intent(VerifyMobileNumberActivity.this, LoginActivity.class);
        startActivity(i);
        finish();
    }

    /**
     * Shows the terms page in a WebView inside a non-cancelable dialog. The loading panel hides
     * when the page finishes or fails to load.
     */
    private void showTermsAndConditionDialog() {

        final Dialog dialog = new Dialog(VerifyMobileNumberActivity.this, R.style.DialogSlideAnim);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_tc);
        dialog.setCancelable(false);

        final LinearLayout linearLayoutLoading = (LinearLayout) dialog.findViewById(R.id.linearLayoutLoading);
        WebView webView = (WebView) dialog.findViewById(R.id.webView);
        webView.loadUrl(APIConstant.API_TERMS_AND_CONDITION);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links inside the page load in this same WebView; returning true tells the
                // WebView the navigation is handled here.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                linearLayoutLoading.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Hiding the panel on error too keeps it from staying up over a failed page.
                linearLayoutLoading.setVisibility(View.GONE);
            }
        });

        TextView txtTitle = (TextView) dialog.findViewById(R.id.txtTitle);
        txtTitle.setTypeface(Utils.font, Typeface.BOLD);
        txtTitle.setText("Terms And Condition");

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
     * Colours the title, message and button red; the button dismisses the dialog and finishes only
     * this activity.
     */
    private void showBlockedDialog(String message) {
        final Dialog dialog = new Dialog(VerifyMobileNumberActivity.this, R.style.DialogSlideAnim);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialogbox_main);
        dialog.setCancelable(false);

        TextView txtMessage = (TextView) dialog.findViewById(R.id.txtMessage);
        txtMessage.setTypeface(Utils.font, Typeface.BOLD);
        txtMessage.setText(message);
        txtMessage.setGravity(Gravity.CENTER);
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
                // The dialog is dismissed first, so its window is gone before the activity
                // finishes.
                finish();
            }
        });
        txtOkay.setBackgroundResource(R.drawable.round_btn_selector_red);
        txtOkay.setText("Exit App");
        dialog.show();

    }

    /**
     * Uses the same layout as the blocked dialog but with default colours and a different title
     * and button text.
     */
    private void showPendingDialog(String message) {
        final Dialog dialog = new Dialog(VerifyMobileNumberActivity.this, R.style.DialogSlideAnim);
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
        txtOkay.setTypeface(Utils.font,Typeface.BOLD);
        txtOkay.setText("Exit");
        txtOkay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This finishes before dismissing, the reverse of the order used in the blocked
                // dialog.
                finish();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Posts the mobile number, device id and app version as form fields to the given URL. A
     * translucent progress dialog stays up until one of the listeners dismisses it, and a success
     * reply goes on to parseOTPResponse.
     */
    private void getOTP(final String API_CALL) {

        // The values are captured when the method runs, not later when Volley calls getParams to
        // build the body.
        final String mobileNo = etMobileNumber.getText().toString();
        final String imeiNo = Utils.imeiNo;

        final Dialog progressDialog = new Dialog(this, android.R.style.Theme_Translucent);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.custom_progress_dialog);
        // Whether the user can cancel comes from a shared Utils flag. Cancelling only closes the
        // dialog; the request keeps running and its listener still parses the reply.
        progressDialog.setCancelable(Utils.isDialogCancelable);
        if (progressDialog.getWindow() != null)
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        progressDialog.show();

        TextView txtPleaseWait = (TextView) progressDialog.findViewById(R.id.txtPleaseWait);
        txtPleaseWait.setTypeface(Utils.font, Typeface.BOLD);

        SmileyLoadingView mSmileyLoadingView = (SmileyLoadingView) progressDialog.findViewById(R.id.loading_view);
        // The spinner is a square one eighth of the screen width, e.g. 135 px on a 1080 px screen.
        mSmileyLoadingView.getLayoutParams().width = Utils.screenWidth / 8;
        mSmileyLoadingView.getLayoutParams().height = Utils.screenWidth / 8;
        mSmileyLoadingView.start();

        StringRequest strReq = new StringRequest(Request.Method.POST,
                API_CALL, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                // The progress dialog is dismissed before parsing, so a success reply opens the
                // code dialog with nothing over it.
                parseOTPResponse(response);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                // Any network or HTTP error shows the same generic dialog; the server's own text
                // is not read here.
                Utils.showDialog(VerifyMobileNumberActivity.this, Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // A new map is built on each call, holding the four form fields that are encoded
                // as the body.
                Map<String, String> params = new HashMap<>();
                params.put("password", "");
                params.put("mobile_no", mobileNo);
                params.put("imei_no", imeiNo);
                params.put("version_code", Utils.version_code);
                return params;
            }

            @Override
            public String getBodyContentType() {
                // This matches the form encoding Volley uses for the map returned by getParams.
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };

        // Adding request to request queue
        strReq.setRetryPolicy(new DefaultRetryPolicy(0, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The queue is created on first use and shared by both request methods, so onDestroy can
        // stop it.
        if (queue == null) {
            queue = Volley.newRequestQueue(this);
        }
        queue.add(strReq);
    }

    /**
     * Posts the code with the user's details, using the same progress dialog and queue as getOTP,
     * and hands the reply to parseRegistrationResponse.
     */
    private void sendRegistrationDetail(final String API_CALL) {

        final String mobileNo = etMobileNumber.getText().toString();
        final String imeiNo = Utils.imeiNo;
        // OTP is copied to a local so the body carries the value from call time, even if the
        // dialog sets OTP again before Volley builds the body.
        final String otp = OTP;

        final Dialog progressDialog = new Dialog(this, android.R.style.Theme_Translucent);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.custom_progress_dialog);
        progressDialog.setCancelable(Utils.isDialogCancelable);
        if (progressDialog.getWindow() != null)
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        progressDialog.show();

        TextView txtPleaseWait = (TextView) progressDialog.findViewById(R.id.txtPleaseWait);
        txtPleaseWait.setTypeface(Utils.font, Typeface.BOLD);

        SmileyLoadingView mSmileyLoadingView = (SmileyLoadingView) progressDialog.findViewById(R.id.loading_view);
        mSmileyLoadingView.getLayoutParams().width = Utils.screenWidth / 8;
        mSmileyLoadingView.getLayoutParams().height = Utils.screenWidth / 8;
        mSmileyLoadingView.start();

        StringRequest strReq = new StringRequest(Request.Method.POST,
                API_CALL, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                // Parsing may finish this activity or open a status dialog, so the progress dialog
                // is dismissed first.
                parseRegistrationResponse(response);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Utils.showDialog(VerifyMobileNumberActivity.this, Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // name, email and login_type are the values read from the Intent in onCreate, or
                // their empty defaults.
                Map<String, String> params = new HashMap<>();
                params.put("name", name);
                params.put("email", email);
                params.put("login_type", login_type);
                params.put("mobile_no", mobileNo);
                params.put("imei_no", imeiNo);
                params.put("version_code", Utils.version_code);
                params.put("otp", otp);
                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };

        // Adding request to request queue
        strReq.setRetryPolicy(new DefaultRetryPolicy(0, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        if (queue == null) {
            queue = Volley.newRequestQueue(this);
        }
        queue.add(strReq);
    }

    /**
     * Runs when the screen is torn down, whether or not a request or dialog is still live.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // the OTP dialog may still be open: the static box must not keep it and this screen
        etOTP = null;
        // The queue exists only if a request was sent; stop halts its dispatchers so no further
        // requests go out from this screen.
        if (queue != null) {
            queue.stop();
        }
    }
}
