/*
 * Shows a confirmation screen for a bank transfer, computes the fee and total from the intent
 * extras, and submits the transfer when the user taps pay. onCreate copies the extras into fields,
 * renders them, and fixes chargeAmount and finalAmount. The pay button compares finalAmount with
 * the shared offline balance, then either opens AddMoney with the shortfall or starts sendBankReq.
 * That task posts the fields on a background thread and passes the raw response to
 * parseBankResponse on the UI thread. parseBankResponse stores the returned balances in Utils,
 * refreshes the balance labels, and on success moves to TransferMoneyActivity.
 */
package com.evnoto.paykwik.bank_transfer;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.evnoto.paykwik.APIConstant;
import com.evnoto.paykwik.MainActivity;
import com.evnoto.paykwik.R;
import com.evnoto.paykwik.Utils;
import com.evnoto.paykwik.https.DataLoader;
import com.evnoto.paykwik.progress.SmileyLoadingView;
import com.evnoto.paykwik.transaction.AddMoney;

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

public class FinalBankActivity extends AppCompatActivity {

    /**
     * Filled from the launching intent's extras in onCreate; the empty defaults remain only when
     * the intent carries no extras, and a missing key sets the field to null.
     */
    private String name = "";
    private String amount = "";
    private String ifscCode = "";
    private String accountType = "";
    private String accountNo = "";
    private String remark = "";
    private String bankName = "";
    private String charge = "";
    private String charge_type = "";
    private String otp = "";

    /**
     * Computed once in onCreate and later sent as charge_amount and final_amount.
     */
    private float finalAmount = 0;
    private float chargeAmount = 0;

    private TextView txtBalance;

    /**
     * Shows the shared Utils.balance after the rupee symbol; called at startup and again after a
     * response updates Utils.balance.
     */
    private void setActionbarBalance(Context context) {
        txtBalance.setTypeface(Utils.font, Typeface.NORMAL);
        txtBalance.setText(context.getString(R.string.rupee_symbol) + " " + Utils.balance);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_final_bank);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            name = extras.getString("name");
            bankName = extras.getString("bankName");
            accountNo = extras.getString("accountNo");
            ifscCode = extras.getString("ifscCode");
            accountType = extras.getString("accountType");
            amount = extras.getString("amount");
            remark = extras.getString("remark");
            charge = extras.getString("charge");
            charge_type = extras.getString("charge_type");
            otp = extras.getString("otp");
        }

        txtBalance = (TextView)findViewById(R.id.txtBalance);
        txtBalance.setTypeface(Utils.font, Typeface.NORMAL);
        setActionbarBalance(this);

        TextView txtName = (TextView)findViewById(R.id.txtName);
        txtName.setTypeface(Utils.font, Typeface.NORMAL);
        txtName.setText("Payment Detail");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        // Tapping anywhere on the toolbar, or its navigation icon, closes the screen without
        // sending anything.
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Only enables the up arrow on the toolbar just installed; a failure is logged and setup
        // continues.
        try{
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }catch (Exception e){
            e.printStackTrace();
        }

        // Values are concatenated into HTML and rendered through Html.fromHtml, one per line, with
        // labels in the default colour and values in black.
        String tempText = "Name <font color='#000000'>" + name + "</font>" +
                "<br>Bank <font color='#000000'>" + bankName + "</font>" +
                "<br>AccountNo <font color='#000000'>" + accountNo + "</font>" +
                "<br>IFSC <font color='#000000'>" + ifscCode + "</font>" +
                "<br>Type <font color='#000000'>" + accountType + "</font>" +
                "<br>Remark <font color='#000000'>" + remark + "</font><br>";

        TextView txtHeader = (TextView)findViewById(R.id.txtHeader);
        txtHeader.setTypeface(Utils.font, Typeface.BOLD);
        txtHeader.setText(Html.fromHtml(tempText));

        TextView txtCharges = (TextView)findViewById(R.id.txtCharges);
        txtCharges.setTypeface(Utils.font, Typeface.BOLD);

        TextView txtAmount = (TextView)findViewById(R.id.txtAmount);
        txtAmount.setTypeface(Utils.font, Typeface.BOLD);

        txtAmount.setText(amount);
        // A percentage fee scales with the amount: amount "1000" and charge "2" give chargeAmount
        // 20 and finalAmount 1020. Any other charge_type treats charge as a flat rupee fee, so
        // charge "10" on "1000" gives 1010.
        if (charge_type.equals("percentage")) {
            chargeAmount = (Float.parseFloat(amount) * Float.parseFloat(charge)) / 100f;
            finalAmount = chargeAmount + Float.parseFloat(amount);
            txtCharges.setText("Transaction fees is " + charge + "% (" + chargeAmount + " Rupees)");
        } else {
            chargeAmount = Float.parseFloat(charge);
            finalAmount = Float.parseFloat(amount) + chargeAmount;
            txtCharges.setText("Transaction fees is " + charge + " " + "Rupees");
        }

        // The total prints as a float, so 1020 shows as 1020.0.
        tempText = "Total Amount is <font color='#000000'>" + finalAmount + "</font>";
        TextView txtTotalAmount = (TextView)findViewById(R.id.txtTotalAmount);
        txtTotalAmount.setTypeface(Utils.font, Typeface.BOLD);
        txtTotalAmount.setText(Html.fromHtml(tempText));

        Button btnPay = (Button)findViewById(R.id.btnPay);
        btnPay.setText("Proceed to Pay " + finalAmount);
        btnPay.setTypeface(Utils.font, Typeface.BOLD);
        btnPay.getLayoutParams().height = Utils.screenHeight / 13;
        btnPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Commas are stripped so a formatted balance like "1,500.50" parses as 1500.5;
                // only the offline balance is checked.
                float balance = Float.valueOf(Utils.offlineBalance.replace(",", ""));

                // The difference goes to AddMoney as a float extra: balance 800 against total 1020
                // passes 220.0, and this screen stays underneath.
                if (balance < finalAmount) {
                    float shortfall = (finalAmount - balance);
                    Intent intent = new Intent(FinalBankActivity.this, AddMoney.class);
                    intent.putExtra("amount", shortfall);
                    startActivity(intent);
                    Toast.makeText(FinalBankActivity.this, "Don't have enough credit", Toast.LENGTH_SHORT).show();
                } else {
                    if (Utils.isNetworkAvailable(FinalBankActivity.this)) {
                        new sendBankReq().execute(APIConstant.API_SEND_BANK_DETAIL);
                    } else {
                        Utils.showDialog(FinalBankActivity.this, Utils.internetErrorTitle, Utils.internetErrorMessage);
                    }
                }
            }
        });
    }

    /**
     * Shows a progress dialog, sends the request in doInBackground, and handles the result in
     * onPostExecute; responseString carries the body between the two threads.
     */
    private class sendBankReq extends AsyncTask<String, Void, Boolean> {

        private Dialog progressDialog;
        private String responseString;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new Dialog(FinalBankActivity.this, android.R.style.Theme_Translucent);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.custom_progress_dialog);
            progressDialog.setCancelable(Utils.isDialogCancelable);
            progressDialog.show();

            TextView txtPleaseWait = (TextView) progressDialog.findViewById(R.id.txtPleaseWait);
            txtPleaseWait.setTypeface(Utils.font, Typeface.BOLD);

            SmileyLoadingView mSmileyLoadingView =  (SmileyLoadingView) progressDialog.findViewById(R.id.loading_view);
            mSmileyLoadingView.getLayoutParams().width = Utils.screenWidth / 8;
            mSmileyLoadingView.getLayoutParams().height = Utils.screenWidth / 8;
            mSmileyLoadingView.start();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                DefaultHttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(params[0]);

                // The form combines this activity's fields, including the fee and total from
                // onCreate, with the user_id, imei_no and version_code values from Utils.
                List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
                nameValuePair.add(new BasicNameValuePair("user_id", Utils.userId));
                nameValuePair.add(new BasicNameValuePair("name", name));
                nameValuePair.add(new BasicNameValuePair("bank_name", bankName));
                nameValuePair.add(new BasicNameValuePair("account_no", accountNo));
                nameValuePair.add(new BasicNameValuePair("ifsc_code", ifscCode));
                nameValuePair.add(new BasicNameValuePair("amount", amount));
                nameValuePair.add(new BasicNameValuePair("charge_amount", chargeAmount + ""));
                nameValuePair.add(new BasicNameValuePair("final_amount", finalAmount + ""));
                nameValuePair.add(new BasicNameValuePair("charge", charge));
                nameValuePair.add(new BasicNameValuePair("charge_type", charge_type));
                nameValuePair.add(new BasicNameValuePair("user_remark", remark));
                nameValuePair.add(new BasicNameValuePair("type", "bank"));
                nameValuePair.add(new BasicNameValuePair("otp", otp));
                nameValuePair.add(new BasicNameValuePair("account_type", accountType));
                nameValuePair.add(new BasicNameValuePair("imei_no", Utils.imeiNo));
                nameValuePair.add(new BasicNameValuePair("version_code", Utils.version_code));

                UrlEncodedFormEntity urlEncodedFormEntity = new UrlEncodedFormEntity(nameValuePair);
                urlEncodedFormEntity.setContentType("application/x-www-form-urlencoded;charset=UTF-8");

                httpPost.setHeader("Accept", "application/json");
                httpPost.setEntity(urlEncodedFormEntity);

                // The request is sent through DataLoader.secureLoadData with the URL and these
                // form pairs.
                DataLoader dataLoader = new DataLoader();
                HttpResponse httpResponse = dataLoader.secureLoadData(params[0], nameValuePair);

                HttpEntity httpEntity = httpResponse.getEntity();

                // A missing body or any exception returns false, reported as a connectivity error;
                // true only means a body arrived, not that the transfer succeeded.
                if (httpEntity != null) {
                    responseString = EntityUtils.toString(httpResponse.getEntity());
                    return true;
                } else {
                    return false;
                }
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // The dialog is dismissed first, so any following dialog appears over the normal
            // screen.
            progressDialog.dismiss();
            if (result) {
                parseBankResponse(responseString);
            } else {
                Utils.showDialog(FinalBankActivity.this, Utils.internetErrorTitle, Utils.internetErrorMessage);
            }
        }
    }

    /**
     * Balances are applied before status is read, so a failed transfer still refreshes them; an
     * empty value keeps the previous one. A missing status or unparsable body throws JSONException
     * and shows the generic error dialog.
     */
    private void parseBankResponse(String response) {
        try {

            JSONObject obj = new JSONObject(response);

            if (obj.has("balance")) {
                Utils.balance = (obj.getString("balance").equals("")) ? Utils.balance : obj.getString("balance");
            }

            if (obj.has("online")) {
                Utils.onlineBalance = (obj.getString("online").equals("")) ? Utils.onlineBalance : obj.getString("online");
            }

            if (obj.has("offline")) {
                Utils.offlineBalance = (obj.getString("offline").equals("")) ? Utils.offlineBalance : obj.getString("offline");
            }

            // Refreshes the main screen's label and this one, then passes the whole response to
            // Utils.setRechargeHistoryValue.
            MainActivity.setActionbarBalance(this);
            setActionbarBalance(this);
            Utils.setRechargeHistoryValue(obj);

            // On success TransferMoneyActivity opens with index 1, this screen finishes, and any
            // server message appears as a toast; otherwise the message, if present, is shown in a
            // dialog.
            if (obj.getString("status").equals("success")) {
                Intent intent = new Intent(this, TransferMoneyActivity.class);
                intent.putExtra("index", 1);
                startActivity(intent);
                finish();

                if (obj.has("message")) {
                    Toast.makeText(this, obj.getString("message"), Toast.LENGTH_SHORT).show();
                }
            } else {
                if (obj.has("message")) {
                    Utils.showDialog(this, "Response From the Server", obj.getString("message"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Utils.showDialog(FinalBankActivity.this, Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
        }
    }

    /**
     * Back just closes the screen, like the toolbar.
     */
    @Override
    public void onBackPressed() {
        finish();
    }
}
