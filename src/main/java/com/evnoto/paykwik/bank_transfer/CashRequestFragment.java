/*
 * Lets a user request a cash withdrawal from their offline balance, confirmed with a one-time
 * code. Tapping the request button checks KYC status, that an amount is entered, the configured
 * minimum and the offline balance, then runs getOTP. When its JSON reply has status success,
 * parseOTPResponse opens a code dialog. Typing six characters or pressing submit stores the code
 * in OTP and runs sendCashRequest, which posts amount, remark and code; parseCashResponse then
 * copies any returned balances into Utils, refreshes both action bars and, on success, reopens
 * TransferMoneyActivity. The code box sits in the public static etOTP, reachable from other
 * classes, and is null whenever no dialog is open.
 */
package com.evnoto.paykwik.bank_transfer;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evnoto.paykwik.APIConstant;
import com.evnoto.paykwik.MainActivity;
import com.evnoto.paykwik.R;
import com.evnoto.paykwik.Utils;
import com.evnoto.paykwik.https.DataLoader;
import com.evnoto.paykwik.profile.UploadKYC;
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

public class CashRequestFragment extends Fragment {

    /**
     * Code the user entered in the dialog. It is set just before sendCashRequest runs and is read
     * in that task's doInBackground, so it stays empty until the first submission.
     */
    private String OTP = "";

    private EditText etAmount, etRemark;
    /**
     * Public and static so other classes can reach the box without a fragment reference. It is
     * non-null only from OpenOTPDialog until the dialog is dismissed or the fragment destroyed,
     * which is why the watcher below checks it for null.
     */
    public static EditText etOTP;

    public CashRequestFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_cash_request, container, false);

        ImageView imageView = (ImageView) rootView.findViewById(R.id.imageView);

        if (Utils.isAdsClickable) {
            imageView.setVisibility(View.INVISIBLE);
        } else {
            imageView.setVisibility(View.VISIBLE);
        }
        imageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });

        // the image view is always hidden
        imageView.setVisibility(View.GONE);
        Utils.ShowAds((LinearLayout) rootView.findViewById(R.id.adView), getActivity(), 0);

        etAmount = (EditText) rootView.findViewById(R.id.etAmount);
        etAmount.setTypeface(Utils.font);
        // Heights are set through the layout params before the first layout pass, so they apply on
        // first measure; the remark box gets twice the standard height.
        etAmount.getLayoutParams().height = Utils.textBoxSize;

        etRemark = (EditText) rootView.findViewById(R.id.etRemark);
        etRemark.setTypeface(Utils.font);
        etRemark.getLayoutParams().height = Utils.textBoxSize * 2;

        TextView txtRequest = (TextView) rootView.findViewById(R.id.btnRecharge);
        txtRequest.setTypeface(Utils.font);
        txtRequest.getLayoutParams().height = Utils.textBoxSize;
        txtRequest.getLayoutParams().width = Utils.screenWidth / 2;

        txtRequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // KYC is checked first, so a user without it is sent to UploadKYC whatever the
                // amount, and no further checks or network calls run.
                if (!Utils.kycStatus) {
                    Toast.makeText(getActivity(), "You have not upload your KYC. Please upload documents", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(getActivity(), UploadKYC.class);
                    startActivity(intent);
                } else if (etAmount.getText().toString().equals("")) {
                    Toast.makeText(getActivity(), "Please Enter the Amount", Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        // Commas are stripped, so "1,500" parses as 1500. Non-numeric text throws
                        // and lands in the catch below. An empty minimum skips the check. Example:
                        // minimum "100" and entry "50" give 50 < 100, and the toast reads "The
                        // Minimum Amount should be: 100.0".
                        float currentAmount = Float.valueOf(etAmount.getText().toString().replace(",", ""));
                        // A minimum string that fails to parse also throws into the same catch,
                        // showing the valid-amount toast even when the entry itself is fine.
                        if (!Utils.minimum_amount_withdrawal.equals("")) {
                            float minimumAmount =  Float.valueOf(Utils.minimum_amount_withdrawal);

                            if(currentAmount < minimumAmount) {
                                Toast.makeText(getActivity(), "The Minimum Amount should be: " + minimumAmount, Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Toast.makeText(getActivity(), "Please Enter the Valid Amount.", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    try {
                        // The amount is parsed again and compared with the offline balance, which
                        // also has its commas removed. Example: offline "1,200.50" becomes 1200.5;
                        // an entry of 1500 is refused, while 1200.5 itself passes because the test
                        // is strictly greater. A balance that cannot be parsed also shows the
                        // valid-amount toast.
                        float userAmount = Float.valueOf(etAmount.getText().toString().replace(",", ""));
                        float offlineBalance = Float.valueOf(Utils.offlineBalance.replace(",", ""));
                        if (userAmount > offlineBalance) {
                            Toast.makeText(getActivity(), "You don't have enough credit to make this transaction.", Toast.LENGTH_SHORT).show();
                            return;
                        }
                    } catch (Exception e) {
                        Toast.makeText(getActivity(), "Please Enter the Valid Amount.", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Reached only when every check passes. The reply is handled by
                    // parseOTPResponse on the UI thread.
                    new getOTP().execute(APIConstant.API_GET_OTP);
                }
            }
        });

        // Keeps the soft keyboard closed when the screen first appears.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // the OTP dialog may still be open: the static box must not keep it and this screen
        etOTP = null;
    }

    private void parseOTPResponse(String responseString) {
        try {
            JSONObject responseObj = new JSONObject(responseString);
            // Each getString throws JSONException when "status" or "message" is absent, which
            // falls through to the generic error dialog. On success the code dialog opens before
            // the server message is toasted; any other status shows the message in a dialog
            // instead.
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

    private void OpenOTPDialog() {
        // Not cancelable, so back or an outside tap leaves it open; only cancel, submit or a
        // six-character entry closes it.
        final Dialog dialog = new Dialog(getActivity(), R.style.DialogSlideAnim);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_otp);
        dialog.setCancelable(false);

        // The static is assigned before the watcher is attached, so the watcher's null check
        // passes while the dialog is open.
        etOTP = (EditText) dialog.findViewById(R.id.etOTP);
        etOTP.setTypeface(Utils.font);
        etOTP.getLayoutParams().height = Utils.textBoxSize;
        etOTP.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // send automatically once six digits are entered; the server checks the code
                if (etOTP != null) {
                    // Fires on the sixth character, e.g. when "12345" becomes "123456". The code
                    // is copied into OTP before dismiss, because the dismiss listener nulls etOTP;
                    // the request task then reads OTP rather than the box.
                    if (s.toString().length() == 6) {
                        OTP = etOTP.getText().toString();
                        dialog.dismiss();
                        new sendCashRequest().execute(APIConstant.API_SEND_BANK_DETAIL);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        TextView txtMessage = (TextView) dialog.findViewById(R.id.txtMessage);
        txtMessage.setTypeface(Utils.font, Typeface.BOLD);
        // Shows the registered number from Utils.mobileNo bold and underlined, rendered through
        // Html.fromHtml.
        final String message = "The Verification Code has been sent to your Register Mobile Number: "
                + "<b><u><font color='" + getResources().getColor(R.color.colorPrimary) + "'>"
                + "<br>" + Utils.mobileNo + "</br>"
                + "</b></u></font> <br><br>Please Verify the OTP to Complete your Request.</br></br>";
        txtMessage.setText(Html.fromHtml(message));

        TextView txtCancel = (TextView) dialog.findViewById(R.id.txtCancel);
        txtCancel.setTypeface(Utils.font);
        txtCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes without sending anything; the user must tap request again, which asks the
                // server for a new code.
                dialog.dismiss();
            }
        });

        TextView txtSubmit = (TextView) dialog.findViewById(R.id.txtSubmit);
        txtSubmit.setTypeface(Utils.font);
        txtSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Submit accepts a code of any non-empty length, unlike the watcher, which fires
                // only at exactly six characters.
                if (TextUtils.isEmpty(etOTP.getText().toString())) {
                    Toast.makeText(getActivity(), "Please Enter the OTP", Toast.LENGTH_SHORT).show();
                } else {
                    OTP = etOTP.getText().toString();
                    dialog.dismiss();
                    new sendCashRequest().execute(APIConstant.API_SEND_BANK_DETAIL);
                }
            }
        });

        // An SMS fills the box while it is open, and only then
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                etOTP = null;
            }
        });

        dialog.show();
    }

    //this method is used to handle the response of the cash request.
    private void parseCashResponse(String responseString) {
        try {
            JSONObject responseObj = new JSONObject(responseString);

            // Each balance is replaced only when its key is present and non-empty, otherwise the
            // previous value is kept. Example: {"balance":"","offline":"900"} leaves balance as it
            // was and sets offlineBalance to "900". This runs before the status check, so failed
            // replies can update balances too.
            if (responseObj.has("balance"))
                Utils.balance = responseObj.getString("balance").equals("") ? Utils.balance : responseObj.getString("balance");

            if (responseObj.has("online"))
                Utils.onlineBalance = responseObj.getString("online").equals("") ? Utils.onlineBalance : responseObj.getString("online");

            if (responseObj.has("offline"))
                Utils.offlineBalance = responseObj.getString("offline").equals("") ? Utils.offlineBalance : responseObj.getString("offline");

            // Both action bars are refreshed after all three balances are written, so they show
            // the new values.
            MainActivity.setActionbarBalance(getActivity());
            TransferMoneyActivity.setActionbarBalance(getActivity());

            if (responseObj.getString("status").equals("success")) {

                // Fields are cleared, then TransferMoneyActivity is started with index 1 and the
                // current activity is finished.
                etAmount.setText("");
                etRemark.setText("");

                Intent intent = new Intent(getActivity(), TransferMoneyActivity.class);
                intent.putExtra("index", 1);
                startActivity(intent);
                getActivity().finish();

                // a toast outlasts the finished screen, which a dialog would not
                if (responseObj.has("message"))
                    Toast.makeText(getActivity(), responseObj.getString("message"), Toast.LENGTH_SHORT).show();

            } else {
                // A failed reply without a "message" key shows nothing to the user.
                if (responseObj.has("message"))
                    Utils.showDialog(getActivity(), "Response From the Server", responseObj.getString("message"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Utils.showDialog(getActivity(), Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
        }
    }

    //this class is used to get response from web service.
    private class sendCashRequest extends AsyncTask<String, Void, Boolean> {
        private String responseString;
        private Dialog progressDialog;

        /**
         * Field initialisers run when the task is constructed on the UI thread, just after the
         * code dialog closes, so amount and remark are snapshots of the boxes at that moment, not
         * when the request is sent.
         */
        private String user_id = Utils.userId;
        private String amount = etAmount.getText().toString();
        private String user_remark = etRemark.getText().toString();
        private String type = "cash";
        private String imeiNo = Utils.imeiNo;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Translucent full-screen dialog whose cancelability follows Utils.isDialogCancelable;
            // a failure making the background transparent is logged and the dialog still shows.
            progressDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.custom_progress_dialog);
            progressDialog.setCancelable(Utils.isDialogCancelable);

            try {
                progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            progressDialog.show();

            TextView txtPleaseWait = (TextView) progressDialog.findViewById(R.id.txtPleaseWait);
            txtPleaseWait.setTypeface(Utils.font, Typeface.BOLD);

            SmileyLoadingView mSmileyLoadingView = (SmileyLoadingView) progressDialog.findViewById(R.id.loading_view);
            // The loading animation is square, one eighth of the screen width on each side.
            mSmileyLoadingView.getLayoutParams().width = Utils.screenWidth / 8;
            mSmileyLoadingView.getLayoutParams().height = Utils.screenWidth / 8;
            mSmileyLoadingView.start();
        }


        @Override
        protected Boolean doInBackground(String... params) {
            boolean result = false;
            try {
                new DefaultHttpClient();
                HttpPost httppost = new HttpPost(params[0]);
                // The capacity of four is only an initial size; seven pairs are added and the list
                // grows as needed.
                List<NameValuePair> nameValuePair = new ArrayList<>(4);
                nameValuePair.add(new BasicNameValuePair("user_id", user_id));
                nameValuePair.add(new BasicNameValuePair("amount", amount));
                nameValuePair.add(new BasicNameValuePair("user_remark", user_remark));
                nameValuePair.add(new BasicNameValuePair("imei_no", imeiNo));
                nameValuePair.add(new BasicNameValuePair("type", type));
                nameValuePair.add(new BasicNameValuePair("otp", OTP));
                nameValuePair.add(new BasicNameValuePair("version_code", Utils.version_code));

                UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePair);
                entity.setContentType("application/x-www-form-urlencoded;charset=UTF-8");
                httppost.setHeader("Accept", "application/json");

                httppost.setEntity(entity);
                DataLoader secureLoad = new DataLoader();
                // The URL and pairs go to DataLoader.secureLoadData, and the body is read as a
                // string. Any exception, including a null response, leaves result false, and
                // onPostExecute then shows the internet error dialog.
                HttpResponse response = secureLoad.secureLoadData(params[0], nameValuePair);
                HttpEntity resultEntity = response.getEntity();
                if (resultEntity != null) {
                    responseString = EntityUtils.toString(response.getEntity());
                    result = true;
                }
            } catch (Exception e) {
                result = false;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // The spinner is dismissed before the isAdded check, so it never stays on screen after
            // the fragment is gone.
            progressDialog.dismiss();
            // The user may have left the screen while the request ran.
            if (!isAdded()) {
                return;
            }
            // False covers every failure in doInBackground, not only network ones, and each shows
            // the same internet error dialog.
            if (result) {
                parseCashResponse(responseString);
            } else {
                Utils.showDialog(getActivity(), Utils.internetErrorTitle, Utils.internetErrorMessage);
            }
        }
    }

    //this class is used to request an OTP from the web service.
    private class getOTP extends AsyncTask<String, Void, Boolean> {
        private String responseString;
        private Dialog progressDialog;

        /**
         * Snapshots of user id, mobile number, device number and version code taken when the task
         * is constructed on the UI thread.
         */
        private String user_id = Utils.userId;
        private String mobile_no = Utils.mobileNo;
        private String imeiNo = Utils.imeiNo;
        private String version_code = Utils.version_code;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.custom_progress_dialog);
            progressDialog.setCancelable(Utils.isDialogCancelable);

            try {
                progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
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
            boolean result = false;
            try {
                new DefaultHttpClient();
                HttpPost httppost = new HttpPost(params[0]);
                List<NameValuePair> nameValuePair = new ArrayList<>();
                nameValuePair.add(new BasicNameValuePair("user_id", user_id));
                nameValuePair.add(new BasicNameValuePair("mobile_no", mobile_no));
                nameValuePair.add(new BasicNameValuePair("imei_no", imeiNo));
                nameValuePair.add(new BasicNameValuePair("version_code", version_code));
                // Type "cash" matches the type field that sendCashRequest sends with the code.
                nameValuePair.add(new BasicNameValuePair("type", "cash"));

                UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePair);
                entity.setContentType("application/x-www-form-urlencoded;charset=UTF-8");
                httppost.setHeader("Accept", "application/json");

                httppost.setEntity(entity);
                DataLoader secureLoad = new DataLoader();
                HttpResponse response = secureLoad.secureLoadData(params[0], nameValuePair);
                HttpEntity resultEntity = response.getEntity();
                if (resultEntity != null) {
                    responseString = EntityUtils.toString(response.getEntity());
                    result = true;
                }
            } catch (Exception e) {
                result = false;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            // The user may have left the screen while the request ran.
            if (!isAdded()) {
                return;
            }
            // On success the raw reply goes to parseOTPResponse, which decides between opening the
            // code dialog and showing an error.
            if (result) {
                parseOTPResponse(responseString);
            } else {
                Utils.showDialog(getActivity(), Utils.internetErrorTitle, Utils.internetErrorMessage);
            }
        }
    }
}
