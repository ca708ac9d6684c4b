/*
 * Collects the details for an electricity bill payment: operator, circle, city, bill number and
 * amount. After checking them, it posts them to the charges endpoint on a background task, and on
 * a success status it opens FinalRechargeActivity with the entries and the returned charge. The
 * operator and circle come from slide-in dialogs whose grid adapters write provider_id, logo and
 * circle_id into fragment fields; the request task and the response parser later read those
 * fields. The bill number can also be filled from the system contact picker through
 * onActivityResult. When RechargeActivity marks a repeat electricity payment, its static values
 * prefill the form.
 */
package com.evnoto.paykwik.recharge;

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

public class ElectricBillFragment extends Fragment {

    /**
     * Each view field is assigned in onCreateView, before any listener can fire, because listeners
     * only run on user input after the view is built.
     */
    private EditText etMobile, etCity, etAmount;
    private TextView txtOperator, txtCircle;
    /**
     * These dialogs are static so the adapter row listeners can dismiss whichever dialog is
     * currently showing. Each show call replaces the previous instance.
     */
    public static Dialog operatorDialog, circleDialog;
    /**
     * Request code for the contact picker. onActivityResult switches on it to tell that result
     * apart from the FinalRechargeActivity result (request code 100).
     */
    static final int PICK_CONTACT = 1;
    /**
     * Selection state shared across the fragment: the adapter listeners set provider_id, logo and
     * circle_id; Init sets them from RechargeActivity; rechargeRequest and parseRechargeResponse
     * read them. charge and charge_type keep their last values between responses. type is sent
     * unchanged both as a form field and as an intent extra.
     */
    private String provider_id = "", logo = "", charge = "", charge_type = "", provider_name = "", circle_id = "", circle_name = "", city = "", type = "ELECTRICITY";
    /**
     * Backing list for the operator grid. This class only reads it; an empty list makes the
     * operator dialog show its failure text instead of a grid.
     */
    public static ArrayList<Operator> operatorElectricBill = new ArrayList<Operator>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_electric_bill, container, false);

        ImageView imageView = (ImageView) rootView.findViewById(R.id.imageView);
        if (Utils.isAdsClickable)
            imageView.setVisibility(View.INVISIBLE);
        else
            imageView.setVisibility(View.VISIBLE);

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // This runs after the ad-click check, so the image is hidden whichever visibility was
        // chosen just above, and its empty click handler never receives taps.
        imageView.setVisibility(View.GONE);
        Utils.ShowAds((LinearLayout) rootView.findViewById(R.id.adView), getActivity(), 0);


        etMobile = (EditText) rootView.findViewById(R.id.etMobile);
        etMobile.setTypeface(Utils.font);
        etMobile.getLayoutParams().height = Utils.textBoxSize;
        // Taps on the text area fall through to normal editing. Only a touch that starts over the
        // right-hand compound drawable is consumed.
        etMobile.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    try {
                        // A touch on the right-hand drawable opens the contact picker
                        if (event.getRawX() >= (etMobile.getRight() - (etMobile.getCompoundDrawables()[2].getBounds().width()))) {
                            Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                            // The picked contact comes back through onActivityResult under
                            // PICK_CONTACT, where its number is cleaned and written into etMobile.
                            startActivityForResult(intent, PICK_CONTACT);
                            return true;
                        }
                    } catch (NullPointerException ex) {
                        Log.e("On Touch", ex.toString());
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
        btnRecharge.getLayoutParams().width = Utils.screenWidth / 2;
        btnRecharge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in a fixed order and stop at the first failure: KYC status, operator,
                // circle, city, bill number, then amount. Without KYC the user is sent to
                // UploadKYC and nothing else is checked.
                if (!Utils.kycStatus) {
                    Toast.makeText(getActivity(), "You have not upload your KYC. Please upload documents", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(getActivity(), UploadKYC.class);
                    startActivity(intent);
                } else if (txtOperator.getText().toString().equals("Select the Operator")) {
                    Toast.makeText(getActivity(), "Please Select the Operator", Toast.LENGTH_SHORT).show();
                } else if (txtCircle.getText().toString().equals("Select the Circle")) {
                    Toast.makeText(getActivity(), "Please Select the Circle", Toast.LENGTH_SHORT).show();
                } else if (etCity.getText().toString().equals("")) {
                    Toast.makeText(getActivity(), "Please Enter the City Name", Toast.LENGTH_SHORT).show();
                } else if (etMobile.getText().toString().equals("")) {
                    Toast.makeText(getActivity(), "Please Enter the Bill Number", Toast.LENGTH_SHORT).show();
                } else if (etAmount.getText().toString().equals("")) {
                    Toast.makeText(getActivity(), "Please Enter the Amount", Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        // The parse exists only to validate the amount; the number itself is
                        // discarded and the raw text is sent. Text such as "12.5", "abc" or
                        // "3000000000" (outside the int range) throws, shows the toast and returns
                        // before any request.
                        int intAmount = Integer.valueOf(etAmount.getText().toString());
                    } catch (Exception ex) {
                        Toast.makeText(getActivity(), "Please Enter the Valid Amount.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (Utils.isNetworkAvailable(getActivity())) {
                        // The request runs only when a network is reported; otherwise the shared
                        // internet error dialog is shown and no task starts.
                        new rechargeRequest().execute(APIConstant.API_CHARGES);
                    } else {
                        Utils.showDialog(getActivity(), Utils.internetErrorTitle, Utils.internetErrorMessage);
                    }
                }
            }
        });
        // These fields are assigned after the button listener is created. That works because the
        // listener reads them only on a click, which happens after onCreateView returns.
        etAmount = (EditText) rootView.findViewById(R.id.etAmount);
        etAmount.setTypeface(Utils.font);
        etAmount.getLayoutParams().height = Utils.textBoxSize;
        etCity = (EditText) rootView.findViewById(R.id.etCity);
        etCity.setTypeface(Utils.font);
        etCity.getLayoutParams().height = Utils.textBoxSize;

        // Keeps the soft keyboard hidden when the screen opens, so it does not appear until a
        // field is tapped.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Prefill happens only when RechargeActivity reports both the electricity type and a
        // repeat. Otherwise the form keeps its layout defaults.
        if (RechargeActivity.type == APIConstant.TYPE_ELECTRICITY_INT && RechargeActivity.isRepeat) {
            Init();
        }
        return rootView;
    }

    /**
     * Copies the repeat values from RechargeActivity's static fields into both the views and the
     * fragment fields. The ids have to be restored too, because the request sends provider_id and
     * circle_id, not the label text.
     */
    private void Init() {
        etMobile.setText(RechargeActivity.mobile);
        etAmount.setText(RechargeActivity.amount);
        // Places the cursor after the prefilled amount rather than at its start.
        etAmount.setSelection(etAmount.getText().toString().length());
        circle_id = RechargeActivity.circle_id;
        provider_id = RechargeActivity.provider_id;
        provider_name = RechargeActivity.provider_name;
        circle_name = RechargeActivity.circle_name;
        city = RechargeActivity.city;
        txtOperator.setText(provider_name);
        txtCircle.setText(circle_name);
        etCity.setText(city);
    }

    /**
     * Posts the form to the URL given as the first execute argument and passes the raw body to
     * parseRechargeResponse on the main thread. Any failure or a missing response body yields
     * false, which shows the internet error dialog.
     */
    private class rechargeRequest extends AsyncTask<String, Void, Boolean> {
        private Dialog progressDialog;
        private String responseString;
        /**
         * These initializers run when the task is constructed on the main thread, so the request
         * sends the text as it was at the moment of the click, even if the user edits the fields
         * while it runs.
         */
        private String mobileNo = etMobile.getText().toString();
        private String amount = etAmount.getText().toString();
        private String city = etCity.getText().toString();


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A translucent, title-less dialog with a looping smiley animation blocks the screen
            // until onPostExecute dismisses it. Whether it can be cancelled follows
            // Utils.isDialogCancelable.
            progressDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.custom_progress_dialog);
            progressDialog.setCancelable(Utils.isDialogCancelable);
            try {
                progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            progressDialog.show();
            TextView txtPleaseWait = (TextView) progressDialog.findViewById(R.id.txtPleaseWait);
            txtPleaseWait.setTypeface(Utils.font, Typeface.BOLD);
            SmileyLoadingView mSmileyLoadingView = (SmileyLoadingView) progressDialog.findViewById(R.id.loading_view);
            // The animation is sized to one eighth of the screen width in both directions; for
            // example, a 1080 px wide screen gives a 135 px square.
            mSmileyLoadingView.getLayoutParams().width = Utils.screenWidth / 8;
            mSmileyLoadingView.getLayoutParams().height = Utils.screenWidth / 8;
            mSmileyLoadingView.start();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            boolean isDataLoaded;
            try {
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(params[0]);
                // The form pairs are handed to DataLoader.secureLoadData together with the URL.
                // Its response, not httpPost, is the one that gets read.
                List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
                nameValuePair.add(new BasicNameValuePair("user_id", Utils.userId));
                nameValuePair.add(new BasicNameValuePair("mobile_no", mobileNo));
                nameValuePair.add(new BasicNameValuePair("amount", amount));
                nameValuePair.add(new BasicNameValuePair("provider_id", provider_id));
                nameValuePair.add(new BasicNameValuePair("circle_id", circle_id));
                nameValuePair.add(new BasicNameValuePair("city", city));
                nameValuePair.add(new BasicNameValuePair("type", type));
                UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePair);
                entity.setContentType("application/x-www-form-urlencoded;charset=UTF-8");
                httpPost.setHeader("Accept", "application/json");
                httpPost.setEntity(entity);
                DataLoader dataLoader = new DataLoader();
                HttpResponse httpResponse = dataLoader.secureLoadData(params[0], nameValuePair);
                HttpEntity httpEntity = httpResponse.getEntity();
                // A response with no entity counts as a failure in the same way as any exception
                // thrown during the request.
                if (httpEntity != null) {
                    responseString = EntityUtils.toString(httpResponse.getEntity());
                    isDataLoaded = true;
                } else {
                    isDataLoaded = false;
                }
            } catch (Exception ex) {
                isDataLoaded = false;
            }
            return isDataLoaded;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // The dialog is dismissed before the isAdded check so it does not stay on screen when
            // the fragment has already been detached.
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

    /**
     * Balances, history and the action bars are refreshed before the status is checked, so a
     * failed payment still updates them. A body that is not JSON, or one without "status", throws
     * JSONException and shows the generic exception dialog.
     */
    private void parseRechargeResponse(String responseString) {
        try {
            JSONObject responseObj = new JSONObject(responseString);


            if (responseObj.has("balance")) {
                // An empty balance string keeps the previous value instead of blanking it; a
                // missing key leaves it untouched. The online and offline balances below follow
                // the same rule.
                Utils.balance = responseObj.getString("balance").equals("") ? Utils.balance : responseObj.getString("balance");
            }
            if (responseObj.has("online")) {
                Utils.onlineBalance = responseObj.getString("online").equals("") ? Utils.onlineBalance : responseObj.getString("online");
            }
            if (responseObj.has("offline")) {
                Utils.offlineBalance = responseObj.getString("offline").equals("") ? Utils.offlineBalance : responseObj.getString("offline");
            }
            // Both activities redraw their action bar balance from the Utils values updated just
            // above.
            MainActivity.setActionbarBalance(getActivity());
            RechargeActivity.setActionbarBalance(getActivity());
            Utils.setRechargeHistoryValue(responseObj);

            // Any status other than "success" shows the server message in a dialog if one is
            // present, and stays silent if it is not.
            if (responseObj.getString("status").equals("success")) {
                if (responseObj.has("charge")) {
                    // An empty charge becomes "0" and an empty charge_type becomes "normal". If a
                    // key is missing, the field keeps whatever an earlier response set.
                    charge = responseObj.getString("charge").equals("") ? "0" : responseObj.getString("charge");
                }
                if (responseObj.has("charge_type")) {
                    charge_type = responseObj.getString("charge_type").equals("") ? "normal" : responseObj.getString("charge_type");
                }
                Intent intent = new Intent(getActivity(), FinalRechargeActivity.class);
                // The extras are read from the views at parse time, not from the values the task
                // sent, so edits made during the request are carried forward.
                intent.putExtra("mobileNo", etMobile.getText().toString());
                intent.putExtra("amount", etAmount.getText().toString());
                intent.putExtra("city", etCity.getText().toString());
                intent.putExtra("type", type);
                intent.putExtra("provider_id", provider_id);
                intent.putExtra("circle_id", circle_id);
                intent.putExtra("provider", txtOperator.getText().toString());
                intent.putExtra("circle", txtCircle.getText().toString());
                intent.putExtra("charge", charge);
                intent.putExtra("charge_type", charge_type);
                intent.putExtra("logo", logo);
                // Started with request code 100. onActivityResult only handles PICK_CONTACT, so
                // this result goes to the superclass alone.
                startActivityForResult(intent, 100);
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

    /**
     * Builds a two-column operator picker each time it is called, replacing the static
     * operatorDialog. An empty operatorElectricBill swaps the grid for the failure text and
     * retitles the dialog.
     */
    private void showOperatorDialog(Context mContext, String title) {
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
        if (operatorElectricBill.size() == 0) {
            txtTitle.setText("Response from the Server");
            // INVISIBLE rather than GONE keeps the grid's space in the layout while the message is
            // shown.
            gridView.setVisibility(View.INVISIBLE);
            txtNoItemFound.setVisibility(View.VISIBLE);
        } else {
            gridView.setVisibility(View.VISIBLE);
            txtNoItemFound.setVisibility(View.GONE);
            OperatorAdapter operatorAdapter = new OperatorAdapter(operatorElectricBill);
            gridView.setAdapter(operatorAdapter);
        }
        operatorDialog.show();
    }

    /**
     * Builds a single-column circle picker from RechargeActivity.circleItem.content. A null or
     * empty list shows the no-data text instead of the grid.
     */
    private void showCircleDialog(Context mContext, String title) {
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
        // The null check must come first; otherwise size() would be called on a null list.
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
     * Grid adapter over a list of Operator entries. Each row shows the name and a logo, and a tap
     * writes that operator into the fragment's selection fields.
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
            // The row position doubles as the id, because the list items carry no numeric id used
            // here.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            ViewHolder viewHolder;
            // Standard holder reuse: a row view is inflated and its children are looked up once,
            // and recycled views get their holder back from the tag.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.list_item_operator, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.txtName = (TextView) convertView.findViewById(R.id.txtName);
                viewHolder.imgOperator = (ImageView) convertView.findViewById(R.id.imgOperator);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            viewHolder.txtName.setTypeface(Utils.font, Typeface.NORMAL);
            viewHolder.txtName.setText(dataArrayList.get(position).provider_name);
            // The fallback tile shows the first two characters of the upper-cased name on the
            // primary colour; for example, "state board" gives "ST". Names must have at least two
            // characters for substring to succeed.
            TextDrawable textDrawable = TextDrawable.builder().buildRect(dataArrayList.get(position).provider_name.toUpperCase().substring(0, 2), getActivity().getResources().getColor(R.color.colorPrimary));
            // Spaces in the logo path are encoded as %20 before loading. The text tile appears
            // while the image loads and stays if loading fails.
            Picasso.with(getActivity()).load(dataArrayList.get(position).logo.replace(" ", "%20")).error(textDrawable).placeholder(textDrawable).into(viewHolder.imgOperator);
            // The logo is sized to a square of one seventh of the screen width; for example, 1080
            // px gives about 154 px.
            viewHolder.imgOperator.getLayoutParams().width = Utils.screenWidth / 7;
            viewHolder.imgOperator.getLayoutParams().height = Utils.screenWidth / 7;

            // A new listener is attached on every bind, because a recycled row view may now stand
            // for a different position.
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
                // The label, id and logo are all taken from the same entry, so the text shown and
                // the provider_id sent always match.
                txtOperator.setText(dataArrayList.get(mPosition).provider_name);
                provider_id = dataArrayList.get(mPosition).provider_id;
                logo = dataArrayList.get(mPosition).logo;
                // Dismisses the static dialog that showOperatorDialog last created.
                operatorDialog.dismiss();
            }
        }

        private class ViewHolder {
            private TextView txtName;
            private ImageView imgOperator;
        }

    }

    /**
     * Single-column adapter over the circle entries. A tap shows the entry's name in txtCircle and
     * stores its code as circle_id.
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
        public View getView(final int position, View convertView, ViewGroup parent) {

            ViewHolder viewHolder;
            if (convertView == null) {
                // Uses the same holder reuse as OperatorAdapter but with a text-only row layout.
                convertView = getActivity().getLayoutInflater().inflate(R.layout.list_item_state, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.txtName = (TextView) convertView.findViewById(R.id.txtName);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            viewHolder.txtName.setTypeface(Utils.font, Typeface.NORMAL);
            viewHolder.txtName.setText(dataArrayList.get(position).name);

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
                txtCircle.setText(dataArrayList.get(mPosition).name);
                // The server receives the code, not the displayed name; the name is used only for
                // display and the intent extra.
                circle_id = dataArrayList.get(mPosition).code;
                circleDialog.dismiss();
            }
        }

        private class ViewHolder {
            private TextView txtName;
        }
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        switch (reqCode) {
            case (PICK_CONTACT):
                // A cancelled pick returns a different result code and leaves etMobile unchanged.
                if (resultCode == getActivity().RESULT_OK) {
                    Uri contactData = data.getData();
                    Cursor c = getActivity().managedQuery(contactData, null, null, null, null);
                    // Only the first row of the picked contact is used. The contact's _ID then
                    // selects its phone rows.
                    if (c.moveToFirst()) {
                        String id = c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts._ID));

                        String hasPhone = c.getString(c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));

                        // HAS_PHONE_NUMBER is "1" when the contact has at least one number; any
                        // other value shows the not-found toast.
                        if (hasPhone.equalsIgnoreCase("1")) {
                            Cursor phones = getActivity().getContentResolver().query(
                                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);
                            // Only the first phone row is read, so a contact with several numbers
                            // always yields the first one returned.
                            phones.moveToFirst();
                            String cNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            phones.close();
                            // Spaces, brackets and dashes are stripped, but other characters such
                            // as "+" remain. For example, "+1 (555) 012-3456" becomes
                            // "+15550123456", which is 12 characters long.
                            cNumber = cNumber.replace(" ", "");
                            cNumber = cNumber.replace("(", "");
                            cNumber = cNumber.replace(")", "");
                            cNumber = cNumber.replace("-", "");
                            System.out.println("number is:" + cNumber);
                            // Numbers longer than 10 characters keep only their last 10, which
                            // drops a country prefix; the example above becomes "5550123456".
                            // Shorter numbers are used as they are.
                            if (cNumber.length() > 10) {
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
}
