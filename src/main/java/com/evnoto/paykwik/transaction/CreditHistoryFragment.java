/*
 * Shows the user's wallet credit history as a list. On creation and on each swipe-to-refresh, if
 * the network is available, getHistory posts the user id to the credit-history endpoint behind a
 * progress dialog. The reply string goes to parseJSONResponse, which decodes it with Gson into the
 * static creditHistoryItem, binds its content list through TransactionHistoryAdapter, toggles the
 * no-data panel, and copies non-empty balances into Utils before refreshing the action-bar balance
 * of both activities. Tapping a row opens CreditSummaryActivity with that row's fields as extras.
 * One request queue is created on first use and stopped in onDestroy.
 */
package com.evnoto.paykwik.transaction;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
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

public class CreditHistoryFragment extends Fragment{
    /**
     * Assigned in onCreateView before the first request is sent, because the response path calls
     * setAdapter, which needs it.
     */
    private ListView listView;
    /**
     * Hidden at creation. parseJSONResponse shows it when the list is empty, when the reply is not
     * a success, or when parsing throws.
     */
    private LinearLayout linearLayoutNoDataFound;
    /**
     * Static, so the last parsed response is shared by every instance of this fragment and
     * outlives them. It starts as an empty item, so content is an empty list before the first
     * reply arrives.
     */
    public static CreditHistoryItem creditHistoryItem=new CreditHistoryItem();
    /**
     * Null until the first getHistory call creates it.
     */
    private RequestQueue queue;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_credit_history, container, false);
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
        // Whatever visibility the branch above chose, the image ends up GONE here and takes no
        // space in the layout.
        imageView.setVisibility(View.GONE);
        Utils.ShowAds(((LinearLayout) rootView.findViewById(R.id.adView)), getActivity(), 0);
        ImageView imageViewNoDataFound = (ImageView) rootView.findViewById(R.id.imageViewNoDataFound);
        // The no-data image is a square a quarter of the screen width wide; for example, a 1080 px
        // wide screen gives 270 × 270.
        imageViewNoDataFound.getLayoutParams().height = Utils.screenWidth / 4;
        imageViewNoDataFound.getLayoutParams().width = Utils.screenWidth / 4;
        TextView txtNoItemFound = (TextView) rootView.findViewById(R.id.txtNoItemFound);
        txtNoItemFound.setTypeface(Utils.font, Typeface.BOLD);

        linearLayoutNoDataFound = (LinearLayout) rootView.findViewById(R.id.linearLayoutNoDataFound);
        linearLayoutNoDataFound.setVisibility(View.GONE);

        final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setRefreshing(false);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The pull spinner is stopped at once; while a request runs, the progress dialog
                // in getHistory shows the loading state instead.
                swipeRefreshLayout.setRefreshing(false);
                // Without a network, the user gets an error dialog and no request is queued.
                if (Utils.isNetworkAvailable(getActivity())) {
                    getHistory(APIConstant.API_CREDIT_HISTORY);
                } else {
                    Utils.showDialog(getActivity(), Utils.internetErrorTitle, Utils.internetErrorMessage);
                }
            }
        });

        listView = (ListView) rootView.findViewById(R.id.listView);
        if (Utils.isNetworkAvailable(getActivity())) {
            getHistory(APIConstant.API_CREDIT_HISTORY);
        } else {
            Utils.showDialog(getActivity(), Utils.internetErrorTitle, Utils.internetErrorMessage);
        }

        return rootView;
    }

    /**
     * A new adapter is built on each successful reply from the current static content list, so
     * rows from an earlier load are replaced rather than appended.
     */
    private void setAdapter() {
        listView.setAdapter(new TransactionHistoryAdapter(creditHistoryItem.content));
    }

    /**
     * Reads rows directly from the list reference it is given, and that list comes from
     * creditHistoryItem.
     */
    private class TransactionHistoryAdapter extends BaseAdapter {
        private ArrayList<CreditHistoryItem.Content> dataArrayList;

        TransactionHistoryAdapter(ArrayList<CreditHistoryItem.Content> dataArrayList) {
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
            // The position is used as the id, so ids are not stable across reloads.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;

            // A new row inflates its views and looks up its children once. Typefaces and sizes set
            // here persist when the row is recycled, so only per-row content is rebound below.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.list_item_credit_history, parent, false);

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

                viewHolder.imageView = (ImageView) convertView.findViewById(R.id.imageView);
                // The row icon is one eighth of the screen width square; for example, 1080 px
                // gives 135 px.
                viewHolder.imageView.getLayoutParams().height = Utils.screenWidth / 8;
                viewHolder.imageView.getLayoutParams().width = Utils.screenWidth / 8;

                viewHolder.txtStatus=(TextView)convertView.findViewById(R.id.txtStatus);
                viewHolder.txtStatus.setTypeface(Utils.font, Typeface.BOLD);

                convertView.setTag(viewHolder);
            } else {
                // A recycled row gets back the holder that was stored as its tag when it was first
                // inflated.
                viewHolder = (ViewHolder) convertView.getTag();
            }


            // The HTML header shows the amount after the rupee_symbol string and the type in upper
            // case, both bold and colored. For example, amount "500" and type "upi" render as
            // "...Credited " + symbol + "500 From UPI". The type must be non-null, since
            // toUpperCase is called on it.
            String header = "Your Wallet was Credited <b><font color='#65C8ED'>" + getActivity().getResources().getString(R.string.rupee_symbol) + dataArrayList.get(position).amount + "</font></b> From <b><font color='#65C8ED'>" + dataArrayList.get(position).type.toUpperCase() + "</font></b>";
            String message = "<b><font color='#000000'>Remark </font></b>" + dataArrayList.get(position).remark;

            // Both branches set the text, so a recycled row never keeps the previous row's remark.
            // A null or empty remark only hides the view.
            if (dataArrayList.get(position).remark == null || dataArrayList.get(position).remark.equals("")){
                viewHolder.txtMessage.setText(Html.fromHtml(message));
                viewHolder.txtMessage.setVisibility(View.GONE);

            }else {
                viewHolder.txtMessage.setText(Html.fromHtml(message));
                viewHolder.txtMessage.setVisibility(View.VISIBLE);
            }

            // Status is matched case-insensitively on the full word or a prefix, and the first
            // matching branch wins. For example, "FAILED" lowercases to "failed", matches the "fa"
            // prefix and turns red. A status that matches no branch leaves the color and
            // background as they were. The status must be non-null.
            if (dataArrayList.get(position).status.toLowerCase().equals("fail") ||
                    dataArrayList.get(position).status.toLowerCase().startsWith("fa")) {
                viewHolder.txtStatus.setTextColor(getResources().getColor(R.color.colorRed));
                viewHolder.txtStatus.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_border_red));
            } else if (dataArrayList.get(position).status.toLowerCase().equals("rejected") ||
                    dataArrayList.get(position).status.toLowerCase().startsWith("reje")) {
                viewHolder.txtStatus.setTextColor(getResources().getColor(R.color.colorRed));
                viewHolder.txtStatus.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_border_red));
            } else if (dataArrayList.get(position).status.toLowerCase().equals("pending") ||
                    dataArrayList.get(position).status.toLowerCase().startsWith("pen")) {
                viewHolder.txtStatus.setTextColor(getResources().getColor(R.color.colorYellow));
                viewHolder.txtStatus.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_border_yellow));
            } else if (dataArrayList.get(position).status.toLowerCase().equals("success") ||
                    dataArrayList.get(position).status.toLowerCase().startsWith("suc")) {
                viewHolder.txtStatus.setTextColor(getResources().getColor(R.color.colorGreen));
                viewHolder.txtStatus.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_border_green));
            } else if (dataArrayList.get(position).status.toLowerCase().equals("inprogress") ||
                    dataArrayList.get(position).status.toLowerCase().startsWith("inpr")) {
                viewHolder.txtStatus.setTextColor(getResources().getColor(R.color.colorYellow));
                viewHolder.txtStatus.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_border_yellow));
            }
            // The raw status text is shown whichever color branch ran.
            viewHolder.txtStatus.setText(dataArrayList.get(position).status);

            viewHolder.txtService.setText(dataArrayList.get(position).type.toUpperCase());
            // The service label height is one tenth of the screen width; for example, 1080 px
            // gives 108 px.
            viewHolder.txtService.getLayoutParams().height = Utils.screenWidth / 10;
            viewHolder.txtHeader.setText(Html.fromHtml(header));
            viewHolder.txtDate.setText(dataArrayList.get(position).date);

            String amount = "Rs. <b><font color='#000000'>" + dataArrayList.get(position).amount + "</b></font>";
            viewHolder.txtAmount.setText(Html.fromHtml(amount));
            String transactionID = "Transaction No <b><font color='#000000'>" + dataArrayList.get(position).transaction_id + "</b></font>";
            viewHolder.txtTransactionId.setText(Html.fromHtml(transactionID));

            // The listener is set again on every bind so that it captures this row's position. The
            // row's data is read when the click happens.
            viewHolder.linearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Every Content field except remark is passed on, each as a String extra under
                    // its own field name, together with isFromRecharge set to true.
                    Intent intent = new Intent(getActivity(), CreditSummaryActivity.class);
                    intent.putExtra("isFromRecharge", true);
                    intent.putExtra("type", dataArrayList.get(position).type);
                    intent.putExtra("transaction_id", dataArrayList.get(position).transaction_id);
                    intent.putExtra("amount", dataArrayList.get(position).amount);
                    intent.putExtra("status", dataArrayList.get(position).status);
                    intent.putExtra("date", dataArrayList.get(position).date);
                    intent.putExtra("tracking_id", dataArrayList.get(position).tracking_id);
                    intent.putExtra("payment_mode", dataArrayList.get(position).payment_mode);
                    intent.putExtra("card_name", dataArrayList.get(position).card_name);
                    intent.putExtra("currency", dataArrayList.get(position).currency);
                    intent.putExtra("billing_name", dataArrayList.get(position).billing_name);
                    intent.putExtra("billing_address", dataArrayList.get(position).billing_address);
                    intent.putExtra("billing_city", dataArrayList.get(position).billing_city);
                    intent.putExtra("billing_state",dataArrayList.get(position).billing_state);
                    intent.putExtra("billing_zip", dataArrayList.get(position).billing_zip);
                    intent.putExtra("billing_country", dataArrayList.get(position).billing_country);
                    intent.putExtra("billing_tel", dataArrayList.get(position).billing_tel);
                    intent.putExtra("billing_email", dataArrayList.get(position).billing_email);
                    intent.putExtra("status_message", dataArrayList.get(position).status_message);
                    intent.putExtra("payment_type", dataArrayList.get(position).payment_type);
                    // The activity is started through the fragment with request code 100.
                    startActivityForResult(intent, 100);
                }
            });
            return convertView;
        }
    }

    /**
     * Caches a row's child views. It is stored as the row's tag so recycled rows skip the
     * findViewById lookups.
     */
    private class ViewHolder {
        private TextView txtHeader, txtMessage, txtAmount, txtDate, txtService, txtTransactionId, txtStatus;
        private ImageView imageView;
        private LinearLayout linearLayout;
    }

    /**
     * Decodes the reply, replaces the static item, and updates the list, the no-data panel and the
     * shared balances.
     */
    private void parseJSONResponse(String jsonResp) {
        try {
            Gson gson=new Gson();
            creditHistoryItem=gson.fromJson(jsonResp,CreditHistoryItem.class);
            // Success needs a non-null item, a non-null content list and a status exactly equal to
            // "success" (case-sensitive). The null check on the item covers Gson returning
            // nothing. On any other outcome only the no-data panel changes and the old adapter
            // stays.
            if(creditHistoryItem!=null && creditHistoryItem.content!=null && creditHistoryItem.status.equals("success")) {
                setAdapter();

                // An empty list still gets a new adapter, which clears the old rows, and the panel
                // is shown over it.
                if (creditHistoryItem.content.size()==0)
                    linearLayoutNoDataFound.setVisibility(View.VISIBLE);
                else
                    linearLayoutNoDataFound.setVisibility(View.GONE);

                // An empty string keeps the previous Utils value. For example, balance "" keeps
                // the old balance, while "250.00" replaces it. A null balance field throws, and
                // the catch below handles it.
                Utils.balance = creditHistoryItem.balance.equals("") ? Utils.balance : creditHistoryItem.balance;
                Utils.onlineBalance = creditHistoryItem.online.equals("") ? Utils.onlineBalance : creditHistoryItem.online;
                Utils.offlineBalance = creditHistoryItem.offline.equals("") ? Utils.offlineBalance : creditHistoryItem.offline;
                // Both action bars are redrawn from the Utils values just updated.
                MainActivity.setActionbarBalance(getActivity());
                TransactionHistoryActivity.setActionbarBalance(getActivity());

            } else {
                linearLayoutNoDataFound.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            linearLayoutNoDataFound.setVisibility(View.VISIBLE);
            e.printStackTrace();
            Utils.showDialog(getActivity(), Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
        }
    }

    /**
     * Shows a modal progress dialog, posts the request, and lets both listeners dismiss the dialog
     * before they act.
     */
    private void getHistory(String apiPath) {
        // A translucent theme with a transparent window background, so only the layout's own
        // contents are visible.
        final Dialog progressDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent);

        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.custom_progress_dialog);
        // Whether the dialog can be cancelled depends on a Utils flag. Cancelling it does not
        // cancel the request.
        progressDialog.setCancelable(Utils.isDialogCancelable);

        if (progressDialog.getWindow() != null) {
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }
        progressDialog.show();
        TextView txtPleaseWait = (TextView) progressDialog.findViewById(R.id.txtPleaseWait);
        txtPleaseWait.setTypeface(Utils.font, Typeface.BOLD);
        final SmileyLoadingView mSmileyLoadingView = (SmileyLoadingView) progressDialog.findViewById(R.id.loading_view);
        // The spinner is one eighth of the screen width square, matching the row icons.
        mSmileyLoadingView.getLayoutParams().width = Utils.screenWidth / 8;
        mSmileyLoadingView.getLayoutParams().height = Utils.screenWidth / 8;
        mSmileyLoadingView.start();

        // A POST whose body is the form-encoded parameters from getParams.
        StringRequest strReq = new StringRequest(Request.Method.POST, apiPath, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The dialog is dismissed before the isAdded check, so it closes even if the
                // fragment has left.
                progressDialog.dismiss();
                // The user may have left the screen while the request ran.
                if (!isAdded()) {
                    return;
                }
                parseJSONResponse(response);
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
                // Utils.userId is read when Volley builds the body, not when the request is
                // created.
                Map<String, String> params = new HashMap<>();
                params.put("user_id", Utils.userId);
                return params;
            }

            // Declares the body as form-urlencoded UTF-8, matching how the getParams map is sent.
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };

        // Zero retries: a failure is reported once through the error listener and not resent. The
        // time limit is Volley's default, so a stalled server ends in the error listener too.
        strReq.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // One request queue serves every call, and onDestroy stops it.
        if (queue == null) {
            queue = Volley.newRequestQueue(getActivity());
        }
        // Requests from repeated refreshes all go into the same queue and may run at the same
        // time.
        queue.add(strReq);
    }

    @Override
    public void onDestroy() {
        // Stopping the queue halts its dispatchers when the fragment is destroyed. The listeners
        // also check isAdded in case a reply is already being delivered.
        if (queue != null) {
            queue.stop();
        }
        super.onDestroy();
    }
}
