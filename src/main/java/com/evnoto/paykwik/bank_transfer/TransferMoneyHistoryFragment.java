/*
 * Shows the user's money transfer history in a grid that is loaded from the server when the view
 * is created and again on each pull-to-refresh. The getHistory task shows a progress dialog, posts
 * the user id through DataLoader and passes the raw response body to parseJSONResponse on the UI
 * thread. parseJSONResponse parses the body with Gson into the static transferHistoryItem, builds
 * a HistoryAdapter over its content list, shows or hides the empty-state layout, and copies any
 * non-empty balances into Utils before refreshing the action bar balances. HistoryAdapter builds
 * each row's HTML header and status message from the transfer type and status. Parsing uses views
 * that onCreateView looks up, so a load must only start after the view exists.
 */
package com.evnoto.paykwik.bank_transfer;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.evnoto.paykwik.APIConstant;
import com.evnoto.paykwik.MainActivity;
import com.evnoto.paykwik.R;
import com.evnoto.paykwik.Utils;
import com.evnoto.paykwik.https.DataLoader;
import com.evnoto.paykwik.progress.SmileyLoadingView;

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

/**
 * Takes no arguments; each request identifies the user only through Utils.userId.
 */
public class TransferMoneyHistoryFragment extends Fragment {

    /**
     * Assigned in onCreateView and given a new adapter by setAdapter on every successful load.
     */
    private GridView gridView;
    /**
     * Empty-state layout. It starts hidden and is shown for an empty list, a response whose status
     * is not exactly success, or a parse failure.
     */
    private LinearLayout linearLayoutNoDataFound;

    /**
     * Static, so it outlives this fragment and all instances share the last parsed response. Each
     * parse overwrites it, even when the response is rejected, and it becomes null if Gson is
     * given an empty body.
     */
    public static TransferHistoryItem transferHistoryItem = new TransferHistoryItem();

    /**
     * Inflates and configures the screen, then starts the first load. Without a network it shows
     * the error dialog, and the grid stays empty with the empty-state layout hidden.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        View rootView = inflater.inflate(R.layout.fragment_transfer_history, container, false);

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

        LinearLayout linearLayout = (LinearLayout) rootView.findViewById(R.id.adView);
        Utils.ShowAds(linearLayout, getActivity(),0);

        linearLayoutNoDataFound = (LinearLayout) rootView.findViewById(R.id.linearLayoutNoDataFound);
        linearLayoutNoDataFound.setVisibility(View.GONE);

        gridView = (GridView) rootView.findViewById(R.id.gridView);

        ImageView imageViewNoDataFound = (ImageView) rootView.findViewById(R.id.imageViewNoDataFound);
        // Sizes the empty-state icon as a square a quarter of the screen width, so a width of 1080
        // gives 270 by 270.
        imageViewNoDataFound.getLayoutParams().height = Utils.screenWidth / 4;
        imageViewNoDataFound.getLayoutParams().width = Utils.screenWidth / 4;

        TextView txtNoItemFound = (TextView) rootView.findViewById(R.id.txtNoItemFound);
        txtNoItemFound.setTypeface(Utils.font, Typeface.BOLD);

        // Keeps the soft keyboard hidden when this screen is shown.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        final SwipeRefreshLayout swipe_refresh_layout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        // The swipe spinner is never left running, because the progress dialog of getHistory
        // serves as the loading indicator.
        swipe_refresh_layout.setRefreshing(false);
        swipe_refresh_layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipe_refresh_layout.setRefreshing(false);
                // Every pull starts a new getHistory without checking for one already running, so
                // whichever request finishes last decides what the grid shows.
                if (Utils.isNetworkAvailable(getActivity())) {

                    new getHistory().execute(APIConstant.API_GET_TRANSFER_HISTORY);

                } else {
                    Utils.showDialog(getActivity(), Utils.internetErrorTitle, Utils.internetErrorMessage);
                }
            }
        });

        if (Utils.isNetworkAvailable(getActivity())) {

            new getHistory().execute(APIConstant.API_GET_TRANSFER_HISTORY);

        } else {
            Utils.showDialog(getActivity(), Utils.internetErrorTitle, Utils.internetErrorMessage);
        }


        return rootView;
    }

    /**
     * Builds a new adapter each time instead of updating the old one. The adapter keeps a
     * reference to the content list of the current static item.
     */
    private void setAdapter() {
        HistoryAdapter historyAdapter = new HistoryAdapter(transferHistoryItem.content);
        gridView.setAdapter(historyAdapter);
    }


    /**
     * Runs on the UI thread from onPostExecute. The status must equal "success" exactly, with the
     * same case. A missing status throws inside the condition and falls into the catch, which
     * shows the empty-state layout and the error dialog.
     */
    private void parseJSONResponse(String jsonResp) {
        try {

            Gson gson = new Gson();
            transferHistoryItem = gson.fromJson(jsonResp, TransferHistoryItem.class);

            if (transferHistoryItem != null && transferHistoryItem.content != null
                    && transferHistoryItem.status.equals("success")) {

                // An empty list still gets an adapter with zero rows, so rows from an earlier load
                // are cleared before the empty-state layout appears.
                setAdapter();

                if (transferHistoryItem.content.size() == 0) {

                    linearLayoutNoDataFound.setVisibility(View.VISIBLE);

                } else {

                    linearLayoutNoDataFound.setVisibility(View.GONE);

                }

                // An empty string keeps the cached value. For example, a balance of "" with
                // Utils.balance "250" leaves "250". A null balance throws into the catch after the
                // grid has already been filled.
                Utils.balance = transferHistoryItem.balance.equals("") ? Utils.balance : transferHistoryItem.balance;

                Utils.onlineBalance = transferHistoryItem.online.equals("") ? Utils.onlineBalance : transferHistoryItem.online;

                Utils.offlineBalance = transferHistoryItem.offline.equals("") ? Utils.offlineBalance : transferHistoryItem.offline;

                // Both action bars get the fragment's activity, so the balance shown matches the
                // values just cached.
                MainActivity.setActionbarBalance(getActivity());

                TransferMoneyActivity.setActionbarBalance(getActivity());

            } else {

                linearLayoutNoDataFound.setVisibility(View.VISIBLE);

            }

        } catch (Exception e) {

            // Reached by any failure, including malformed JSON, so the user sees the empty state
            // and an error dialog.
            linearLayoutNoDataFound.setVisibility(View.VISIBLE);

            e.printStackTrace();
            Utils.showDialog(getActivity(), Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);


        }
    }

    /**
     * Caches a row's views so they are looked up once per inflated row. It is stored as the row's
     * tag so recycled rows can reuse it.
     */
    private class ViewHolder {

        private LinearLayout linearLayout;

        private TextView txtService;

        private TextView txtAmount;

        private TextView txtDate;

        private TextView txtTransactionId;

        private TextView txtHeader;

        private TextView txtMessage;

    }

    /**
     * Wraps the parsed list without copying it, and uses each position as its item id.
     */
    private class HistoryAdapter extends BaseAdapter {

        private ArrayList<TransferHistoryItem.Content> dataArrayList;

        HistoryAdapter(ArrayList<TransferHistoryItem.Content> dataArrayList) {
            this.dataArrayList = dataArrayList;
        }

        @Override
        public int getCount() {
            // The list is non-null here because setAdapter is reached only after parseJSONResponse
            // has checked the content.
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
         * Inflates a row only when there is no recycled view, and sets typefaces only at
         * inflation. It then rewrites every text on each call so a recycled row shows no stale
         * data.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {


            ViewHolder viewHolder;

            if (convertView == null) {

                convertView = getActivity().getLayoutInflater().inflate(R.layout.list_item_withdraw_history, parent, false);

                viewHolder = new ViewHolder();

                viewHolder.linearLayout = (LinearLayout) convertView.findViewById(R.id.linearLayout);


                viewHolder.txtTransactionId = (TextView) convertView.findViewById(R.id.txtTransactionId);
                viewHolder.txtTransactionId.setTypeface(Utils.font);

                viewHolder.txtHeader = (TextView) convertView.findViewById(R.id.txtHeader);
                viewHolder.txtHeader.setTypeface(Utils.font);

                viewHolder.txtMessage = (TextView) convertView.findViewById(R.id.txtMessage);
                viewHolder.txtMessage.setTypeface(Utils.font, Typeface.BOLD);

                viewHolder.txtAmount = (TextView) convertView.findViewById(R.id.txtAmount);
                viewHolder.txtAmount.setTypeface(Utils.font, Typeface.BOLD);

                viewHolder.txtDate = (TextView) convertView.findViewById(R.id.txtDate);
                viewHolder.txtDate.setTypeface(Utils.font, Typeface.BOLD);

                viewHolder.txtService = (TextView) convertView.findViewById(R.id.txtService);
                viewHolder.txtService.setTypeface(Utils.font, Typeface.BOLD);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }


            // This one variable is reused three times, holding the header, then the amount and
            // then the transaction id, and each value is set to its view before the next is built.
            String html = "";
            String message = "";

            // A type other than cash, paykwik or bank leaves html empty, so the header is blank.
            // Gravity is set only in these branches, so a recycled row keeps its earlier gravity.
            if (dataArrayList.get(position).type.equals("cash")) {

                html = "Amount: <b><font color='" + getResources().getColor(R.color.colorPrimary) + "'>" + dataArrayList.get(position).amount + "</font></b>" +
                        "<br>Remark: <b><font color='" + getResources().getColor(R.color.colorPrimary) + "'>" + dataArrayList.get(position).user_remark + "</font></b>";

                viewHolder.txtHeader.setGravity(Gravity.LEFT);

            } else if (dataArrayList.get(position).type.equals("paykwik")) {

                html = "Mobile Number: <b><font color='" + getResources().getColor(R.color.colorPrimary) + "'>" + dataArrayList.get(position).mobile_no + "</font></b>" +
                        "<br>Remark: <b><font color='" + getResources().getColor(R.color.colorPrimary) + "'>" + dataArrayList.get(position).user_remark + "</font></b>";

                viewHolder.txtHeader.setGravity(Gravity.LEFT);

            } else if (dataArrayList.get(position).type.equals("bank")) {

                html = "Name <b><font color='" + getResources().getColor(R.color.colorBlack) + "'>" + dataArrayList.get(position).name + "</font></b>" +
                        "<br>Bank <b><font color='" + getResources().getColor(R.color.colorBlack) + "'>" + dataArrayList.get(position).bank_name + "</font></b>" +
                        "<br>Account Type <b><font color='" + getResources().getColor(R.color.colorBlack) + "'>" + dataArrayList.get(position).account_type + "</font></b>" +
                        "<br>Account No <b><font color='" + getResources().getColor(R.color.colorBlack) + "'>" + dataArrayList.get(position).account_number + "</font></b>" +
                        "<br>IFSC <b><font color='" + getResources().getColor(R.color.colorBlack) + "'>" + dataArrayList.get(position).ifsc_code + "</font></b>" +
                        "<br>Amount <b><font color='" + getResources().getColor(R.color.colorBlack) + "'>" + dataArrayList.get(position).amount + "</font></b>" +
                        "<br>Remark <b><font color='" + getResources().getColor(R.color.colorBlack) + "'>" + dataArrayList.get(position).user_remark + "</font></b>";

                viewHolder.txtHeader.setGravity(Gravity.LEFT);
            }



            // The raw type is shown in upper case, so "bank" appears as "BANK", while the checks
            // above compare it case-sensitively.
            viewHolder.txtService.setText(dataArrayList.get(position).type.toUpperCase());

            // The status is lowercased and matched either exactly or by prefix, and the first
            // match wins in this order: fail, rejected, success, approved, inprogress, pending.
            // For example, "Failed" becomes "failed", starts with "fa" and shows Fail. Fail and
            // Rejected put a non-empty reason on a new line, while the other branches add
            // "(reason)" directly after the word with no space.
            if (dataArrayList.get(position).status.toLowerCase().equals("fail") || dataArrayList.get(position).status.toLowerCase().startsWith("fa")) {
                if (dataArrayList.get(position).reason != null && !dataArrayList.get(position).reason.equals(""))
                    message = "Your Request is <font color='#ce090c'> Fail</font><br>" +
                            "(" + dataArrayList.get(position).reason + ")";

                else

                    message = "Your Request is <font color='#ce090c'> Fail</font>";
            } else if (dataArrayList.get(position).status.toLowerCase().equals("rejected") || dataArrayList.get(position).status.toLowerCase().startsWith("reje")) {
                if (dataArrayList.get(position).reason != null && !dataArrayList.get(position).reason.equals(""))
                    message = "Your Request is <font color='#ce090c'> Rejected</font><br>" +
                            "(" + dataArrayList.get(position).reason + ")";

                else

                    message = "Your Request is <font color='#ce090c'> Rejected</font>";
            } else if (dataArrayList.get(position).status.toLowerCase().equals("success") || dataArrayList.get(position).status.toLowerCase().startsWith("suc")) {
                if (dataArrayList.get(position).reason != null && !dataArrayList.get(position).reason.equals(""))
                    message = "Your Request is <font color='#0b6b2b'> Successful</font>" +
                            "(" + dataArrayList.get(position).reason + ")";

                else

                    message = "Your Request is <font color='#0b6b2b'> Successful</font>";
            } else if (dataArrayList.get(position).status.toLowerCase().equals("approved") || dataArrayList.get(position).status.toLowerCase().startsWith("app")) {
                if (dataArrayList.get(position).reason != null && !dataArrayList.get(position).reason.equals(""))
                    message = "Your Request is <font color='#0b6b2b'> Approved</font>" +
                            "(" + dataArrayList.get(position).reason + ")";

                else

                    message = "Your Request is <font color='#0b6b2b'> Approved</font>";
            } else if (dataArrayList.get(position).status.toLowerCase().equals("inprogress") || dataArrayList.get(position).status.toLowerCase().startsWith("inpro")) {
                if (dataArrayList.get(position).reason != null && !dataArrayList.get(position).reason.equals(""))
                    message = "Your Request is in<font color='#2e6eff'> Progress</font>" +
                            "(" + dataArrayList.get(position).reason + ")";

                else

                    message = "Your Request is in<font color='#2e6eff'> Progress</font>";
            } else if (dataArrayList.get(position).status.toLowerCase().equals("pending") || dataArrayList.get(position).status.toLowerCase().startsWith("pen")) {
                if (dataArrayList.get(position).reason != null && !dataArrayList.get(position).reason.equals(""))
                    message = "Your Request is <font color='#ce9309'> Pending</font>" +
                            "(" + dataArrayList.get(position).reason + ")";

                else

                    message = "Your Request is <font color='#ce9309'> Pending</font>";
            } else {

                // Any other status is shown as pending
                if (dataArrayList.get(position).reason != null && !dataArrayList.get(position).reason.equals(""))
                    message = "Your Request is <font color='#ce9309'> Pending</font>" +
                            "(" + dataArrayList.get(position).reason + ")";

                else

                    message = "Your Request is <font color='#ce9309'> Pending</font>";
            }

            // An empty header string gives empty text, which clears a recycled row's header when
            // the type matched none of the branches.
            viewHolder.txtHeader.setText(Html.fromHtml(html));
            viewHolder.txtMessage.setText(Html.fromHtml(message));

            viewHolder.txtDate.setText(dataArrayList.get(position).date);

            // The amount is also shown with a "Rs." prefix for every type, apart from the header
            // details.
            html = "Rs. <font color='#000000'><b>" + dataArrayList.get(position).amount + "</b></font>";

            viewHolder.txtAmount.setText(Html.fromHtml(html));

            html = "Transaction ID <font color='#000000'><b>" + dataArrayList.get(position).transaction_id + "</b></font>";

            viewHolder.txtTransactionId.setText(Html.fromHtml(html));

            return convertView;
        }
    }


    /**
     * Runs one history request and returns true only when a response body was read. The body is
     * passed to the UI thread through responseString.
     */
    private class getHistory extends AsyncTask<String, Void, Boolean> {

        private Dialog progressDialog;
        private String responseString;

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            // A full-screen translucent dialog is used as the loading overlay. Whether the user
            // can dismiss it depends on Utils.isDialogCancelable, and dismissing it does not stop
            // the request.
            progressDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.custom_progress_dialog);
            progressDialog.setCancelable(Utils.isDialogCancelable);
            try {
                // A transparent window, so only the dialog's own layout is visible.
                progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            progressDialog.show();

            TextView textView = (TextView) progressDialog.findViewById(R.id.txtPleaseWait);
            textView.setTypeface(Utils.font, Typeface.BOLD);

            SmileyLoadingView mSmileyLoadingView = (SmileyLoadingView) progressDialog.findViewById(R.id.loading_view);
            // Sizes the loading animation as a square one eighth of the screen width, so a width
            // of 1080 gives 135.
            mSmileyLoadingView.getLayoutParams().width = Utils.screenWidth / 8;
            mSmileyLoadingView.getLayoutParams().height = Utils.screenWidth / 8;
            mSmileyLoadingView.start();

        }

        /**
         * Sends user_id as the only form field. The HTTP status code is never checked, so any
         * response with a body counts as success and parseJSONResponse decides whether it is
         * usable.
         */
        @Override
        protected Boolean doInBackground(String... params) {

            boolean flag = true;

            try {

                new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(params[0]);
                List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(1);

                nameValuePair.add(new BasicNameValuePair("user_id", Utils.userId));

                UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePair);

                entity.setContentType("application/x-www-form-urlencoded;charset=UTF-8");

                httpPost.setHeader("Accept", "application/json");
                httpPost.setEntity(entity);

                DataLoader dataLoader = new DataLoader();
                // The request is sent through DataLoader.secureLoadData with the URL and the same
                // form pairs.
                HttpResponse httpResponse = dataLoader.secureLoadData(params[0], nameValuePair);

                HttpEntity httpEntity = httpResponse.getEntity();

                // A response with no entity is reported as a failure, leaving responseString null.
                if (httpEntity != null) {

                    responseString = EntityUtils.toString(httpResponse.getEntity());

                } else {

                    flag = false;

                }

            } catch (Exception e) {

                // A failure to send the request or read the body is turned into false, and
                // onPostExecute shows a toast.
                flag = false;

            }

            return flag;

        }

        /**
         * Dismisses the dialog before the attachment check so the overlay closes even after the
         * user leaves. A failed load shows a toast and leaves the grid and the empty-state layout
         * unchanged.
         */
        @Override
        protected void onPostExecute(Boolean result) {

            super.onPostExecute(result);

            progressDialog.dismiss();
            // The user may have left the screen while the request ran.
            if (!isAdded()) {
                return;
            }

            if (result) {
                parseJSONResponse(responseString);
            } else {
                Toast.makeText(getActivity(), Utils.exceptionErrorMessage, Toast.LENGTH_SHORT).show();
            }
        }
    }

}
