/*
 * Collects the details of a telephone recharge and submits them. The operator and circle are
 * picked from dialogs backed by the static list on this class and by RechargeActivity.circleItem,
 * and the number is typed or taken from a contact. The recharge button checks the form and then
 * runs an AsyncTask that posts it to the charges endpoint. On success, the parsed response updates
 * the shared balances in Utils and opens FinalRechargeActivity with the collected values and the
 * returned charge. The selection fields are written by the adapters' click listeners or by Init,
 * and are read when the request is built.
 */
package com.evnoto.paykwik.recharge;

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

/**
 * Holds the form state between the dialogs and the request, so it is the one place where the
 * operator, circle, number and amount come together.
 */
public class TelephoneFragment extends Fragment {

    private TextView txtOperator, txtCircle;
    private EditText etCode, etMobile, etAmount;

    /**
     * provider_id, logo and circle_id are set by the dialog item clicks, or by Init when repeating
     * a recharge. charge and charge_type come from the last successful response and keep that
     * value when a later response omits the key. type is always sent as TELEPHONE, both to the
     * server and to the final screen.
     */
    private String provider_id = "", logo = "", charge = "", charge_type = "",
            provider_name = "", circle_id = "", circle_name = "", type = "TELEPHONE";

    /**
     * Shared static operator list, only read in this class; when it holds no items, the operator
     * dialog shows its load-failure text instead of a grid.
     */
    public static ArrayList<Operator> operatorTelephone = new ArrayList<>();

    /**
     * Static references to the currently shown dialogs so the adapters' item listeners can dismiss
     * them; each opening creates a new Dialog and replaces the reference.
     */
    public static Dialog circleDialog, operatorDialog;

    /**
     * Request code that lets onActivityResult tell the contact picker's result apart from others.
     */
    static final int PICK_CONTACT = 1;

    public TelephoneFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_telephone, container, false);

        //Init banner Ads
        ImageView imageView = (ImageView) rootView.findViewById(R.id.imageView);
        if (Utils.isAdsClickable) {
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

        //Show banner ads
        Utils.ShowAds((LinearLayout) rootView.findViewById(R.id.adView), getActivity(), 0);

        //init textbox
        etCode = (EditText) rootView.findViewById(R.id.etCode);
        // Every input takes its height from Utils.textBoxSize, so all the fields on the form share
        // one size.
        etCode.setTypeface(Utils.font);
        etCode.getLayoutParams().height = Utils.textBoxSize;

        //init textbox
        etMobile = (EditText) rootView.findViewById(R.id.etMobile);
        etMobile.setTypeface(Utils.font);
        etMobile.getLayoutParams().height = Utils.textBoxSize;
        // Only an ACTION_DOWN inside the right-hand compound drawable's width starts the picker
        // and consumes the event; every other touch returns false, so focus and typing work
        // normally.
        etMobile.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    try {
                        // Touch on the right-hand drawable opens the contact picker
                        if (event.getRawX() >= (etMobile.getRight() - etMobile.getCompoundDrawables()[2]
                                .getBounds().width())) {
                            Intent intent = new Intent(android.content.Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                            startActivityForResult(intent, PICK_CONTACT);
                            return true;
                        }
                    } catch (NullPointerException ne) {
                        Log.e("On Touch", ne.toString());
                    }
                }
                return false;
            }
        });

        //init operator textbox
        txtOperator = (TextView) rootView.findViewById(R.id.txtOperator);
        txtOperator.setTypeface(Utils.font);
        txtOperator.getLayoutParams().height = Utils.textBoxSize;
        txtOperator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Call operator list here
                showOperatorDialog(getActivity(), "Select the Operator");
            }
        });

        //init circle textbox
        txtCircle = (TextView) rootView.findViewById(R.id.txtCircle);
        txtCircle.setTypeface(Utils.font);
        txtCircle.getLayoutParams().height = Utils.textBoxSize;
        txtCircle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Open circle dialog pop up
                showCircleDialog(getActivity(), "Select the Circle");
            }
        });

        //init recharge button
        Button btnRecharge = (Button) rootView.findViewById(R.id.btnRecharge);
        btnRecharge.setTypeface(Utils.font);
        btnRecharge.getLayoutParams().height = Utils.textBoxSize;
        // The button is half the screen wide, for example 540 px on a 1080 px screen.
        btnRecharge.getLayoutParams().width = Utils.screenWidth / 2;
        btnRecharge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without KYC the user is sent to UploadKYC and no field is checked or sent.
                if (!Utils.kycStatus) {
                    Toast.makeText(getActivity(), "You have not upload your KYC. Please upload documents", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(getActivity(), UploadKYC.class);
                    startActivity(intent);
                } else {
                    // A selection counts as missing while the label still shows its placeholder
                    // text, so any change to those label strings must be matched here. The checks
                    // run in a fixed order, and only the first failing one shows a toast.
                    if (txtOperator.getText().toString().equals("Select the Operator")) {
                        Toast.makeText(getActivity(), "Please Select the Operator", Toast.LENGTH_SHORT).show();
                    } else if (txtCircle.getText().toString().equals("Select the Circle")) {
                        Toast.makeText(getActivity(), "Please Select the Circle", Toast.LENGTH_SHORT).show();
                    } else if (etMobile.getText().toString().equals("")) {
                        Toast.makeText(getActivity(), "Please Enter the Telephone Number", Toast.LENGTH_SHORT).show();
                    } else if (etAmount.getText().toString().equals("")) {
                        Toast.makeText(getActivity(), "Please Enter the Amount", Toast.LENGTH_SHORT).show();
                    } else {
                        // Integer.valueOf is used only to check the text, and the parsed value is
                        // thrown away. "150" passes, while "150.5" or a value beyond the int range
                        // fails with the toast, and the original string is what gets sent.
                        try {
                            Integer.valueOf(etAmount.getText().toString());
                        } catch (Exception ex) {
                            Toast.makeText(getActivity(), "Please Enter the Valid Amount.", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (Utils.isNetworkAvailable(getActivity())) {
                            // A new task instance is created for each click because an AsyncTask
                            // can be executed only once.
                            new rechargeRequest().execute(APIConstant.API_CHARGES);
                        } else {
                            Utils.showDialog(getActivity(), Utils.internetErrorTitle, Utils.internetErrorMessage);
                        }
                    }
                }
            }
        });

        //init amount textbox
        etAmount = (EditText) rootView.findViewById(R.id.etAmount);
        etAmount.setTypeface(Utils.font);
        etAmount.getLayoutParams().height = Utils.textBoxSize;

        //Keyboard not visible on opening the activity.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // The form is prefilled only when RechargeActivity reports a repeat and its type is the
        // telephone one, so a repeat of another recharge type leaves this form empty.
        if (RechargeActivity.type == APIConstant.TYPE_TELEPHONE_INT && RechargeActivity.isRepeat) {
            Init();
        }
        return rootView;
    }

    /**
     * Copies a previous recharge from RechargeActivity's static fields into the views and
     * selection fields. Setting the labels to real names makes the placeholder checks in the
     * recharge button pass, and the cursor is moved to the end of the amount.
     */
    private void Init() {
        etMobile.setText(RechargeActivity.mobile);
        etAmount.setText(RechargeActivity.amount);
        etAmount.setSelection(etAmount.getText().toString().length());
        circle_id = RechargeActivity.circle_id;
        provider_id = RechargeActivity.provider_id;
        provider_name = RechargeActivity.provider_name;
        circle_name = RechargeActivity.circle_name;
        txtOperator.setText(provider_name);
        txtCircle.setText(circle_name);
    }

    /**
     * Each balance is replaced only when its key is present and non-empty, so {"balance":""} keeps
     * the old Utils.balance. After that, both action bars are refreshed and the history values are
     * stored, whatever the status. A missing "status" key throws a JSONException and shows the
     * generic error dialog.
     */
    private void parseRechargeResponse(String responseString) {
        try {
            JSONObject responseObj = new JSONObject(responseString);
            if (responseObj.has("balance")) {
                Utils.balance = responseObj.getString("balance").equals("") ? Utils.balance : responseObj.getString("balance");
            }
            if (responseObj.has("online")) {
                Utils.onlineBalance = responseObj.getString("online").equals("") ? Utils.onlineBalance : responseObj.getString("online");
            }
            if (responseObj.has("offline")) {
                Utils.offlineBalance = responseObj.getString("offline").equals("") ? Utils.offlineBalance : responseObj.getString("offline");
            }

            MainActivity.setActionbarBalance(getActivity());
            RechargeActivity.setActionbarBalance(getActivity());

            Utils.setRechargeHistoryValue(responseObj);

            if (responseObj.getString("status").equals("success")) {

                if (responseObj.has("charge")) {
                    // An empty charge becomes "0" and an empty charge_type becomes "normal"; an
                    // absent key leaves the value from an earlier response.
                    charge = responseObj.getString("charge").equals("") ? "0" : responseObj.getString("charge");
                }

                if (responseObj.has("charge_type")) {
                    charge_type = responseObj.getString("charge_type").equals("") ? "normal" : responseObj.getString("charge_type");
                }

                // The provider and circle extras are taken from the label text, and the ids from
                // the fields set by the dialogs or by Init.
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
                startActivityForResult(intent, 100);

                // On success the server message is shown as a toast after the final screen is
                // launched; on failure it appears in a dialog, and nothing is shown if there is no
                // message.
                if (responseObj.has("message")) {
                    Toast.makeText(getActivity(), responseObj.getString("message"), Toast.LENGTH_SHORT).show();
                }

            } else {

                if (responseObj.has("message")) {
                    Utils.showDialog(getActivity(), "Response From the Server", responseObj.getString("message"));
                }
            }


        } catch (JSONException e) {
            e.printStackTrace();
            Utils.showDialog(getActivity(), Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
        }
    }

    //Operator Dialog
    private void showOperatorDialog(Context mContext, String title) {
        // A new dialog is built on every tap. It uses the same layout as the circle dialog but
        // with two columns, and swaps the title and grid for the failure text when the operator
        // list holds no items.
        operatorDialog = new Dialog(mContext, R.style.DialogSlideAnim);
        operatorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        operatorDialog.setContentView(R.layout.dialog_operator);
        operatorDialog.setCancelable(true);

        //set dialog operator dialog
        TextView txtNoItemFound = (TextView) operatorDialog.findViewById(R.id.txtNoItemFound);
        txtNoItemFound.setTypeface(Utils.font, Typeface.BOLD);
        txtNoItemFound.setVisibility(View.GONE);
        txtNoItemFound.setText("Fail to Load Operator Data from the Server");

        TextView txtTitle = (TextView) operatorDialog.findViewById(R.id.txtTitle);
        txtTitle.setTypeface(Utils.font, Typeface.BOLD);
        txtTitle.setText(title);

        GridView gridView = (GridView) operatorDialog.findViewById(R.id.gridView);
        gridView.setNumColumns(2);

        if (operatorTelephone.size() == 0) {
            txtTitle.setText("Response from the Server");
            gridView.setVisibility(View.INVISIBLE);
            txtNoItemFound.setVisibility(View.VISIBLE);
        } else {
            gridView.setVisibility(View.VISIBLE);
            txtNoItemFound.setVisibility(View.GONE);

            OperatorAdapter operatorAdapter = new OperatorAdapter(operatorTelephone);
            gridView.setAdapter(operatorAdapter);
        }

        operatorDialog.show();
    }

    /**
     * Adapts the operator list it was given (the shared static list) to the grid; the id of each
     * item is its position.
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
            return position;
        }

        @Override
        public View getView(int position, View convertView, final ViewGroup parent) {
            ViewHolder vh;
            // A recycled row reuses its ViewHolder from the tag, so findViewById runs only for
            // newly inflated rows.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.list_item_operator, parent, false);
                vh = new ViewHolder();
                vh.txtName = (TextView) convertView.findViewById(R.id.txtName);
                vh.imgOperator = (ImageView) convertView.findViewById(R.id.imgOperator);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            vh.txtName.setTypeface(Utils.font, Typeface.NORMAL);
            vh.txtName.setText(dataArrayList.get(position).provider_name);

            // The placeholder and error image is a colored rectangle holding the first two letters
            // of the upper-cased name, for example "Alpha" gives "AL".
            TextDrawable textDrawable = TextDrawable.builder().buildRect(dataArrayList.get(position).provider_name.toUpperCase()
                    .substring(0, 2), getActivity().getResources().getColor(R.color.colorPrimary));

            Picasso.with(getActivity())
                    .load(dataArrayList.get(position).logo.replace(" ", "%20"))
                    .error(textDrawable)
                    .placeholder(textDrawable)
                    .into(vh.imgOperator);
            // The logo is a square a seventh of the screen width: 1080 / 7 gives 154 px after
            // integer division.
            vh.imgOperator.getLayoutParams().width = Utils.screenWidth / 7;
            vh.imgOperator.getLayoutParams().height = Utils.screenWidth / 7;

            // A new listener is bound on every getView with the current position, so a recycled
            // row selects the item it now shows, not the one it was first made for.
            convertView.setOnClickListener(new OnItemClickListener(position));
            return convertView;
        }


        private class ViewHolder {
            private TextView txtName;
            private ImageView imgOperator;
        }


        private class OnItemClickListener implements View.OnClickListener {
            private int mPosition;

            OnItemClickListener(int position) {
                mPosition = position;
            }

            @Override
            public void onClick(View arg0) {
                txtOperator.setText(dataArrayList.get(mPosition).provider_name);
                provider_id = dataArrayList.get(mPosition).provider_id;
                logo = dataArrayList.get(mPosition).logo;
                operatorDialog.dismiss();
            }
        }
    }


    //Circle Dialog
    private void showCircleDialog(Context mContext, String title) {
        // Uses the operator dialog layout with a single column; a null or empty
        // RechargeActivity.circleItem.content shows the no-data text.
        circleDialog = new Dialog(mContext, R.style.DialogSlideAnim);
        circleDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        circleDialog.setContentView(R.layout.dialog_operator);
        circleDialog.setCancelable(true);

        //set dialog circle dialog
        TextView txtNoItemFound = (TextView) circleDialog.findViewById(R.id.txtNoItemFound);
        txtNoItemFound.setTypeface(Utils.font, Typeface.BOLD);
        txtNoItemFound.setVisibility(View.GONE);
        txtNoItemFound.setText("No Circle Data Found..!");

        TextView txtTitle = (TextView) circleDialog.findViewById(R.id.txtTitle);
        txtTitle.setTypeface(Utils.font, Typeface.BOLD);
        txtTitle.setText(title);

        GridView gridView = (GridView) circleDialog.findViewById(R.id.gridView);
        gridView.setNumColumns(1);

        // A null or empty content list shows the "no data" message in place of the grid.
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
     * Same pattern as OperatorAdapter but with a text-only row; each item's name is shown and its
     * code is kept as the circle id.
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
        public View getView(int position, View convertView, final ViewGroup parent) {
            ViewHolder vh;
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.list_item_state, parent, false);
                vh = new ViewHolder();
                vh.txtName = (TextView) convertView.findViewById(R.id.txtName);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            vh.txtName.setTypeface(Utils.font, Typeface.NORMAL);
            vh.txtName.setText(dataArrayList.get(position).name);
            convertView.setOnClickListener(new OnItemClickListener(position));
            return convertView;
        }


        private class ViewHolder {
            private TextView txtName;
        }


        private class OnItemClickListener implements View.OnClickListener {
            private int mPosition;

            OnItemClickListener(int position) {
                mPosition = position;
            }

            @Override
            public void onClick(View arg0) {
                // The visible name becomes the label text and the code is what is sent as
                // circle_id.
                txtCircle.setText(dataArrayList.get(mPosition).name);
                circle_id = dataArrayList.get(mPosition).code;
                circleDialog.dismiss();
            }
        }
    }


    //Recharge API AsycTask.
    private class rechargeRequest extends AsyncTask<String, Void, Boolean> {
        private String responseString;
        private Dialog progressDialog;
        private String mobileNo = etMobile.getText().toString();
        private String amount = etAmount.getText().toString();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A translucent dialog with a spinner blocks the screen while the request runs;
            // whether the user can cancel it comes from Utils.isDialogCancelable.
            progressDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.custom_progress_dialog);
            progressDialog.setCancelable(Utils.isDialogCancelable);
            try {
                // Setting a transparent background is wrapped so a missing window only logs and
                // the dialog still shows.
                progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            progressDialog.show();

            TextView txtPleaseWait = (TextView) progressDialog.findViewById(R.id.txtPleaseWait);
            txtPleaseWait.setTypeface(Utils.font, Typeface.BOLD);
            SmileyLoadingView mSmileyLoadingView = (SmileyLoadingView) progressDialog.findViewById(R.id.loading_view);
            // The loading view is sized to an eighth of the screen width, for example 135 px on
            // 1080.
            mSmileyLoadingView.getLayoutParams().width = Utils.screenWidth / 8;
            mSmileyLoadingView.getLayoutParams().height = Utils.screenWidth / 8;
            mSmileyLoadingView.start();
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            try {
                DefaultHttpClient httpclient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(strings[0]);
                // The form sends user_id, mobile_no, amount, provider_id, circle_id and type, all
                // as strings.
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
                // The request goes out through DataLoader.secureLoadData with the URL and the same
                // list of name-value pairs, and the body of its response is read as a string.
                HttpResponse httpResponse = dataLoader.secureLoadData(strings[0], nameValuePair);
                HttpEntity httpEntity = httpResponse.getEntity();

                // A response without an entity, or any exception during the call, returns false,
                // which onPostExecute reports as an internet error.
                if (httpEntity != null) {
                    responseString = EntityUtils.toString(httpResponse.getEntity());
                    return true;
                }
                else{
                    return false;
                }

            } catch (Exception ex) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // The dialog is dismissed before the isAdded check so it never stays on screen after
            // the fragment is detached.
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

        // Only the contact-picker result is handled here; other request codes just go to super.
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case (PICK_CONTACT):

                if (resultCode == Activity.RESULT_OK) {

                    Uri contactData = data.getData();
                    // The first row of the picked contact gives its _ID and its HAS_PHONE_NUMBER
                    // flag; "1" means at least one number exists.
                    Cursor c = getActivity().managedQuery(contactData, null, null, null, null);
                    if (c.moveToFirst()) {
                        String id = c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts._ID));

                        String hasPhone = c.getString(c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));

                        if (hasPhone.equalsIgnoreCase("1")) {

                            // Phone rows are looked up by contact id and only the first returned
                            // number is used, so a contact with several numbers yields just one of
                            // them.
                            Cursor phones = getActivity().getContentResolver().query(
                                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);
                            phones.moveToFirst();
                            String cNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            phones.close();

                            // Spaces, parentheses and dashes are removed, while a leading "+"
                            // stays. For example, "+1 (555) 123-4567" becomes "+15551234567",
                            // which has 12 characters, so the last 10, "5551234567", are kept.
                            cNumber = cNumber.replace(" ", "");
                            cNumber = cNumber.replace("(", "");
                            cNumber = cNumber.replace(")", "");
                            cNumber = cNumber.replace("-", "");
                            System.out.println("number is:" + cNumber);

                            // Keep only the last 10 digits
                            if (cNumber.length() > 10) {
                                String strMobileNo = cNumber.substring(cNumber.length() - 10, cNumber.length());
                                etMobile.setText(strMobileNo);
                                // This sets the cursor in the amount field, not the mobile field,
                                // placing it at the end of any amount already typed.
                                etAmount.setSelection(etAmount.getText().length());
                            } else {
                                etMobile.setText(cNumber);
                                etAmount.setSelection(etAmount.getText().length());
                            }
                        } else {
                            Toast.makeText(getActivity(), "Phone number not found.", Toast.LENGTH_LONG).show();
                        }

                    }

                }

                break;
        }
    }
}
