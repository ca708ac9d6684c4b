/*
 * Launched with an order id and amount, the activity runs RenderView, which fetches an RSA key
 * from the merchant server, encrypts amount and currency with it, and posts that value with the
 * user's billing details to the gateway transaction page inside a WebView. When a page whose URL
 * contains /ccavResponseHandler finishes loading, injected JavaScript hands its HTML to a bridge
 * that sets status from keywords found in the page. The bridge then starts sendPaymentDetail on
 * the UI thread, which posts user id, order id and status to the app server. parsePaymentResponse
 * reads that reply, updates the shared balances in Utils and opens the transaction history screen.
 */
package com.evnoto.paykwik.ccavenue.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.evnoto.paykwik.APIConstant;
import com.evnoto.paykwik.MainActivity;
import com.evnoto.paykwik.R;
import com.evnoto.paykwik.Utils;
import com.evnoto.paykwik.ccavenue.utility.RSAUtility;
import com.evnoto.paykwik.ccavenue.utility.ServiceHandler;
import com.evnoto.paykwik.ccavenue.utility.ServiceUtility;
import com.evnoto.paykwik.https.DataLoader;
import com.evnoto.paykwik.progress.SmileyLoadingView;
import com.evnoto.paykwik.transaction.AddMoney;
import com.evnoto.paykwik.transaction.TransactionHistoryActivity;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EncodingUtils;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Shows the CCAvenue payment page in a WebView and reports the payment
 * outcome back to the server once the response handler page has loaded.
 */
@SuppressLint("SetJavaScriptEnabled")
@SuppressWarnings("deprecation")
public class CCAvenueWebView extends Activity {

	/**
	 * Set only when the RSA key fetch returns a usable reply; it stays null otherwise, and
	 * RenderView.onPostExecute checks for that null before loading any page.
	 */
	private String encValue;
	/**
	 * Dialog for RenderView only; sendPaymentDetail declares its own field with the same name,
	 * which hides this one inside that task.
	 */
	private Dialog progressDialog;

	/**
	 * Written by the JavaScript bridge just before sendPaymentDetail starts, then sent as
	 * order_status; it stays empty until a response page has been read.
	 */
	private String status = "";
	private String SERVER_IP = "203.0.113.10";
	private String ACCESS_CODE = "YOUR_ACCESS_CODE";
	private String MERCHANT_ID = "YOUR_MERCHANT_ID";
	private String CURRENCY = "INR";
	/**
	 * ORDER_ID and AMOUNT are replaced from the launching intent's extras, so a missing key there
	 * leaves them null rather than empty.
	 */
	private String ORDER_ID = "";
	private String AMOUNT = "";

	// The system property paykwik.server points these pages at another server.
	private String URL_RSA = System.getProperty("paykwik.server", "https://www.payments-host.example") + "/api/GetRSA";
	/**
	 * Cancel and redirect both point at the same handler path, so onPageFinished catches either
	 * outcome with one URL check.
	 */
	private String URL_CANCEL = System.getProperty("paykwik.server", "https://www.payments-host.example") + "/api/ccavResponseHandler";
	private String URL_REDIRECT = System.getProperty("paykwik.server", "https://www.payments-host.example") + "/api/ccavResponseHandler";
	/**
	 * Same system property as the other URLs but a different default host, so setting the property
	 * sends all four URLs to one server.
	 */
	private String URL_TRANSACTION = System.getProperty("paykwik.server", "https://secure.ccavenue.com") + "/transaction/initTrans";

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			ORDER_ID = extras.getString("order_id");
			AMOUNT = extras.getString("amount");
		}

		// All network work starts here; nothing is shown in the WebView until the key fetch in
		// RenderView has finished.
		new RenderView().execute();
	}

	private void parsePaymentResponse(String responseString) {
		try {
			JSONObject jsonObj = new JSONObject(responseString);
			// The reply must carry a status field; if it is missing, getString throws and the
			// catch below shows the message as a toast.
			if (jsonObj.getString("status").equals("success")) {

				if(jsonObj.has("balance")){


					if(jsonObj.has("balance"))
					{
						// An empty string keeps the old value, so a reply with balance "" leaves
						// Utils.balance unchanged, while "250" replaces it; online and offline are
						// read only when balance is present.
						Utils.balance = (jsonObj.getString("balance").equals(""))?Utils.balance:jsonObj.getString("balance");

					}
					if(jsonObj.has("online"))
					{
						Utils.onlineBalance = (jsonObj.getString("online").equals(""))?Utils.onlineBalance:jsonObj.getString("online");

					}
					if(jsonObj.has("offline"))
					{

						Utils.offlineBalance = (jsonObj.getString("offline").equals(""))?Utils.offlineBalance:jsonObj.getString("offline");

					}

					// Both action bars are refreshed only after all three Utils values have been
					// updated above.
					MainActivity.setActionbarBalance(CCAvenueWebView.this);
					AddMoney.setActionbarBalance(CCAvenueWebView.this);
				}
				// finish() after startActivity removes the payment page from the back stack, so
				// going back from the history screen does not reopen the WebView.
				Intent i = new Intent(this, TransactionHistoryActivity.class);
				i.putExtra("index", 1);
				startActivity(i);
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
	 * Takes the endpoint as its single argument and returns true only when a response body was
	 * read; any exception leaves the result false.
	 */
	private class sendPaymentDetail extends AsyncTask<String, Void, Boolean>
	{
		private Dialog progressDialog;
		private String responseString;

		@Override
		protected void onPreExecute() {
			progressDialog = new Dialog(CCAvenueWebView.this, android.R.style.Theme_Translucent);
			progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			progressDialog.setContentView(R.layout.custom_progress_dialog);
			progressDialog.setCancelable(Utils.isDialogCancelable);

			if (progressDialog.getWindow() != null) {
				progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			}
			progressDialog.show();
			TextView tvPleaseWait = (TextView) progressDialog.findViewById(R.id.txtPleaseWait);
			tvPleaseWait.setTypeface(Utils.font, Typeface.BOLD);
			SmileyLoadingView mSmileyLoadingView = (SmileyLoadingView)progressDialog.findViewById(R.id.loading_view);
			// The loader is sized to one eighth of the screen width, e.g. 1080 px gives a 135 px
			// square.
			mSmileyLoadingView.getLayoutParams().width = Utils.screenWidth/8;
			mSmileyLoadingView.getLayoutParams().height = Utils.screenWidth/8;
			mSmileyLoadingView.start();
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... urls) {
			boolean responseRead = false;
			try
			{
				HttpClient client = new DefaultHttpClient();  
				HttpPost post = new HttpPost(urls[0]);
				post.setHeader("Accept", "application/json");
				List<NameValuePair> urlParameters = new ArrayList<NameValuePair>();
				urlParameters.add(new BasicNameValuePair("user_id", Utils.userId));
				urlParameters.add(new BasicNameValuePair("transaction_id",ORDER_ID));
				// status is read here on the background thread, after the bridge set it and before
				// this task was started.
				urlParameters.add(new BasicNameValuePair("order_status",status));
				UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(urlParameters);
				formEntity.setContentType("application/x-www-form-urlencoded;charset=UTF-8");
				post.setHeader("Accept", "application/json");
				post.setEntity(formEntity);

				DataLoader dl = new DataLoader();
				// The response comes from DataLoader.secureLoadData with urls[0] and the same
				// parameter list.
				HttpResponse response = dl.secureLoadData(urls[0], urlParameters);

				HttpEntity httpEntity = response.getEntity();
				// A null entity leaves responseRead false, which onPostExecute reports as a
				// network error.
				if (httpEntity != null) {
					this.responseString = EntityUtils.toString(response.getEntity());
					responseRead = true;
				}
			}
			catch(Exception e){

			}
			return responseRead;
		}

		@Override
		protected void onPostExecute(Boolean updateSuccess) {

			super.onPostExecute(updateSuccess);
			progressDialog.dismiss();
			if(updateSuccess)
			{
				parsePaymentResponse(responseString);
			}
			else
			{
				Toast.makeText(CCAvenueWebView.this, "Server Error. Please check network connection.", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Fetches the RSA key, encrypts amount and currency with it and then
	 * posts the payment request to CCAvenue in the WebView.
	 * */
	private class RenderView extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new Dialog(CCAvenueWebView.this, android.R.style.Theme_Translucent);
			progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			progressDialog.setContentView(R.layout.custom_progress_dialog);
			progressDialog.setCancelable(Utils.isDialogCancelable);

			if (progressDialog.getWindow() != null) {
				progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			}
			progressDialog.show();
			TextView tvPleaseWait = (TextView) progressDialog.findViewById(R.id.txtPleaseWait);
			tvPleaseWait.setTypeface(Utils.font, Typeface.BOLD);
			SmileyLoadingView mSmileyLoadingView = (SmileyLoadingView)progressDialog.findViewById(R.id.loading_view);
			mSmileyLoadingView.getLayoutParams().width = Utils.screenWidth/8;
			mSmileyLoadingView.getLayoutParams().height = Utils.screenWidth/8;
			mSmileyLoadingView.start();
		}

		@Override
		protected Void doInBackground(Void... params) 
		{
			ServiceHandler sh = new ServiceHandler();

			// Making a request to url and getting response
			List<NameValuePair> urlParameters = new ArrayList<NameValuePair>();
			urlParameters.add(new BasicNameValuePair("access_code", ACCESS_CODE));
			urlParameters.add(new BasicNameValuePair("order_id", ORDER_ID));

			// Posts the access code and order id to URL_RSA; the body of the reply is used as the
			// encryption key.
			String vResponse = sh.makeServiceCall(URL_RSA, 2,urlParameters);
			
			// Double quotes are stripped so a reply sent as a JSON string becomes the bare key
			// text.
			vResponse = ServiceUtility.chkNull(vResponse).toString().replaceAll("\"", "");
			// An empty reply or one containing ERROR skips encryption, which leaves encValue null
			// and ends the activity in onPostExecute.
			if(!ServiceUtility.chkNull(vResponse).equals("")
					&& ServiceUtility.chkNull(vResponse).toString().indexOf("ERROR")==-1){
				StringBuffer vEncVal = new StringBuffer("");
				vEncVal.append(ServiceUtility.addToPostParams("amount",AMOUNT));
				vEncVal.append(ServiceUtility.addToPostParams("currency",CURRENCY));
				// The substring drops the last character of the built string before encrypting;
				// the post body is trimmed the same way further down.
				encValue = RSAUtility.encrypt(vEncVal.substring(0, vEncVal.length() - 1), vResponse);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			super.onPostExecute(result);
			// Dismiss the progress dialog
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// Without the RSA key there is no encrypted value to post, so the payment cannot start.
			if (encValue == null) {
				Toast.makeText(CCAvenueWebView.this, "Server Error. Please check network connection.", Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
			WebView webview = (WebView) findViewById(R.id.webview);

			// JavaScript must be on for the javascript: URL loaded in onPageFinished to reach the
			// bridge.
			webview.getSettings().setJavaScriptEnabled(true);

			class MyJavaScriptInterface {
				@JavascriptInterface
				public void processHTML(String html) {
					// process the html as needed by the app
					if(html.contains("Failure")){

						status = "Failure";

					}else if (html.contains("Success")){

						status="Success";

					}else if (html.contains("Aborted")){

						status="Aborted";

					}else {

						status="Unknown";

					}

					// The bridge calls this on its own thread; the task must start on the UI thread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// A new task is started on every call, so each finished load of the
							// handler page sends one more status post.
							new sendPaymentDetail().execute(APIConstant.API_SEND_CC_PAYMENT_DETAIL);
						}
					});
				}
			}

			// The name HTMLOUT must match window.HTMLOUT in the script injected by onPageFinished.
			webview.addJavascriptInterface(new MyJavaScriptInterface(), "HTMLOUT");
			webview.setWebViewClient(new WebViewClient()
			{
				@Override
				public void onPageFinished(WebView view, String url) {

					super.onPageFinished(webview, url);

					// Only pages under the handler path trigger the bridge; the transaction page
					// and any other loads are ignored.
					if (url.contains("/ccavResponseHandler")) {
						// Wraps the document's inner HTML in head tags and passes it as one string
						// to processHTML.
						webview.loadUrl("javascript:window.HTMLOUT.processHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
					}
				}

				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
					// Load errors only show a toast; the activity stays open and no status is
					// sent.
					Toast.makeText(getApplicationContext(), "Oh no! " + description,Toast.LENGTH_SHORT).show();
				}
			});

			StringBuffer params = new StringBuffer();

			params.append(ServiceUtility.addToPostParams("access_code", ACCESS_CODE));
			params.append(ServiceUtility.addToPostParams("merchant_id", MERCHANT_ID));
			params.append(ServiceUtility.addToPostParams("order_id", ORDER_ID));
			params.append(ServiceUtility.addToPostParams("redirect_url", URL_REDIRECT));
			params.append(ServiceUtility.addToPostParams("cancel_url", URL_CANCEL));
			params.append(ServiceUtility.addToPostParams("rsa_key_url", URL_RSA));
			// encValue is URL-encoded so characters that are special in a form body survive the
			// post.
			params.append(ServiceUtility.addToPostParams("enc_val", URLEncoder.encode(encValue)));

			params.append(ServiceUtility.addToPostParams("billing_name",Utils.userName));
			params.append(ServiceUtility.addToPostParams("billing_address",Utils.address));
			params.append(ServiceUtility.addToPostParams("billing_zip",Utils.zip_code));
			params.append(ServiceUtility.addToPostParams("billing_city",Utils.city));
			params.append(ServiceUtility.addToPostParams("billing_state",Utils.state));
			// The country is fixed rather than taken from the user's profile.
			params.append(ServiceUtility.addToPostParams("billing_country","India"));

			params.append(ServiceUtility.addToPostParams("billing_tel",Utils.mobileNo));
			params.append(ServiceUtility.addToPostParams("billing_email",Utils.email));

			// Drops the last character of the built parameter string, as is done before encryption
			// above.
			String vPostParams = params.substring(0, params.length() - 1);
			try {
				// postUrl sends the UTF-8 bytes as the body of a POST request to the transaction
				// URL.
				webview.postUrl(URL_TRANSACTION, EncodingUtils.getBytes(vPostParams, "UTF-8"));

			} catch (Exception e) {
				Toast.makeText(CCAvenueWebView.this,"Exception: " + e.getMessage(), Toast.LENGTH_SHORT).show();
			}
		}
	}
}
