/*
 * Collects a data card recharge request on screen: the card number (typed or picked from
 * contacts), an operator from the static operatorDatacard list, a circle from
 * RechargeActivity.circleItem.content, and an amount. A valid form runs rechargeRequest, which
 * sends these values with the user id to APIConstant.API_CHARGES through DataLoader.
 * parseRechargeResponse then updates the shared balances in Utils. On a "success" status it starts
 * FinalRechargeActivity with the charge details. provider_id, circle_id and logo are the shared
 * state: the dialog item clicks or Init write them, and the request task and the final intent read
 * them.
 */
package com.evnoto.paykwik.recharge;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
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
import com.evnoto.paykwik.utils.TextDrawable;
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

public class DatacardFragment extends Fragment {

	/**
	 * Shared by every instance of this fragment. showOperatorDialog builds its grid from this
	 * list, and when the list is empty the dialog shows the load-failure text instead.
	 */
	public static ArrayList<Operator> operatorDatacard=new ArrayList<Operator>();
	/**
	 * provider_id and circle_id start empty and are filled by the dialog item clicks or by Init.
	 * charge and charge_type are set only from a successful server response. type is sent both as
	 * the form field and as the intent extra.
	 */
	private String provider_id="",logo="",charge="",charge_type="",provider_name="",
			circle_id="",circle_name="", type="DATACARD";
	/**
	 * Static so the inner item listeners can dismiss whichever dialog was opened last; each show
	 * call replaces the reference with a new Dialog.
	 */
	public static Dialog operatorDialog,circleDialog;
	private TextView txtOperator,txtCircle;
	private EditText etMobile,etAmount;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_datacard, container, false);
	    
	    ImageView imageView = (ImageView) rootView.findViewById(R.id.imageView);
		 if(Utils.isAdsClickable ){
				imageView.setVisibility(View.INVISIBLE);
			}else{
				imageView.setVisibility(View.VISIBLE);
			}
			 imageView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// clicking the ad image does nothing
				}
			});
			
			imageView.setVisibility(View.GONE);
			LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.adView);
			// Fills the ad container through Utils.ShowAds with this activity and the fixed
			// argument 0.
			Utils.ShowAds(layout, getActivity(), 0);
	    
		etMobile=(EditText) rootView.findViewById(R.id.etMobile);
		etMobile.setTypeface(Utils.font);
		// Every input and the button take their height from Utils.textBoxSize, so the rows stay
		// uniform.
		etMobile.getLayoutParams().height= Utils.textBoxSize;

		// tapping the right drawable opens the contact picker
		etMobile.setOnTouchListener(new View.OnTouchListener() {
		    @Override
		    public boolean onTouch(View v, MotionEvent event) {

		        // Only the initial press is checked, so one tap opens the picker at most once.
		        if(event.getAction() == MotionEvent.ACTION_DOWN)
		        {
		            try{
		        		// The tap counts when its x position lies within the width of the end
		        		// (right) compound drawable, measured back from the field's right edge.
		        		// Without such a drawable, index 2 is null, the NullPointerException is
		        		// caught and logged, and the touch falls through to normal editing.
		        		if(event.getRawX() >= (etMobile.getRight() - etMobile.getCompoundDrawables()[2].getBounds().width()))
		            	{
		        			Intent intent = new Intent(Intent.ACTION_PICK,ContactsContract.Contacts.CONTENT_URI);
							// The result comes back to onActivityResult under PICK_CONTACT.
							startActivityForResult(intent,PICK_CONTACT);
							
							// Consuming the press keeps the EditText's own touch handling from
							// acting on the drawable tap.
							return true;
		            	}
		            }catch(NullPointerException e)
		            {
		                Log.e("On Touch", e.toString());
		            }

		        }

		        return false;
		    }
		});
		
		txtOperator=(TextView) rootView.findViewById(R.id.txtOperator);
		txtOperator.setTypeface(Utils.font);
		txtOperator.getLayoutParams().height= Utils.textBoxSize;
		txtOperator.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				showOperatorDialog(getActivity(), "Select the Operator");
			}
		});
		
		txtCircle=(TextView) rootView.findViewById(R.id.txtCircle);
		txtCircle.setTypeface(Utils.font);
		txtCircle.getLayoutParams().height= Utils.textBoxSize;
		txtCircle.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				showCircleDialog(getActivity(), "Select the Circle");
			}
		});
		
		Button btnRecharge=(Button) rootView.findViewById(R.id.btnRecharge);
		btnRecharge.setTypeface(Utils.font);
		btnRecharge.getLayoutParams().height= Utils.textBoxSize;
		btnRecharge.getLayoutParams().width= Utils.screenWidth/2;
		btnRecharge.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// KYC is checked before any field. Without it the user is sent to UploadKYC and
				// nothing else is validated.
				if(!Utils.kycStatus)
				{
					Toast.makeText(getActivity(), "You have not upload your KYC. Please upload documents", Toast.LENGTH_SHORT).show();
					Intent intent=new Intent(getActivity(),UploadKYC.class);
					startActivity(intent);
				}else{
					// An unselected operator or circle is recognised only when the view's text
					// equals these exact placeholder strings. After Init or a dialog pick, the
					// text is a real name.
					if(txtOperator.getText().toString().equals("Select the Operator"))
					{
						Toast.makeText(getActivity(), "Please Select the Operator", Toast.LENGTH_SHORT).show();
					}else if(txtCircle.getText().toString().equals("Select the Circle"))
					{
						Toast.makeText(getActivity(), "Please Select the Circle", Toast.LENGTH_SHORT).show();
					}else if(etMobile.getText().toString().equals(""))
					{
						Toast.makeText(getActivity(), "Please Enter the Datacard Number", Toast.LENGTH_SHORT).show();
					}else if(etAmount.getText().toString().equals(""))
					{
						Toast.makeText(getActivity(), "Please Enter the Amount", Toast.LENGTH_SHORT).show();
					}else
					{
						try{
							// check that the amount is a whole number
							Integer.valueOf(etAmount.getText().toString());
						}catch(Exception e)
						{
							Toast.makeText(getActivity(), "Please Enter the Valid Amount.", Toast.LENGTH_SHORT).show();
				        	return;
						}
						
						if(Utils.isNetworkAvailable(getActivity()))
						{
				        // The new task copies the number and amount from the fields when it is
				        // constructed, here on the UI thread.
				        new rechargeRequest().execute(APIConstant.API_CHARGES);

						}else{
							Utils.showDialog(getActivity(), Utils.internetErrorTitle, Utils.internetErrorMessage);
						}
					}
				}
			}
		});
		
		// etAmount is looked up after the button listener is attached. That works because the
		// listener reads it only when clicked.
		etAmount=(EditText) rootView.findViewById(R.id.etAmount);		
		etAmount.setTypeface(Utils.font);
		etAmount.getLayoutParams().height= Utils.textBoxSize;
		
	 getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Prefilling happens only when RechargeActivity reports a repeat of a data card recharge.
		// Other types leave the form at its placeholders.
		if(RechargeActivity.type==APIConstant.TYPE_DATACARD_INT && RechargeActivity.isRepeat)
		{
			Init();
		}
		
		return rootView;
	}
	
	/**
	 * Copies the previous recharge's values from RechargeActivity's static fields into the inputs
	 * and the id fields. It does not touch logo, which keeps its current value.
	 */
	private void Init() {
		
		etMobile.setText(RechargeActivity.mobile);
		etAmount.setText(RechargeActivity.amount);

		// set cursor at end of text
		etAmount.setSelection(etAmount.getText().toString().length());
		
		circle_id=RechargeActivity.circle_id;
		provider_id=RechargeActivity.provider_id;
		provider_name=RechargeActivity.provider_name;
		circle_name=RechargeActivity.circle_name;
		
		txtOperator.setText(provider_name);
		txtCircle.setText(circle_name);
	}

	/**
	 * The balance fields are applied before the status is read, so they update whatever the
	 * outcome. A missing "status" key throws JSONException and shows the generic exception dialog,
	 * but only after those balances have been written.
	 */
	private void parseRechargeResponse(String responseString) {
		try {
			JSONObject responseObj = new JSONObject(responseString);

			if (responseObj.has("balance")) {

				// An empty value keeps the previous balance. For example, {"balance":""} leaves
				// Utils.balance as it was, while {"balance":"120"} replaces it.
				Utils.balance = responseObj.getString("balance")
						.equals("") ? Utils.balance
						: responseObj.getString("balance");
			}

			if (responseObj.has("online")) {

				Utils.onlineBalance = responseObj.getString("online")
						.equals("") ? Utils.onlineBalance
						: responseObj.getString("online");
			}

			if (responseObj.has("offline")) {

				Utils.offlineBalance = responseObj.getString("offline")
						.equals("") ? Utils.offlineBalance
						: responseObj.getString("offline");
			}

			MainActivity.setActionbarBalance(getActivity());
			RechargeActivity.setActionbarBalance(getActivity());
			Utils.setRechargeHistoryValue(responseObj);
			

			if (responseObj.getString("status").equals("success")) {

				if (responseObj.has("charge")) {

					// An empty charge becomes "0" and an empty charge_type becomes "normal". When
					// either key is absent, the field keeps its earlier value, which is initially
					// "".
					charge = responseObj.getString("charge").equals("") ? "0"
							: responseObj.getString("charge");
				}

				if (responseObj.has("charge_type")) {

					charge_type = responseObj.getString("charge_type").equals("") ? "normal"
							: responseObj.getString("charge_type");
				}

				// The provider and circle extras are taken from the visible text, and the ids from
				// the fields set by the dialogs or Init.
				Intent intent=new Intent(getActivity(),FinalRechargeActivity.class);
				intent.putExtra("mobileNo", etMobile.getText().toString());
				intent.putExtra("amount", etAmount.getText().toString());
				intent.putExtra("type", type);
				intent.putExtra("provider_id", provider_id);
				intent.putExtra("circle_id", circle_id);
				intent.putExtra("provider", txtOperator.getText().toString());
				intent.putExtra("circle", txtCircle.getText().toString());
				intent.putExtra("charge", charge);
				intent.putExtra("charge_type", charge_type);
				intent.putExtra("logo", logo);
				
				// onActivityResult here handles only PICK_CONTACT, so this result under request
				// code 100 is passed to super and otherwise ignored.
				startActivityForResult(intent, 100);

				if (responseObj.has("message")) {
					Toast.makeText(getActivity(),
							responseObj.getString("message"),
							Toast.LENGTH_SHORT).show();
				}
			} else {
				if (responseObj.has("message")) {
					Utils.showDialog(getActivity(), "Response From the Server",
							responseObj.getString("message"));
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
			Utils.showDialog(getActivity(), Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
		}
	}
	
	/*
	 * ------------------------------ Show Operator Dialog
	 * ------------------------------
	 */
	private void showOperatorDialog(Context mContext, final String title) {

		// A new Dialog is built on every call, so the operator list is read fresh each time it
		// opens.
		operatorDialog = new Dialog(mContext, R.style.DialogSlideAnim);
		operatorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		operatorDialog.setContentView(R.layout.dialog_operator);
		operatorDialog.setCancelable(true);

		TextView txtNoItemFound = (TextView) operatorDialog.findViewById(R.id.txtNoItemFound);
		txtNoItemFound.setTypeface(Utils.font, Typeface.BOLD);
		txtNoItemFound.setVisibility(View.GONE);
		txtNoItemFound.setText("Fail to Load Operator Data from the Server");

		TextView txtTitle = (TextView) operatorDialog.findViewById(R.id.txtTitle);
		txtTitle.setTypeface(Utils.font, Typeface.BOLD);
		txtTitle.setText(title);

		GridView gridView = (GridView) operatorDialog.findViewById(R.id.gridView);
		gridView.setNumColumns(2);

		// With no operators, the title is replaced and the failure text is shown. The grid stays
		// INVISIBLE, keeping its space rather than collapsing.
		if (operatorDatacard.size()==0) {
			
			txtTitle.setText("Response from the Server");

			gridView.setVisibility(View.INVISIBLE);
			txtNoItemFound.setVisibility(View.VISIBLE);
		} else {
			
			gridView.setVisibility(View.VISIBLE);
			txtNoItemFound.setVisibility(View.GONE);
	
			OperatorAdapter operatorAdapter = new OperatorAdapter(operatorDatacard);
			gridView.setAdapter(operatorAdapter);
		}

		operatorDialog.show();
	}

	/*
	 * ------------------------------ OperatorAdapter Class
	 * ------------------------------
	 */
	public class OperatorAdapter extends BaseAdapter {

		/**
		 * Holds the list passed in, operatorDatacard, directly, so the grid shows that list's
		 * current contents.
		 */
		private ArrayList<Operator> dataArrayList;

		OperatorAdapter(ArrayList<Operator> dataArrayList) {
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

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;

			// Rows are inflated only when no recycled view is offered. Recycled rows reuse their
			// holder from the view tag.
			if (convertView == null) {

				convertView = getActivity().getLayoutInflater().inflate(
						R.layout.list_item_operator, parent, false);
				viewHolder = new ViewHolder();

				viewHolder.txtName = (TextView) convertView
						.findViewById(R.id.txtName);

				viewHolder.imgOperator = (ImageView) convertView
						.findViewById(R.id.imgOperator);

				convertView.setTag(viewHolder);

			} else {

				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			viewHolder.txtName.setTypeface(Utils.font, Typeface.NORMAL);
			viewHolder.txtName.setText(dataArrayList.get(position).provider_name);

			// The letter tile uses the first two characters of the upper-cased provider name, so
			// each provider_name needs at least two characters or substring throws. For example,
			// "airtel" gives "AI".
			TextDrawable textDrawable = TextDrawable
					.builder()
					.buildRect(
							dataArrayList.get(position).provider_name.toUpperCase().substring(0, 2),
							getActivity().getResources().getColor(R.color.colorPrimary));

			// Spaces in the logo URL are encoded, so "my logo.png" loads as "my%20logo.png". The
			// letter tile shows while loading and stays if the load fails.
			Picasso.with(getActivity()).load(dataArrayList.get(position).logo.replace(" ","%20"))
					.error(textDrawable).placeholder(textDrawable)
					.into(viewHolder.imgOperator);

			// The icon is a square one seventh of the screen width, for example 154 px on a 1080
			// px screen.
			viewHolder.imgOperator.getLayoutParams().width = Utils.screenWidth / 7;
			viewHolder.imgOperator.getLayoutParams().height = Utils.screenWidth / 7;

			// A fresh listener is set each time, because a recycled row may now stand for a
			// different position.
			convertView.setOnClickListener(new OnItemClickListener(position));
			return convertView;
		}

		/* private class OnItemClickListener for onClick Listener of each item */
		private class OnItemClickListener implements OnClickListener {

			private int mPosition;

			OnItemClickListener(int position) {
				mPosition = position;
			}

			@Override
			public void onClick(View arg0) {

				// Picking an operator stores its id and logo for the request and the final screen,
				// then closes the dialog through the static reference.
				txtOperator.setText(dataArrayList.get(mPosition).provider_name);
				provider_id = dataArrayList.get(mPosition).provider_id;
				logo = dataArrayList.get(mPosition).logo;
				operatorDialog.dismiss();
			}
		}

		/* private class ViewHolder */
		private class ViewHolder {
			private ImageView imgOperator;
			private TextView txtName;
		}
	}

	/*
	 * ------------------------------ Show Circle Dialog
	 * ------------------------------
	 */
	private void showCircleDialog(Context mContext, final String title) {

		// Uses the same dialog_operator layout as the operator picker, but in a single column and
		// fed by circle data.
		circleDialog = new Dialog(mContext, R.style.DialogSlideAnim);
		circleDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		circleDialog.setContentView(R.layout.dialog_operator);
		circleDialog.setCancelable(true);

		TextView txtNoItemFound = (TextView) circleDialog.findViewById(R.id.txtNoItemFound);
		txtNoItemFound.setTypeface(Utils.font, Typeface.BOLD);
		txtNoItemFound.setVisibility(View.GONE);
		txtNoItemFound.setText("No Circle Data Found..!");

		TextView txtTitle = (TextView) circleDialog.findViewById(R.id.txtTitle);
		txtTitle.setTypeface(Utils.font, Typeface.BOLD);
		txtTitle.setText(title);

		GridView gridView = (GridView) circleDialog.findViewById(R.id.gridView);
		gridView.setNumColumns(1);

		// Both a null content list and an empty one lead to the "No Circle Data Found" text.
		if (RechargeActivity.circleItem.content!=null && RechargeActivity.circleItem.content.size()>0) {
			
			gridView.setVisibility(View.VISIBLE);
			txtNoItemFound.setVisibility(View.GONE);

			CircleAdapter circleAdapter = new CircleAdapter(
					RechargeActivity.circleItem.content);
			gridView.setAdapter(circleAdapter);

		} else {
			txtTitle.setText("Response from the Server");

			gridView.setVisibility(View.INVISIBLE);
			txtNoItemFound.setVisibility(View.VISIBLE);
		}

		circleDialog.show();
	}

	/*
	 * ------------------------------ CircleAdapter Class
	 * ------------------------------
	 */
	public class CircleAdapter extends BaseAdapter {

		private ArrayList<CircleItem.Content> dataArrayList;

		CircleAdapter(ArrayList<CircleItem.Content> dataArrayList) {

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

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;

			if (convertView == null) {

				convertView = getActivity().getLayoutInflater().inflate(
						R.layout.list_item_state, parent, false);
				viewHolder = new ViewHolder();

				viewHolder.txtName = (TextView) convertView
						.findViewById(R.id.txtName);

				convertView.setTag(viewHolder);
			} else {

				viewHolder = (ViewHolder) convertView.getTag();
			}

			viewHolder.txtName.setTypeface(Utils.font, Typeface.NORMAL);
			viewHolder.txtName.setText(dataArrayList.get(position).name);

			convertView.setOnClickListener(new OnItemClickListener(position));
			return convertView;
		}

		/* private class OnItemClickListener for onClick Listener of each item */
		private class OnItemClickListener implements OnClickListener {

			private int mPosition;

			OnItemClickListener(int position) {

				mPosition = position;
			}

			@Override
			public void onClick(View arg0) {

				txtCircle.setText(dataArrayList.get(mPosition).name);

				// The circle's code, not its displayed name, is what the request sends as
				// circle_id.
				circle_id = dataArrayList.get(mPosition).code;

				circleDialog.dismiss();
			}
		}

		/* private class ViewHolder */
		private class ViewHolder {
			private TextView txtName;
		}
	}
	
/**
 * Request code for the contact picker, matched in onActivityResult.
 */
static final int PICK_CONTACT = 1;
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case (PICK_CONTACT):
			if (resultCode == Activity.RESULT_OK) {
				// Assumes a RESULT_OK reply always carries a contact URI in data.
				Uri contactData = data.getData();
				Cursor c = getActivity().managedQuery(contactData, null, null, null, null);
				// Only the first row of the picked contact is read; an empty cursor does nothing.
				if (c.moveToFirst()) {
					String id = c.getString(c
							.getColumnIndexOrThrow(ContactsContract.Contacts._ID));

					String hasPhone = c
							.getString(c
									.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));

					// HAS_PHONE_NUMBER is read as a string, and only "1" leads on to the phone
					// lookup.
					if (hasPhone.equalsIgnoreCase("1")) {
						Cursor phones = getActivity().getContentResolver().query(
								ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
								null,
								ContactsContract.CommonDataKinds.Phone.CONTACT_ID
										+ " = ?", new String[] { id }, null);
						// Only the first phone row for the contact is used. "data1" is the column
						// that ContactsContract uses for the phone number.
						phones.moveToFirst();
						String cNumber = phones.getString(phones
								.getColumnIndex("data1"));
						phones.close();

						// Removes spaces, parentheses and hyphens but keeps a leading "+", which
						// the length check below then drops.
						cNumber = cNumber.replace(" ", "");
						cNumber = cNumber.replace("(", "");
						cNumber = cNumber.replace(")", "");
						cNumber = cNumber.replace("-", "");

						System.out.println("number is:" + cNumber);

						// keep only the last 10 digits
						if (cNumber.length() > 10) {
							// Keeps the last ten characters. For example, "+91 98765-43210"
							// becomes "+919876543210" after cleanup, 13 characters, and is cut to
							// "9876543210". Shorter numbers are used as they are.
							String strMobileNo = cNumber.substring(
									cNumber.length() - 10,
									cNumber.length());

							etMobile.setText(strMobileNo);
							// set cursor at end of text
							etMobile.setSelection(etMobile.getText().length());

						} else {
							etMobile.setText(cNumber);
							// set cursor at end of text
							etMobile.setSelection(etMobile.getText().length());
						}

					} else {
						Toast.makeText(getActivity(), "Phone number not found.",
								Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		}
	}

	/**
	 * Holds the progress dialog and the server reply across its three phases: onPreExecute and
	 * onPostExecute on the UI thread, doInBackground off it.
	 */
	private class rechargeRequest extends AsyncTask<String, Void, Boolean> {

		private Dialog progressDialog;
		private String responseString;
		/**
		 * Field initializers run when the task is created on the UI thread, so the background
		 * thread never reads the EditTexts. provider_id and circle_id, by contrast, are read from
		 * the fragment inside doInBackground.
		 */
		private String mobileNo = etMobile.getText().toString();
		private String amount = etAmount.getText().toString();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// A translucent full-screen dialog with the animated loader, shown before the request
			// starts. Whether the user can cancel it is set by Utils.isDialogCancelable.
			progressDialog = new Dialog(getActivity() , android.R.style.Theme_Translucent);
	        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	        progressDialog.setContentView(R.layout.custom_progress_dialog);
	        progressDialog.setCancelable(Utils.isDialogCancelable);
	        progressDialog.show();
	        
	        TextView txtPleaseWait = (TextView) progressDialog.findViewById(R.id.txtPleaseWait);
	        txtPleaseWait.setTypeface(Utils.font, Typeface.BOLD);
	        
	        SmileyLoadingView mSmileyLoadingView = (SmileyLoadingView) progressDialog.findViewById(R.id.loading_view);
	        // The loader is a square one eighth of the screen width.
	        mSmileyLoadingView.getLayoutParams().width = Utils.screenWidth / 8;
	        mSmileyLoadingView.getLayoutParams().height = Utils.screenWidth / 8;
	        mSmileyLoadingView.start();  
		}

		@Override
		protected Boolean doInBackground(String... params) {

			try {
				DefaultHttpClient httpClient = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost(params[0]);

				List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
				// Six form fields are sent: the user id from Utils, the captured number and
				// amount, and the selected provider, circle and type.
				nameValuePair.add(new BasicNameValuePair("user_id",
						Utils.userId));
				nameValuePair.add(new BasicNameValuePair("mobile_no", mobileNo));
				nameValuePair.add(new BasicNameValuePair("amount", amount));
				nameValuePair.add(new BasicNameValuePair("provider_id",provider_id));
				nameValuePair.add(new BasicNameValuePair("circle_id",circle_id));
				nameValuePair.add(new BasicNameValuePair("type",type));

				UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePair);
				entity.setContentType("application/x-www-form-urlencoded;charset=UTF-8");

				// set header and post form entity
				httpPost.setHeader("Accept", "application/json");
				httpPost.setEntity(entity);

				DataLoader mDataLoader = new DataLoader();
				// DataLoader receives the URL and the name-value list and returns the HttpResponse
				// used below.
				HttpResponse response = mDataLoader
						.secureLoadData(params[0], nameValuePair);
				HttpEntity responseEntity = response.getEntity();
				
				if (responseEntity != null){
					
					// The body is kept as a string for parseRechargeResponse. A missing entity
					// returns false.
					responseString = EntityUtils.toString(response.getEntity());
					return true;

				} else
					return false;

			} catch (Exception e) {
				// Any failure, network or otherwise, yields false, which onPostExecute reports
				// with the internet error dialog.
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
	        // The dialog is dismissed before the isAdded check, so it closes even when the
	        // fragment is gone.
	        progressDialog.dismiss();
			// The user may have left the screen while the request ran.
			if (!isAdded()) {
				return;
			}

			if (result == true) {

				// Only a true result carries responseString, so parsing happens only in this
				// branch.
				parseRechargeResponse(responseString);

			} else {
				Utils.showDialog(getActivity(), Utils.internetErrorTitle,Utils.internetErrorMessage);
			}
		}
	}
	
}
