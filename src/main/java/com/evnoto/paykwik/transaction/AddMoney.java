/*
 * Tops up the user's wallet. The user enters an amount, either typed or picked from quick buttons,
 * and it is checked against limits, profile completeness and KYC status. A transaction id is then
 * requested from the backend, and the user is sent either to the CCAvenue web view or to the
 * PayUmoney SDK. The PayUmoney path first gets a server-computed hash over Volley before it
 * launches the SDK. The SDK's result comes back in onActivityResult, which reports the outcome to
 * the backend and, on success, refreshes the balances held in Utils and opens the transaction
 * history. Separately, a promo code can be looked up and its discount or cashback shown. The
 * shared fields TRANSACTION_ID, PRODUCT_INFO, payment_type, paymentID and status carry state
 * between these steps, so the transaction-id request must finish before any payment starts.
 */
package com.evnoto.paykwik.transaction;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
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
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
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
import com.evnoto.paykwik.ccavenue.activity.CCAvenueWebView;
import com.evnoto.paykwik.https.DataLoader;
import com.evnoto.paykwik.offer.OfferActivity;
import com.evnoto.paykwik.profile.ProfileActivity;
import com.evnoto.paykwik.profile.UploadKYC;
import com.evnoto.paykwik.progress.SmileyLoadingView;
import com.payUMoney.sdk.PayUmoneySdkInitilizer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class AddMoney extends AppCompatActivity {

    /**
     * Merchant key passed to the PayUmoney builder in PayuMoneyPayment; MERCHANT_ID below is
     * passed the same way.
     */
    private String KEY = "YOUR_PAYU_MERCHANT_KEY";
    private String DEBUG_KEY = "YOUR_PAYU_DEBUG_KEY";
    public static final String TAG = "PayUMoneySDK";
    /**
     * Filled from the "paymentId" extra of a successful SDK result and sent to the backend as
     * tracking_id. It stays empty when that extra is absent.
     */
    private String paymentID = "";
    /**
     * Set to one of "Success", "Aborted", "Failure" or "Cancelled" in onActivityResult and sent as
     * order_status. A result code matching none of those branches leaves the value from any
     * earlier attempt, starting from "".
     */
    private String status = "";
    private String MERCHANT_ID = "YOUR_PAYU_MERCHANT_ID";
    private String MERCHANT_DEBUG_ID = "YOUR_PAYU_DEBUG_MERCHANT_ID";
    /**
     * Replaced by parseTxnIdResponse before either gateway starts. It is used as the PayUmoney
     * transaction id, the CCAvenue order_id and in the final payment report.
     */
    private String TRANSACTION_ID = "1234567890";
    /**
     * Product name for the PayUmoney builder, taken from the backend's productInfo or defaulted to
     * "Utilities".
     */
    private String PRODUCT_INFO = "";
    private String SALT = "YOUR_PAYU_SALT";
    private EditText etAmount;
    private Button btnAddNow;

    private EditText etPromoCode;
    private TextView txtMessage;

    /**
     * Chosen from the radio buttons when Add Now is clicked, and read later on the background
     * thread of generateTxnID.
     */
    private String payment_type = "";

    /**
     * The promo fields are filled only by a successful parsePromoCodeResponse and read by
     * calcOfferAmount.
     */
    private String promoCode = "";
    private String promoCodeType = "";
    private String promoCodeDiscount = "";
    private String promoCodeDiscountType = "";
    private String promoCodeDescription = "";

    private RadioButton rbtnPayuMoney, rbtnCCAvenue;
    /**
     * Created lazily on the first hash request and reused for later ones; stopped in onDestroy.
     */
    private RequestQueue queue;
    /**
     * Static so that setActionbarBalance can update them without an instance. They hold the views
     * of the most recently created AddMoney.
     */
    public static TextView txtBalance, txtBalanceMain;

    /**
     * Writes Utils.balance, prefixed with the rupee symbol, into both balance views and then into
     * MainActivity's bar. Both static views must already be assigned by onCreate; otherwise this
     * throws.
     */
    public static void setActionbarBalance(Context context) {
        txtBalance.setTypeface(Utils.font, Typeface.NORMAL);
        txtBalance.setText(context.getString(R.string.rupee_symbol) + " " + Utils.balance);

        txtBalanceMain.setText(context.getString(R.string.rupee_symbol) + " " + Utils.balance);
        MainActivity.setActionbarBalance(context);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_money);

        // The banner image is hidden when ads are clickable and shown otherwise. Its click
        // listener does nothing.
        ImageView imageView = (ImageView) findViewById(R.id.imageView);
        if (Utils.isAdsClickable) imageView.setVisibility(View.INVISIBLE);
        else imageView.setVisibility(View.VISIBLE);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        LinearLayout layout = (LinearLayout) findViewById(R.id.adView);
        // Fills the adView container through Utils.ShowAds with mode 0.
        Utils.ShowAds(layout, this, 0);

        rbtnPayuMoney = (RadioButton) findViewById(R.id.rbtnPayuMoney);
        rbtnPayuMoney.setTypeface(Utils.font);
        rbtnCCAvenue = (RadioButton) findViewById(R.id.rbtnCCAvenue);
        rbtnCCAvenue.setTypeface(Utils.font);
        txtBalanceMain = (TextView) findViewById(R.id.txtBalanceMain);
        txtBalanceMain.setTypeface(Utils.font, Typeface.NORMAL);

        txtBalance = (TextView) findViewById(R.id.txtBalance);
        txtBalance.setTypeface(Utils.font, Typeface.NORMAL);
        // Must come after both balance views are looked up, because setActionbarBalance
        // dereferences them.
        setActionbarBalance(AddMoney.this);

        TextView txtName = (TextView) findViewById(R.id.txtName);
        txtName.setTypeface(Utils.font, Typeface.NORMAL);
        txtName.setText("Add Money");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        // Tapping the toolbar and tapping its navigation icon both close the screen.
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
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Init must run before the extras are read, because it assigns etAmount.
        Init();


        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("amount")) {
                // The amount extra is read as a float, so 250 is shown as "250.0". That text still
                // parses in the later Float.valueOf and Double.parseDouble calls.
                float amount = extras.getFloat("amount");
                etAmount.setText(amount + "");
            }
        }

    }

    private void Init() {
        ImageView imageViewWallet = (ImageView) findViewById(R.id.imageViewWallet);
        // Icon sizes scale with the screen width using integer division; on a 1080 px wide screen
        // this gives 1080 / 7 = 154 px square.
        imageViewWallet.getLayoutParams().width = Utils.screenWidth / 7;
        imageViewWallet.getLayoutParams().height = Utils.screenWidth / 7;

        ImageView imgIDProof = (ImageView) findViewById(R.id.imgIDProof);
        imgIDProof.getLayoutParams().width = Utils.screenWidth / 4;
        imgIDProof.getLayoutParams().height = Utils.screenWidth / 6;

        ImageView imgAddress = (ImageView) findViewById(R.id.imgAddress);
        imgAddress.getLayoutParams().width = Utils.screenWidth / 5;
        imgAddress.getLayoutParams().height = Utils.screenWidth / 8;

        ImageView imageView3 = (ImageView) findViewById(R.id.imageView3);
        imageView3.getLayoutParams().width = Utils.screenWidth / 5;
        imageView3.getLayoutParams().height = Utils.screenWidth / 8;

        TextView txtNote = (TextView) findViewById(R.id.txtNote);
        txtNote.setTypeface(Utils.font, Typeface.NORMAL);
        txtNote.setText("Note: Payment will take a 24 working hour to add into your wallet");

        etAmount = (EditText) findViewById(R.id.etAmount);
        etAmount.setTypeface(Utils.font, Typeface.NORMAL);
        TextView lblWalletBalance = (TextView) findViewById(R.id.lblWalletBalance);
        lblWalletBalance.setTypeface(Utils.font, Typeface.BOLD);
        TextView lblAddFast = (TextView) findViewById(R.id.lblAddFast);
        lblAddFast.setTypeface(Utils.font, Typeface.BOLD);
        // The quick-amount views overwrite the amount text and move the cursor to its end. The
        // view with id txt100 shows and fills 200.
        TextView txt1000 = (TextView) findViewById(R.id.txt1000);
        txt1000.setText(getResources().getString(R.string.rupee_symbol) + " 1000");
        txt1000.setTypeface(Utils.font, Typeface.NORMAL);
        txt1000.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etAmount.setText("1000");
                etAmount.setSelection(etAmount.getText().length());
            }
        });
        TextView txt500 = (TextView) findViewById(R.id.txt500);
        txt500.setText(getResources().getString(R.string.rupee_symbol) + " 500");
        txt500.setTypeface(Utils.font, Typeface.NORMAL);
        txt500.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etAmount.setText("500");
                etAmount.setSelection(etAmount.getText().length());
            }
        });
        TextView txt100 = (TextView) findViewById(R.id.txt100);
        txt100.setText(getResources().getString(R.string.rupee_symbol) + " 200");
        txt100.setTypeface(Utils.font, Typeface.NORMAL);
        txt100.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etAmount.setText("200");
                etAmount.setSelection(etAmount.getText().length());
            }
        });

        btnAddNow = (Button) findViewById(R.id.btnAddNow);
        btnAddNow.setTypeface(Utils.font, Typeface.NORMAL);
        btnAddNow.getLayoutParams().width = Utils.screenWidth / 2;
        btnAddNow.getLayoutParams().height = Utils.textBoxSize;
        // Validation runs in order: non-empty, numeric and at least 10, at most the server
        // maximum, then the server minimum for CCAvenue only. After that come profile completeness
        // and KYC, and only then is the transaction-id request started.
        btnAddNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (etAmount.getText().toString().equals("")) {
                    Toast.makeText(AddMoney.this, "Please Enter the Amount.", Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        // Non-numeric text makes Float.valueOf throw, and the catch below shows
                        // the valid-amount toast.
                        float amount = Float.valueOf(etAmount.getText().toString());
                        // Values below 10 are rejected; 10 itself passes.
                        if (amount < 10) {
                            Toast.makeText(AddMoney.this, "The Minimum Amount should be greater than 10", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // An empty maximum_amount_credit means no upper limit. A non-numeric limit
                        // throws here and ends in the same valid-amount toast as bad input.
                        if (!Utils.maximum_amount_credit.equals("")) {
                            float maximumAmount = Float.valueOf(Utils.maximum_amount_credit);
                            if (amount > maximumAmount) {
                                Toast.makeText(AddMoney.this, "The Maximum Amount should be: " + maximumAmount, Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }
                        // The minimum applies only when CCAvenue is selected. With a minimum of
                        // 100, an amount of 50 is rejected for CCAvenue but accepted for
                        // PayuMoney.
                        if (!Utils.minimum_amount_credit.equals("")) {
                            float minimumAmount = Float.valueOf(Utils.minimum_amount_credit);
                            if (amount < minimumAmount && rbtnCCAvenue.isChecked()) {
                                Toast.makeText(AddMoney.this, "The Minimum Amount should be: " + minimumAmount, Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }
                    } catch (Exception ex) {
                        Toast.makeText(AddMoney.this, "Please Enter the Valid Amount.", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Any empty profile field sends the user to ProfileActivity instead of paying.
                    // Each Utils field must be non-null, since equals is called on it.
                    if (Utils.userName.equals("")
                            || Utils.mobileNo.equals("")
                            || Utils.email.equals("")
                            || Utils.city_id.equals("")
                            || Utils.city.equals("")
                            || Utils.address.equals("")
                            || Utils.state.equals("")
                            || Utils.zip_code.equals("")) {
                        Toast.makeText(AddMoney.this, "Your profile is not completed yet. Please update the profile.", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(AddMoney.this, ProfileActivity.class);
                        startActivity(intent);
                    } else {
                      // Without KYC the user is sent to UploadKYC and no payment starts.
                      if(!Utils.kycStatus){
                          Toast.makeText(AddMoney.this, "You have not upload your KYC. Please upload documents", Toast.LENGTH_SHORT).show();
                          Intent intent = new Intent(AddMoney.this, UploadKYC.class);
                          startActivity(intent);
                      }else {
                          // Any state other than CCAvenue checked counts as PayuMoney. The
                          // generateTxnID task started next captures the amount text when it is
                          // constructed.
                          if (rbtnCCAvenue.isChecked()) {
                              payment_type = "CCAvenue";
                          } else {
                              payment_type = "PayuMoney";
                          }
                          (new generateTxnID()).execute(APIConstant.API_GENERATE_TXN_ID);
                      }
                    }
                }
            }
        });
        // Shows the promo result, green on success and red on failure.
        txtMessage = (TextView) findViewById(R.id.txtMessage);
        txtMessage.setTypeface(Utils.font, Typeface.BOLD);

        etPromoCode = (EditText) findViewById(R.id.etPromoCode);
        etPromoCode.setTypeface(Utils.font, Typeface.BOLD);
        TextView txtCode = (TextView) findViewById(R.id.txtCode);
        txtCode.setTypeface(Utils.font, Typeface.BOLD);
        txtCode.setPaintFlags(txtCode.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // Opens the offers list so the user can find a code to type in.
        txtCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AddMoney.this, OfferActivity.class);
                startActivity(intent);
            }
        });
        Button btnApply = (Button) findViewById(R.id.btnApply);
        btnApply.setTypeface(Utils.font, Typeface.BOLD);
        // Button height is one sixteenth of the screen height.
        btnApply.getLayoutParams().height = Utils.screenHeight / 16;
        btnApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Apply only checks that the amount is present and numeric, because
                // calcOfferAmount parses it later; the 10 and server limits are not applied here.
                if (TextUtils.isEmpty(etAmount.getText().toString())) {
                    Toast.makeText(AddMoney.this, "Please Enter the Amount", Toast.LENGTH_SHORT).show();
                } else {
                    // Only checks that the amount parses as a number
                    try {
                        float amount = Float.valueOf(etAmount.getText().toString());
                    } catch (Exception ex) {
                        Toast.makeText(AddMoney.this, "Please Enter the Valid Amount", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // An empty code never reaches the backend.
                    if (TextUtils.isEmpty(etPromoCode.getText().toString())) {
                        Toast.makeText(AddMoney.this, "Please Enter the Promo Code", Toast.LENGTH_SHORT).show();
                    } else {
                        (new getPromoCodeDetail()).execute(APIConstant.API_GET_PROMO_DETAIL);
                    }
                }
            }
        });
    }

    /**
     * Builds the PayUmoney parameters from the amount text, TRANSACTION_ID, PRODUCT_INFO and the
     * profile in Utils, with debug off. The merchant hash is not set here;
     * calculateServerSideHashAndInitiatePayment fetches it from the backend before the SDK starts.
     */
    private void PayuMoneyPayment() {
        PayUmoneySdkInitilizer.PaymentParam.Builder builder = new PayUmoneySdkInitilizer.PaymentParam.Builder();
        // The text was already validated as numeric by the Add Now handler.
        double amount = Double.parseDouble(etAmount.getText().toString());
        builder.setAmount(amount)                          // Payment amount
                .setTnxId(TRANSACTION_ID)                                            // Transaction ID
                .setPhone(Utils.mobileNo)                                   // User Phone number
                .setProductName(PRODUCT_INFO)                                        // Product Name or description
                .setFirstName(Utils.userName.replace(" ", ""))                              // User First name
                .setEmail(Utils.email)                                                // User Email ID
                .setsUrl("https://www.payumoney.com/mobileapp/payumoney/success.php")               // Success URL (surl)
                .setfUrl("https://www.payumoney.com/mobileapp/payumoney/failure.php")               //fUrl
                .setUdf1("udf1")
                .setUdf2("udf2")
                .setUdf3("udf3")
                .setUdf4("udf4")
                .setUdf5("udf5")
                .setIsDebug(false)                              // Production environment
                .setKey(KEY)                        // Merchant key
                .setMerchantId(MERCHANT_ID);


        // The built params are handed on without a hash; the SDK is started only after the server
        // returns one.
        PayUmoneySdkInitilizer.PaymentParam paymentParam = builder.build();
        calculateServerSideHashAndInitiatePayment(paymentParam);
    }

    /**
     * POSTs the SDK's parameter map to the backend and expects JSON with "status" and "result".
     * Status "1" means result is the hash: it is set on the params and the SDK activity is
     * started. Any other status shows result as a toast. A response without "status" does nothing,
     * and unparseable JSON shows the exception dialog.
     */
    private void calculateServerSideHashAndInitiatePayment(final PayUmoneySdkInitilizer.PaymentParam paymentParam) {
        final String url = APIConstant.API_PAY_YOU_MONEY_PAYMENT;
        // Shown immediately because the hash request gives no other progress feedback.
        Toast.makeText(this, "Please Wait...", Toast.LENGTH_LONG).show();

        StringRequest stringRequest = new StringRequest(
                Request.Method.POST,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            if (jsonObject.has("status")) {
                                String status = jsonObject.optString("status");
                                // optString returns "" rather than null for a present key, so only
                                // the equals check decides here.
                                if (status == null || !status.equals("1")) {
                                    Toast.makeText(AddMoney.this, jsonObject.getString("result"), Toast.LENGTH_SHORT).show();
                                } else {
                                    String merchantHash = jsonObject.getString("result");
                                    paymentParam.setMerchantHash(merchantHash);
                                    // The SDK activity returns to onActivityResult, which handles
                                    // request code 1001.
                                    PayUmoneySdkInitilizer.startPaymentActivityForResult(AddMoney.this, paymentParam);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Utils.showDialog(AddMoney.this, Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Lack of connectivity gets a dedicated message; other Volley errors show
                        // their own message text.
                        if (error instanceof NoConnectionError) {
                            Toast.makeText(AddMoney.this, getString(R.string.connect_to_internet), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(AddMoney.this, error.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
        ) {
            // The form body is the same parameter map the SDK will use, so the server computes the
            // hash over those exact values.
            @Override protected Map<String, String> getParams() throws AuthFailureError {
                return paymentParam.getParams();
            }
        };
        // Reuses one queue across repeated Add Now attempts.
        if (queue == null) {
            queue = Volley.newRequestQueue(this);
        }
        queue.add(stringRequest);
    }

    @Override
    protected void onDestroy() {
        // Stopping the queue on destroy ends request dispatching tied to this activity.
        if (queue != null) {
            queue.stop();
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The balance is redrawn first, wrapped so that a failure there does not stop the result
        // handling below.
        try{
            setActionbarBalance(AddMoney.this);
        }catch (Exception ex){
            ex.printStackTrace();
        }
        // Only request code 1001 is processed. For every such result, whatever its outcome, the
        // payment report is posted with the current paymentID, TRANSACTION_ID and status, and the
        // super call happens only inside this branch.
        if (requestCode == 1001) {
            // RESULT_OK counts as success only when a paymentId extra is present; otherwise status
            // keeps its earlier value.
            if (resultCode == RESULT_OK) {
                if (data.hasExtra("paymentId")) {
                    paymentID = data.getStringExtra("paymentId");
                    status = "Success";
                }
            } else if (resultCode == RESULT_CANCELED) {
                status = "Aborted";
            } else if (resultCode == 90) {
                if (data != null) {
                    if (data.getStringExtra("result").equals("cancel")) {
                        status = "Failure";
                    } else {
                        status = "Failure";
                    }
                }
            } else if (resultCode == 8) {
                status = "Cancelled";
            }
            (new payuMoneyPayment()).execute(APIConstant.API_SEND_PU_PAYMENT_DETAIL);
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // finish is called before the default back handling, so the activity closes either way.
        finish();
        super.onBackPressed();
    }

    /**
     * On status "success" it stores the transaction id and product info, then routes by the
     * CCAvenue radio as it stands at response time. CCAvenueWebView gets order_id, name and amount
     * and is started with request code 100; otherwise PayuMoneyPayment runs. A missing "message"
     * throws after the gateway has already started and shows the generic dialog. Non-success shows
     * the server message.
     */
    private void parseTxnIdResponse(String jsonResp) {
        try {
            JSONObject jsonObject = new JSONObject(jsonResp);
            if (jsonObject.getString("status").equals("success")) {

                // Missing keys fall back to fixed defaults rather than failing.
                TRANSACTION_ID = jsonObject.has("transaction_id") ? jsonObject.getString("transaction_id") : "9876543210";
                PRODUCT_INFO = jsonObject.has("productInfo") ? jsonObject.getString("productInfo") : "Utilities";
                if (rbtnCCAvenue.isChecked()) {
                    Intent intent = new Intent(AddMoney.this, CCAvenueWebView.class);
                    intent.putExtra("order_id", TRANSACTION_ID);
                    intent.putExtra("name",Utils.userName);
                    intent.putExtra("amount", etAmount.getText().toString());
                    startActivityForResult(intent,100);
                } else {
                    PayuMoneyPayment();
                }
                Toast.makeText(this, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();

            } else {
                Utils.showDialog(AddMoney.this, Utils.internetErrorTitle, jsonObject.getString("message"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            Utils.showDialog(this, Utils.internetErrorTitle, Utils.internetErrorMessage);
        }
    }

    /**
     * The balance fields are applied and redrawn before status is checked, so they update even
     * when the code is rejected. On success, every key in "content" is required; a missing one
     * throws JSONException and shows the exception dialog.
     */
    private void parsePromoCodeResponse(String responseString) {
        try {
            JSONObject responseObj = new JSONObject(responseString);


            // An empty string keeps the current value: a response balance of "" leaves
            // Utils.balance unchanged, while "350" replaces it. The same rule applies to online
            // and offline.
            if (responseObj.has("balance"))
                Utils.balance = responseObj.getString("balance").equals("") ? Utils.balance : responseObj.getString("balance");
            if (responseObj.has("online"))
                Utils.onlineBalance = responseObj.getString("online").equals("") ? Utils.onlineBalance : responseObj.getString("online");
            if (responseObj.has("offline"))
                Utils.offlineBalance = responseObj.getString("offline").equals("") ? Utils.offlineBalance : responseObj.getString("offline");

            MainActivity.setActionbarBalance(AddMoney.this);
            setActionbarBalance(AddMoney.this);

            // Utils.setRechargeHistoryValue receives the whole response object regardless of
            // status.
            Utils.setRechargeHistoryValue(responseObj);
            if (responseObj.getString("status").equals("success")) {

                JSONObject jsonObject = responseObj.getJSONObject("content");
                promoCode = jsonObject.getString("code");
                promoCodeType = jsonObject.getString("type");
                promoCodeDiscount = jsonObject.getString("discount");
                promoCodeDiscountType = jsonObject.getString("discount_type");
                promoCodeDescription = jsonObject.getString("description");

                // calcOfferAmount writes the message only for types "discount" and "cashback". Any
                // other type leaves the previous text but still turns it green.
                calcOfferAmount();
                txtMessage.setTextColor(getResources().getColor(R.color.colorGreen));

                if (responseObj.has("message")) {
                    Toast.makeText(this, responseObj.getString("message"), Toast.LENGTH_SHORT).show();
                }

            } else {
                // A failure without "message" leaves txtMessage untouched.
                if (responseObj.has("message")) {
                    txtMessage.setText(responseObj.getString("message"));
                    txtMessage.setTextColor(getResources().getColor(R.color.colorRed));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Utils.showDialog(this, Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
        }
    }

    /**
     * On "success" it refreshes the Utils balances only when "balance" is present, then opens
     * TransactionHistoryActivity with index 1 and finishes this screen. Other statuses show a
     * generic toast, and any exception shows its message.
     */
    private void parsePaymentResponse(String jsonResp) {
        try {
            JSONObject responseObj = new JSONObject(jsonResp);

            if (responseObj.getString("status").equals("success")) {
                if (responseObj.has("balance")) {
                    // This inner check repeats the outer one, so it always passes here.
                    if (responseObj.has("balance"))
                        Utils.balance = responseObj.getString("balance").equals("") ? Utils.balance : responseObj.getString("balance");
                    if (responseObj.has("online"))
                        Utils.onlineBalance = responseObj.getString("online").equals("") ? Utils.onlineBalance : responseObj.getString("online");
                    if (responseObj.has("offline"))
                        Utils.offlineBalance = responseObj.getString("offline").equals("") ? Utils.offlineBalance : responseObj.getString("offline");

                    MainActivity.setActionbarBalance(AddMoney.this);
                    setActionbarBalance(AddMoney.this);
                }

                // Index 1 is passed as an extra to TransactionHistoryActivity; this screen then
                // finishes.
                Intent intent = new Intent(AddMoney.this, TransactionHistoryActivity.class);
                intent.putExtra("index", 1);
                startActivity(intent);
                finish();

            } else {
                Toast.makeText(this, "Some error Occurred", Toast.LENGTH_SHORT).show();
            }

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "Exception: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Computes the promo value from the current amount text, which may have changed since Apply
     * was pressed, and shows it as HTML. Percentage: 10 on an amount of 500 gives (10 * 500) / 100
     * = 50.0. Flat: the discount value is used as-is. The flat discount message prints the raw
     * promoCodeDiscount string (for example "50"), while the flat cashback message prints the
     * float (for example "50.0").
     */
    private void calcOfferAmount() {
        float discountAmount = 0;
        String message = "";

        if (promoCodeType.equals("discount")) {
            if (promoCodeDiscountType.equals("percentage")) {
                float enteredAmount = Float.parseFloat(etAmount.getText().toString());
                float discountValue = Float.parseFloat(promoCodeDiscount);

                float percentDiscount = (discountValue * enteredAmount) / 100;
                discountAmount = percentDiscount;
                message = "You will get <font color='#000000'>" + promoCodeDiscount + "%</font> Discount On This Transaction (<font color='#000000'> Rs. " + discountAmount + "</font>)";
            } else {
                float discountValue = Float.parseFloat(promoCodeDiscount);
                float enteredAmount = Float.parseFloat(etAmount.getText().toString());
                discountAmount = discountValue;
                message = "You will get <font color='#000000'> Rs. " + promoCodeDiscount + "</font> Discount On This Transaction";
            }
            // Html.fromHtml renders the font tags, so the figures appear in black inside the
            // message.
            txtMessage.setText(Html.fromHtml(message));

        } else if (promoCodeType.equals("cashback")) {

            if (promoCodeDiscountType.equals("percentage")) {
                float enteredAmount = Float.parseFloat(etAmount.getText().toString());
                float discountValue = Float.parseFloat(promoCodeDiscount);

                float percentDiscount = (discountValue * enteredAmount) / 100;
                discountAmount = percentDiscount;
                message = "You will get <font color='#000000'>" + promoCodeDiscount + "%</font> Cashback On this transaction within 24 working hours. (<font color='#000000'> Rs. " + discountAmount + "</font>)";
            } else {
                float discountValue = Float.parseFloat(promoCodeDiscount);
                float enteredAmount = Float.parseFloat(etAmount.getText().toString());
                discountAmount = discountValue;
                message = "You will get <font color='#000000'> Rs. " + discountAmount + "</font> Cashback On this transaction within 24 working hours.";
            }
            txtMessage.setText(Html.fromHtml(message));
        }

    }

    /**
     * Reports the payment outcome to the backend on a background thread and hands the reply to
     * parsePaymentResponse. Any exception or a null entity makes the result false, which shows the
     * internet-error dialog.
     */
    private class payuMoneyPayment extends AsyncTask<String, Void, Boolean> {

        private Dialog progressDialog;
        private String responseString;
        private String amount = etAmount.getText().toString();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A translucent untitled dialog with the custom layout acts as the progress indicator.
            progressDialog = new Dialog(AddMoney.this, android.R.style.Theme_Translucent);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.custom_progress_dialog);
            // Whether the user can dismiss it is controlled globally by Utils.isDialogCancelable.
            progressDialog.setCancelable(Utils.isDialogCancelable);

            try {
                // A failure setting the transparent background is only logged; the dialog still
                // shows.
                progressDialog.getWindow().setBackgroundDrawable(
                        new ColorDrawable(android.graphics.Color.TRANSPARENT));
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            progressDialog.show();
            TextView txtPleaseWait = (TextView) progressDialog.findViewById(R.id.txtPleaseWait);
            txtPleaseWait.setTypeface(Utils.font, Typeface.BOLD);
            SmileyLoadingView mSmileyLoadingView = (SmileyLoadingView) progressDialog.findViewById(R.id.loading_view);
            // The loader is sized to one eighth of the screen width.
            mSmileyLoadingView.getLayoutParams().width = Utils.screenWidth / 8;
            mSmileyLoadingView.getLayoutParams().height = Utils.screenWidth / 8;
            mSmileyLoadingView.start();
        }

        @Override
        protected Boolean doInBackground(String... params) {

            Boolean result = false;
            try {
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(params[0]);

                httpPost.setHeader("Accept", "application/json");

                List<NameValuePair> nameValuePairs = new ArrayList<>();
                // The backend receives the user, the gateway's tracking id, our transaction id and
                // the mapped status.
                nameValuePairs.add(new BasicNameValuePair("user_id", Utils.userId));
                nameValuePairs.add(new BasicNameValuePair("tracking_id", paymentID));
                nameValuePairs.add(new BasicNameValuePair("transaction_id", TRANSACTION_ID));
                nameValuePairs.add(new BasicNameValuePair("order_status", status));

                UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePairs);
                entity.setContentType("application/x-www-form-urlencoded;charset=UTF-8");
                httpPost.setHeader("Accept", "application/json");
                httpPost.setEntity(entity);

                DataLoader dataLoader = new DataLoader();
                // The request is sent by DataLoader.secureLoadData using the URL and these pairs.
                HttpResponse httpResponse = dataLoader.secureLoadData(params[0], nameValuePairs);

                HttpEntity httpEntity = httpResponse.getEntity();

                // result becomes true only when a body was read, so parsing runs only on actual
                // content.
                if (httpEntity != null) {
                    responseString = EntityUtils.toString(httpResponse.getEntity());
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
            // The dialog is dismissed before parsing, because parsing may start another activity
            // or show a dialog.
            progressDialog.dismiss();

            if (result) {
                parsePaymentResponse(responseString);
            } else {
                Utils.showDialog(AddMoney.this, Utils.internetErrorTitle, Utils.internetErrorMessage);
            }
        }
    }

    /**
     * Requests a transaction id for the chosen gateway and passes the reply to parseTxnIdResponse.
     * The amount is captured on the UI thread when the task is constructed; payment_type is read
     * from the activity field in the background.
     */
    private class generateTxnID extends AsyncTask<String, Void, Boolean> {

        private Dialog progressDialog;
        private String responseString;
        private String amount = etAmount.getText().toString();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new Dialog(AddMoney.this, android.R.style.Theme_Translucent);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.custom_progress_dialog);
            progressDialog.setCancelable(Utils.isDialogCancelable);

            try {
                progressDialog.getWindow().setBackgroundDrawable(
                        new ColorDrawable(android.graphics.Color.TRANSPARENT));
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

            Boolean result = false;
            try {
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(params[0]);

                httpPost.setHeader("Accept", "application/json");

                List<NameValuePair> nameValuePairs = new ArrayList<>();
                nameValuePairs.add(new BasicNameValuePair("user_id", Utils.userId));
                // The snapshot taken at construction is sent, not the live text.
                nameValuePairs.add(new BasicNameValuePair("amount", amount));
                nameValuePairs.add(new BasicNameValuePair("payment_type", payment_type));

                UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePairs);
                entity.setContentType("application/x-www-form-urlencoded;charset=UTF-8");
                httpPost.setHeader("Accept", "application/json");
                httpPost.setEntity(entity);

                DataLoader dataLoader = new DataLoader();
                HttpResponse httpResponse = dataLoader.secureLoadData(params[0], nameValuePairs);

                HttpEntity httpEntity = httpResponse.getEntity();

                if (httpEntity != null) {
                    responseString = EntityUtils.toString(httpResponse.getEntity());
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

            if (result) {
                parseTxnIdResponse(responseString);
            } else {
                Utils.showDialog(AddMoney.this, Utils.internetErrorTitle, Utils.internetErrorMessage);
            }
        }
    }

    /**
     * Looks up a promo code and passes the reply to parsePromoCodeResponse. Unlike the other two
     * tasks, it does not set a transparent window background.
     */
    private class getPromoCodeDetail extends AsyncTask<String, Void, Boolean> {

        private Dialog progressDialog;
        private String responseString;
        /**
         * Captured at construction on the UI thread. It shadows the activity's promoCode field,
         * which only the response parser fills.
         */
        private String promoCode = etPromoCode.getText().toString();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new Dialog(AddMoney.this, android.R.style.Theme_Translucent);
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

            Boolean result = false;
            try {
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(params[0]);

                List<NameValuePair> nameValuePairs = new ArrayList<>();
                nameValuePairs.add(new BasicNameValuePair("user_id", Utils.userId));
                // Only the user and the code are sent; the backend is not given the amount.
                nameValuePairs.add(new BasicNameValuePair("promo_code", promoCode));

                UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePairs);
                entity.setContentType("application/x-www-form-urlencoded;charset=UTF-8");
                httpPost.setHeader("Accept", "application/json");
                httpPost.setEntity(entity);

                DataLoader dataLoader = new DataLoader();
                HttpResponse httpResponse = dataLoader.secureLoadData(params[0], nameValuePairs);

                HttpEntity httpEntity = httpResponse.getEntity();

                if (httpEntity != null) {
                    responseString = EntityUtils.toString(httpResponse.getEntity());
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
            // Any network or read failure shows the internet-error dialog and leaves the promo
            // fields as they were.
            if (result) {
                parsePromoCodeResponse(responseString);
            } else {
                Utils.showDialog(AddMoney.this, Utils.internetErrorTitle, Utils.internetErrorMessage);
            }
        }
    }

}
