/*
 * Shows the current user's wallet transfer history in a grid. When the view is created, and on
 * each swipe-to-refresh, it POSTs the user id to the history endpoint while a progress dialog is
 * showing. It uses one Volley queue, created lazily and stopped in onDestroy. The reply is parsed
 * with Gson into walletTransferItem, whose content list feeds a new HistoryAdapter. The reply also
 * updates the shared balances in Utils and both action bars. Network callbacks return early once
 * the fragment is no longer added, so parsing never touches a detached screen.
 */
package com.evnoto.paykwik.wallet_transfer;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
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

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.evnoto.paykwik.APIConstant;
import com.evnoto.paykwik.MainActivity;
import com.evnoto.paykwik.R;
import com.evnoto.paykwik.Utils;
import com.evnoto.paykwik.progress.SmileyLoadingView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class WalletTransferHistoryFragment extends Fragment {

    /**
     * Replaced as a whole by each successful Gson parse. It starts as an empty instance so the
     * field is never null before the first reply.
     */
    private WalletTransferItem walletTransferItem = new WalletTransferItem();
    private LinearLayout linearLayoutNoDataFound;
    private GridView gridView;
    /** One queue for the screen's requests, stopped when the screen goes. */
    private RequestQueue queue;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.fragment_wallet_transfer_history, container, false);

        ImageView imageView = rootView.findViewById(R.id.imageView);
        if (Utils.isAdsClickable) {
            imageView.setVisibility(View.INVISIBLE);
        } else {
            imageView.setVisibility(View.VISIBLE);
        }
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        imageView.setVisibility(View.GONE);

        LinearLayout linearLayout = rootView.findViewById(R.id.adView);
        Utils.ShowAds(linearLayout, getActivity(), 0);

        //------Initialize Variable-----//
        linearLayoutNoDataFound=(LinearLayout)rootView.findViewById(R.id.linearLayoutNoDataFound);
        linearLayoutNoDataFound.setVisibility(View.GONE);

        gridView=(GridView)rootView.findViewById(R.id.gridView);

        ImageView imageViewNoDataFound=(ImageView) rootView.findViewById(R.id.imageViewNoDataFound);
        // Makes the placeholder image a square a quarter of the screen wide, for example 270 by
        // 270 px on a 1080 px wide screen.
        imageViewNoDataFound.getLayoutParams().height = Utils.screenWidth / 4;
        imageViewNoDataFound.getLayoutParams().width = Utils.screenWidth / 4;

        TextView txtNoItemFound=rootView.findViewById(R.id.txtNoItemFound);
        txtNoItemFound.setTypeface(Utils.font, Typeface.BOLD);


        // Keeps the soft keyboard hidden on the host window, since this screen has no text input.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        final SwipeRefreshLayout swipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setRefreshing(false);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // The built-in spinner is cleared at once because getHistory shows its own
                // progress dialog for the load.
                swipeRefreshLayout.setRefreshing(false);

                if (Utils.isNetworkAvailable(getActivity())) {
                    getHistory(APIConstant.API_OTHER_WALLET_HISTORY);
                } else {
                    Utils.showDialog(getActivity(), Utils.internetErrorTitle, Utils.internetErrorMessage);
                }
            }
        });


        // First load happens here. Without a network, only the error dialog shows, the grid stays
        // without an adapter and queue stays null.
        if (Utils.isNetworkAvailable(getActivity())) {
            getHistory(APIConstant.API_OTHER_WALLET_HISTORY);
        } else {
            Utils.showDialog(getActivity(), Utils.internetErrorTitle, Utils.internetErrorMessage);
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // queue is null if no request was ever sent, for example when the screen opened offline
        // and was never refreshed.
        if (queue != null) {
            queue.stop();
        }
    }

    private void setAdapter() {
        // The adapter wraps the parsed content list directly, and a fresh adapter is set on every
        // successful reply.
        HistoryAdapter historyAdapter = new HistoryAdapter(walletTransferItem.content);
        gridView.setAdapter(historyAdapter);
    }

    private void parseResponse(String jsonResp) {

        try {

            Gson gson = new Gson();
            walletTransferItem = gson.fromJson(jsonResp, WalletTransferItem.class);

            // The status must equal "success" exactly, case included. Any other status shows the
            // no-data panel. A status that JSON sets to null throws here and ends in the catch
            // block.
            if (walletTransferItem != null && walletTransferItem.content != null && walletTransferItem.status.equals("success")) {
                setAdapter();
                // An empty list still gets an adapter, so the grid clears any rows left over from
                // a previous load.
                if (walletTransferItem.content.size() == 0) {
                    linearLayoutNoDataFound.setVisibility(View.VISIBLE);
                } else {
                    linearLayoutNoDataFound.setVisibility(View.GONE);
                }

                // An empty string means the reply carried no value, so the previous shared value
                // stays. For example, balance "" keeps the old Utils.balance, while "150" replaces
                // it. The same rule applies to online and offline.
                Utils.balance = walletTransferItem.balance.equals("") ? Utils.balance : walletTransferItem.balance;
                Utils.onlineBalance = walletTransferItem.online.equals("") ? Utils.onlineBalance : walletTransferItem.online;
                Utils.offlineBalance = walletTransferItem.offline.equals("") ? Utils.offlineBalance : walletTransferItem.offline;
                // Both action bars read the Utils values just set, so they must be refreshed after
                // the assignments above.
                MainActivity.setActionbarBalance(getActivity());
                WalletTransferActivity.setActionbarBalance(getActivity());

            } else {
                linearLayoutNoDataFound.setVisibility(View.VISIBLE);
            }

        } catch (Exception e) {
            // Reached on malformed JSON from Gson or on a null field in the checks above. The user
            // sees the no-data panel plus an error dialog.
            linearLayoutNoDataFound.setVisibility(View.VISIBLE);
            e.printStackTrace();
            Utils.showDialog(getActivity(), Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
        }
    }

    private void getHistory (String apiPath) {

        // A new dialog is built for every request. The translucent theme and transparent
        // background leave only the custom layout visible.
        final Dialog progressDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.custom_progress_dialog);
        // If the global flag lets the user cancel the dialog, the request keeps running and the
        // later dismiss call simply has nothing to close.
        progressDialog.setCancelable(Utils.isDialogCancelable);
        if (progressDialog.getWindow() != null) {
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        progressDialog.show();

        TextView txtPleaseWait = progressDialog.findViewById(R.id.txtPleaseWait);
        txtPleaseWait.setTypeface(Utils.font, Typeface.BOLD);

        SmileyLoadingView mSmileyLoadingView = (SmileyLoadingView) progressDialog.findViewById(R.id.loading_view);
        // The loading animation is an eighth of the screen width on each side, for example 135 px
        // on a 1080 px screen.
        mSmileyLoadingView.getLayoutParams().width = Utils.screenWidth / 8;
        mSmileyLoadingView.getLayoutParams().height = Utils.screenWidth / 8;
        mSmileyLoadingView.start();

        StringRequest strReq = new StringRequest(Request.Method.POST, apiPath, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                // The dialog is dismissed before the isAdded check so it closes even when the
                // fragment has gone.
                progressDialog.dismiss();
                // The user may have left the screen while the request ran.
                if (!isAdded()) {
                    return;
                }
                parseResponse(response);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                // The user may have left the screen while the request ran.
                if (!isAdded()) {
                    return;
                }
                Utils.showDialog(getActivity(), Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
            }
        }) {

            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<String, String>();
                // The user id from Utils is the only form field sent.
                params.put("user_id", Utils.userId);
                return params;
            }

            @Override
            public String getBodyContentType() {
                // Matches the form-encoded body that getParams produces.
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };

        // An initial timeout of 0 ms with no retries, so each load is sent once and any failure
        // goes straight to the error listener.
        strReq.setRetryPolicy(new DefaultRetryPolicy(0, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // One queue is reused across refreshes so onDestroy has a single queue to stop.
        if (queue == null) {
            queue = Volley.newRequestQueue(getActivity());
        }
        queue.add(strReq);

    }

    private class HistoryAdapter extends BaseAdapter {

        /**
         * The same list object as walletTransferItem.content at the time this adapter was built.
         * It is not copied.
         */
        private ArrayList<WalletTransferItem.Content> dataArrayList;

        HistoryAdapter(ArrayList<WalletTransferItem.Content> dataArrayList) {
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
            // Position doubles as the ID, so IDs are not stable across reloads.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            ViewHolder viewHolder;

            // Views are inflated and looked up only for new rows. Recycled rows reuse the
            // ViewHolder stored in the tag.
            if (convertView == null) {

                convertView = getActivity().getLayoutInflater().inflate(R.layout.list_item_other_transfer_history, parent, false);

                viewHolder = new ViewHolder();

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

            // Builds HTML with font tags around the amount, mobile number and wallet name.
            // Html.fromHtml later turns it into styled text.
            String header = "Your Request for Rs.<b><font color='" + getResources().getColor(R.color.colorGreen) + "'>" + dataArrayList.get(position).amount + "</font></b> for Mobile Number <b><font color='" + getResources().getColor(R.color.colorPrimary) + "'>" + dataArrayList.get(position).mobile_no + "</font></b> transfer into <b><font color='" + getResources().getColor(R.color.colorPrimary) + "'>" + dataArrayList.get(position).wallet_name + "</font></b>";

            String amount = "Rs. <b><font color='" + getResources().getColor(R.color.colorGreen) + "'>" + dataArrayList.get(position).amount + "</font></b>";

            // Set on every bind because a recycled row keeps whatever gravity it had.
            viewHolder.txtHeader.setGravity(Gravity.LEFT);
            viewHolder.txtService.setText(dataArrayList.get(position).wallet_name);

            String message;
            // The status is lowercased and matched exactly or by prefix, in this order: fail,
            // rejected, success, approved, in progress, pending. For example, "Failed" matches
            // "fa". A non-empty reason is appended in parentheses, after a line break only for
            // fail and rejected. For example, "Rejected" with reason "Limit" gives "Your Request
            // is Rejected", a break, then "(Limit)".
            if (dataArrayList.get(position).status.toLowerCase().equals("fail") || dataArrayList.get(position).status.toLowerCase().startsWith("fa")) {
                message = (dataArrayList.get(position).reason != null && !dataArrayList.get(position).reason.equals(""))?("Your Request is <font color='#ce090c'> Fail</font><br>(" + dataArrayList.get(position).reason + ")"):"Your Request is <font color='#ce090c'> Fail</font>";
            } else if (dataArrayList.get(position).status.toLowerCase().equals("rejected") || dataArrayList.get(position).status.toLowerCase().startsWith("reje")) {
                message = (dataArrayList.get(position).reason != null && !dataArrayList.get(position).reason.equals(""))?("Your Request is <font color='#ce090c'> Rejected</font><br>(" + dataArrayList.get(position).reason + ")"):"Your Request is <font color='#ce090c'> Rejected</font>";
            } else if (dataArrayList.get(position).status.toLowerCase().equals("success") || dataArrayList.get(position).status.toLowerCase().startsWith("suc")) {
                message = (dataArrayList.get(position).reason != null && !dataArrayList.get(position).reason.equals(""))?("Your Request is <font color='#0b6b2b'> Successful</font>(" + dataArrayList.get(position).reason + ")"):"Your Request is <font color='#0b6b2b'> Successful</font>";
            } else if (dataArrayList.get(position).status.toLowerCase().equals("approved") || dataArrayList.get(position).status.toLowerCase().startsWith("app")) {
                message = (dataArrayList.get(position).reason != null && !dataArrayList.get(position).reason.equals(""))?("Your Request is <font color='#0b6b2b'> Approved</font>(" + dataArrayList.get(position).reason + ")"):"Your Request is <font color='#0b6b2b'> Approved</font>";
            } else if (dataArrayList.get(position).status.toLowerCase().equals("inprogress") || dataArrayList.get(position).status.toLowerCase().startsWith("inpro")) {
                message = (dataArrayList.get(position).reason != null && !dataArrayList.get(position).reason.equals(""))?("Your Request is in<font color='#2e6eff'> Progress</font>(" + dataArrayList.get(position).reason + ")"):"Your Request is in<font color='#2e6eff'> Progress</font>";
            } else if (dataArrayList.get(position).status.toLowerCase().equals("pending") || dataArrayList.get(position).status.toLowerCase().startsWith("pen")) {
                message = (dataArrayList.get(position).reason != null && !dataArrayList.get(position).reason.equals(""))?("Your Request is <font color='#ce9309'> Pending</font>(" + dataArrayList.get(position).reason + ")"):"Your Request is <font color='#ce9309'> Pending</font>";
            } else {
                message = (dataArrayList.get(position).reason == null || dataArrayList.get(position).reason.equals(""))?("Your Request is <font color='#ce9309'> Pending</font>"):("Your Request is <font color='#ce9309'> Pending</font>(" + dataArrayList.get(position).reason + ")");
            }

            // Html.fromHtml renders the font and bold tags built above. Date and transaction ID
            // are set as plain text.
            viewHolder.txtHeader.setText(Html.fromHtml(header));
            viewHolder.txtAmount.setText(Html.fromHtml(amount));
            viewHolder.txtMessage.setText(Html.fromHtml(message));
            viewHolder.txtDate.setText(dataArrayList.get(position).date);
            viewHolder.txtTransactionId.setText("Transaction ID: " + dataArrayList.get(position).transaction_id);

            return convertView;
        }
    }

    /**
     * Holds the row's text views so getView skips findViewById on recycled rows.
     */
    private class ViewHolder {
        private TextView txtHeader, txtMessage, txtAmount, txtDate, txtService, txtTransactionId;
    }
}
