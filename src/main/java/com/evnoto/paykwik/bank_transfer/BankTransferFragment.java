/*
 * Collects a bank transfer request (payee name, bank, account number, IFSC code, amount, remark
 * and account type), checks it on the device, then runs two server exchanges before handing off to
 * the next screen. Pressing send checks KYC status, empty fields, the withdrawal minimum and the
 * offline balance, and then getOTP asks the server to send a code; on success a dialog collects
 * that code. Entering the code starts getCharges, which posts the whole form, refreshes the
 * balances held in Utils and, on success, opens FinalBankActivity with the form, the charge and
 * the code, then finishes the host activity. The chosen account type, the OTP and the charge
 * fields carry state between these steps, and the static etOTP points at the code box only while
 * its dialog is open.
 */
package com.evnoto.paykwik.bank_transfer;

import android.app.Dialog;
import android.content.Context;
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
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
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

public class BankTransferFragment extends Fragment {

	private TextView txtNote, txtAccountType;
	private EditText etName, etBankName,etAccountNumber, etIFSCCode, etAmount, etRemark;
	/**
	 * Kept as a field so the row click listener inside the adapter can close the dialog after a
	 * choice.
	 */
	Dialog accountTypeDialog;
	/**
	 * Replaced with a fresh list from Utils.getAccountType() each time the picker opens; the
	 * adapter reads this field directly.
	 */
	private ArrayList<AccountTypeItem> accountTypeItems = new ArrayList<AccountTypeItem>();
	/**
	 * Public and static so code outside this class can reach the code box. It is null until the
	 * OTP dialog opens and is set back to null when that dialog is dismissed or this fragment is
	 * destroyed, so readers must check for null.
	 */
	public static EditText etOTP;

	/**
	 * accountType stays empty until a row is picked in the picker, and send is refused while it is
	 * empty. charge and charge_type start empty and keep their last values if a later response
	 * lacks those keys.
	 */
	private String OTP, accountType = "", charge = "", charge_type = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_bank_transfer, container, false);

		ImageView imageView = (ImageView) rootView.findViewById(R.id.imageView);
		if (Utils.isAdsClickable)
			imageView.setVisibility(View.INVISIBLE);
		else
			imageView.setVisibility(View.VISIBLE);

		imageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			}
		});
	// This runs after the flag check above, so the image always ends up GONE whichever branch ran.
	imageView.setVisibility(View.GONE);

		LinearLayout linear = (LinearLayout) rootView.findViewById(R.id.adView);
		Utils.ShowAds(linear, getActivity(), 0);

		txtNote = (TextView) rootView.findViewById(R.id.txtNote);
		txtNote.setTypeface(Utils.font);
		txtNote.setText("* The amount that is credited with DebitCard/CreditCard/NetBanking can not be transfer to your bank account.");


		txtAccountType = (TextView) rootView.findViewById(R.id.txtAccountType);
		txtAccountType.setTypeface(Utils.font);
		// Each field is one fourteenth of the screen height, using integer division; on a 1920 px
		// screen that is 137 px.
		txtAccountType.getLayoutParams().height = Utils.screenHeight / 14;
		txtAccountType.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showBankTypeDialog(getActivity());
			}
		});


		etName = (EditText) rootView.findViewById(R.id.etName);
		etName.setTypeface(Utils.font);
		etName.getLayoutParams().height = Utils.screenHeight / 14;

		etBankName = (EditText) rootView.findViewById(R.id.etBankName);
		etBankName.setTypeface(Utils.font);
		etBankName.getLayoutParams().height = Utils.screenHeight / 14;

		etAccountNumber = (EditText) rootView.findViewById(R.id.etAccountNumber);
		etAccountNumber.setTypeface(Utils.font);
		etAccountNumber.getLayoutParams().height = Utils.screenHeight / 14;

		etIFSCCode = (EditText) rootView.findViewById(R.id.etIFSCCode);
		etIFSCCode.setTypeface(Utils.font);
		etIFSCCode.getLayoutParams().height = Utils.screenHeight / 14;

		etAmount = (EditText) rootView.findViewById(R.id.etAmount);
		etAmount.setTypeface(Utils.font);
		etAmount.getLayoutParams().height = Utils.screenHeight / 14;

		etRemark = (EditText) rootView.findViewById(R.id.etRemark);
		etRemark.setTypeface(Utils.font);
		etRemark.getLayoutParams().height = Utils.screenHeight / 14;

		TextView btnSend = (TextView) rootView.findViewById(R.id.btnSend);
		btnSend.setTypeface(Utils.font);
		btnSend.getLayoutParams().height = Utils.screenHeight / 14;
		btnSend.getLayoutParams().width = Utils.screenWidth / 2;
		btnSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Without KYC no field is checked; the user is sent to the upload screen instead.
				if (!Utils.kycStatus) {
					Toast.makeText(getActivity(), "You have not upload your KYC. Please upload documents", Toast.LENGTH_SHORT).show();

					Intent i = new Intent(getActivity(), UploadKYC.class);
					startActivity(i);

				} else {

					// Fields are checked in order, and only the first empty one gets a toast, so
					// the user fixes one field per tap. The remark is optional.
					if (TextUtils.isEmpty(etName.getText().toString())) {
						Toast.makeText(getActivity(), "Please Enter the Name", Toast.LENGTH_SHORT).show();
					} else if (TextUtils.isEmpty(etBankName.getText().toString())) {
						Toast.makeText(getActivity(), "Please Enter the Bank Name", Toast.LENGTH_SHORT).show();
					} else if (TextUtils.isEmpty(etAccountNumber.getText().toString())) {
						Toast.makeText(getActivity(), "Please Enter the Account Number", Toast.LENGTH_SHORT).show();
					} else if (TextUtils.isEmpty(etIFSCCode.getText().toString())) {
						Toast.makeText(getActivity(), "Please Enter the IFSC Code", Toast.LENGTH_SHORT).show();
					} else if (TextUtils.isEmpty(etAmount.getText().toString())) {
						Toast.makeText(getActivity(), "Please Enter the Amount", Toast.LENGTH_SHORT).show();
					} else {
						try {
							// Commas are removed first, so "1,500" parses as 1500. Any exception
							// in this block, including an unparsable minimum or balance string,
							// ends in the same "valid amount" toast and stops the send.
							float enterAmount = Float.valueOf(etAmount.getText().toString().replace(",", ""));

							// An empty minimum skips the check. With a minimum of "100", an entry
							// of "50" shows the minimum toast and returns before the balance
							// check.
							if (!Utils.minimum_amount_withdrawal.equals("")) {
								float minAmount = Float.valueOf(Utils.minimum_amount_withdrawal);

								if (enterAmount < minAmount) {
									Toast.makeText(getActivity(), "The Minimum Amount should be: " + minAmount, Toast.LENGTH_SHORT).show();
									return;
								}
							}

							float amount = Float.valueOf(etAmount.getText().toString().replace(",", ""));
							// Only the offline balance limits the amount. With offline "1,000.50"
							// (1000.5), an amount of 1200 is refused, while 1000 passes.
							float balance = Float.valueOf(Utils.offlineBalance.replace(",", ""));

							if (amount > balance) {
								Toast.makeText(getActivity(), "You don't have enough credit to make this transaction.", Toast.LENGTH_SHORT).show();
								return;
							}
						} catch (Exception e) {
							Toast.makeText(getActivity(), "Please Enter the Valid Amount.", Toast.LENGTH_SHORT).show();
							return;
						}

						// The account type is checked only after the amount passes, so an invalid
						// amount is reported first.
						if (TextUtils.isEmpty(accountType)) {
							Toast.makeText(getActivity(), "Please Select the Account Type", Toast.LENGTH_SHORT).show();
						} else {
							// Starts the chain: OTP request, then the code dialog, then the
							// charges request, then the final screen.
							new getOTP().execute(APIConstant.API_GET_OTP);
						}
					}
				}
			}
		});

		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// the OTP dialog may still be open: the static box must not keep it and this screen
		etOTP = null;
	}

	/**
	 * Builds a new dialog on every tap rather than reusing accountTypeDialog, and reloads the item
	 * list before it creates the adapter.
	 */
	private void showBankTypeDialog(Context mContext) {

		accountTypeDialog = new Dialog(mContext, R.style.DialogSlideAnim);
		accountTypeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		accountTypeDialog.setContentView(R.layout.dialog_operator);
		accountTypeDialog.setCancelable(true);
		TextView txtNoItemFound = (TextView) accountTypeDialog.findViewById(R.id.txtNoItemFound);
		txtNoItemFound.setTypeface(Utils.font, Typeface.BOLD);
		// The empty-list label is hidden and never shown here, so an empty list gives an empty
		// grid.
		txtNoItemFound.setVisibility(View.GONE);
		txtNoItemFound.setText("No Data Found..!");
		TextView txtTitle = (TextView) accountTypeDialog.findViewById(R.id.txtTitle);
		txtTitle.setTypeface(Utils.font, Typeface.BOLD);
		txtTitle.setText("Select the Bank Type");

		GridView gridView = (GridView) accountTypeDialog.findViewById(R.id.gridView);
		// A single column makes the grid behave as a plain vertical list.
		gridView.setNumColumns(1);

		accountTypeItems = Utils.getAccountType();

		BankTypeAdapter bankTypeAdapter = new BankTypeAdapter();
		gridView.setAdapter(bankTypeAdapter);

		accountTypeDialog.show();

	}


	/**
	 * Lists accountTypeItems by position, and each row writes its choice back to the fragment.
	 */
	public class BankTypeAdapter extends BaseAdapter {
		BankTypeAdapter() {
		}

		@Override
		public int getCount() {
			return accountTypeItems.size();
		}

		@Override
		public Object getItem(int i) {
			return accountTypeItems.get(i);
		}

		@Override
		public long getItemId(int i) {
			// The row position is the id, since items have no other key.
			return i;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup viewGroup) {

			ViewHolder viewHolder;
			// Rows are inflated once and then recycled; the holder avoids a repeated findViewById
			// on reused rows.
			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(R.layout.list_item_state, viewGroup, false);
				viewHolder = new ViewHolder();
				viewHolder.txtName = (TextView) convertView.findViewById(R.id.txtName);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			viewHolder.txtName.setTypeface(Utils.font, Typeface.NORMAL);
			viewHolder.txtName.setText(accountTypeItems.get(position).getName());


			// A new listener is attached on every bind because a recycled row can show a different
			// position than before.
			convertView.setOnClickListener(new OnItemClickListener(position));
			return convertView;
		}

		private class OnItemClickListener implements View.OnClickListener {
			private int mPosition;

			OnItemClickListener(int position) {
				mPosition = position;
			}

			@Override
			public void onClick(View arg0) {

				// Both the visible label and accountType are updated. The field is what send
				// checks and what getCharges posts as account_type.
				txtAccountType.setText(accountTypeItems.get(mPosition).getName());
				accountType = accountTypeItems.get(mPosition).getName();
				accountTypeDialog.dismiss();

			}
		}

		private class ViewHolder {
			private TextView txtName;
		}
	}


	/**
	 * The Utils values are copied when the task is constructed on the UI thread, so the request
	 * uses the identity in effect at the moment send was tapped.
	 */
	private class getOTP extends AsyncTask<String, Void, Boolean> {

		private String user_id = Utils.userId,
				mobile_no = Utils.mobileNo,
				imeiNo = Utils.imeiNo,
				version_code = Utils.version_code;
		private String responseString;

		private Dialog progressDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Shows a translucent, untitled spinner dialog for the length of the request; whether
			// back can cancel it depends on Utils.isDialogCancelable.
			progressDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent);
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

			// The spinner is a square one eighth of the screen width, for example 135 px on a 1080
			// px screen.
			mSmileyLoadingView.getLayoutParams().width = Utils.screenWidth / 8;
			mSmileyLoadingView.getLayoutParams().height = Utils.screenWidth / 8;
			mSmileyLoadingView.start();
		}

		@Override
		protected Boolean doInBackground(String... urls) {
			HttpPost httpPost;
			boolean status = true;
			try {
				HttpClient httpClient = new DefaultHttpClient();
				httpPost = new HttpPost(urls[0]);

				List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
				nameValuePair.add(new BasicNameValuePair("user_id", user_id));
				nameValuePair.add(new BasicNameValuePair("mobile_no", mobile_no));
				nameValuePair.add(new BasicNameValuePair("imei_no", imeiNo));
				nameValuePair.add(new BasicNameValuePair("version_code", version_code));
				nameValuePair.add(new BasicNameValuePair("type", "bank"));

				UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(nameValuePair);
				formEntity.setContentType("application/x-www-form-urlencoded;charset=UTF-8");

				httpPost.setHeader("Accept", "application/json");

				httpPost.setEntity(formEntity);

				DataLoader dataLoader = new DataLoader();
				HttpResponse httpResponse = dataLoader.secureLoadData(urls[0],
						nameValuePair);

				HttpEntity httpEntity = httpResponse.getEntity();

				if (httpEntity != null)
					responseString = EntityUtils.toString(httpResponse
							.getEntity());
				else
					status = false;

			} catch (Exception e) {
				status = false;
			}
			return status;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			// The spinner is dismissed before the isAdded check, so it closes even when the screen
			// is gone.
			progressDialog.dismiss();
			// The user may have left the screen while the request ran.
			if (!isAdded()) {
				return;
			}

			// True only means a body arrived; whether the server accepted the request is decided
			// by the JSON status.
			if (result) {
				parseOTPResponse(responseString);
			} else {
				Utils.showDialog(getActivity(), Utils.internetErrorTitle, Utils.internetErrorMessage);
			}
		}
	}

	/**
	 * Only status "success" opens the code dialog and toasts the server message. Any other status
	 * shows that message in an error dialog. Body text that is not JSON, or a missing "status" or
	 * "message" key, throws JSONException and shows the generic error.
	 */
	private void parseOTPResponse(String otpResponse) {

		try {
			JSONObject otpObj = new JSONObject(otpResponse);

			if (otpObj.getString("status").equals("success")) {

				OpenOTPDialog();

				Toast.makeText(getActivity(), otpObj.getString("message"), Toast.LENGTH_SHORT).show();

			} else if (otpObj.getString("status").equals("fail")) {
				Utils.showDialog(getActivity(), Utils.exceptionErrorTitle, otpObj
						.getString("message"));
			} else {
				Utils.showDialog(getActivity(), Utils.exceptionErrorTitle, otpObj
						.getString("message"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Utils.showDialog(getActivity(), Utils.exceptionErrorTitle,
					Utils.exceptionErrorMessage);
		}
	}

	/**
	 * The dialog cannot be cancelled with back, so it closes only through Cancel, Submit or the
	 * six-character auto-advance. Each forward path stores OTP, dismisses the dialog and then
	 * starts getCharges.
	 */
	private void OpenOTPDialog() {
		final Dialog dialog = new Dialog(getActivity(),
				R.style.DialogSlideAnim);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_otp);
		dialog.setCancelable(false);

		etOTP = (EditText) dialog.findViewById(R.id.etOTP);
		etOTP.setTypeface(Utils.font);
		etOTP.getLayoutParams().height = Utils.screenHeight / 14;

		etOTP.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
				// Goes on as soon as six digits have been entered; the server checks the code with the transfer
				if (etOTP != null) {
					// Requires exactly six characters after a change, so a seventh character typed
					// or pasted does not trigger it.
					if (s.toString().length() == 6) {
						// The code is read before dismiss because dismissal clears etOTP through
						// the listener below.
						OTP = etOTP.getText().toString();

						dialog.dismiss();

						// getCharges copies the form fields when it is built here, so edits made
						// afterwards do not reach this request.
						new getCharges().execute(APIConstant.API_CHARGES);
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		TextView txtMessage = (TextView) dialog.findViewById(R.id.txtMessage);
		txtMessage.setTypeface(Utils.font, Typeface.BOLD);
		// Built as HTML so Html.fromHtml can show the registered mobile number bold, underlined
		// and in the primary colour on its own line.
		String message = "The Verification Code has been sent to your Register Mobile Number:"
				+ " <b><u><font color='"
				+ getResources().getColor(R.color.colorPrimary)
				+ "'><br>"
				+ Utils.mobileNo
				+ "</br></b></u></font>"
				+ " <br><br>Please Verify the OTP to Complete your Request.</br></br>";

		txtMessage.setText(Html.fromHtml(message));

		TextView txtCancel = (TextView) dialog.findViewById(R.id.txtCancel);
		txtCancel.setTypeface(Utils.font);
		txtCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Cancel sends nothing; tapping send again requests a new code.
				dialog.dismiss();
			}
		});

		TextView txtSubmit = (TextView) dialog.findViewById(R.id.txtSubmit);
		txtSubmit.setTypeface(Utils.font);
		txtSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Unlike the auto-advance, Submit accepts a code of any non-empty length.
				if (TextUtils.isEmpty(etOTP.getText().toString())) {
					Toast.makeText(getActivity(), "Please Enter the OTP", Toast.LENGTH_SHORT).show();
				} else {
					OTP = etOTP.getText().toString();
					dialog.dismiss();
					new getCharges().execute(APIConstant.API_CHARGES);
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
	 * The field initialisers snapshot the form text when the task is created. accountType is read
	 * from the fragment later, in doInBackground.
	 */
	private class getCharges extends AsyncTask<String, Void, Boolean> {

		private String user_id = Utils.userId, name = etName.getText().toString(),
				bank_name = etBankName.getText().toString(),
				account_no = etAccountNumber.getText().toString(),
				ifsc_code = etIFSCCode.getText().toString(),
				amount = etAmount.getText().toString(),
				user_remark = etRemark.getText().toString(),
				type = "bank",
				imeiNo = Utils.imeiNo;
		private String responseString;

		private Dialog progressDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			progressDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent);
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
		protected Boolean doInBackground(String... urls) {
			HttpPost httpPost;
			boolean status = true;
			try {
				HttpClient httpClient = new DefaultHttpClient();
				httpPost = new HttpPost(urls[0]);

				List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(4);
				nameValuePair.add(new BasicNameValuePair("user_id", user_id));
				nameValuePair.add(new BasicNameValuePair("name", name));
				nameValuePair.add(new BasicNameValuePair("bank_name", bank_name));
				nameValuePair.add(new BasicNameValuePair("account_no", account_no));
				nameValuePair.add(new BasicNameValuePair("ifsc_code", ifsc_code));
				nameValuePair.add(new BasicNameValuePair("amount", amount));
				nameValuePair.add(new BasicNameValuePair("user_remark", user_remark));
				nameValuePair.add(new BasicNameValuePair("type", type));
				// Read from the outer field at send time rather than copied when the task is
				// created.
				nameValuePair.add(new BasicNameValuePair("account_type", accountType));
				nameValuePair.add(new BasicNameValuePair("imei_no", imeiNo));
				nameValuePair.add(new BasicNameValuePair("version_code", Utils.version_code));

				UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(nameValuePair);
				formEntity.setContentType("application/x-www-form-urlencoded;charset=UTF-8");
				httpPost.setHeader("Accept", "application/json");
				httpPost.setEntity(formEntity);

				DataLoader dataLoader = new DataLoader();
				HttpResponse httpResponse = dataLoader.secureLoadData(urls[0],
						nameValuePair);

				HttpEntity httpEntity = httpResponse.getEntity();

				if (httpEntity != null)
					responseString = EntityUtils.toString(httpResponse
							.getEntity());
				else
					status = false;

			} catch (Exception e) {
				status = false;
			}
			return status;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			progressDialog.dismiss();
			// The user may have left the screen while the request ran.
			if (!isAdded()) {
				return;
			}

			if (result) {
				parseChargesResponse(responseString);

			} else {
				Utils.showDialog(getActivity(), Utils.internetErrorTitle,
						Utils.internetErrorMessage);
			}
		}
	}

	/**
	 * The balances are refreshed before status is checked, so a failed request still updates them.
	 * An empty value keeps the old one: "offline":"" leaves Utils.offlineBalance unchanged, while
	 * "offline":"950" replaces it.
	 */
	private void parseChargesResponse(String chargesResponse) {
		try {
			JSONObject responseObj = new JSONObject(chargesResponse);

			if (responseObj.has("balance")) {
				Utils.balance = (responseObj.getString("balance").equals("")) ? Utils.balance : responseObj
						.getString("balance");
			}

			if (responseObj.has("online")) {
				Utils.onlineBalance = (responseObj.getString("online").equals("")) ? Utils.onlineBalance : responseObj
						.getString("online");
			}

			if (responseObj.has("offline")) {
				Utils.offlineBalance = (responseObj.getString("offline").equals("")) ? Utils.offlineBalance : responseObj
						.getString("offline");
			}

			// The balances just stored are pushed into the action bars of both screens.
			MainActivity.setActionbarBalance(getActivity());
			TransferMoneyActivity.setActionbarBalance(getActivity());


			if (responseObj.getString("status").equals("success")) {

				if (responseObj.has("charge")) {
					// An empty charge becomes "0" and an empty charge_type becomes "normal". A
					// missing key keeps whatever value an earlier attempt left.
					charge = (responseObj.getString("charge").equals("")) ? "0" : responseObj.getString("charge");
				}

				if (responseObj.has("charge_type")) {
					charge_type = (responseObj.getString("charge_type").equals("")) ? "normal" : responseObj.getString("charge_type");
				}

				// The next screen receives the raw form text, the chosen account type, the charge
				// details and the entered code.
				Intent intent = new Intent(getActivity(), FinalBankActivity.class);
				intent.putExtra("name", etName.getText().toString());
				intent.putExtra("bankName", etBankName.getText().toString());
				intent.putExtra("accountNo", etAccountNumber.getText().toString());
				intent.putExtra("ifscCode", etIFSCCode.getText().toString());
				intent.putExtra("amount", etAmount.getText().toString());
				intent.putExtra("accountType", accountType);
				intent.putExtra("remark", etRemark.getText().toString());
				intent.putExtra("charge", charge);
				intent.putExtra("charge_type", charge_type);
				intent.putExtra("otp", OTP);
				startActivityForResult(intent, 100);

				// The host activity is finished right after the next screen is launched, so back
				// does not return to this form.
				getActivity().finish();

				if (responseObj.has("message"))
					Toast.makeText(getActivity(), responseObj.getString("message"), Toast.LENGTH_SHORT).show();

			} else {
				// A non-success status without a "message" key shows nothing to the user.
				if (responseObj.has("message"))
					Utils.showDialog(getActivity(), "Response From the Server", responseObj.getString("message"));
			}

		} catch (JSONException e) {
			// Reached for body text that is not JSON or for a missing "status" key; getString
			// throws when a key is absent.
			e.printStackTrace();
			Utils.showDialog(getActivity(), Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
		}
	}

}
