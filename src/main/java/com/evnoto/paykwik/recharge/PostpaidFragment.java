/*
 * Collects a postpaid mobile number, amount, operator and circle, checks them, and posts them to
 * the charges endpoint on a background task; on a "success" status it opens FinalRechargeActivity
 * with those values and the returned charge. Operator and circle are picked from slide-in dialogs.
 * The operator dialog is backed by the static operatorPostpaid list and the circle dialog by
 * RechargeActivity.circleItem.content. A tap on a grid item writes the label text and the matching
 * id into this fragment's fields, which the request and the final intent later read. A contact
 * picker can fill the mobile field, and when RechargeActivity marks a repeated postpaid recharge,
 * Init prefills every field from RechargeActivity's static values.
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

public class PostpaidFragment extends Fragment {
    /**
     * Request code for the contact picker. onActivityResult handles only this code, so the result
     * of the final recharge screen, started with 100, is ignored here.
     */
    static final int PICK_CONTACT = 1;
    private EditText etMobile, etAmount;
    private TextView txtOperator, txtCircle;
    /**
     * Shared by every instance because it is static. This class only reads it, and when it is
     * empty the operator dialog shows a failure message instead of the grid.
     */
    public static ArrayList<Operator> operatorPostpaid = new ArrayList<>();
    /**
     * Static so the adapters' click listeners can dismiss them. Each show call replaces the
     * reference with a newly built dialog, so a listener always dismisses the latest one.
     */
    public static Dialog operatorDialog, circleDialog;
    /**
     * Ids and logo stay empty until a grid item is tapped or Init copies them. Validation checks
     * the label text, not these ids.
     */
    private String provider_id = "";
    private String logo = "";
    private String charge = "";
    private String charge_type = "";
    private String provider_name = "";
    private String circle_id = "";
    private String circle_name = "";
    /**
     * Sent both as the "type" form field and as the "type" extra to the final screen.
     */
    private String type = "POSTPAID";

    public PostpaidFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_postpaid, container, false);
        ImageView imageView = (ImageView)rootView.findViewById(R.id.imageView);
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
        // Whichever visibility the branch above chose, this line leaves the image hidden and
        // taking no layout space.
        imageView.setVisibility(View.GONE);
        LinearLayout adView = (LinearLayout) rootView.findViewById(R.id.adView);
        Utils.ShowAds(adView, getActivity(), 0);

        etMobile = (EditText) rootView.findViewById(R.id.etMobile);
        etMobile.setTypeface(Utils.font);
        // Field heights and the button width below come from shared Utils sizes, so every form row
        // has the same height.
        etMobile.getLayoutParams().height = Utils.textBoxSize;
        etMobile.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the initial press is examined. Moves and releases fall through to normal
                // EditText handling.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    try {
                        // A touch on the right-hand drawable opens the contact picker
                        if (event.getRawX() >= (etMobile.getRight() - etMobile.getCompoundDrawables()[2].getBounds().width())) {
                            Intent intent = new Intent(Intent.ACTION_PICK,ContactsContract.Contacts.CONTENT_URI);
                            startActivityForResult(intent, PICK_CONTACT);
                            // Returning true consumes the press, so the field does not also react
                            // to the tap that opened the picker.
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
                // A new dialog is built on every tap, so it always reflects the current contents
                // of operatorPostpaid.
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
        // The button takes half the screen width, for example 540 px on a 1080 px wide screen.
        btnRecharge.getLayoutParams().width = (Utils.screenWidth / 2);

        btnRecharge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Without KYC the user is sent to the upload screen and none of the form checks
                // below run.
                if (!Utils.kycStatus)
                {

                    Toast.makeText(getActivity(), "You have not upload your KYC. Please upload documents", Toast.LENGTH_SHORT).show();
                    Intent in = new Intent(getActivity(), UploadKYC.class);
                    startActivity(in);
                }
                else{

                // A selection is detected by the label no longer equalling the prompt text. Checks
                // run in this order: operator, circle, empty mobile, length, empty amount, number.
                // Only the first failing check is reported.
                if (txtOperator.getText().toString().equals("Select the Operator")) {
                    Toast.makeText(getActivity(), "Please Select the Operator", Toast.LENGTH_SHORT).show();
                } else if (txtCircle.getText().toString().equals("Select the Circle")) {
                    Toast.makeText(getActivity(), "Please Select the Circle", Toast.LENGTH_SHORT).show();
                } else if (etMobile.getText().toString().equals("")) {
                    Toast.makeText(getActivity(), "Please Enter the Mobile Number", Toast.LENGTH_SHORT).show();
                } else if (etMobile.getText().toString().length() != 10) {
                    Toast.makeText(getActivity(), "Please Enter the Valid Mobile Number", Toast.LENGTH_SHORT).show();
                } else if (etAmount.getText().toString().equals("")) {
                    Toast.makeText(getActivity(), "Please Enter the Amount", Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        // The parsed value is discarded; parsing only validates. "500" passes,
                        // while "12.5", "abc" or "3000000000", which is beyond int range, show the
                        // invalid-amount toast.
                        Integer.valueOf(etAmount.getText().toString());
                    } catch (Exception e) {
                        Toast.makeText(getActivity(), "Please Enter the Valid Amount.", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    if (Utils.isNetworkAvailable(getActivity())) {
                        // The task copies the mobile and amount text when it is constructed here,
                        // on the UI thread.
                        new rechargeRequest().execute(APIConstant.API_CHARGES);
                    } else {
                        Utils.showDialog(getActivity(), Utils.internetErrorTitle, Utils.internetErrorMessage);
                    }
                }}
            }
        });
        // Assigning etAmount after the button listener is set is fine, because the listener only
        // reads it on a click, after onCreateView has returned.
        etAmount = (EditText) rootView.findViewById(R.id.etAmount);
        etAmount.setTypeface(Utils.font);
        etAmount.getLayoutParams().height = Utils.textBoxSize;
        // Keeps the soft keyboard hidden when the screen opens, until the user taps a field.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // The prefill runs only when RechargeActivity is repeating a recharge of the postpaid
        // type. Otherwise the form starts empty.
        if (RechargeActivity.type == APIConstant.TYPE_POSTPAID_INT && RechargeActivity.isRepeat) {
            Init();
        }
        return rootView;
    }

    /**
     * Copies the repeated recharge's values into the views and id fields. Setting the labels to
     * the stored names makes the selection checks pass without opening the dialogs. logo is not
     * set here, so it keeps its current value.
     */
    private void Init() {
        etMobile.setText(RechargeActivity.mobile);
        etAmount.setText(RechargeActivity.amount);
        // Places the cursor after the prefilled amount.
        etAmount.setSelection(etAmount.getText().toString().length());
        circle_id = RechargeActivity.circle_id;
        provider_id = RechargeActivity.provider_id;
        provider_name = RechargeActivity.provider_name;
        circle_name = RechargeActivity.circle_name;
        txtOperator.setText(provider_name);
        txtCircle.setText(circle_name);
    }

    /**
     * Balances are updated before the status is examined, so a failed response can still refresh
     * them. An empty value keeps the previous one; for example, "balance":"" leaves Utils.balance
     * unchanged. A missing "status" key throws JSONException and shows the generic error dialog.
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
            // Both action bars are refreshed so the new balance shows in MainActivity and
            // RechargeActivity.
            MainActivity.setActionbarBalance(getActivity());
            RechargeActivity.setActionbarBalance(getActivity());

            Utils.setRechargeHistoryValue(responseObj);
            if (responseObj.getString("status").equals("success")) {

                if (responseObj.has("charge")) {
                    // An empty charge becomes "0". If the key is absent, charge keeps whatever an
                    // earlier response in this fragment stored, or "" initially.
                    charge = responseObj.getString("charge").equals("") ? "0" : responseObj.getString("charge");
                }

                if (responseObj.has("charge_type")) {
                    // An empty charge_type becomes "normal", with the same carry-over rule as
                    // charge when the key is absent.
                    charge_type = responseObj.getString("charge_type").equals("") ? "normal" : responseObj.getString("charge_type");
                }

                Intent in = new Intent(getActivity(), FinalRechargeActivity.class);
                // The extras read the views' current text, not the copies the task captured.
                in.putExtra("mobileNo", etMobile.getText().toString());
                in.putExtra("amount", etAmount.getText().toString());
                in.putExtra("type", type);
                in.putExtra("provider_id", provider_id);
                in.putExtra("circle_id", circle_id);
                in.putExtra("provider", txtOperator.getText().toString());
                in.putExtra("circle", txtCircle.getText().toString());
                in.putExtra("charge", charge);
                in.putExtra("charge_type", charge_type);
                in.putExtra("logo", logo);

                // Request code 100 has no case in onActivityResult. The server message toast is
                // shown after the launch.
                startActivityForResult(in, 100);
                if (responseObj.has("message")) {
                    Toast.makeText(getActivity(), responseObj.getString("message"), Toast.LENGTH_SHORT).show();
                }
            } else {
                if (responseObj.has("message")) {
                    // A non-success response with no "message" key shows nothing beyond the
                    // balance refresh.
                    Utils.showDialog(getActivity(), "Response From the Server", responseObj.getString("message"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Utils.showDialog(getActivity(), Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
        }
    }

    /**
     * Builds a two-column operator picker in a new dialog and stores it in the static field that
     * OperatorAdapter's click listener dismisses.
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
        // An empty list replaces the given title with a server-response title and shows the
        // failure text in place of the grid.
        if (operatorPostpaid.size() == 0) {
            txtTitle.setText("Response from the Server");
            gridView.setVisibility(View.INVISIBLE);
            txtNoItemFound.setVisibility(View.VISIBLE);
        } else {
            gridView.setVisibility(View.VISIBLE);
            txtNoItemFound.setVisibility(View.GONE);
            OperatorAdapter operatorAdapter = new OperatorAdapter(operatorPostpaid);
            gridView.setAdapter(operatorAdapter);
        }
        operatorDialog.show();
    }

    /**
     * Same layout as the operator picker, but with one column and data from
     * RechargeActivity.circleItem.content. Both a null and an empty list show the no-data text.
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
     * mobileNo and amount are initialised during construction on the UI thread, so doInBackground
     * does not touch the EditTexts. provider_id, circle_id and type are read from the fragment's
     * fields while the task runs.
     */
    private class rechargeRequest extends AsyncTask<String, Void, Boolean> {
        private Dialog progressDialog;
        private String mobileNo = etMobile.getText().toString();
        private String amount = etAmount.getText().toString();
        private String responseString;

        protected void onPreExecute() {
            super.onPreExecute();
            // A translucent, title-less dialog whose background is made transparent below, so only
            // the loader and its text show.
            progressDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.custom_progress_dialog);
            // Whether the user can dismiss the loader is decided by the shared Utils flag.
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
            // The loader is a square one eighth of the screen width, for example 135 px on a 1080
            // px wide screen.
            mSmileyLoadingView.getLayoutParams().width = Utils.screenWidth / 8;
            mSmileyLoadingView.getLayoutParams().height = Utils.screenWidth / 8;
            mSmileyLoadingView.start();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(params[0]);
                List<NameValuePair> nameValuePair = new ArrayList<>();
                // Form fields sent to the server: user_id, mobile_no, amount, provider_id,
                // circle_id and type.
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
                HttpResponse httpResponse = dataLoader.secureLoadData(params[0], nameValuePair);
                HttpEntity httpEntity = httpResponse.getEntity();
                if (httpEntity != null) {
                    responseString = EntityUtils.toString(httpResponse.getEntity());
                    return true;
                }
            } catch (Exception e) {
                return false;
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // The loader is dismissed before the isAdded check, so it closes even when the
            // fragment has gone.
            progressDialog.dismiss();
            // The user may have left the screen while the request ran.
            if (!isAdded()) {
                return;
            }
            if (result) {
                parseRechargeResponse(responseString);
            } else {
                // Every failure path of doInBackground ends in the same internet-error dialog,
                // whatever the cause.
                Utils.showDialog(getActivity(), Utils.internetErrorTitle, Utils.internetErrorMessage);
            }
        }
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        switch (reqCode) {
            case (PICK_CONTACT):
                if (resultCode == Activity.RESULT_OK) {
                    Uri contactData = data.getData();
                    Cursor cursor = getActivity().managedQuery(contactData, null, null, null, null);
                    // Only the first row of the picked contact is read.
                    if (cursor.moveToFirst()) {
                        String id = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
                        String hasPhone = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                        // The contacts provider reports HAS_PHONE_NUMBER as "1" for contacts with
                        // at least one number.
                        if (hasPhone.equalsIgnoreCase("1")) {
                            // Phone rows are matched by contact id. The first row is used, so for
                            // a contact with several numbers the number taken depends on the
                            // provider's row order.
                            Cursor phones = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);
                            phones.moveToFirst();
                            // "data1" is the column that holds the phone number in the phone data
                            // rows.
                            String cNumber = phones.getString(phones.getColumnIndex("data1"));
                            phones.close();
                            // Only spaces, parentheses and hyphens are removed; other characters
                            // such as a leading "+" remain.
                            cNumber = cNumber.replace(" ", "");
                            cNumber = cNumber.replace("(", "");
                            cNumber = cNumber.replace(")", "");
                            cNumber = cNumber.replace("-", "");
                            System.out.println("number is:" + cNumber);
                            // Longer numbers keep their last ten characters. For example,
                            // "+919876543210" (13 characters) becomes substring(3, 13) =
                            // "9876543210". Shorter numbers are kept as they are and are then
                            // rejected by the length check on submit.
                            if (cNumber.length() > 10) {
                                String strMobileNo = cNumber.substring((cNumber.length() - 10), cNumber.length());
                                etMobile.setText(strMobileNo);
                                // Moves the amount field's cursor to its end.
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

    /**
     * Lists circle names in a one-column grid. A tap copies the name to txtCircle and the code to
     * circle_id.
     */
    public class CircleAdapter extends BaseAdapter {
        private ArrayList<CircleItem.Content> dataArrayList;

        CircleAdapter(ArrayList<CircleItem.Content> dataArrayList) {
            this.dataArrayList = dataArrayList;
        }

        public int getCount() {
            return dataArrayList.size();
        }

        public Object getItem(int position) {
            return dataArrayList.get(position);
        }

        public long getItemId(int position) {
            // The position doubles as the item id.
            return position;

        }

        /**
         * Reuses rows through the ViewHolder tag. The click listener is attached on every bind, so
         * a recycled row always reports its current position.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View vi = convertView;
            ViewHolder viewHolder;
            if (convertView == null) {
                vi = getActivity().getLayoutInflater().inflate(R.layout.list_item_state, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.txtName = (TextView) vi.findViewById(R.id.txtName);
                vi.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) vi.getTag();
            }
            viewHolder.txtName.setTypeface(Utils.font, Typeface.NORMAL);
            viewHolder.txtName.setText(dataArrayList.get(position).name);
            vi.setOnClickListener(new OnItemClickListener(position));
            return vi;
        }

        private class OnItemClickListener implements View.OnClickListener {
            private int mPosition;

            OnItemClickListener(int position) {
                mPosition = position;
            }

            @Override
            public void onClick(View arg0) {
                txtCircle.setText(dataArrayList.get(mPosition).name);
                // circle_id receives the item's code, while the label shows its name. The request
                // sends the code.
                circle_id = dataArrayList.get(mPosition).code;
                circleDialog.dismiss();
            }
        }

        private class ViewHolder {
            private TextView txtName;
        }
    }

    /**
     * Shows operators in a two-column grid with a logo or initials tile. A tap copies name, id and
     * logo into the fragment.
     */
    public class OperatorAdapter extends BaseAdapter {
        private ArrayList<Operator> dataArrayList;

        OperatorAdapter(ArrayList<Operator> dataArrayList) {
            this.dataArrayList = dataArrayList;
        }

        public int getCount() {
            return dataArrayList.size();
        }

        public Object getItem(int position) {
            return dataArrayList.get(position);
        }

        public long getItemId(int position) {
            return position;

        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View vi = convertView;
            ViewHolder viewHolder;
            if (convertView == null) {
                vi = getActivity().getLayoutInflater().inflate(R.layout.list_item_operator, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.txtName = (TextView) vi.findViewById(R.id.txtName);
                viewHolder.imgOperator = (ImageView) vi.findViewById(R.id.imgOperator);
                vi.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) vi.getTag();
            }
            viewHolder.txtName.setTypeface(Utils.font, Typeface.NORMAL);
            viewHolder.txtName.setText(dataArrayList.get(position).provider_name);

            // The fallback tile uses the first two characters of the upper-cased name on the
            // primary colour; for example, "airtel" gives "AI". It shows while the logo loads and
            // if loading fails.
            TextDrawable textDrawable = TextDrawable.builder().buildRect(dataArrayList.get(position).provider_name.toUpperCase().substring(0, 2), getActivity().getResources().getColor(R.color.colorPrimary));
            // Spaces in the logo URL are encoded as %20 before Picasso loads it.
            Picasso.with(getActivity())
                    .load(dataArrayList.get(position).logo.replace(" ", "%20"))
                    .error(textDrawable)
                    .placeholder(textDrawable)
                    .into(viewHolder.imgOperator);

            // The logo is a square one seventh of the screen width, for example about 154 px on a
            // 1080 px wide screen.
            viewHolder.imgOperator.getLayoutParams().width = Utils.screenWidth / 7;
            viewHolder.imgOperator.getLayoutParams().height = Utils.screenWidth / 7;

            vi.setOnClickListener(new OnItemClickListener(position));
            return vi;
        }

        private class OnItemClickListener implements View.OnClickListener {
            private int mPosition;

            OnItemClickListener(int position) {
                mPosition = position;
            }

            @Override
            public void onClick(View arg0) {
                // Stores the name for the label and the id for the request. The logo is kept so
                // the final screen receives it as the "logo" extra.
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
}
