/*
 * Collects a gas bill number, operator, circle and amount, asks the server for the charges on that
 * bill, and on success hands everything to FinalRechargeActivity. The operator grid reads the
 * static operatorGAS list and the circle grid reads RechargeActivity.circleItem.content. A tap in
 * either grid writes the visible label plus the id fields (provider_id, logo, circle_id). The
 * rechargeRequest task later posts those id fields, and parseRechargeResponse updates balances and
 * forwards the result. A tap on the number field's right-hand icon fills the number from a picked
 * contact. In repeat mode, the form is prefilled from RechargeActivity's static fields.
 */
package com.evnoto.paykwik.recharge;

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
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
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
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class GasBillFragment extends Fragment {

    /**
     * Request code for the contact picker; onActivityResult only acts on this code, so results for
     * the request code 100 used when opening FinalRechargeActivity pass through untouched.
     */
    static final int PICK_CONTACT = 1;
    /**
     * Static and shared by every instance; showOperatorDialog shows its entries, or a failure
     * message instead of the grid when it is empty.
     */
    public static ArrayList<Operator> operatorGAS = new ArrayList<Operator>();
    private EditText etMobile, etAmount;
    private TextView txtOperator, txtCircle;
    /**
     * provider_id and logo are set by an operator tap, circle_id by a circle tap, and charge and
     * charge_type by a successful response. type stays "GAS" and is both posted and passed on.
     * provider_name and circle_name are only set by Init.
     */
    private String provider_id = "", logo = "", charge = "", charge_type = "", provider_name = "", circle_id = "", circle_name = "", type = "GAS";
    /**
     * Static so the adapters' click listeners can dismiss them; each show call builds a new Dialog
     * and overwrites the reference, so a tap closes the most recently shown one.
     */
    public static Dialog operatorDialog, circleDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_gas_bill, container,
                false);

        final ImageView imageView = (ImageView) rootView.findViewById(R.id.imageView);

        // Advertisement
        if(Utils.isAdsClickable) {
            imageView.setVisibility(View.INVISIBLE);
        } else {
            imageView.setVisibility(View.VISIBLE);
        }
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        imageView.setVisibility(View.GONE);
        Utils.ShowAds((LinearLayout)rootView.findViewById(R.id.adView),getActivity(),0);

        etMobile = (EditText) rootView.findViewById(R.id.etMobile);
        etMobile.setTypeface(Utils.font);
        etMobile.getLayoutParams().height = Utils.textBoxSize;
        etMobile.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // With no right drawable, index 2 is null, and the caught NullPointerException
                    // is only logged, so the touch falls through to normal editing.
                    try {
                        // Touch on the right drawable opens the contact picker
                        if (event.getRawX() >= (etMobile.getRight() - etMobile
                                .getCompoundDrawables()[2].getBounds().width())) {
                            Intent contactPickerIntent = new Intent(Intent.ACTION_PICK,
                                    ContactsContract.Contacts.CONTENT_URI);
                            startActivityForResult(contactPickerIntent,
                                    PICK_CONTACT);
                            // Consuming the down event keeps the field from also handling this
                            // touch as an edit tap.
                            return true;
                        }
                    } catch (NullPointerException e) {
                        Log.e("On Touch", e.toString());
                    }

                }

                return false;
            }
        });

        txtOperator = (TextView) rootView.findViewById(R.id.txtOperator);
        txtOperator.setTypeface(Utils.font);
        txtOperator.getLayoutParams().height = Utils.textBoxSize;
        txtOperator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The recharge check treats the exact text "Select the Operator" as nothing chosen
                // yet, so this title and that comparison must stay in step.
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

        Button btnRecharge = (Button) rootView.findViewById(R.id.btnRecharge);
        btnRecharge.setTypeface(Utils.font);
        btnRecharge.getLayoutParams().height = Utils.textBoxSize;
        // The button is half the screen width, e.g. 540 px on a 1080 px wide screen.
        btnRecharge.getLayoutParams().width = (Utils.screenWidth / 2);
        btnRecharge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // KYC is checked before any field, so without KYC the user is sent to upload
                // documents even when the form is incomplete.
                if(Utils.kycStatus == false) {
                    Toast.makeText(getActivity(), "You have not upload your KYC. Please upload documents", Toast.LENGTH_SHORT).show();
                    Intent uploadKYC = new Intent(getActivity(), UploadKYC.class);
                    startActivity(uploadKYC);
                }
                else if (txtOperator.getText().toString().equals("Select the Operator")) {
                    Toast.makeText(getActivity(), "Please Select the Operator",
                            Toast.LENGTH_SHORT).show();
                } else if (txtCircle.getText().toString().equals("Select the Circle")) {
                    Toast.makeText(getActivity(), "Please Select the Circle",
                            Toast.LENGTH_SHORT).show();
                }
                else if (etMobile.getText().toString().equals("")) {
                    Toast.makeText(getActivity(), "Please Enter the Gas Bill Number",
                            Toast.LENGTH_SHORT).show();
                }else if (etAmount.getText().toString().equals("")) {
                    Toast.makeText(getActivity(), "Please Enter the Amount",
                            Toast.LENGTH_SHORT).show();
                } else {
                    // Validate that the amount is an integer
                    try {
                        // Parsed only to validate: "150" passes, while "150.50", "abc" or anything
                        // beyond int range shows the toast and returns before any request.
                        Integer.valueOf(etAmount.getText().toString());
                    } catch (Exception e) {
                        Toast.makeText(getActivity(),
                                "Please Enter the Valid Amount.",
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (Utils.isNetworkAvailable(getActivity())) {
                        // The task snapshots the number and amount texts when it is constructed
                        // here. It posts to the charges endpoint, not a payment endpoint.
                        new rechargeRequest().execute(APIConstant.API_CHARGES);
                    } else {
                        Utils.showDialog(getActivity(), Utils.internetErrorTitle,
                                Utils.internetErrorMessage);

                    }
                }
            }
        });

        // Assigned after the button listener is attached, but still inside onCreateView, so
        // etAmount is set before any click can reach that listener.
        etAmount = (EditText) rootView.findViewById(R.id.etAmount);
        etAmount.setTypeface(Utils.font);
        etAmount.getLayoutParams().height = Utils.textBoxSize;

        // Keeps the soft keyboard hidden when the screen opens.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Prefills only when the hosting activity is repeating a gas recharge; any other type or a
        // fresh recharge leaves the placeholders in place.
        if(RechargeActivity.type == APIConstant.TYPE_GAS_INT && RechargeActivity.isRepeat == true){
            Init();
        }

        return rootView;
    }

    /**
     * Copies the repeat values from RechargeActivity's static fields into this fragment's fields
     * and labels. logo is not among them, so it keeps its empty default.
     */
    private void Init(){
        etMobile.setText(RechargeActivity.mobile);
        etAmount.setText(RechargeActivity.amount);
        // Puts the cursor after the prefilled amount.
        etAmount.setSelection(etAmount.getText().toString().length());
        circle_id = RechargeActivity.circle_id;
        provider_id = RechargeActivity.provider_id;
        provider_name = RechargeActivity.provider_name;
        circle_name = RechargeActivity.circle_name;
        txtOperator.setText(provider_name);
        txtCircle.setText(circle_name);
    }

    /**
     * Balances are updated before the status is read, so they refresh on both success and failure.
     * A key that is present but empty keeps the old value, e.g. "balance":"" leaves Utils.balance
     * unchanged.
     */
    private void parseRechargeResponse(String responseString) {
        try {
            JSONObject responseObj = new JSONObject(responseString);

            if (responseObj.has("balance")) {
                Utils.balance = responseObj.getString("balance").equals("") ? Utils.balance
                        : responseObj.getString("balance");
            }
            if (responseObj.has("online")) {
                Utils.onlineBalance = responseObj.getString("online").equals("") ? Utils.onlineBalance
                        : responseObj.getString("online");
            }
            if (responseObj.has("offline")) {
                Utils.offlineBalance = responseObj.getString("offline").equals("") ? Utils.offlineBalance
                        : responseObj.getString("offline");
            }
            // Both action bars are refreshed after the balance fields change so they show the new
            // values.
            MainActivity.setActionbarBalance(getActivity());

            RechargeActivity.setActionbarBalance(getActivity());

            Utils.setRechargeHistoryValue(responseObj);
            // A reply without "status" throws JSONException here and ends in the generic error
            // dialog.
            if (responseObj.getString("status").equals("success")) {

                if (responseObj.has("charge")) {
                    // An empty charge becomes "0". If the key is absent, the field keeps the value
                    // from an earlier request (initially ""). charge_type works the same way with
                    // "normal".
                    charge = responseObj.getString("charge").equals("") ? "0" : responseObj.getString("charge");
                }
                if (responseObj.has("charge_type")) {

                    charge_type = responseObj.getString("charge_type").equals("") ? "normal" : responseObj.getString("charge_type");
                }

                Intent intent = new Intent(getActivity(), FinalRechargeActivity.class);
                // Reads the field texts as they are now, not the snapshot the task posted, so an
                // edit made while the request ran is what gets forwarded.
                intent.putExtra("mobileNo", etMobile.getText().toString());
                intent.putExtra("amount", etAmount.getText().toString());
                intent.putExtra("type", type);
                intent.putExtra("provider_id", provider_id);
                intent.putExtra("circle_id", circle_id);
                intent.putExtra("provider", txtOperator.getText().toString());
                intent.putExtra("circle", txtCircle.getText().toString());
                intent.putExtra("charge", charge);
                intent.putExtra("charge_type",charge_type);
                intent.putExtra("logo",logo);
                startActivityForResult(intent, 100);
                // On success the server message is only a toast, because the next screen is
                // already opening. On failure it is shown as a dialog.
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
            // Malformed JSON and a missing "status" both land here.
            e.printStackTrace();
            Utils.showDialog(getActivity(), Utils.exceptionErrorTitle,
                    Utils.exceptionErrorMessage);
        }
    }

    /**
     * Runs the charges request off the UI thread. mobileNo and amount are captured at construction
     * on the UI thread, while provider_id, circle_id and type are read from the fragment when
     * doInBackground runs.
     */
    private class rechargeRequest extends AsyncTask<String, Void, Boolean> {
        String responseString;
        Dialog progressDialog;
        private String mobileNo = etMobile.getText().toString(), amount = etAmount
                .getText().toString();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A full-screen translucent dialog whose transparent background shows only the custom
            // spinner layout.
            progressDialog = new Dialog(getActivity(),
                    android.R.style.Theme_Translucent);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.custom_progress_dialog);

            // Whether the user can back out of the wait depends on the shared Utils flag.
            progressDialog.setCancelable(Utils.isDialogCancelable);
            try {
                progressDialog.getWindow().setBackgroundDrawable(
                        new ColorDrawable(Color.TRANSPARENT));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            progressDialog.show();

            TextView txtPleaseWait = (TextView) progressDialog
                    .findViewById(R.id.txtPleaseWait);
            txtPleaseWait.setTypeface(Utils.font, Typeface.BOLD);
            SmileyLoadingView mSmileyLoadingView = (SmileyLoadingView) progressDialog
                    .findViewById(R.id.loading_view);
            // The loader is a square one eighth of the screen width, e.g. 135 px on a 1080 px wide
            // screen.
            mSmileyLoadingView.getLayoutParams().width = Utils.screenWidth / 8;
            mSmileyLoadingView.getLayoutParams().height = Utils.screenWidth / 8;
            mSmileyLoadingView.start();

        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Stays false unless a response body is read, so every failure path reports false.
            boolean isDataLoaded = false;
            try {
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(params[0]);

                // Form fields sent: user_id, mobile_no, amount, provider_id, circle_id and type.
                List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
                nameValuePair.add(new BasicNameValuePair("user_id",
                        Utils.userId));
                nameValuePair.add(new BasicNameValuePair("mobile_no", mobileNo));
                nameValuePair.add(new BasicNameValuePair("amount", amount));
                nameValuePair.add(new BasicNameValuePair("provider_id", provider_id));
                nameValuePair.add(new BasicNameValuePair("circle_id", circle_id));
                nameValuePair.add(new BasicNameValuePair("type", type));

                // Url Encoding the POST parameters
                UrlEncodedFormEntity entity = new UrlEncodedFormEntity(
                        nameValuePair);

                entity.setContentType("application/x-www-form-urlencoded;charset=UTF-8");
                httpPost.setHeader("Accept", "application/json");
                httpPost.setEntity(entity);

                // Making HTTP Request
                DataLoader dataLoader = new DataLoader();
                // The request goes through DataLoader.secureLoadData with the URL and these same
                // pairs.
                HttpResponse httpResponse = dataLoader.secureLoadData(
                        params[0], nameValuePair);
                HttpEntity httpEntity = httpResponse.getEntity();
                if (httpEntity != null) {
                    responseString = EntityUtils.toString(httpResponse
                            .getEntity());
                    isDataLoaded = true;
                }
                return isDataLoaded;
            } catch (Exception e) {
                // Any exception, including a network or read failure, yields false and therefore
                // the internet-error dialog.
                return isDataLoaded;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Dismissed before the attachment check, so the spinner closes even when the result is
            // then dropped.
            progressDialog.dismiss();
            // The user may have left the screen while the request ran.
            if (!isAdded()) {
                return;
            }
            // False covers both a null body and any exception; both show the same internet-error
            // dialog.
            if (result) {
                parseRechargeResponse(responseString);

            } else {
                Utils.showDialog(getActivity(),
                        Utils.internetErrorTitle,
                        Utils.internetErrorMessage);
            }
        }
    }

    /**
     * Binds operator entries to the dialog grid. A tap on a cell copies that operator into the
     * fragment's fields and closes operatorDialog.
     */
    public class OperatorAdapter extends BaseAdapter {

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
            // The position doubles as the id, so ids only stay meaningful while the list is not
            // reordered.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            ViewHolder holder = null;

            // New rows get a ViewHolder stored as the tag, and recycled rows reuse it to skip the
            // findViewById lookups.
            if (row == null) {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                row = inflater.inflate(R.layout.list_item_operator, parent,
                        false);
                holder = new ViewHolder();
                holder.txtName = (TextView) row.findViewById(R.id.txtName);
                holder.imgOperator = (ImageView)
                        row.findViewById(R.id.imgOperator);
                row.setTag(holder);
            } else {
                holder = (ViewHolder) row.getTag();
            }
            holder.txtName.setTypeface(Utils.font, Typeface.NORMAL);

            holder.txtName.setText(dataArrayList.get(position).provider_name);
            // The fallback tile shows the name's first two letters in uppercase on the primary
            // colour, e.g. "Adani Gas" gives "AD". This needs a provider_name of at least two
            // characters, otherwise substring throws.
            TextDrawable textDrawable = TextDrawable.builder().buildRect(dataArrayList.get(position).provider_name.toUpperCase().substring
                    (0,2), getActivity().getResources().getColor
                    (R.color.colorPrimary));
            // Spaces in the logo URL are encoded as %20 before loading. The letter tile shows
            // while the logo loads and stays if loading fails.
            Picasso.with(getActivity())
                    .load(dataArrayList.get(position).logo.replace
                            (" ", "%20"))
                    .error(textDrawable)
                    .placeholder(textDrawable)
                    .into(holder.imgOperator);

            // Operator icons are square at one seventh of the screen width, e.g. 154 px on a 1080
            // px wide screen.
            holder.imgOperator.getLayoutParams().width = Utils.screenWidth / 7;
            holder.imgOperator.getLayoutParams().height = Utils.screenWidth / 7;
            // A fresh listener per bind ties a recycled row to its current position rather than
            // the one it first showed.
            row.setOnClickListener(new OnItemClickListener(position));
            return row;
        }

        private class OnItemClickListener implements View.OnClickListener {
            private int mPosition;

            OnItemClickListener(int position) {
                mPosition = position;
            }

            @Override
            public void onClick(View arg0) {

                // The label is what the recharge check compares against the placeholder.
                // provider_id is what gets posted, and logo is forwarded to the next screen.
                txtOperator.setText(dataArrayList.get(mPosition).provider_name);
                provider_id = dataArrayList.get(mPosition).provider_id;
                logo = dataArrayList.get(mPosition).logo;
                operatorDialog.dismiss();
            }
        }

        private class ViewHolder {
            private TextView txtName;
            private ImageView imgOperator;
        }

    }

    /*** Circle ***/

    public class CircleAdapter extends BaseAdapter {
        /**
         * Binds circle entries to a one-column grid. A tap shows the name and stores the code as
         * circle_id.
         */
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
            View row = convertView;
            ViewHolder holder = null;

            if (row == null) {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                row = inflater
                        .inflate(R.layout.list_item_state, parent, false);
                holder = new ViewHolder();
                holder.txtName = (TextView) row.findViewById(R.id.txtName);
                row.setTag(holder);
            } else {
                holder = (ViewHolder) row.getTag();
            }
            holder.txtName.setTypeface(Utils.font, Typeface.NORMAL);

            // The name is only displayed; the code is what the server receives.
            holder.txtName.setText(dataArrayList.get(position).name);
            row.setOnClickListener(new OnItemClickListener(position));
            return row;
        }

        private class OnItemClickListener implements View.OnClickListener {
            private int mPosition;

            OnItemClickListener(int position) {
                mPosition = position;
            }

            @Override
            public void onClick(View arg0) {
                txtCircle.setText(dataArrayList.get(mPosition).name);
                // The circle's code, not its name, becomes the circle_id posted with the charges
                // request.
                circle_id = dataArrayList.get(mPosition).code;
                circleDialog.dismiss();
            }
        }

        private class ViewHolder {
            private TextView txtName;
        }

    }

    /**
     * Dialog show for Operator View
     ****/

    private void showOperatorDialog(Context mContext, String title) {

        // A new dialog on every tap, replacing the static reference the operator listener
        // dismisses.
        operatorDialog = new Dialog(mContext, R.style.DialogSlideAnim);

        operatorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The same layout serves the circle dialog, which relies on the same txtNoItemFound,
        // txtTitle and gridView ids.
        operatorDialog.setContentView(R.layout.dialog_operator);

        operatorDialog.setCancelable(true);

        TextView txtNoItemFound = (TextView) operatorDialog
                .findViewById(R.id.txtNoItemFound);
        txtNoItemFound.setTypeface(Utils.font, Typeface.BOLD);
        txtNoItemFound.setVisibility(View.GONE);
        txtNoItemFound.setText("Fail to Load Operator Data from the Server");

        TextView txtTitle = (TextView) operatorDialog.findViewById(R.id.txtTitle);
        txtTitle.setTypeface(Utils.font, Typeface.BOLD);
        txtTitle.setText(title);

        GridView gridView = (GridView) operatorDialog
                .findViewById(R.id.gridView);

        // Operators are laid out two per row.
        gridView.setNumColumns(2);

        // With no operators loaded, the title switches to "Response from the Server", the grid is
        // hidden and the failure text is shown instead.
        if (operatorGAS.size() == 0) {
            txtTitle.setText("Response from the Server");
            gridView.setVisibility(View.INVISIBLE);
            txtNoItemFound.setVisibility(View.VISIBLE);

        } else {
            gridView.setVisibility(View.VISIBLE);
            txtNoItemFound.setVisibility(View.GONE);
            // The adapter wraps the shared static list directly.
            OperatorAdapter operatorAdapter = new OperatorAdapter(operatorGAS);
            gridView.setAdapter(operatorAdapter);
        }

        operatorDialog.show();

    }


    /**
     * Dialog show for Circle View
     ****/

    private void showCircleDialog(Context mContext, String title) {

        // Built fresh on every tap; circleDialog ends up pointing at this instance for the circle
        // listener to dismiss.
        circleDialog = new Dialog(mContext, R.style.DialogSlideAnim);

        circleDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        circleDialog.setContentView(R.layout.dialog_operator);

        circleDialog.setCancelable(true);

        TextView txtNoItemFound = (TextView) circleDialog
                .findViewById(R.id.txtNoItemFound);
        txtNoItemFound.setTypeface(Utils.font, Typeface.BOLD);
        txtNoItemFound.setVisibility(View.GONE);
        txtNoItemFound.setText("No Circle Data Found..!");

        TextView txtTitle = (TextView) circleDialog.findViewById(R.id.txtTitle);
        txtTitle.setTypeface(Utils.font, Typeface.BOLD);
        txtTitle.setText(title);

        GridView gridView = (GridView) circleDialog
                .findViewById(R.id.gridView);

        // Circles are laid out one per row.
        gridView.setNumColumns(1);
        // A null or empty content list shows the no-data message. circleItem itself must already
        // be non-null.
        if (RechargeActivity.circleItem.content == null || RechargeActivity.circleItem.content.size() == 0) {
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
     * Only the contact-picker result is handled; any other request code is ignored after the super
     * call.
     */
    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);

        switch (reqCode) {
            case (PICK_CONTACT):
                if (resultCode == Activity.RESULT_OK) {
                    Uri contactData = data.getData();
                    // The contact row gives its _ID and HAS_PHONE_NUMBER. The _ID is then used to
                    // look up that contact's phone rows.
                    Cursor c = getActivity().managedQuery(contactData, null,
                            null, null, null);
                    if (c.moveToFirst()) {
                        String id = c.getString(c
                                .getColumnIndexOrThrow(Phone._ID));

                        String hasPhone = c
                                .getString(c
                                        .getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));

                        // Contacts report "1" when they have at least one number; otherwise a
                        // toast says no number was found.
                        if (hasPhone.equalsIgnoreCase("1")) {
                            // Selects the phone rows whose CONTACT_ID matches the picked contact,
                            // and only the first row's number is used.
                            Cursor phones = getActivity().getContentResolver()
                                    .query(Phone.CONTENT_URI, null,
                                            Phone.CONTACT_ID + " = " + id,
                                            null, null);
                            phones.moveToFirst();
                            // "data1" is the column that holds Phone.NUMBER.
                            String cNumber = phones.getString(phones
                                    .getColumnIndex("data1"));
                            phones.close();
                            // Spaces, parentheses and hyphens are stripped, e.g. "+91 (98)
                            // 765-43210" becomes "+919876543210". A leading "+" is kept.
                            cNumber = cNumber.replace(" ", "");
                            cNumber = cNumber.replace("(", "");
                            cNumber = cNumber.replace(")", "");
                            cNumber = cNumber.replace("-", "");
                            System.out.println("number is:" + cNumber);

                            // Keep only the last 10 digits
                            if (cNumber.length() > 10) {

                                // Only the last 10 characters are kept, e.g. "+919876543210" (13
                                // characters) becomes "9876543210". Numbers of 10 characters or
                                // fewer are used as they are.
                                String strMobileNo = cNumber.substring(
                                        cNumber.length()
                                                - 10,
                                        cNumber.length());
                                etMobile.setText(strMobileNo);
                                etAmount.setSelection(etAmount.getText()
                                        .length());

                            } else {
                                etMobile.setText(cNumber);
                                etAmount.setSelection(etAmount.getText()
                                        .length());
                            }
                        } else
                            Toast.makeText(getActivity(),
                                    "Phone number not found.",
                                    Toast.LENGTH_LONG).show();
                    }

                }
                break;
        }

    }

}
