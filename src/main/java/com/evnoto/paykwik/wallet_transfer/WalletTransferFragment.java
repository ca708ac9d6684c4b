/*
 * Shows a form that sends part of the user's balance to a chosen external wallet, and keeps the
 * shared balances in Utils up to date. Creating the view calls getWallet, which loads the wallet
 * list and balances into walletItem. showWalletDialog builds a picker grid from that list, and a
 * pick stores the name in strWalletName. The request button checks the form and the balance. It
 * then either posts the transfer at once (user_type "1") or first calls getOTP, whose success
 * opens the OTP dialog that fills OTP and calls sendRequest. All three POSTs share one lazily
 * created queue that onDestroy stops.
 */
package com.evnoto.paykwik.wallet_transfer;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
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
import com.google.gson.Gson;
import com.evnoto.paykwik.APIConstant;
import com.evnoto.paykwik.MainActivity;
import com.evnoto.paykwik.R;
import com.evnoto.paykwik.Utils;
import com.evnoto.paykwik.profile.UploadKYC;
import com.evnoto.paykwik.progress.SmileyLoadingView;
import com.evnoto.paykwik.utils.TextDrawable;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class WalletTransferFragment extends Fragment {

    /**
     * Reassigned each time OpenOTPDialog runs. Being public static, it can be read without an
     * instance of this fragment, which is why the watcher checks it for null.
     */
    public static EditText etOTP;

    /**
     * Form fields bound in onCreateView. sendRequest reads their text only at the moment it is
     * called.
     */
    private TextView txtWallet;
    private EditText etMobile, etEmail, etUPI, etOtherID, etName;
    private EditText etAmount;

    /**
     * Set only by the two OTP dialog paths. sendRequest copies whatever it holds into the otp
     * parameter, including on the user_type "1" path that skips the dialog.
     */
    private String OTP = "";
    /**
     * Stays empty until a grid item is clicked. The request button refuses to go on while it
     * equals "".
     */
    private String strWalletName = "";

    /**
     * Starts as a fresh instance and is replaced by the Gson result in getWallet, possibly with
     * null. showWalletDialog checks for null and for missing content, so opening the picker before
     * the list arrives shows the error text instead of a grid.
     */
    private WalletItem walletItem = new WalletItem();
    /**
     * Kept in a field so that OnItemClickListener can dismiss the currently open picker. Each
     * showWalletDialog call replaces it.
     */
    private Dialog walletDialog;
    /** One queue for the screen's requests, stopped when the screen goes. */
    private RequestQueue queue;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_wallet_transfer, container, false);

        final ImageView imageView = (ImageView) rootView.findViewById(R.id.imageView);
        if (Utils.isAdsClickable) {
            imageView.setVisibility(View.INVISIBLE);
        } else {
            imageView.setVisibility(View.VISIBLE);
        }

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        imageView.setVisibility(View.GONE);

        LinearLayout mAdView = (LinearLayout) rootView.findViewById(R.id.adView);
        Utils.ShowAds(mAdView, getActivity(), 0);

        txtWallet = (TextView) rootView.findViewById(R.id.txtWallet);
        txtWallet.setTypeface(Utils.font);
        txtWallet.getLayoutParams().height = Utils.textBoxSize;
        // The picker uses whatever walletItem holds at tap time, so tapping before getWallet
        // returns shows the empty-list state.
        txtWallet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showWalletDialog(getActivity());
            }
        });

        etMobile = (EditText) rootView.findViewById(R.id.etMobile);
        etMobile.setTypeface(Utils.font);
        etMobile.getLayoutParams().height = Utils.textBoxSize;

        etEmail = (EditText) rootView.findViewById(R.id.etEmail);
        etEmail.setTypeface(Utils.font);
        etEmail.getLayoutParams().height = Utils.textBoxSize;

        etUPI = (EditText) rootView.findViewById(R.id.etUPI);
        etUPI.setTypeface(Utils.font);
        etUPI.getLayoutParams().height = Utils.textBoxSize;

        etOtherID = (EditText) rootView.findViewById(R.id.etOtherID);
        etOtherID.setTypeface(Utils.font);
        etOtherID.getLayoutParams().height = Utils.textBoxSize;

        etAmount = (EditText) rootView.findViewById(R.id.etAmount);
        etAmount.setTypeface(Utils.font);
        etAmount.getLayoutParams().height = Utils.textBoxSize;

        etName = (EditText) rootView.findViewById(R.id.etName);
        etName.setTypeface(Utils.font);
        etName.getLayoutParams().height = Utils.textBoxSize;

        TextView txtRequest = (TextView) rootView.findViewById(R.id.txtRequest);
        txtRequest.setTypeface(Utils.font);
        txtRequest.getLayoutParams().height = Utils.textBoxSize;
        // The button is half the screen wide, for example 540 px on a 1080 px screen.
        txtRequest.getLayoutParams().width = Utils.screenWidth / 2;
        txtRequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run in a fixed order and the first failure shows a toast and stops.
                // Missing KYC also opens UploadKYC. After that come the wallet pick, an empty
                // mobile, a mobile whose length is not exactly 10 (so "98765" fails), and an empty
                // amount.
                if (Utils.kycStatus == false) {
                    Toast.makeText(getActivity(), "You have not upload your KYC. Please upload documents", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(getActivity(), UploadKYC.class);
                    startActivity(intent);
                } else if (strWalletName.equals("")) {
                    Toast.makeText(getActivity(), "Please Select the Wallet", Toast.LENGTH_SHORT).show();
                } else if (etMobile.getText().toString().equals("")) {
                    Toast.makeText(getActivity(), "Please Enter the Mobile Number", Toast.LENGTH_SHORT).show();
                } else if (etMobile.getText().toString().length() != 10) {
                    Toast.makeText(getActivity(), "Please Enter the Valid Mobile Number", Toast.LENGTH_SHORT).show();
                } else if (etAmount.getText().toString().equals("")) {
                    Toast.makeText(getActivity(), "Please Enter the Amount", Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        // Commas are stripped from both values before parsing. For example, an
                        // amount of "1,500" against a balance of "1,200.50" compares 1500.0 >
                        // 1200.5 and is refused. A value that fails to parse, in either the amount
                        // or Utils.balance, falls into the catch and shows the invalid-amount
                        // toast.
                        float requestAmount = Float.valueOf(etAmount.getText().toString().replace(",", ""));
                        float balanceAmount = Float.valueOf(Utils.balance.replace(",", ""));

                        if (requestAmount > balanceAmount) {
                            Toast.makeText(getActivity(), "You don't have enough credit to make this transaction.", Toast.LENGTH_SHORT).show();
                            return;
                        }
                    } catch (Exception e) {
                        Toast.makeText(getActivity(), "Please Enter the Valid Amount.", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // User type "1" posts the transfer straight away. Every other type goes
                    // through getOTP, then parseOTPResponse, then OpenOTPDialog, and only then
                    // sendRequest.
                    if (Utils.user_type.equals("1")) {
                        sendRequest(APIConstant.API_OTHER_TRANSFER);
                    } else {
                        getOTP(APIConstant.API_GET_OTP);
                    }
                }
            }
        });

        // Runs on every view creation, so the wallet list and balances are refetched each time the
        // screen is built.
        getWallet(APIConstant.API_EXCHANGES);

        // Keeps the soft keyboard hidden when the screen opens, even though the first widget is an
        // input.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stopping the queue halts its dispatchers. The callbacks also check isAdded before
        // touching the activity, in case a response is still delivered.
        if (queue != null) {
            queue.stop();
        }
    }

    /**
     * Expects JSON with "status" and "message". Only "success" opens the OTP dialog and toasts the
     * message; "fail" or any other status shows the message in an error dialog. Text that is not
     * JSON, or that lacks either key, lands in the catch and shows the generic error dialog.
     */
    private void parseOTPResponse(String result) {
        try {
            JSONObject responseObj = new JSONObject(result);

            if (responseObj.getString("status").equals("success")) {

                OpenOTPDialog();
                Toast.makeText(getActivity(), responseObj.getString("message"), Toast.LENGTH_SHORT).show();

            } else if (responseObj.getString("status").equals("fail")) {

                Utils.showDialog(getActivity(), Utils.exceptionErrorTitle, responseObj.getString("message"));

            } else {

                Utils.showDialog(getActivity(), Utils.exceptionErrorTitle, responseObj.getString("message"));

            }

        } catch (JSONException e) {

            e.printStackTrace();

            Utils.showDialog(getActivity(), Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
        }
    }

    /**
     * The dialog cannot be closed by back or an outside tap, only by Cancel. A code can be sent in
     * two ways: automatically when the sixth character is typed, or with Submit. Both copy the
     * text into OTP, dismiss, and call sendRequest.
     */
    private void OpenOTPDialog() {
        final Dialog dialog = new Dialog(getActivity(), R.style.DialogSlideAnim);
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
                // etOTP is static and is replaced on each dialog open, so the null check guards
                // the watcher.
                if (etOTP == null) {
                    return;
                }

                // Send automatically once the full 6-digit code is entered; the server checks it
                if (s.toString().length() == 6) {

                    OTP = etOTP.getText().toString();

                    // Dismissing first takes the OTP dialog off screen before sendRequest shows
                    // its own progress dialog.
                    dialog.dismiss();

                    sendRequest(APIConstant.API_OTHER_TRANSFER);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        TextView txtMessage = (TextView) dialog.findViewById(R.id.txtMessage);
        txtMessage.setTypeface(Utils.font, Typeface.BOLD);
        // Built as HTML for Html.fromHtml, so the registered number Utils.mobileNo shows bold and
        // underlined. The colour attribute receives the integer returned by getColor as decimal
        // text.
        String strMessage = "The Verification Code has been sent to your Register Mobile Number: <b>" +
                "<u><font color='" + getResources().getColor(R.color.colorPrimary) + "'>" +
                "<br>" + Utils.mobileNo + "</br>" +
                "</b></u></font> <br><br>Please Verify the OTP to Complete your Request.</br></br>";
        txtMessage.setText(Html.fromHtml(strMessage));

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
                // Submit accepts any non-empty code, including fewer than 6 characters, and leaves
                // the check to the server.
                if (TextUtils.isEmpty(etOTP.getText().toString())) {
                    Toast.makeText(getActivity(), "Please Enter the OTP", Toast.LENGTH_SHORT).show();
                } else {
                    OTP = etOTP.getText().toString();

                    dialog.dismiss();

                    sendRequest(APIConstant.API_OTHER_TRANSFER);
                }
            }
        });

        dialog.show();
    }

    /**
     * Balances are taken from any of "balance", "online" and "offline" that are present, before
     * status is looked at, so a failed transfer can still update them. The action bar is refreshed
     * in every parsed case. On a failure without a "message" key nothing is shown. A missing
     * "status" throws and shows the generic error.
     */
    private void parseTransferResponse(String result) {
        try {

            JSONObject responseObj = new JSONObject(result);

            if (responseObj.has("balance")) {
                // An empty string keeps the old value. For example, {"balance":""} leaves
                // Utils.balance unchanged, while {"balance":"850.00"} replaces it.
                Utils.balance = responseObj.getString("balance").equals("") ? Utils.balance : responseObj.getString("balance");
            }

            if (responseObj.has("online")) {
                Utils.onlineBalance = responseObj.getString("online").equals("") ? Utils.onlineBalance : responseObj.getString("online");
            }

            if (responseObj.has("offline")) {
                Utils.offlineBalance = responseObj.getString("offline").equals("") ? Utils.offlineBalance : responseObj.getString("offline");
            }

            MainActivity.setActionbarBalance(getActivity());

            if (responseObj.getString("status").equals("success")) {
                // The fields are cleared before the activity is replaced, so the form starts empty
                // even if the same fragment is shown again before finish completes.
                etMobile.setText("");
                etAmount.setText("");
                etName.setText("");

                // Opens a fresh WalletTransferActivity with extra "index" set to 1, then finishes
                // the current one. The toast after this still uses the finishing activity as its
                // context.
                Intent intent = new Intent(getActivity(), WalletTransferActivity.class);
                intent.putExtra("index", 1);
                startActivity(intent);
                getActivity().finish();

                if (responseObj.has("message")) {
                    Toast.makeText(getActivity(), responseObj.getString("message"), Toast.LENGTH_SHORT).show();
                }
            } else if (responseObj.has("message")) {
                // Any non-success status with a message shows it under a fixed title. Nothing else
                // in the form changes, so the user can retry.
                Utils.showDialog(getActivity(), "Response From the Server", responseObj.getString("message"));
            }
        } catch (JSONException e) {
            e.printStackTrace();

            Utils.showDialog(getActivity(), Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
        }
    }

    /**
     * Asks the server to send an OTP. The request carries the user id, registered mobile, IMEI,
     * version code, the recipient number as check_no, and the fixed type "paykwik".
     */
    private void getOTP(String url) {

        final String user_id = Utils.userId;
        final String mobile_no = Utils.mobileNo;
        // Values are copied into final locals now, because Volley calls getParams later, off the
        // main thread, when views should not be read.
        final String check_no = etMobile.getText().toString();
        final String imeiNo = Utils.imeiNo;
        final String version_code = Utils.version_code;

        // A full-screen translucent progress dialog. Whether back can cancel it depends on
        // Utils.isDialogCancelable.
        final Dialog progressDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.custom_progress_dialog);
        progressDialog.setCancelable(Utils.isDialogCancelable);

        if (progressDialog.getWindow() != null) {
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }

        progressDialog.show();

        TextView txtPleaseWait = (TextView) progressDialog.findViewById(R.id.txtPleaseWait);
        txtPleaseWait.setTypeface(Utils.font, Typeface.BOLD);

        SmileyLoadingView mSmileyLoadingView = (SmileyLoadingView) progressDialog.findViewById(R.id.loading_view);
        mSmileyLoadingView.getLayoutParams().width = Utils.screenWidth / 8;
        mSmileyLoadingView.getLayoutParams().height = Utils.screenWidth / 8;
        mSmileyLoadingView.start();

        StringRequest strReq = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                // Dismissed before the isAdded check, so the spinner is removed even when the
                // fragment is gone.
                progressDialog.dismiss();
                // The user may have left the screen while the request ran.
                if (!isAdded()) {
                    return;
                }

                parseOTPResponse(response);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                // The user may have left the screen while the request ran.
                if (!isAdded()) {
                    return;
                }

                Utils.showDialog(getActivity(), Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_id", user_id);
                params.put("mobile_no", mobile_no);
                params.put("imei_no", imeiNo);
                params.put("version_code", version_code);
                params.put("check_no", check_no);
                params.put("type", "paykwik");

                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };

        // Zero retries, so Volley does not resend this POST after a timeout or error. The timeout
        // value 0 is passed through to the HTTP stack as it is.
        strReq.setRetryPolicy(new DefaultRetryPolicy(0, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Adding request to request queue
        if (queue == null) {
            queue = Volley.newRequestQueue(getActivity());
        }

        queue.add(strReq);
    }

    /**
     * Posts only user_id and maps the reply onto WalletItem with Gson. The result also refreshes
     * the three Utils balances and the action bar when the list is non-empty.
     */
    private void getWallet(String url) {

        final String user_id = Utils.userId;

        final Dialog progressDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.custom_progress_dialog);
        progressDialog.setCancelable(Utils.isDialogCancelable);

        if (progressDialog.getWindow() != null) {
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }

        progressDialog.show();

        TextView txtPleaseWait = (TextView) progressDialog.findViewById(R.id.txtPleaseWait);
        txtPleaseWait.setTypeface(Utils.font, Typeface.BOLD);

        SmileyLoadingView mSmileyLoadingView = (SmileyLoadingView) progressDialog.findViewById(R.id.loading_view);
        mSmileyLoadingView.getLayoutParams().width = Utils.screenWidth / 8;
        mSmileyLoadingView.getLayoutParams().height = Utils.screenWidth / 8;
        mSmileyLoadingView.start();

        StringRequest strReq = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                // The user may have left the screen while the request ran.
                if (!isAdded()) {
                    return;
                }

                try {
                    Gson gson = new Gson();
                    // Gson returns null for an empty body, which the next check treats as an
                    // error. Malformed JSON throws and is caught below.
                    walletItem = gson.fromJson(response, WalletItem.class);

                    // A missing list or an empty list both show the internet error dialog, and
                    // walletItem keeps the empty or null value, which showWalletDialog handles. A
                    // null content list throws here and reaches the same dialog through the catch.
                    if (walletItem == null || walletItem.content.size() == 0) {
                        Utils.showDialog(getActivity(), Utils.internetErrorTitle, Utils.internetErrorMessage);
                    } else {
                        // Each balance is replaced only when the server value is non-empty,
                        // matching the rule in parseTransferResponse.
                        Utils.balance = walletItem.balance.equals("") ? Utils.balance : walletItem.balance;
                        Utils.onlineBalance = walletItem.online.equals("") ? Utils.onlineBalance : walletItem.online;
                        Utils.offlineBalance = walletItem.offline.equals("") ? Utils.offlineBalance : walletItem.offline;

                        MainActivity.setActionbarBalance(getActivity());
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                    Utils.showDialog(getActivity(), Utils.internetErrorTitle, Utils.internetErrorMessage);
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                // The user may have left the screen while the request ran.
                if (!isAdded()) {
                    return;
                }

                Utils.showDialog(getActivity(), Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_id", user_id);

                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };

        strReq.setRetryPolicy(new DefaultRetryPolicy(0, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Adding request to request queue
        if (queue == null) {
            queue = Volley.newRequestQueue(getActivity());
        }

        queue.add(strReq);
    }

    /**
     * Posts the transfer. Every field and the current OTP are copied when this is called, so edits
     * made during the request do not change what is sent. Name, email, UPI ID and other ID are not
     * validated and may be sent empty.
     */
    private void sendRequest(String url) {

        final String user_id = Utils.userId;
        final String wallet_name = strWalletName;
        final String name = etName.getText().toString();
        final String mobile_no = etMobile.getText().toString();
        final String email = etEmail.getText().toString();
        final String upi_id = etUPI.getText().toString();
        final String other_id = etOtherID.getText().toString();
        final String amount = etAmount.getText().toString();
        final String otp = OTP;

        final Dialog progressDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.custom_progress_dialog);
        progressDialog.setCancelable(Utils.isDialogCancelable);

        if (progressDialog.getWindow() != null) {
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }

        progressDialog.show();

        TextView txtPleaseWait = (TextView) progressDialog.findViewById(R.id.txtPleaseWait);
        txtPleaseWait.setTypeface(Utils.font, Typeface.BOLD);

        SmileyLoadingView mSmileyLoadingView = (SmileyLoadingView) progressDialog.findViewById(R.id.loading_view);
        mSmileyLoadingView.getLayoutParams().width = Utils.screenWidth / 8;
        mSmileyLoadingView.getLayoutParams().height = Utils.screenWidth / 8;
        mSmileyLoadingView.start();

        // The response goes to parseTransferResponse only while the fragment is still attached,
        // because that method uses getActivity and the form views.
        StringRequest strReq = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                // The user may have left the screen while the request ran.
                if (!isAdded()) {
                    return;
                }

                parseTransferResponse(response);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                // The user may have left the screen while the request ran.
                if (!isAdded()) {
                    return;
                }

                Utils.showDialog(getActivity(), Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_id", user_id);
                params.put("wallet_name", wallet_name);
                params.put("name", name);
                params.put("mobile_no", mobile_no);
                params.put("email", email);
                params.put("upi_id", upi_id);
                params.put("other_id", other_id);
                params.put("amount", amount);
                params.put("otp", otp);

                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };

        // The same zero-retry policy applies here, so a transfer that times out is not posted
        // twice by Volley.
        strReq.setRetryPolicy(new DefaultRetryPolicy(0, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Adding request to request queue
        if (queue == null) {
            queue = Volley.newRequestQueue(getActivity());
        }

        queue.add(strReq);
    }

    /**
     * Builds a new dialog on every call with a two-column grid. When the list is null or empty, it
     * swaps the title and shows the "Internal Server Error" text in place of the grid.
     */
    private void showWalletDialog(Context mContext) {
        walletDialog = new Dialog(mContext, R.style.DialogSlideAnim);
        walletDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        walletDialog.setContentView(R.layout.dialog_operator);
        walletDialog.setCancelable(true);

        TextView txtNoItemFound = (TextView) walletDialog.findViewById(R.id.txtNoItemFound);
        txtNoItemFound.setTypeface(Utils.font, Typeface.BOLD);
        txtNoItemFound.setVisibility(View.GONE);
        txtNoItemFound.setText("Internal Server Error");

        TextView txtTitle = (TextView) walletDialog.findViewById(R.id.txtTitle);
        txtTitle.setTypeface(Utils.font, Typeface.BOLD);
        txtTitle.setText("Select the Wallet");

        GridView gridView = (GridView) walletDialog.findViewById(R.id.gridView);
        gridView.setNumColumns(2);
        // The grid is made INVISIBLE rather than GONE, so it keeps its space in the layout while
        // the error text shows.
        if (walletItem == null || walletItem.content == null || walletItem.content.size() == 0) {
            txtTitle.setText("Response from the Server");
            gridView.setVisibility(View.INVISIBLE);
            txtNoItemFound.setVisibility(View.VISIBLE);
        } else {
            gridView.setVisibility(View.VISIBLE);
            txtNoItemFound.setVisibility(View.GONE);

            WalletAdapter walletAdapter = new WalletAdapter(walletItem.content);
            gridView.setAdapter(walletAdapter);
        }

        walletDialog.show();
    }

    /**
     * Adapts the list it was given, without a copy, to grid cells. Positions double as item ids,
     * and each cell's click writes the picked name back into the fragment.
     */
    public class WalletAdapter extends BaseAdapter {

        private ArrayList<WalletItem.Content> dataArrayList;

        WalletAdapter(ArrayList<WalletItem.Content> dataArrayList) {
            this.dataArrayList = dataArrayList;
        }

        @Override
        public int getCount() {
            return dataArrayList.size();
        }

        @Override
        public Object getItem(int position) {
            return dataArrayList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Uses the usual holder pattern. The name, icon, size and click listener are reset on
         * every bind, so a recycled cell never shows its previous item.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;

            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.list_item_operator, parent, false);

                viewHolder = new ViewHolder();

                viewHolder.txtName = (TextView) convertView.findViewById(R.id.txtName);
                viewHolder.imgOperator = (ImageView) convertView.findViewById(R.id.imgOperator);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.txtName.setTypeface(Utils.font, Typeface.NORMAL);
            viewHolder.txtName.setText(dataArrayList.get(position).name);

            // The fallback tile shows the first two characters of the upper-cased name, so
            // "wallet" gives "WA". It serves as both the placeholder and the error image.
            TextDrawable textDrawable = TextDrawable.builder()
                    .buildRect(dataArrayList.get(position).name.toUpperCase().substring(0, 2), getActivity().getResources().getColor(R.color.colorPrimary));

            try {

                // Spaces in the icon URL are encoded, so ".../my icon.png" becomes
                // ".../my%20icon.png". An exception thrown while setting up the load is caught and
                // logged, leaving the cell without its icon.
                Picasso.with(getActivity())
                        .load(dataArrayList.get(position).app_icon.replace(" ", "%20"))
                        .error(textDrawable)
                        .placeholder(textDrawable)
                        .into(viewHolder.imgOperator);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // The icon is a square one seventh of the screen width, for example about 154 px on a
            // 1080 px screen.
            viewHolder.imgOperator.getLayoutParams().width = Utils.screenWidth / 7;
            viewHolder.imgOperator.getLayoutParams().height = Utils.screenWidth / 7;

            // A new listener per bind captures the current position, so a recycled cell selects
            // the item it now shows.
            convertView.setOnClickListener(new OnItemClickListener(position));

            return convertView;
        }

        /**
         * Copies the clicked item's name into both the visible wallet text and strWalletName,
         * which the request button checks. It then closes the picker held in walletDialog.
         */
        private class OnItemClickListener implements View.OnClickListener {

            private int mPosition;

            OnItemClickListener(int position) {
                mPosition = position;
            }

            @Override
            public void onClick(View arg0) {

                txtWallet.setText(dataArrayList.get(mPosition).name);
                strWalletName = dataArrayList.get(mPosition).name;

                walletDialog.dismiss();
            }
        }

        /**
         * Holds the two child views found once at inflation. It is stored as the cell's tag and
         * read back on reuse.
         */
        private class ViewHolder {
            private TextView txtName;
            private ImageView imgOperator;
        }
    }
}
