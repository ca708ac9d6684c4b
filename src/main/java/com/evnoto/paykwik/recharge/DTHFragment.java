/*
 * Fragment where the user fills in a DTH recharge: operator, circle, subscriber number and amount.
 * Operator and circle come from dialogs built on the static operatorDTH list and
 * RechargeActivity.circleItem, and their clicks store provider_id, logo and circle_id in fragment
 * fields. The contact picker can fill the number instead of typing it. The recharge button checks
 * KYC, then each input, then connectivity, and only then runs rechargeRequest, which posts the
 * form to APIConstant.API_CHARGES off the UI thread. On a "success" status, parseRechargeResponse
 * passes the entered values plus the returned charge and charge_type to FinalRechargeActivity.
 */
package com.evnoto.paykwik.recharge;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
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

public class DTHFragment extends Fragment {

    // DIALOG
    public static Dialog operatorDialog, circleDialog;

    // STATIC OPERATOR ARRAY LIST
    public static ArrayList<Operator> operatorDTH = new ArrayList<Operator>();

    /**
     * Request code that sends the contact-picker result to the PICK_CONTACT branch of
     * onActivityResult.
     */
    static final int PICK_CONTACT = 1;

    // EDITTEXT
    private EditText etMobile, etAmount;

    // TEXTVIEW
    private TextView txtOperator, txtCircle;

    // STRING
    private String provider_id = "", logo = "", charge = "", charge_type = "", provider_name = "", circle_id = "",
            circle_name = "", type = "DTH";

    public DTHFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_dth, container, false);
        ImageView imageView=(ImageView)rootView.findViewById(R.id.imageView);
        if(Utils.isAdsClickable)
        {
            imageView.setVisibility(View.INVISIBLE);
        }
        else{
            imageView.setVisibility(View.VISIBLE);
        }
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        imageView.setVisibility(View.GONE);
        LinearLayout adView = (LinearLayout) rootView.findViewById(R.id.adView);
        Utils.ShowAds(adView, getActivity(), 0);
        // EDITTEXT
        etMobile = (EditText) rootView.findViewById(R.id.etMobile);
        etMobile.setTypeface(Utils.font);
        etMobile.getLayoutParams().height = Utils.textBoxSize;
        // Touching the right drawable opens the contact picker
        etMobile.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    try {
                        // Slot 2 of getCompoundDrawables is the right-hand drawable, so a press
                        // whose x lies inside that drawable's width from the right edge opens the
                        // contact picker and consumes the touch; any other press returns false and
                        // the EditText handles it normally.
                        if (event.getRawX() >= (etMobile.getRight() - etMobile.getCompoundDrawables()[2].getBounds().width())) {
                            Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                            startActivityForResult(intent, PICK_CONTACT);
                            return true;
                        }
                    } catch (NullPointerException e) {
                        // Reached when no right drawable is set, since slot 2 is then null; the
                        // touch falls through to return false.
                        Log.e("On Touch", e.toString());
                    }
                }
                return false;
            }
        });

        // TEXTVIEW
        txtOperator = (TextView) rootView.findViewById(R.id.txtOperator);
        txtOperator.setTypeface(Utils.font);
        txtOperator.getLayoutParams().height = Utils.textBoxSize;
        // Each click builds a fresh dialog from the current contents of operatorDTH, so a list
        // changed since the last click is picked up.
        txtOperator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOperatorDialog(getActivity(), "Select the Operator");
            }
        });

        txtCircle = (TextView) rootView.findViewById(R.id.txtCircle);
        txtCircle.setTypeface(Utils.font);
        txtCircle.getLayoutParams().height = Utils.textBoxSize;
        txtCircle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCircleDialog(getActivity(), "Select the Circle");
            }
        });

        // BUTTON
        Button btnRecharge = (Button) rootView.findViewById(R.id.btnRecharge);
        btnRecharge.setTypeface(Utils.font);
        btnRecharge.getLayoutParams().height = Utils.textBoxSize;
        // The button takes half the screen width, e.g. 540 px on a 1080 px screen.
        btnRecharge.getLayoutParams().width = Utils.screenWidth / 2;
        btnRecharge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // KYC is checked before any field, so a user without KYC is sent to UploadKYC even
                // when the form is empty.
                if (!Utils.kycStatus) {
                    Toast.makeText(getActivity(), "You have not upload your KYC. Please upload documents",
                            Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(getActivity(), UploadKYC.class);
                    startActivity(intent);
                } else {
                    // An operator or circle counts as unchosen only while the label text still
                    // equals these exact strings; the checks run in order and only the first
                    // failure is reported.
                    if (txtOperator.getText().toString().equals("Select the Operator")) {
                        Toast.makeText(getActivity(), "Please Select the Operator", Toast.LENGTH_SHORT).show();
                    } else if (txtCircle.getText().toString().equals("Select the Circle")) {
                        Toast.makeText(getActivity(), "Please Select the Circle", Toast.LENGTH_SHORT).show();
                    } else if (etMobile.getText().toString().equals("")) {
                        Toast.makeText(getActivity(), "Please Enter the DTH Number", Toast.LENGTH_SHORT).show();
                    } else if (etAmount.getText().toString().equals("")) {
                        Toast.makeText(getActivity(), "Please Enter the Amount", Toast.LENGTH_SHORT).show();
                    } else {
                        try {
                            // The parsed value is thrown away; parsing only rejects text that is
                            // not a whole number, e.g. "12.5" or "1,000" lands in the catch and
                            // stops the click.
                            int amount = Integer.valueOf(etAmount.getText().toString());
                        } catch (Exception e) {
                            Toast.makeText(getActivity(), "Please Enter the Valid Amount.", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (Utils.isNetworkAvailable(getActivity())) {
                            // The task's field initialisers read the number and amount from the
                            // EditTexts here, on the UI thread, when the task object is created.
                            new rechargeRequest().execute(APIConstant.API_CHARGES);
                        } else {
                            Utils.showDialog(getActivity(), Utils.internetErrorTitle,
                                    Utils.internetErrorMessage);
                        }
                    }
                }
            }
        });

        // EDITTEXT
        etAmount = (EditText) rootView.findViewById(R.id.etAmount);
        etAmount.setTypeface(Utils.font);
        etAmount.getLayoutParams().height = Utils.textBoxSize;
        // HIDE KEYBOARD
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Prefills the form only when RechargeActivity asks to repeat a DTH recharge; this must
        // run after etAmount is assigned above, because Init writes to it.
        if (RechargeActivity.type == APIConstant.TYPE_DTH_INT && RechargeActivity.isRepeat)
            Init();
        return rootView;
    }

    /**
     * Copies the repeat values from RechargeActivity's static fields into the views and fields, so
     * the button's placeholder checks pass without opening either dialog; logo is not restored, so
     * it stays "" unless an operator is tapped.
     */
    private void Init() {
        etMobile.setText(RechargeActivity.mobile);
        etAmount.setText(RechargeActivity.amount);
        // Moves the cursor to the end of the prefilled amount.
        etAmount.setSelection(etAmount.getText().toString().length());

        // The ids restored here are what doInBackground later posts as provider_id and circle_id.
        circle_id = RechargeActivity.circle_id;
        provider_id = RechargeActivity.provider_id;
        provider_name = RechargeActivity.provider_name;
        circle_name = RechargeActivity.circle_name;

        txtOperator.setText(provider_name);
        txtCircle.setText(circle_name);
    }

    /**
     * Handles the body returned by rechargeRequest: updates balances and history, then either
     * opens the confirmation screen or shows the server message. A body that is not JSON, or has
     * no "status" key, throws JSONException and ends in the generic error dialog.
     */
    private void parseRechargeResponse(String responseString) {
        try {
            JSONObject responseObj = new JSONObject(responseString);

            // CHECK AND CHANGE ACTIONBAR BALANCE
            if (responseObj.has("balance")) {
                // An empty string keeps the old value, e.g. {"balance":""} leaves Utils.balance as
                // it was while {"balance":"150.00"} replaces it; online and offline follow the
                // same rule.
                Utils.balance = responseObj.getString("balance").equals("") ? Utils.balance : responseObj
                        .getString("balance");
            }
            if (responseObj.has("online")) {
                Utils.onlineBalance = responseObj.getString("online").equals("") ? Utils.onlineBalance : responseObj
                        .getString("online");
            }
            if (responseObj.has("offline")) {
                Utils.offlineBalance = responseObj.getString("offline").equals("") ? Utils.offlineBalance : responseObj
                        .getString("offline");
            }
            // Both action bars are refreshed whatever the status, so balances shown in either
            // activity match the latest response.
            MainActivity.setActionbarBalance(getActivity());
            RechargeActivity.setActionbarBalance(getActivity());
            Utils.setRechargeHistoryValue(responseObj);
            // CHECK AND CHANGE STATUS
            if (responseObj.getString("status").equals("success")) {

                /// CHECK AND CHNAGE CHARGE
                if (responseObj.has("charge")) {
                    // An empty charge becomes "0" and an empty charge_type becomes "normal"; if a
                    // key is absent the field keeps its previous value, which starts as "".
                    charge = responseObj.getString("charge").equals("") ? "0" : responseObj.getString("charge");
                }
                if (responseObj.has("charge_type")) {
                    charge_type = responseObj.getString("charge_type").equals("") ? "normal" : responseObj
                            .getString("charge_type");
                }

                // Provider and circle are sent as the visible label texts, while the ids come from
                // the fields set by the dialog clicks or Init.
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
                // onActivityResult only handles PICK_CONTACT, so the result for request code 100
                // is passed to super and otherwise ignored.
                startActivityForResult(intent, 100);
                if (responseObj.has("message"))
                    Toast.makeText(getActivity(), responseObj.getString("message"), Toast.LENGTH_SHORT).show();
            } else {
                // On any status other than "success" nothing is launched; the server message is
                // shown only if the key exists.
                if (responseObj.has("message"))
                    Utils.showDialog(getActivity(), "Response From the Server",
                            responseObj.getString("message"));
            }

        } catch (JSONException e) {
            // Any missing key read with getString, or unparsable text, ends here with the generic
            // exception dialog.
            e.printStackTrace();
            Utils.showDialog(getActivity(), Utils.exceptionErrorTitle,
                    Utils.exceptionErrorMessage);
        }
    }

    /**
     * Builds a new two-column grid dialog over operatorDTH; tapping a cell updates the operator
     * label, provider_id and logo and dismisses the dialog.
     */
    private void showOperatorDialog(Context mContext, String title) {
        // Stored in the static field so OperatorAdapter's listener can dismiss it.
        operatorDialog = new Dialog(mContext, R.style.DialogSlideAnim);
        operatorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        operatorDialog.setContentView(R.layout.dialog_operator);
        operatorDialog.setCancelable(true);

        // No Item Found
        TextView txtNoItemFound = (TextView) operatorDialog.findViewById(R.id.txtNoItemFound);
        txtNoItemFound.setTypeface(Utils.font, Typeface.BOLD);
        txtNoItemFound.setVisibility(View.GONE);
        txtNoItemFound.setText("Fail to Load Operator Data from the Server");

        // Dialog Title
        TextView txtTitle = (TextView) operatorDialog.findViewById(R.id.txtTitle);
        txtTitle.setTypeface(Utils.font, Typeface.BOLD);
        txtTitle.setText(title);

        // Dialog Grid View
        GridView gridView = (GridView) operatorDialog.findViewById(R.id.gridView);
        gridView.setNumColumns(2);
        // With no operators the title is replaced and the grid is made INVISIBLE, so it keeps its
        // space, and the error text is shown.
        if (operatorDTH.size() == 0) {
            txtTitle.setText("Response from the Server");
            gridView.setVisibility(View.INVISIBLE);
            txtNoItemFound.setVisibility(View.VISIBLE);
        } else {
            gridView.setVisibility(View.VISIBLE);
            txtNoItemFound.setVisibility(View.GONE);
            OperatorAdapter operatorAdapter = new OperatorAdapter(operatorDTH);
            gridView.setAdapter(operatorAdapter);
        }

        operatorDialog.show();
    }

    /**
     * Same layout as the operator dialog, but one column and backed by
     * RechargeActivity.circleItem.content; tapping a row sets the circle label and circle_id.
     */
    private void showCircleDialog(Context mContext, String title) {
        circleDialog = new Dialog(mContext, R.style.DialogSlideAnim);
        circleDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        circleDialog.setContentView(R.layout.dialog_operator);
        circleDialog.setCancelable(true);

        // No Item Found
        TextView txtNoItemFound = (TextView) circleDialog.findViewById(R.id.txtNoItemFound);
        txtNoItemFound.setTypeface(Utils.font, Typeface.BOLD);
        txtNoItemFound.setVisibility(View.GONE);
        txtNoItemFound.setText("No Circle Data Found..!");

        // Dialog Title
        TextView txtTitle = (TextView) circleDialog.findViewById(R.id.txtTitle);
        txtTitle.setTypeface(Utils.font, Typeface.BOLD);
        txtTitle.setText(title);

        // Dialog Grid View
        GridView gridView = (GridView) circleDialog.findViewById(R.id.gridView);
        gridView.setNumColumns(1);
        // Treats a null list and an empty list alike and shows the "No Circle Data Found" text.
        if (RechargeActivity.circleItem.content==null || RechargeActivity.circleItem.content.size()<=0) {
            txtTitle.setText("Response from the Server");
            gridView.setVisibility(View.INVISIBLE);
            txtNoItemFound.setVisibility(View.VISIBLE);
        } else {
            gridView.setVisibility(View.VISIBLE);
            txtNoItemFound.setVisibility(View.GONE);
            CircleAdapter circleAdapter = new CircleAdapter(RechargeActivity.circleItem.content);
            gridView.setAdapter(circleAdapter);
        }
        circleDialog.show();
    }

    /**
     * Handles only the contact-picker result: reads the chosen contact's first phone number,
     * strips formatting and writes at most its last 10 characters into etMobile.
     */
    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        switch (reqCode) {
            case (PICK_CONTACT):
                if (resultCode == Activity.RESULT_OK) {
                    Uri contactData = data.getData();
                    // The picked contact URI yields one row with the contact _ID and its
                    // HAS_PHONE_NUMBER flag.
                    Cursor cursor = getActivity().managedQuery(contactData, null, null, null, null);
                    if (cursor.moveToFirst()) {
                        String id = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
                        String hasPhone = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                        // HAS_PHONE_NUMBER is stored as "1" when the contact has at least one
                        // number; anything else shows a toast.
                        if (hasPhone.equalsIgnoreCase("1")) {
                            // Looks up the Phone rows for this contact id; only the first row is
                            // read.
                            Cursor phones = getActivity().getContentResolver().query(
                                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);
                            phones.moveToFirst();

                            // "data1" is the column that holds the phone number in Phone rows;
                            // spaces, parentheses and hyphens are removed, but a leading "+"
                            // stays.
                            String cNumber = phones.getString(phones.getColumnIndex("data1")).replace(" ", "")
                                    .replace("(", "").replace(")", "").replace("-", "");
                            phones.close();
                            System.out.println("number is:" + cNumber);
                            // Keep only the last 10 digits
                            if (cNumber.length() > 10) {
                                // Example: "+00 (12) 3456-7890" becomes "+001234567890" (13
                                // characters) and keeps "1234567890", so a country prefix is cut
                                // off; numbers of 10 characters or fewer are used as they are.
                                String strMobileNo = cNumber.substring(cNumber.length() - 10, cNumber.length());
                                etMobile.setText(strMobileNo);
                                etMobile.setSelection(etMobile.getText().length());
                            } else {
                                etMobile.setText(cNumber);
                                etMobile.setSelection(etMobile.getText().length());
                            }
                        } else {
                            Toast.makeText(getActivity(), "Phone number not found.", Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;
        }
    }

    // GRID VIEW PROVIDER ADAPTER
    public class OperatorAdapter extends BaseAdapter {

        // VARIABLES
        private ArrayList<Operator> dataArrayList;

        // VIEW HOLDER
        private class ViewHolder {
            private TextView txtName;
            private ImageView imgOperator;
        }

        /**
         * Holds the caller's list, not a copy, so it reflects operatorDTH as it is when the grid
         * draws.
         */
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

        /**
         * Uses the view-holder pattern: a new row view is inflated only when none is recycled, and
         * its child views are cached in the tag.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.list_item_operator, parent, false);
                viewHolder = new ViewHolder();

                // ASSIGN ID
                viewHolder.txtName = (TextView) convertView.findViewById(R.id.txtName);
                viewHolder.imgOperator = (ImageView) convertView.findViewById(R.id.imgOperator);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();

            }

            // Textview
            viewHolder.txtName.setTypeface(Utils.font, Typeface.NORMAL);
            viewHolder.txtName.setText(dataArrayList.get(position).provider_name);

            // IMAGE VIEW
            TextDrawable textDrawable = TextDrawable.builder().buildRect(
                    dataArrayList.get(position).provider_name.toUpperCase().substring(0, 2),
                    getActivity().getResources().getColor(R.color.colorPrimary));
            // While the logo loads, and if it fails, a rectangle with the first two letters of the
            // name is shown, so provider_name needs at least two characters; spaces in the logo
            // URL are encoded as %20.
            Picasso.with(getActivity()).load(dataArrayList.get(position).logo.replace(" ", "%20")).error(textDrawable)
                    .placeholder(textDrawable).into(viewHolder.imgOperator);
            // Logo cells are square, a seventh of the screen width, e.g. 154 px on a 1080 px
            // screen.
            viewHolder.imgOperator.getLayoutParams().width = Utils.screenWidth / 7;
            viewHolder.imgOperator.getLayoutParams().height = Utils.screenWidth / 7;

            // The listener is replaced on every bind so a recycled view points at its current
            // position and not the one it was first created for.
            convertView.setOnClickListener(new OnItemClickListener(position));
            return convertView;
        }

        private class OnItemClickListener implements OnClickListener {
            private int mPosition;

            OnItemClickListener(int position) {
                mPosition = position;
            }

            /**
             * The selection is kept only in the label and fields; it leaves circle_id as it is.
             */
            @Override
            public void onClick(View arg0) {
                txtOperator.setText(dataArrayList.get(mPosition).provider_name);
                provider_id = dataArrayList.get(mPosition).provider_id;
                logo=dataArrayList.get(mPosition).logo;
                // Dismisses the static dialog, which is the one most recently built by
                // showOperatorDialog.
                operatorDialog.dismiss();
            }
        }
    }

    // GRID VIEW CIRCLE ADAPTER
    public class CircleAdapter extends BaseAdapter {

        // VARIABLES
        private ArrayList<CircleItem.Content> dataArrayList;

        // VIEW HOLDER
        private class ViewHolder {
            private TextView txtName;
        }

        /**
         * Holds the circle list from RechargeActivity.circleItem without copying it; rows are
         * bound the same way as in OperatorAdapter.
         */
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
                convertView = getActivity().getLayoutInflater().inflate(R.layout.list_item_state, parent, false);
                viewHolder = new ViewHolder();
                // ASSIGN ID
                viewHolder.txtName = (TextView) convertView.findViewById(R.id.txtName);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();

            }

            // Textview
            viewHolder.txtName.setTypeface(Utils.font, Typeface.NORMAL);
            // Rows show the circle name, while the click stores the code.
            viewHolder.txtName.setText(dataArrayList.get(position).name);

            convertView.setOnClickListener(new OnItemClickListener(position));
            return convertView;
        }

        private class OnItemClickListener implements OnClickListener {
            private int mPosition;

            OnItemClickListener(int position) {
                mPosition = position;
            }

            @Override
            public void onClick(View arg0) {
                txtCircle.setText(dataArrayList.get(mPosition).name);
                // The entry's code, not its id, becomes circle_id and is what the request posts.
                circle_id = dataArrayList.get(mPosition).code;
                circleDialog.dismiss();
            }
        }
    }

    // RECHARGE REQUEST TASK
    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    private class rechargeRequest extends AsyncTask<String, Void, Boolean> {

        // VARIABLES
        private String responseString;
        /**
         * Field initialisers run when the task is constructed on the UI thread, so doInBackground
         * never reads the views; provider_id, circle_id and type are read from the fragment when
         * doInBackground runs.
         */
        private String mobileNo = etMobile.getText().toString();
        private String amount = etAmount.getText().toString();
        private Dialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A translucent, title-less dialog with a transparent window background carries the
            // custom loading layout.
            progressDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.custom_progress_dialog);
            // Whether back can close the progress dialog is set by Utils.isDialogCancelable.
            progressDialog.setCancelable(Utils.isDialogCancelable);
            try {
                progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            progressDialog.show();
            // PLEASE WAIT TEXTVIEW
            TextView txtPleaseWait = (TextView) progressDialog.findViewById(R.id.txtPleaseWait);
            txtPleaseWait.setTypeface(Utils.font, Typeface.BOLD);

            // LOADING VIEW
            SmileyLoadingView mSmileyLoadingView = (SmileyLoadingView) progressDialog.findViewById(R.id.loading_view);
            // The loading view is a square an eighth of the screen width, e.g. 135 px on a 1080 px
            // screen.
            mSmileyLoadingView.getLayoutParams().width = Utils.screenWidth / 8;
            mSmileyLoadingView.getLayoutParams().height = Utils.screenWidth / 8;
            mSmileyLoadingView.start();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Stays false unless a response body is read, so onPostExecute shows the connectivity
            // dialog both for exceptions and for an empty response.
            Boolean result = false;
            try {
                DefaultHttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(params[0]);
                List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();

                // ADDING PARAm
                nameValuePair.add(new BasicNameValuePair("user_id", Utils.userId));
                // The form carries user_id, mobile_no, amount, provider_id, circle_id and type,
                // where type is always "DTH" in this fragment.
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
                // params[0] is the URL passed to execute, APIConstant.API_CHARGES, and the
                // response comes from DataLoader.secureLoadData with the same form pairs.
                HttpResponse httpResponse = dataLoader.secureLoadData(params[0], nameValuePair);
                HttpEntity httpEntity = httpResponse.getEntity();
                // A null entity leaves result false and responseString null.
                if (httpEntity != null) {
                    responseString = EntityUtils.toString(httpResponse.getEntity());
                    result = true;
                }
            } catch (Exception e) {
                // Any failure in building or sending the request is reported only as false; the
                // exception is not logged.
                result = false;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            // The progress dialog is dismissed before the isAdded check, so it closes even if the
            // user has left the screen.
            progressDialog.dismiss();
            // The user may have left the screen while the request ran.
            if (!isAdded()) {
                return;
            }
            // responseString is parsed only on success, so parseRechargeResponse never sees the
            // null left by a failed request.
            if (success) {
                parseRechargeResponse(responseString);
            } else {
                Utils.showDialog(getActivity(), Utils.internetErrorTitle, Utils.internetErrorMessage);
            }
        }
    }
}
