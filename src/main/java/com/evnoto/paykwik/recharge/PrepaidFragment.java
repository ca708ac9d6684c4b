/*
 * Collects a mobile number, operator, circle and amount for a prepaid recharge, validates them,
 * and posts them in the background to the charges endpoint; on a "success" reply it opens
 * FinalRechargeActivity with the entered details plus the returned charge. The operator and circle
 * are picked from dialogs whose grid adapters write the chosen name into the labels and the chosen
 * ids into the fragment's fields, which the request and the final intent then read. Operator rows
 * come from the shared static operatorPrepaid list and circle rows from
 * RechargeActivity.circleItem. A contact picker can fill the number. The request task copies the
 * typed text when it is created and parses the reply on the UI thread only while the fragment is
 * still attached.
 */
package com.evnoto.paykwik.recharge;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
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

@SuppressLint("DefaultLocale") public class PrepaidFragment extends Fragment {
	private EditText etMobile, etAmount;
	private TextView txtOperator, txtCircle;
	/**
	 * Selection state written by the dialog item clicks or by Init and read when building the
	 * request and the final intent; charge and charge_type are set only from a successful
	 * response.
	 */
	private String provider_id = "", logo = "", charge = "", charge_type = "", provider_name = "", circle_id = "", circle_name = "";
	/**
	 * Fixed value sent both as the "type" form field and as the "type" intent extra.
	 */
	private String type = "MOBILE";

	/**
	 * Static so each adapter's item click can dismiss the dialog that showShowOperatorDialog or
	 * showCircleDialog most recently created; each open replaces the previous instance.
	 */
	public static  Dialog operatorDialog,circleDialog;
    /**
     * Only read in this class; the operator dialog shows whatever this list holds at the moment it
     * is opened.
     */
    public static ArrayList<Operator> operatorPrepaid = new ArrayList<>();
	/**
	 * Request code used to match the contact picker's result in onActivityResult.
	 */
	static final int PICK_CONTACT = 1;

    @SuppressLint("ClickableViewAccessibility")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_prepaid, container, false);
        ImageView imageView=(ImageView)rootView.findViewById(R.id.imageView);
        if(Utils.isAdsClickable){
            imageView.setVisibility(View.INVISIBLE);
        }
        else
        {
            imageView.setVisibility(View.VISIBLE);
        }
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        imageView.setVisibility(View.GONE);
		LinearLayout adView = (LinearLayout)rootView.findViewById(R.id.adView);
		Utils.ShowAds(adView, getActivity(), 0);
		etMobile = (EditText)rootView.findViewById(R.id.etMobile);
		etMobile.setTypeface(Utils.font);
		etMobile.getLayoutParams().height = Utils.textBoxSize;
		// A touch on the right-hand drawable opens the contact picker
		etMobile.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Index 2 of getCompoundDrawables() is the right-hand drawable (the order is left,
				// top, right, bottom).
				final int DRAWABLE_RIGHT = 2;
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					try {
						// The touch counts when its raw x lies within one drawable width of the
						// field's right edge. If the field has no right drawable, the array slot
						// is null, getBounds throws a NullPointerException, it is logged, and the
						// touch falls through as not handled.
						if (event.getRawX() >= (etMobile.getRight() - etMobile.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
							Intent intent = new Intent(Intent.ACTION_PICK,ContactsContract.Contacts.CONTENT_URI);
							startActivityForResult(intent, PICK_CONTACT);
							// Returning true consumes the touch so the field does not also take
							// focus for typing.
							return true;
						}
					}
					catch(NullPointerException ex) {
						Log.e("On Touch",ex.toString());
					}
				}
				return false;
			}
		});
		txtOperator = (TextView) rootView.findViewById(R.id.txtOperator);
		txtOperator.setTypeface(Utils.font);
		txtOperator.getLayoutParams().height = Utils.textBoxSize;
		txtOperator.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showOperatorDialog(getActivity(), "Select the Operator");
			}
		});
		txtCircle = (TextView) rootView.findViewById(R.id.txtCircle);
		txtCircle.setTypeface(Utils.font);
		txtCircle.getLayoutParams().height = Utils.textBoxSize;
		txtCircle.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showCircleDialog(getActivity(), "Select the Circle");
			}
		});
		Button btnRecharge = (Button) rootView.findViewById(R.id.btnRecharge);
		btnRecharge.setTypeface(Utils.font);
		btnRecharge.getLayoutParams().height = Utils.textBoxSize;
		// The button is half the screen wide, for example 540 px on a 1080 px screen.
		btnRecharge.getLayoutParams().width = Utils.screenWidth / 2;
		btnRecharge.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                // The KYC check runs first; without KYC the user is sent to UploadKYC and none of
                // the other checks run.
                if(!Utils.kycStatus){
                    Toast.makeText(getActivity(), "You have not upload your KYC. Please upload documents", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(getActivity(), UploadKYC.class);
                    startActivity(intent);
                }
				else if (txtOperator.getText().toString().equals("Select the Operator")){
					Toast.makeText(getActivity(), "Please Select the Operator", Toast.LENGTH_SHORT).show();
				}
				else if (txtCircle.getText().toString().equals("Select the Circle")){
					Toast.makeText(getActivity(), "Please Select the Circle", Toast.LENGTH_SHORT).show();
				}
				else if (etMobile.getText().toString().equals("")){
					Toast.makeText(getActivity(), "Please Enter the Mobile Number", Toast.LENGTH_SHORT).show();
				}
				else if (etMobile.getText().toString().length() != 10){
					Toast.makeText(getActivity(), "Please Enter the Valid Mobile Number", Toast.LENGTH_SHORT).show();
				}
				else if (etAmount.getText().toString().equals("")){
					Toast.makeText(getActivity(), "Please Enter the Amount", Toast.LENGTH_SHORT).show();
				}
                else
                {
                    try{
                        // The parse acts as a check only. "12.5" passes, while "12..5" throws,
                        // shows the toast and returns before any request is made. The amount is
                        // sent as the original text.
                        float rechargeAmount = Float.valueOf(etAmount.getText().toString());
                    }catch (Exception e){Toast.makeText(getActivity(), "Please Enter the Valid Amount.", Toast.LENGTH_SHORT).show();
                    return;
                    }

                    if (Utils.isNetworkAvailable(getActivity())) {
                        // The endpoint URL becomes params[0] in doInBackground.
                        new rechargeRequest().execute(APIConstant.API_CHARGES);
                    }else{
                        Utils.showDialog(getActivity(), Utils.internetErrorTitle, Utils.internetErrorMessage);
                    }
                }
			}
		});
		etAmount = (EditText)rootView.findViewById(R.id.etAmount);
		etAmount.setTypeface(Utils.font);
		etAmount.getLayoutParams().height = Utils.textBoxSize;
		// Keeps the soft keyboard hidden when the screen opens, until a field is tapped.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// Pre-fills the form only when RechargeActivity is repeating a mobile recharge.
		if(RechargeActivity.type == APIConstant.TYPE_MOBILE_INT && RechargeActivity.isRepeat)
			Init();
		return rootView;
	}
	
	/**
	 * Copies the earlier recharge's values from RechargeActivity's statics into both the fields
	 * and the labels, so a repeat can be submitted without reopening the dialogs.
	 */
	private void Init(){
		etMobile.setText(RechargeActivity.mobile);
		etAmount.setText(RechargeActivity.amount);
		// Puts the cursor after the restored amount.
		etAmount.setSelection(etAmount.getText().toString().length());
		provider_id = RechargeActivity.provider_id;
		provider_name = RechargeActivity.provider_name;
		circle_id = RechargeActivity.circle_id;
		circle_name = RechargeActivity.circle_name;
		txtOperator.setText(provider_name);
		txtCircle.setText(circle_name);
	}

	/**
	 * The reply's balances are applied before its status is checked, so they refresh whether or
	 * not the recharge was accepted. A reply without "status" throws JSONException and shows the
	 * generic error dialog.
	 */
	private void parseRechargeResponse(String jsonString) {
		 try {
	            JSONObject responseObj = new JSONObject(jsonString);
	            if (responseObj.has("balance")) {
                    // An empty string keeps the old balance rather than blanking it; the same rule
                    // holds for online and offline.
                    Utils.balance = responseObj.getString("balance").equals("") ? Utils.balance : responseObj.getString("balance");
                }
                if (responseObj.has("online")) {
                    Utils.onlineBalance = responseObj.getString("online").equals("") ? Utils.onlineBalance : responseObj.getString("online");
                }
                if (responseObj.has("offline")) {
                    Utils.offlineBalance = responseObj.getString("offline").equals("") ? Utils.offlineBalance : responseObj.getString("offline");
                }
                // Both action bars are refreshed because either activity may be showing the
                // balance.
                MainActivity.setActionbarBalance(getActivity());
                RechargeActivity.setActionbarBalance(getActivity());
                Utils.setRechargeHistoryValue(responseObj);
	            if (responseObj.getString("status").equals("success")) {
	            	if (responseObj.has("charge")) {
                        // An empty charge becomes "0" and an empty charge_type becomes "normal".
                        // If either key is missing, the field keeps its previous value, which
                        // starts as "".
                        charge = responseObj.getString("charge").equals("") ? "0" : responseObj.getString("charge");
                    }
                    if (responseObj.has("charge_type")) {
                        charge_type = responseObj.getString("charge_type").equals("") ? "normal" : responseObj.getString("charge_type");
                    }
	            	Intent intent = new Intent(getActivity(), FinalRechargeActivity.class);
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
	            	// Request code 100 is not matched in this fragment's onActivityResult, so that
	            	// result is passed only to the superclass.
	            	startActivityForResult(intent, 100);
	            	if (responseObj.has("message")) {
                        Toast.makeText(getActivity(), responseObj.getString("message"), Toast.LENGTH_SHORT).show();
                    }
                } else{
                    if (responseObj.has("message")) {
                        // A failed status with no "message" key shows nothing to the user.
                        Utils.showDialog(getActivity(), "Response From the Server", responseObj.getString("message"));
                    }
                }
	        } catch (JSONException e) {
				e.printStackTrace();
                Utils.showDialog(getActivity(), Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
            }
    }

    /**
     * Builds a new dialog on every open and stores it in the static field, which the adapter's
     * item click uses to dismiss it.
     */
    private void showOperatorDialog(Context mContext,String title) {
		operatorDialog = new Dialog(mContext,R.style.DialogSlideAnim);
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
        // Operators use two columns, while circles use one.
        gridView.setNumColumns(2);
        // An empty list swaps the grid for the load-failure text and retitles the dialog.
        if(operatorPrepaid.size()==0){
        	txtTitle.setText("Response from the Server");
        	gridView.setVisibility(View.INVISIBLE);
        	txtNoItemFound.setVisibility(View.VISIBLE);
        }else{
        	gridView.setVisibility(View.VISIBLE);
        	txtNoItemFound.setVisibility(View.GONE);
            OperatorAdapter operatorAdapter=new OperatorAdapter(operatorPrepaid);
            gridView.setAdapter(operatorAdapter);
        }
		operatorDialog.show();
	}

	private void showCircleDialog(Context mContext,String title) {
		circleDialog = new Dialog(mContext,R.style.DialogSlideAnim);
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
		// A null or empty content list shows the "no circle data" text in place of the grid.
		if (RechargeActivity.circleItem.content != null && RechargeActivity.circleItem.content.size() > 0) {
			gridView.setVisibility(View.VISIBLE);
			txtNoItemFound.setVisibility(View.GONE);
			CircleAdapter circleAdapter=new CircleAdapter(RechargeActivity.circleItem.content);
			gridView.setAdapter(circleAdapter);
		} else {
			txtTitle.setText("Response from the Server");
			gridView.setVisibility(View.INVISIBLE);
			txtNoItemFound.setVisibility(View.VISIBLE);
		}
		circleDialog.show();
	}

	/**
	 * Backs the circle grid: each row shows a circle name, and tapping a row stores that circle's
	 * code as circle_id.
	 */
	public class CircleAdapter extends BaseAdapter {
		private ArrayList<CircleItem.Content> dataArrayList;

		CircleAdapter(ArrayList<CircleItem.Content> dataArrayList){
			this.dataArrayList=dataArrayList;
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
			ViewHolder viewHolder ;
			// Only inflated rows get a new holder; recycled rows reuse the holder stored in their
			// tag.
			if(convertView == null){
				convertView = getActivity().getLayoutInflater().inflate(R.layout.list_item_state, parent,false);
				viewHolder  = new ViewHolder();
				viewHolder.txtName = (TextView)convertView.findViewById(R.id.txtName);
				convertView.setTag(viewHolder);
			}else{
				viewHolder  = (ViewHolder)convertView.getTag();
			}
			viewHolder.txtName.setTypeface(Utils.font, Typeface.NORMAL);
			viewHolder.txtName.setText(dataArrayList.get(position).name);
			// A new listener is set on each bind with the current position, so a recycled row acts
			// on the item it now shows.
			convertView.setOnClickListener(new OnItemClickListener( position));
			return convertView;
		}

		private class OnItemClickListener  implements OnClickListener {
			private int mPosition;
			OnItemClickListener(int position){
				mPosition = position;
			}
			@Override
			public void onClick(View arg0) {
				// The label gets the name while circle_id gets the code; only the code is sent in
				// the request.
				txtCircle.setText(dataArrayList.get(mPosition).name);
				circle_id = dataArrayList.get(mPosition).code;
				circleDialog.dismiss();
			}
		}

		private class ViewHolder {
			private TextView txtName;
		}
	}

	/**
	 * Backs the operator grid: each row shows a logo and a name, and tapping a row stores that
	 * operator's id and logo.
	 */
	public class OperatorAdapter extends BaseAdapter {
		private ArrayList<Operator> dataArrayList;

		OperatorAdapter(ArrayList<Operator> dataArrayList) {
			this.dataArrayList=dataArrayList;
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
			ViewHolder viewHolder ;
			if(convertView == null){
				convertView = getActivity().getLayoutInflater().inflate(R.layout.list_item_operator, parent,false);
				viewHolder  = new ViewHolder();
				viewHolder.txtName = (TextView)convertView.findViewById(R.id.txtName);
				viewHolder.imgOperator = (ImageView)convertView.findViewById(R.id.imgOperator);
				convertView.setTag(viewHolder);
			}else{
				viewHolder  = (ViewHolder)convertView.getTag();
			}
			viewHolder.txtName.setTypeface(Utils.font, Typeface.NORMAL);
			viewHolder.txtName.setText(dataArrayList.get(position).provider_name);
			// The fallback tile uses the first two letters of the upper-cased name, so
			// provider_name needs at least two characters; a one-letter name makes substring
			// throw.
			TextDrawable textDrawable = TextDrawable.builder().buildRect(dataArrayList.get(position).provider_name.toUpperCase().substring(0, 2), getActivity().getResources().getColor(R.color.colorPrimary));
			// Spaces in the logo URL are encoded as %20 before loading. The letter tile appears
			// while loading and stays if the load fails.
			Picasso.with(getActivity()).load(dataArrayList.get(position).logo.replace(" ", "%20")).error(textDrawable).placeholder(textDrawable).into(viewHolder.imgOperator);
			// Logos are square at one seventh of the screen width, for example 154 px on a 1080 px
			// screen.
			viewHolder.imgOperator.getLayoutParams().width = Utils.screenWidth / 7;
			viewHolder.imgOperator.getLayoutParams().height = Utils.screenWidth / 7;
			convertView.setOnClickListener(new OnItemClickListener( position));
			return convertView;
		}

		private class OnItemClickListener  implements OnClickListener {
			private int mPosition;
			OnItemClickListener(int position){
				mPosition = position;
			}
			@Override
			public void onClick(View arg0) {
				txtOperator.setText(dataArrayList.get(mPosition).provider_name);
				provider_id = dataArrayList.get(mPosition).provider_id;
				// The logo is kept so it can be passed to FinalRechargeActivity.
				logo = dataArrayList.get(mPosition).logo;
				operatorDialog.dismiss();
			}
		}

		private class ViewHolder {
			private TextView txtName;
			private ImageView imgOperator;
		}
	}

    /**
     * Shows a progress dialog, posts the form through DataLoader in the background, and hands the
     * body to parseRechargeResponse, or shows the internet error dialog on failure.
     */
    private class rechargeRequest extends AsyncTask<String, Void, Boolean> {
        private String responseString;
        /**
         * These initializers run when the task is constructed on the UI thread, so the number and
         * amount are fixed at the moment of the tap, and doInBackground never reads the views.
         */
        private String mobileNo = etMobile.getText().toString();
        private String amount = etAmount.getText().toString();
        private Dialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.custom_progress_dialog);
            // Whether the user can cancel the wait dialog depends on the shared Utils flag.
            progressDialog.setCancelable(Utils.isDialogCancelable);
            try {
                progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));//TRANSPARENT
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
            // Stays false unless a response with a body is read, so a null entity is reported as a
            // network error.
            Boolean status = false;
            try {
                DefaultHttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(params[0]);
                List<NameValuePair> nameValuePair = new ArrayList<>();
                nameValuePair.add(new BasicNameValuePair("user_id", Utils.userId));
                nameValuePair.add(new BasicNameValuePair("mobile_no", mobileNo));
                nameValuePair.add(new BasicNameValuePair("amount", amount));
                nameValuePair.add(new BasicNameValuePair("provider_id", provider_id));
                nameValuePair.add(new BasicNameValuePair("circle_id", circle_id));
                nameValuePair.add(new BasicNameValuePair("type", type));
                UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePair);
                entity.setContentType("application/x-www-form-urlencoded;charset=UTF-8");
                httpPost.setHeader("Accept", "application/json");
                httpPost.setEntity(entity);
                DataLoader dataLoader = new DataLoader();
                // The form pairs are sent together with the URL through DataLoader.
                HttpResponse httpResponse = dataLoader.secureLoadData(params[0], nameValuePair);
                HttpEntity httpEntity = httpResponse.getEntity();
                if (httpEntity != null) {
                    responseString = EntityUtils.toString(httpResponse.getEntity());
                    status = true;
                }
            } catch (Exception e) {
                // Any exception, whether from the connection or from reading the body, is reported
                // to onPostExecute as a network failure.
                status = false;
            }
            return status;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // The dialog is dismissed before the attachment check so it does not stay on screen
            // after the fragment has been detached.
            progressDialog.dismiss();
            // The user may have left the screen while the request ran.
            if (!isAdded()) {
                return;
            }
            if (result) {
                parseRechargeResponse(responseString);
            } else {
                Utils.showDialog(getActivity(), Utils.internetErrorTitle, Utils.internetErrorMessage);
            }
        }
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case (PICK_CONTACT):
			// A cancelled pick returns a result other than RESULT_OK and leaves the number field
			// as it was.
			if (resultCode == Activity.RESULT_OK) {
				Uri contactData = data.getData();
				// Reads the picked contact's row; only its _ID and HAS_PHONE_NUMBER columns are
				// used.
				Cursor c =  getActivity().managedQuery(contactData, null, null, null, null);
				if (c.moveToFirst()) {
					String id =c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
					String hasPhone =c.getString(c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
					// The contacts provider reports "1" for contacts with at least one number.
					if (hasPhone.equalsIgnoreCase("1")) {
						// Looks up phone rows by the contact's id and takes only the first row, so
						// with several numbers only one is used.
						Cursor phones = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,null,ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id, null, null);
						phones.moveToFirst();
						// Strips spaces, parentheses and hyphens: "+91 (98765) 432-10" becomes
						// "+919876543210". Other characters such as "+" remain.
						String cNumber = phones.getString(phones.getColumnIndex("data1")).replace(" ", "").replace("(", "").replace(")","").replace("-", "");
						phones.close();
						System.out.println("number is:" + cNumber);
						if(cNumber.length()>10){
							// Keeps the last ten characters, so "+919876543210" (13 characters)
							// becomes "9876543210"; this drops a country prefix.
							String strMobileNo = cNumber.substring(cNumber.length() - 10,cNumber.length());
							etMobile.setText(strMobileNo);
							etAmount.setSelection(etAmount.getText().length());
						}
						else{
							// Numbers of ten characters or fewer are used as they are, and the
							// length check on submit then decides whether they are accepted.
							etMobile.setText(cNumber);
							etAmount.setSelection(etAmount.getText().length());
						}
					}
					else{
						Toast.makeText(getActivity(), "Phone number not found.", Toast.LENGTH_LONG).show();
					}
				}
				break;
			}
		}
	}
}
