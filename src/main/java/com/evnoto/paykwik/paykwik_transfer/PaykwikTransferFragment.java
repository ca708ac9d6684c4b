/*
 * Collects a recipient mobile number, amount and remark, checks them, and posts a wallet transfer
 * in the background. The click handler checks KYC status, the number, the cached balance and the
 * amount limits for the user's type. Type "1" users start sendPaykwikRequest at once. Other users
 * start getOTP first: its success opens the OTP dialog, and entering six characters or pressing
 * submit stores the code in OTP and starts sendPaykwikRequest. The transfer response updates the
 * cached balances in Utils and, on success, reopens PaykwikActivity. The static etOTP is shared
 * while the dialog is open and cleared when it closes or this fragment is destroyed.
 */
package com.evnoto.paykwik.paykwik_transfer;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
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
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PaykwikTransferFragment extends Fragment {

	/**
	 * Read by the click checks, and copied into each task's fields when the task object is
	 * constructed.
	 */
	private EditText etMobile, etAmount, etRemark;
	/**
	 * Starts empty and is set only by the OTP dialog. It is never reset here, so a later transfer
	 * from the same fragment sends the last code entered.
	 */
	private String OTP = "";
	/**
	 * Static so code outside this class can reach the dialog's box. It is assigned in
	 * OpenOTPDialog and set to null on dismiss and in onDestroy.
	 */
	public static EditText etOTP;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_paykwik_request, container, false);

		ImageView imageView = (ImageView)rootView.findViewById(R.id.imageView);
		if(Utils.isAdsClickable)
			imageView.setVisibility(View.INVISIBLE);
		else
			imageView.setVisibility(View.VISIBLE);

		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});

		imageView.setVisibility(View.GONE);

		LinearLayout ll_adView = (LinearLayout)rootView.findViewById(R.id.adView);
		Utils.ShowAds(ll_adView,getActivity(),0);

		etMobile = (EditText) rootView.findViewById(R.id.etMobile);
		etMobile.setTypeface(Utils.font);
		// All boxes take their height from Utils.textBoxSize; the remark box gets twice that.
		etMobile.getLayoutParams().height = Utils.textBoxSize;

		etAmount = (EditText) rootView.findViewById(R.id.etAmount);
		etAmount.setTypeface(Utils.font);
		etAmount.getLayoutParams().height = Utils.textBoxSize;

		etRemark = (EditText) rootView.findViewById(R.id.etRemark);
		etRemark.setTypeface(Utils.font);
		etRemark.getLayoutParams().height = Utils.textBoxSize * 2;

		TextView txtRequest = (TextView) rootView.findViewById(R.id.txtRequest);
		txtRequest.setTypeface(Utils.font);
		txtRequest.getLayoutParams().height = Utils.textBoxSize;
		// The request button is half the screen width, e.g. 540 px on a 1080 px screen.
		txtRequest.getLayoutParams().width = Utils.screenWidth / 2;

		txtRequest.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Assigned separately in each user-type branch below.
				float amount;

				// The checks run in order and the first failure stops the click with a toast. A
				// missing KYC opens UploadKYC instead of validating anything.
				if(!Utils.kycStatus)
				{
					Toast.makeText(getActivity(), "You have not upload your KYC. Please upload documents", Toast.LENGTH_SHORT).show();

					Intent intent = new Intent(getActivity(), UploadKYC.class);
					startActivity(intent);
				}
				else if (etMobile.getText().toString().equals(""))
					Toast.makeText(getActivity(), "Please Enter the Mobile Number", Toast.LENGTH_SHORT).show();
				else if (etMobile.getText().toString().length() != 10)
					Toast.makeText(getActivity(), "Please Enter the Valid Mobile Number", Toast.LENGTH_SHORT).show();
				else if (etMobile.getText().toString().equals(Utils.mobileNo))
					Toast.makeText(getActivity(), "You can not Transfer in your own Wallet.", Toast.LENGTH_SHORT).show();
				else if (etAmount.getText().toString().equals(""))
					Toast.makeText(getActivity(), "Please Enter the Amount", Toast.LENGTH_SHORT).show();
				else
				{
					try {
						// Commas are stripped from both values, so "1,500.50" parses as 1500.5.
						// Text that cannot be parsed, or a balance that cannot be read, falls to
						// the catch below.
						float requestAmount = Float.valueOf(etAmount.getText().toString().replace(",",""));
						float balanceAmount = Float.valueOf(Utils.balance.replace(",",""));
						// The whole balance may be sent: with a balance of "2,000", 2000 passes
						// and 2000.01 is refused.
						if(requestAmount>balanceAmount)
						{
							Toast.makeText(getActivity(), "You don't have enough credit to make this transaction.", Toast.LENGTH_SHORT).show();
							return;
						}
					}
					catch (Exception ex)
					{
						Toast.makeText(getActivity(), "Please Enter the Valid Amount.", Toast.LENGTH_SHORT).show();
						return;
					}

					// Type "1" skips the OTP step and is checked against the _dealer limit
					// strings; every other type uses the plain limits and goes through OTP.
					if(Utils.user_type.equals("1"))
					{
						try
						{
							amount = Float.valueOf(etAmount.getText().toString().replace(",",""));
							// An empty limit string means no bound on that side. A limit string
							// that does not parse lands in the catch and shows the same message as
							// a bad amount.
							if(!Utils.minimum_amount_paykwik_dealer.equals(""))
							{
								float min_amount = Float.valueOf(Utils.minimum_amount_paykwik_dealer);
								// Both bounds are inclusive: an amount equal to the minimum or the
								// maximum is accepted.
								if(amount<min_amount) {
									Toast.makeText(getActivity(), "The Minimum Amount should be: " + min_amount, Toast.LENGTH_SHORT).show();
									return;
								}
							}

							if(!Utils.maximum_amount_paykwik_dealer.equals(""))
							{
								float max_amount = Float.valueOf(Utils.maximum_amount_paykwik_dealer);
								if(amount>max_amount)
								{
									Toast.makeText(getActivity(), "The Maximum Amount should be: " + max_amount, Toast.LENGTH_SHORT).show();
									return;
								}
							}
						} catch (Exception ex) {
							ex.printStackTrace();
							Toast.makeText(getActivity(), "Please Enter the Valid Amount.", Toast.LENGTH_SHORT).show();
							return;
						}

						// Sent without the dialog, so the otp field carries whatever OTP holds
						// (empty until a code has been entered once).
						new sendPaykwikRequest().execute(APIConstant.API_PAYKWIK_TRANSFER);
					}
					else
					{
						try
						{
							amount = Float.valueOf(etAmount.getText().toString().replace(",",""));
							if(!Utils.minimum_amount_paykwik.equals(""))
							{
								float min_amount = Float.valueOf(Utils.minimum_amount_paykwik);
								if(amount<min_amount) {
									Toast.makeText(getActivity(), "The Minimum Amount should be: " + min_amount, Toast.LENGTH_SHORT).show();
									return;
								}
							}

							if(!Utils.maximum_amount_paykwik.equals(""))
							{
								float max_amount = Float.valueOf(Utils.maximum_amount_paykwik);
								if(amount>max_amount)
								{
									Toast.makeText(getActivity(), "The Maximum Amount should be: " + max_amount, Toast.LENGTH_SHORT).show();
									return;
								}
							}
						} catch (Exception ex) {
							ex.printStackTrace();
							Toast.makeText(getActivity(), "Please Enter the Valid Amount.", Toast.LENGTH_SHORT).show();
							return;
						}

						// The transfer itself waits for parseOTPResponse to open the dialog and
						// for a code to be entered.
						new getOTP().execute(APIConstant.API_GET_OTP);
					}
				}
			}
		});
        // Keeps the soft keyboard hidden when the screen first shows.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// the OTP dialog may still be open: the static box must not keep it and this screen
		etOTP = null;
	}

	private class sendPaykwikRequest extends AsyncTask<String, Void, Boolean> {
		/**
		 * These initializers run when the task is constructed on the UI thread, so they capture
		 * the boxes as they are at that moment. Both mobile_no and check_no carry the entered
		 * recipient number.
		 */
		private String responseString, user_id = Utils.userId, mobile_no = etMobile.getText().toString(),
				check_no = etMobile.getText().toString(), amount = etAmount.getText().toString(), user_remark = etRemark.getText().toString(), type="paykwik", imeiNo = Utils.imeiNo;
		private Dialog progressDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent);
			progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			progressDialog.setContentView(R.layout.custom_progress_dialog);
			// Whether back can close the spinner depends on the global flag.
			progressDialog.setCancelable(Utils.isDialogCancelable);
			if (progressDialog.getWindow() != null) {
				progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
			}

			progressDialog.show();
			TextView txtPleaseWait = (TextView) progressDialog.findViewById(R.id.txtPleaseWait);
			txtPleaseWait.setTypeface(Utils.font, Typeface.BOLD);

			SmileyLoadingView mSmileyLoadingView = (SmileyLoadingView) progressDialog.findViewById(R.id.loading_view);
			// The animation is square, an eighth of the screen width, e.g. 135 px on a 1080 px
			// screen.
			mSmileyLoadingView.getLayoutParams().width = Utils.screenWidth / 8;
			mSmileyLoadingView.getLayoutParams().height = Utils.screenWidth / 8;
			mSmileyLoadingView.start();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				HttpClient httpClient = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost(params[0]);
				// The same pair list is what DataLoader.secureLoadData sends to params[0] below.
				List<NameValuePair> nameValuePair = new ArrayList<>();
				nameValuePair.add(new BasicNameValuePair("user_id", user_id));
				nameValuePair.add(new BasicNameValuePair("mobile_no", mobile_no));
				nameValuePair.add(new BasicNameValuePair("amount", amount));
				nameValuePair.add(new BasicNameValuePair("user_remark", user_remark));
				nameValuePair.add(new BasicNameValuePair("imei_no", imeiNo));
				nameValuePair.add(new BasicNameValuePair("check_no", check_no));
				nameValuePair.add(new BasicNameValuePair("type", type));
				// Empty for type "1" users who have never opened the OTP dialog.
				nameValuePair.add(new BasicNameValuePair("otp", OTP));
				nameValuePair.add(new BasicNameValuePair("version_code", Utils.version_code));

				UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePair);
				entity.setContentType("application/x-www-form-urlencoded;charset=UTF-8");
				httpPost.setHeader("Accept", "application/json");
				httpPost.setEntity(entity);
				HttpResponse response;
				DataLoader dataLoader = new DataLoader();
				response = dataLoader.secureLoadData(params[0], nameValuePair);
				HttpEntity httpEntity = response.getEntity();
				// A response with no body or any exception returns false, which shows the internet
				// error dialog. The body text is kept for onPostExecute.
				if (httpEntity != null) {
					responseString = EntityUtils.toString(response.getEntity());
					return true;
				} else
					return false;
			} catch (Exception e) {
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Dismissed before the isAdded check so the spinner closes even when the result is
			// then dropped.
			progressDialog.dismiss();
			// The user may have left the screen while the request ran.
			if (!isAdded()) {
				return;
			}

			// Runs only on the UI thread, after a body was read; parsing failures are handled
			// inside parsePaykwikResponse.
			if (result) parsePaykwikResponse(responseString);
			else
				Utils.showDialog(getActivity(), Utils.internetErrorTitle, Utils.internetErrorMessage);
		}
	}

	private class getOTP extends AsyncTask<String, Void, Boolean> {
		private String responseString;
		/**
		 * Unlike the transfer task, mobile_no is the user's own cached number and the recipient
		 * goes in check_no.
		 */
		private String user_id = Utils.userId, mobile_no = Utils.mobileNo, check_no = etMobile.getText().toString(), imeiNo = Utils.imeiNo, version_code = Utils.version_code;
		private Dialog progressDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent);
			progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			progressDialog.setContentView(R.layout.custom_progress_dialog);
			progressDialog.setCancelable(Utils.isDialogCancelable);
			// A missing window only logs here, and the dialog is still shown.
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
				HttpClient httpClient = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost(params[0]);
				List<NameValuePair> nameValuePair = new ArrayList<>();
				nameValuePair.add(new BasicNameValuePair("user_id", user_id));
				nameValuePair.add(new BasicNameValuePair("mobile_no", mobile_no));
				nameValuePair.add(new BasicNameValuePair("imei_no", imeiNo));
				nameValuePair.add(new BasicNameValuePair("version_code", version_code));
				nameValuePair.add(new BasicNameValuePair("check_no", check_no));
				// Same type value as the transfer request.
				nameValuePair.add(new BasicNameValuePair("type", "paykwik"));

				UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePair);
				entity.setContentType("application/x-www-form-urlencoded;charset=UTF-8");
				httpPost.setHeader("Accept", "application/json");
				httpPost.setEntity(entity);
				HttpResponse response;
				DataLoader dataLoader = new DataLoader();
				response = dataLoader.secureLoadData(params[0], nameValuePair);
				HttpEntity httpEntity = response.getEntity();
				if (httpEntity != null) {
					responseString = EntityUtils.toString(response.getEntity());
					return true;
				} else
					return false;
			} catch (Exception e) {
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			// The user may have left the screen while the request ran.
			if (!isAdded()) {
				return;
			}

			if (result) parseOTPResponse(responseString);
			else
				Utils.showDialog(getActivity(), Utils.internetErrorTitle, Utils.internetErrorMessage);
		}
	}

	/**
	 * Opens the OTP dialog only on status "success". "fail" and any other status both show the
	 * server message in an error dialog. Malformed JSON, or a missing status or message key, shows
	 * the generic error dialog.
	 */
	private void parseOTPResponse(String responseString) {
		try {
			JSONObject responseObj = new JSONObject(responseString);
			if(responseObj.getString("status").equals("success"))
			{
				OpenOTPDialog();
				Toast.makeText(getActivity(), responseObj.getString("message"), Toast.LENGTH_SHORT).show();
			}
			else if(responseObj.getString("status").equals("fail"))
				Utils.showDialog(getActivity(), Utils.exceptionErrorTitle, responseObj.getString("message"));
			else
				Utils.showDialog(getActivity(), Utils.exceptionErrorTitle, responseObj.getString("message"));
		} catch (JSONException e) {
			e.printStackTrace();
			Utils.showDialog(getActivity(), Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
		}
	}

	private void OpenOTPDialog()
	{
		// Not cancelable, so back and outside taps do nothing; only Cancel, Submit or a
		// six-character entry close it.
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
				// Guards against the static box having been cleared by dismissal or onDestroy.
				if(etOTP!=null) {
					// Auto-submits when the text reaches exactly six characters, whether typed or
					// filled in. The code is copied before dismiss because the dismiss listener
					// clears etOTP.
					if (s.toString().length() == 6) {
						// the server checks the code that goes with the transfer
						OTP = etOTP.getText().toString();
                        dialog.dismiss();
						new sendPaykwikRequest().execute(APIConstant.API_PAYKWIK_TRANSFER);
					}
				}
			}
			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		TextView txtMessage = (TextView) dialog.findViewById(R.id.txtMessage);
		txtMessage.setTypeface(Utils.font, Typeface.BOLD);
		String message = "The Verification Code has been sent to your Register Mobile Number: "+
				"<b><u><font color='"+getResources().getColor(R.color.colorPrimary)+"'>"
				+"<br>" + Utils.mobileNo + "</br></b></u></font> "+"<br><br>Please Verify the OTP to Complete your Request.</br></br>";
		txtMessage.setText(Html.fromHtml(message));

		TextView txtCancel = (TextView) dialog.findViewById(R.id.txtCancel);
		txtCancel.setTypeface(Utils.font);
		txtCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes without sending; OTP keeps any earlier value.
				dialog.dismiss();
			}
		});

		TextView txtSubmit = (TextView) dialog.findViewById(R.id.txtSubmit);
		txtSubmit.setTypeface(Utils.font);
		txtSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Unlike the auto-submit path, any non-empty code of any length is sent.
				if (TextUtils.isEmpty(etOTP.getText().toString()))
					Toast.makeText(getActivity(), "Please Enter the OTP", Toast.LENGTH_SHORT).show();
				else {
					OTP = etOTP.getText().toString();
                    dialog.dismiss();
                    new sendPaykwikRequest().execute(APIConstant.API_PAYKWIK_TRANSFER);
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

	/**
	 * Reads the transfer reply. Balance keys are applied before the status is checked, so a failed
	 * transfer can still refresh balances; an empty value keeps the cached one.
	 */
	private void parsePaykwikResponse(String responseString) {
		try {
			JSONObject responseObj = new JSONObject(responseString);
			if(responseObj.has("balance"))
				Utils.balance = responseObj.getString("balance").equals("") ? Utils.balance : responseObj.getString("balance");
			if(responseObj.has("online"))
				Utils.onlineBalance = responseObj.getString("online").equals("") ? Utils.onlineBalance : responseObj.getString("online");
			if(responseObj.has("offline"))
				Utils.offlineBalance = responseObj.getString("offline").equals("") ? Utils.offlineBalance : responseObj.getString("offline");

			// Both action bars are refreshed from the Utils values just updated.
			MainActivity.setActionbarBalance(getActivity());
			PaykwikActivity.setActionbarBalance(getActivity());

			// A missing "status" key throws JSONException and ends in the generic error dialog
			// below.
			if (responseObj.getString("status").equals("success")) {
				etMobile.setText("");
				etAmount.setText("");
				etRemark.setText("");

				// On success the boxes are cleared, PaykwikActivity is started with index 1, and
				// the current host activity is finished.
				Intent intent = new Intent(getActivity(), PaykwikActivity.class);
				intent.putExtra("index", 1);
				startActivity(intent);
				getActivity().finish();

				if(responseObj.has("message"))
					Toast.makeText(getActivity(), responseObj.getString("message"), Toast.LENGTH_SHORT).show();
            }
            else if (responseObj.has("message"))
                Utils.showDialog(getActivity(), "Response From the Server", responseObj.getString("message"));
		} catch (JSONException e) {
			e.printStackTrace();
			// Covers malformed JSON and a missing status key alike.
			Utils.showDialog(getActivity(), Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
		}
	}
}
