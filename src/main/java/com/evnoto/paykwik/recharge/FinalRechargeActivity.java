/*
 * Shows the payment summary for a mobile recharge or bill payment, works out the fee and total
 * from the intent extras, lets the user check a promo code with the server, and then submits the
 * payment from the wallet. onCreate fills the fields and computes chargeAmount and finalAmount.
 * The Apply button resets the promo state and runs getPromoCodeDetail, whose reply
 * parsePromoCodeResponse uses to set finalAmountAfterPromoCode and discountAmountAfterPromoCode.
 * The Pay button compares Utils.balance with that total and either opens AddMoney with the
 * shortfall or runs rechargeRequest, which sends those same fields. Both reply parsers write the
 * shared balances in Utils and refresh the balance shown on other screens.
 */
package com.evnoto.paykwik.recharge;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evnoto.paykwik.APIConstant;
import com.evnoto.paykwik.MainActivity;
import com.evnoto.paykwik.R;
import com.evnoto.paykwik.Utils;
import com.evnoto.paykwik.https.DataLoader;
import com.evnoto.paykwik.offer.OfferActivity;
import com.evnoto.paykwik.progress.SmileyLoadingView;
import com.evnoto.paykwik.transaction.AddMoney;
import com.evnoto.paykwik.transaction.TransactionHistoryActivity;
import com.squareup.picasso.Picasso;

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

public class FinalRechargeActivity extends AppCompatActivity {
    /**
     * Copied from the intent extras in onCreate and sent back unchanged in the recharge request.
     * city keeps its empty default unless the extra is present.
     */
    private String mobileNo = "", amount = "", provider = "", circle = "", logo = "", provider_id = "", circle_id = "", type = "", city = "";
    private String charge = "", charge_type = "";
    /**
     * finalAmount is amount plus fee and does not change after onCreate. finalAmountAfterPromoCode
     * is the figure Pay checks and sends as final_amount; it starts equal to finalAmount and only
     * a discount-type code lowers it. discountAmountAfterPromoCode is sent as offer_amount for
     * both discount and cashback codes.
     */
    private float finalAmount = 0, chargeAmount = 0, finalAmountAfterPromoCode = 0, discountAmountAfterPromoCode = 0;
    private TextView txtBalance, txtCharges, txtTotalAmount, txtMessage;
    private Button btnPay;
    private EditText etPromoCode;
    /**
     * Filled from the server's promo reply. promoCode here holds the code the server sent back,
     * not the text typed into the field. It stays empty until a lookup succeeds, so the recharge
     * sends an empty offer_code when no code applies.
     */
    private String promoCode = "", promoCodeType = "", promoCodeDiscount = "", promoCodeDiscountType = "", promoCodeDescription = "";

    /**
     * Shows Utils.balance after the rupee symbol. It is called again after each server reply so
     * the header follows the updated balance.
     */
    private void setActionbarBalance(Context context) {
        txtBalance.setTypeface(Utils.font, Typeface.NORMAL);
        txtBalance.setText(context.getString(R.string.rupee_symbol) + " " + Utils.balance);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_final_recharge);
        // city is read only when the key exists, so payment types that do not pass it keep the
        // empty string default.
        Bundle b = getIntent().getExtras();
        if (b != null) {
            mobileNo = b.getString("mobileNo");
            amount = b.getString("amount");
            type = b.getString("type");
            provider_id = b.getString("provider_id");
            provider = b.getString("provider");
            circle_id = b.getString("circle_id");
            circle = b.getString("circle");
            charge = b.getString("charge");
            charge_type = b.getString("charge_type");
            logo = b.getString("logo");
            if (b.containsKey("city")) {
                city = b.getString("city");
            }
        }
        txtBalance = (TextView) findViewById(R.id.txtBalance);
        txtBalance.setTypeface(Utils.font, Typeface.NORMAL);
        setActionbarBalance(this);
        TextView txtName = (TextView) findViewById(R.id.txtName);
        txtName.setTypeface(Utils.font, Typeface.NORMAL);
        txtName.setText("Payment Detail");
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        // Tapping anywhere on the toolbar and tapping the navigation icon both close the screen,
        // the same as the back key.
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The header wording depends on type. MOBILE reads "Recharge of", and the other six known
        // types read "Bill Payment of" with a label for the number. Any other type leaves the
        // header empty.
        String header = "";
        if (type.equals("MOBILE")) {
            type = "MOBILE";
            header = "Recharge of <b><font color='" + getResources().getColor(R.color.colorPrimary) + "'>" + provider + "</font></b> Mobile <b>" + mobileNo + "</b>";
        } else if (type.equals("POSTPAID")) {
            type = "POSTPAID";
            header = "Bill Payment of <b><font color='" + getResources().getColor(R.color.colorPrimary) + "'>" + provider + "</font></b> Mobile <b>" + mobileNo + "</b>";
        } else if (type.equals("DTH")) {
            type = "DTH";
            header = "Bill Payment of <b><font color='" + getResources().getColor(R.color.colorPrimary) + "'>" + provider + "</font></b> DTH No <b>" + mobileNo + "</b>";
        } else if (type.equals("DATACARD")) {
            type = "DATACARD";
            header = "Bill Payment of <b><font color='" + getResources().getColor(R.color.colorPrimary) + "'>" + provider + "</font></b> Datacard No <b>" + mobileNo + "</b>";
        } else if (type.equals("ELECTRICITY")) {
            type = "ELECTRICITY";
            header = "Bill Payment of <b><font color='" + getResources().getColor(R.color.colorPrimary) + "'>" + provider + "</font></b> Bill No <b>" + mobileNo + "</b>";
        } else if (type.equals("GAS")) {
            type = "GAS";
            header = "Bill Payment of <b><font color='" + getResources().getColor(R.color.colorPrimary) + "'>" + provider + "</font></b> Bill No <b>" + mobileNo + "</b>";
        } else if (type.equals("TELEPHONE")) {
            type = "TELEPHONE";
            header = "Bill Payment of <b><font color='" + getResources().getColor(R.color.colorPrimary) + "'>" + provider + "</font></b> Telephone No <b>" + mobileNo + "</b>";
        }

        TextView txtHeader = (TextView) findViewById(R.id.txtHeader);
        txtHeader.setTypeface(Utils.font, Typeface.BOLD);
        txtHeader.setText(Html.fromHtml(header));

        txtCharges = (TextView) findViewById(R.id.txtCharges);
        txtCharges.setTypeface(Utils.font, Typeface.BOLD);
        ImageView imageViewIcon = (ImageView) findViewById(R.id.imageViewIcon);
        // The logo is a square one eighth of the screen width. Picasso loads it from the logo
        // extra and shows the launcher icon if the load fails.
        imageViewIcon.getLayoutParams().width = Utils.screenWidth / 8;
        imageViewIcon.getLayoutParams().height = Utils.screenWidth / 8;
        try {
            Picasso.with(this).load(logo).error(R.drawable.ic_launcher).into(imageViewIcon);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        TextView txtAmount = (TextView) findViewById(R.id.txtAmount);
        txtAmount.setTypeface(Utils.font, Typeface.BOLD);
        txtAmount.setText(amount);
        // With charge_type "percentage", charge is a percent of amount: amount "100" and charge
        // "2" give chargeAmount 2.0 and finalAmount 102.0. Any other charge_type treats charge as
        // flat rupees, so charge "5" gives 105.0. finalAmountAfterPromoCode starts at the same
        // value so Pay works without a promo code.
        if (charge_type.equals("percentage")) {
            chargeAmount = Float.parseFloat(amount) * Float.parseFloat(charge) / 100;
            finalAmount = chargeAmount + Float.parseFloat(amount);
            finalAmountAfterPromoCode = chargeAmount + Float.parseFloat(amount);
            txtCharges.setText("Transaction fees is " + charge + "% (" + chargeAmount + " Rupees)");
        } else {
            chargeAmount = Float.parseFloat(charge);
            finalAmount = Float.parseFloat(amount) + chargeAmount;
            finalAmountAfterPromoCode = Float.parseFloat(amount) + chargeAmount;
            txtCharges.setText("Transaction fees is " + charge + " Rupees");
        }
        String totalAmount = "Total Amount is <font color='#000000'>" + finalAmount + "</font>";
        txtTotalAmount = (TextView) findViewById(R.id.txtTotalAmount);
        txtTotalAmount.setTypeface(Utils.font, Typeface.BOLD);
        txtTotalAmount.setText(Html.fromHtml(totalAmount));

        txtMessage = (TextView) findViewById(R.id.txtMessage);
        txtMessage.setTypeface(Utils.font, Typeface.BOLD);
        etPromoCode = (EditText) findViewById(R.id.etPromoCode);
        etPromoCode.setTypeface(Utils.font, Typeface.BOLD);
        TextView txtCode = (TextView) findViewById(R.id.txtCode);
        txtCode.setTypeface(Utils.font, Typeface.BOLD);
        txtCode.setPaintFlags(txtCode.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // The underlined link opens the offers screen. It does not fill in the promo field.
        txtCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FinalRechargeActivity.this, OfferActivity.class);
                startActivity(intent);
            }
        });
        Button btnApply = (Button) findViewById(R.id.btnApply);
        btnApply.setTypeface(Utils.font, Typeface.BOLD);
        btnApply.getLayoutParams().height = Utils.screenHeight / 16;
        btnApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before each lookup, the total goes back to the undiscounted finalAmount and the
                // previous code and discount are cleared. A second code therefore replaces the
                // first instead of stacking, and a rejected code leaves no discount behind. The
                // listener uses btnPay, which is assigned further down; this works because clicks
                // arrive only after onCreate has returned.
                if (TextUtils.isEmpty(etPromoCode.getText().toString())) {
                    Toast.makeText(FinalRechargeActivity.this, "Please Enter the Promo Code", Toast.LENGTH_SHORT).show();
                } else {
                    finalAmountAfterPromoCode = finalAmount;
                    promoCode = "";
                    discountAmountAfterPromoCode = 0;
                    String totalAmount = "Total Amount is <font color='#000000'>" + finalAmountAfterPromoCode + "</font>";
                    txtTotalAmount.setText(Html.fromHtml(totalAmount));
                    btnPay.setText("Proceed to Pay " + finalAmountAfterPromoCode);
                    new getPromoCodeDetail().execute(APIConstant.API_GET_PROMO_DETAIL);
                }
            }
        });
        btnPay = (Button) findViewById(R.id.btnPay);
        btnPay.setText("Proceed to Pay " + finalAmount);
        btnPay.setTypeface(Utils.font, Typeface.BOLD);
        btnPay.getLayoutParams().height = Utils.screenHeight / 13;
        btnPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Utils.balance is a display string, so thousands separators are removed before
                // parsing. For example, "1,250.50" becomes 1250.5.
                float balance = Float.valueOf(Utils.balance.replace(",", ""));
                // If the wallet is short, the shortfall goes to AddMoney as the float extra
                // "amount" and no recharge is sent. For example, a balance of 50 and a total of
                // 102 give 52.0. Otherwise the recharge is posted only when a network is
                // available.
                if (balance < finalAmountAfterPromoCode) {
                    float shortfall = finalAmountAfterPromoCode - balance;
                    Intent intent = new Intent(FinalRechargeActivity.this, AddMoney.class);
                    intent.putExtra("amount", shortfall);
                    startActivity(intent);
                    Toast.makeText(FinalRechargeActivity.this, "Don't have enough credit", Toast.LENGTH_SHORT).show();
                } else {
                    if (Utils.isNetworkAvailable(FinalRechargeActivity.this)) {
                        new rechargeRequest().execute(APIConstant.API_RECHARGE);
                    } else {
                        Utils.showDialog(FinalRechargeActivity.this, Utils.internetErrorTitle, Utils.internetErrorMessage);
                    }
                }
            }
        });
    }

    /**
     * Runs on the main thread from rechargeRequest.onPostExecute. A balance field is overwritten
     * only when its key is present and not empty. The new values go to MainActivity,
     * RechargeActivity and this header before the status check, so the balance refreshes even when
     * the recharge fails.
     */
    private void parseRechargeResponse(String responseString) {
        JSONObject responseObj;
        try {
            responseObj = new JSONObject(responseString);
            if (responseObj.has("balance")) {
                Utils.balance = responseObj.getString("balance").equals("") ? Utils.balance : responseObj.getString("balance");
            }
            if (responseObj.has("online")) {
                Utils.onlineBalance = responseObj.getString("online").equals("") ? Utils.onlineBalance : responseObj.getString("online");
            }
            if (responseObj.has("offline")) {
                Utils.offlineBalance = responseObj.getString("offline").equals("") ? Utils.offlineBalance : responseObj.getString("offline");
            }
            MainActivity.setActionbarBalance(FinalRechargeActivity.this);
            RechargeActivity.setActionbarBalance(FinalRechargeActivity.this);
            setActionbarBalance(FinalRechargeActivity.this);
            Utils.setRechargeHistoryValue(responseObj);
            // On success this opens the history screen at index 0 and finishes, and the toast
            // still shows after finish. A reply with no status, or a body that is not JSON, throws
            // JSONException, which is caught below and shown as the generic error dialog.
            if (responseObj.getString("status").equals("success")) {
                Intent intent = new Intent(FinalRechargeActivity.this, TransactionHistoryActivity.class);
                intent.putExtra("index", 0);
                startActivity(intent);
                finish();
                if (responseObj.has("message")) {
                    Toast.makeText(FinalRechargeActivity.this, responseObj.getString("message"), Toast.LENGTH_SHORT).show();
                }
            } else {
                if (responseObj.has("message")) {
                    Utils.showDialog(FinalRechargeActivity.this, "Response From the Server", responseObj.getString("message"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Utils.showDialog(FinalRechargeActivity.this, Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
        }
    }

    /**
     * Refreshes the balance the same way parseRechargeResponse does, then applies the code to
     * finalAmountAfterPromoCode, which the Apply button has just reset to finalAmount.
     */
    private void parsePromoCodeResponse(String response) {
        JSONObject responseObj;
        try {
            responseObj = new JSONObject(response);
            if (responseObj.has("balance")) {
                Utils.balance = responseObj.getString("balance").equals("") ? Utils.balance : responseObj.getString("balance");
            }
            if (responseObj.has("online")) {
                Utils.onlineBalance = responseObj.getString("online").equals("") ? Utils.onlineBalance : responseObj.getString("online");
            }
            if (responseObj.has("offline")) {
                Utils.offlineBalance = responseObj.getString("offline").equals("") ? Utils.offlineBalance : responseObj.getString("offline");
            }
            MainActivity.setActionbarBalance(FinalRechargeActivity.this);
            RechargeActivity.setActionbarBalance(FinalRechargeActivity.this);
            setActionbarBalance(FinalRechargeActivity.this);
            Utils.setRechargeHistoryValue(responseObj);
            if (responseObj.getString("status").equals("success")) {
                JSONObject jsonObject = responseObj.getJSONObject("content");
                promoCode = jsonObject.getString("code");
                promoCodeType = jsonObject.getString("type");
                promoCodeDiscount = jsonObject.getString("discount");
                promoCodeDiscountType = jsonObject.getString("discount_type");
                promoCodeDescription = jsonObject.getString("description");
                // Only "discount" codes lower the payable total. With a percentage discount, a
                // total of 102 and discount "10" give 10.2 off, leaving about 91.8. With a flat
                // discount, discount "20" takes 102 to 82.0. The Pay button label is updated to
                // match.
                if (promoCodeType.equals("discount")) {
                    if (promoCodeDiscountType.equals("percentage")) {
                        discountAmountAfterPromoCode = finalAmountAfterPromoCode * Float.parseFloat(promoCodeDiscount) / 100;
                        finalAmountAfterPromoCode -= discountAmountAfterPromoCode;
                        String totalAmount = "Total Amount is <font color='#000000'>" + finalAmountAfterPromoCode + "</font>";
                        txtTotalAmount.setText(Html.fromHtml(totalAmount));
                        String message = "You will get <font color='#000000'>" + promoCodeDiscount + "%</font> Discount On This Transaction (<font color='#000000'> Rs. " + discountAmountAfterPromoCode + "</font>)";
                        txtMessage.setText(Html.fromHtml(message));
                    } else {
                        discountAmountAfterPromoCode = Float.parseFloat(promoCodeDiscount);
                        finalAmountAfterPromoCode -= discountAmountAfterPromoCode;
                        String totalAmount = "Total Amount is <font color='#000000'>" + finalAmountAfterPromoCode + "</font>";
                        txtTotalAmount.setText(Html.fromHtml(totalAmount));
                        String message = "You will get <font color='#000000'> Rs. " + promoCodeDiscount + "</font> Discount On This Transaction";
                        txtMessage.setText(Html.fromHtml(message));
                    }
                    btnPay.setText("Proceed to Pay " + finalAmountAfterPromoCode);
                } else if (promoCodeType.equals("cashback")) {
                    if (promoCodeDiscountType.equals("percentage")) {
                        discountAmountAfterPromoCode = finalAmountAfterPromoCode * Float.parseFloat(promoCodeDiscount) / 100;
                        String message = "You will get <font color='#000000'>" + promoCodeDiscount + "%</font> Cashback On this transaction within 24 working hours. (<font color='#000000'> Rs. " + discountAmountAfterPromoCode + "</font>)";
                        txtMessage.setText(Html.fromHtml(message));
                    } else {
                        discountAmountAfterPromoCode = Float.parseFloat(promoCodeDiscount);
                        String message = "You will get <font color='#000000'> Rs. " + discountAmountAfterPromoCode + "</font> Cashback On this transaction within 24 working hours.";
                        txtMessage.setText(Html.fromHtml(message));
                    }
                }
                // Green marks an accepted code. On rejection the server message is shown in red,
                // and the values the Apply button reset stay in place, so no discount or code is
                // sent.
                txtMessage.setTextColor(getResources().getColor(R.color.colorGreen));
                if (responseObj.has("message")) {
                    Toast.makeText(FinalRechargeActivity.this, responseObj.getString("message"), Toast.LENGTH_SHORT).show();
                }
            } else {
                if (responseObj.has("message")) {
                    txtMessage.setText(responseObj.getString("message"));
                    txtMessage.setTextColor(getResources().getColor(R.color.colorRed));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Utils.showDialog(FinalRechargeActivity.this, Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
        }
    }

    /**
     * Submits the payment. The progress dialog is built on the main thread in onPreExecute, the
     * network call runs in doInBackground, and the body is passed to parseRechargeResponse in
     * onPostExecute.
     */
    private class rechargeRequest extends AsyncTask<String, Void, Boolean> {
        private Dialog progressDialog;
        private String responseString;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new Dialog(FinalRechargeActivity.this, android.R.style.Theme_Translucent);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.custom_progress_dialog);
            // Whether the user can dismiss the dialog comes from Utils.isDialogCancelable. The
            // loading animation is sized to one eighth of the screen width, like the logo.
            progressDialog.setCancelable(Utils.isDialogCancelable);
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
            // success starts true and is cleared only when the response has no entity or an
            // exception is thrown, including a network failure inside DataLoader.
            boolean success = true;
            try {
                new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(params[0]);
                List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
                // These fields are read from the activity when the task runs, so they carry the
                // totals and code left by the last promo reply. final_amount is the total after
                // any discount-type code, and offer_amount is the discount or cashback amount.
                nameValuePair.add(new BasicNameValuePair("user_id", Utils.userId));
                nameValuePair.add(new BasicNameValuePair("mobile_no", mobileNo));
                nameValuePair.add(new BasicNameValuePair("amount", amount));
                nameValuePair.add(new BasicNameValuePair("charge_amount", "" + chargeAmount));
                nameValuePair.add(new BasicNameValuePair("final_amount", "" + finalAmountAfterPromoCode));
                nameValuePair.add(new BasicNameValuePair("offer_code", promoCode));
                nameValuePair.add(new BasicNameValuePair("offer_amount", "" + discountAmountAfterPromoCode));
                nameValuePair.add(new BasicNameValuePair("provider_id", provider_id));
                nameValuePair.add(new BasicNameValuePair("circle_id", circle_id));
                nameValuePair.add(new BasicNameValuePair("type", type));
                nameValuePair.add(new BasicNameValuePair("city", city));
                UrlEncodedFormEntity mUrlEncodedFormEntity = new UrlEncodedFormEntity(nameValuePair);
                mUrlEncodedFormEntity.setContentType("application/x-www-form-urlencoded;charset=UTF-8");
                httpPost.setHeader("Accept", "application/json");
                httpPost.setEntity(mUrlEncodedFormEntity);

                // The request goes out through DataLoader.secureLoadData with the URL and this
                // pair list. The body is read into a string on the background thread, so the main
                // thread only has to parse it.
                DataLoader loader = new DataLoader();
                HttpResponse response = loader.secureLoadData(params[0], nameValuePair);

                HttpEntity httpEntity = response.getEntity();
                if (httpEntity != null) {
                    responseString = EntityUtils.toString(response.getEntity());
                } else {
                    success = false;
                }
            } catch (Exception ex) {
                success = false;
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // The dialog is dismissed before either branch, so it also closes on failure. Any
            // false result is reported as an internet error, whatever exception caused it.
            progressDialog.dismiss();
            if (result) {
                parseRechargeResponse(responseString);
            } else {
                Utils.showDialog(FinalRechargeActivity.this, Utils.internetErrorTitle, Utils.internetErrorMessage);
            }

        }
    }

    /**
     * Asks the server about the typed code. Its own promoCode field shadows the activity's and
     * holds the raw text, which is read in onPreExecute because views are read on the main thread.
     */
    private class getPromoCodeDetail extends AsyncTask<String, Void, Boolean> {
        private Dialog progressDialog;
        private String promoCode;
        private String responseString;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            promoCode = etPromoCode.getText().toString();
            progressDialog = new Dialog(FinalRechargeActivity.this, android.R.style.Theme_Translucent);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.custom_progress_dialog);
            progressDialog.setCancelable(Utils.isDialogCancelable);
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
            // Unlike in rechargeRequest, success starts false and is set true only after the body
            // has been read.
            boolean success = false;
            try {
                new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(params[0]);
                List<NameValuePair> nameValuePairList = new ArrayList<NameValuePair>();
                nameValuePairList.add(new BasicNameValuePair("user_id", Utils.userId));
                nameValuePairList.add(new BasicNameValuePair("promo_code", promoCode));
                UrlEncodedFormEntity mUrlEncodedFormEntity = new UrlEncodedFormEntity(nameValuePairList);
                mUrlEncodedFormEntity.setContentType("application/x-www-form-urlencoded;charset=UTF-8");
                httpPost.setHeader("Accept", "application/json");
                httpPost.setEntity(mUrlEncodedFormEntity);

                DataLoader loader = new DataLoader();
                HttpResponse response = loader.secureLoadData(params[0], nameValuePairList);

                HttpEntity httpEntity = response.getEntity();
                if (httpEntity != null) {
                    responseString = EntityUtils.toString(response.getEntity());
                    success = true;
                } else {
                    success = false;
                }
            } catch (Exception ex) {
                success = false;
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // A fetched body always goes to parsePromoCodeResponse, which uses the status field to
            // decide whether the code is accepted. Only a failed fetch shows the internet error
            // dialog.
            progressDialog.dismiss();
            if (result) {
                parsePromoCodeResponse(responseString);
            } else {
                Utils.showDialog(FinalRechargeActivity.this, Utils.internetErrorTitle, Utils.internetErrorMessage);
            }
        }
    }

    /**
     * Back closes the screen straight away. The computed totals and any applied code are not kept.
     */
    @Override
    public void onBackPressed() {
        finish();
    }
}
