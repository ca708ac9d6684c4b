/*
 * Loads the signed-in user's recharge and bill-payment history and shows it in a list.
 * onCreateView and swipe-to-refresh both call getHistory when the network is up. getHistory posts
 * the user id with Volley while a progress dialog is shown, and the response goes to
 * parseJSONResponse. That method parses it with Gson into the static rechargeHistoryItem, then
 * binds a RechargeHistoryAdapter or shows the empty-state panel. Each row can reopen
 * RechargeActivity prefilled for a repeat, with the type mapped by getIndex, or open
 * RechargeSummaryActivity; the fragment's single request queue is stopped in onDestroy.
 */
package com.evnoto.paykwik.transaction;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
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
import com.evnoto.paykwik.R;
import com.evnoto.paykwik.Utils;
import com.evnoto.paykwik.progress.SmileyLoadingView;
import com.evnoto.paykwik.recharge.RechargeActivity;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class RechargeHistoryFragment extends Fragment {

    /**
     * Static, so it holds the last parsed response across fragment instances; before any fetch it
     * is a fresh item whose content list is empty. parseJSONResponse replaces the whole object on
     * every response.
     */
    public static RechargeHistoryItem rechargeHistoryItem = new RechargeHistoryItem();
    private ListView listView;
    private LinearLayout linearLayoutNoDataFound;
    /**
     * Created lazily by the first getHistory call and reused by later ones, so it stays null if no
     * fetch ever ran.
     */
    private RequestQueue queue;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_recharge_history, container, false);

        ImageView imageView = (ImageView) rootView.findViewById(R.id.imageView);

        // The top image is hidden while ads are clickable and shown otherwise; its click listener
        // has an empty body.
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

        LinearLayout adContainer = (LinearLayout) rootView.findViewById(R.id.adView);
        Utils.ShowAds(adContainer, getActivity(), 0);


        ImageView imageViewNoDataFound = (ImageView) rootView.findViewById(R.id.imageViewNoDataFound);
        // The empty-state image is a square a quarter of the screen width, e.g. 1080 px gives 270
        // × 270.
        imageViewNoDataFound.getLayoutParams().height = Utils.screenWidth / 4;
        imageViewNoDataFound.getLayoutParams().width = Utils.screenWidth / 4;

        TextView txtNoItemFound = (TextView) rootView.findViewById(R.id.txtNoItemFound);
        txtNoItemFound.setTypeface(Utils.font, Typeface.BOLD);

        linearLayoutNoDataFound = (LinearLayout) rootView.findViewById(R.id.linearLayoutNoDataFound);
        // Starts hidden; only parseJSONResponse makes it visible, for an empty list, a non-success
        // reply or a parse error.
        linearLayoutNoDataFound.setVisibility(View.GONE);


        final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setRefreshing(false);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe spinner is cleared at once, because progress is shown by the dialog
                // that getHistory opens instead.
                swipeRefreshLayout.setRefreshing(false);
                if (Utils.isNetworkAvailable(getActivity())) {
                    getHistory(APIConstant.API_RECHARGE_HISTORY);
                } else {
                    Utils.showDialog(getActivity(), Utils.internetErrorTitle, Utils.internetErrorMessage);
                }
            }
        });


        listView = (ListView) rootView.findViewById(R.id.listView);

        // The history is fetched every time the view is created, not only on the first creation.
        if (Utils.isNetworkAvailable(getActivity())) {
            getHistory(APIConstant.API_RECHARGE_HISTORY);
        } else {
            Utils.showDialog(getActivity(), Utils.internetErrorTitle, Utils.internetErrorMessage);
        }

        return rootView;
    }

    private void setAdapter() {
        // The adapter keeps a reference to the parsed content list itself, and a new adapter
        // replaces the old one on each successful response.
        listView.setAdapter(new RechargeHistoryAdapter(rechargeHistoryItem.content));
    }

    private void parseJSONResponse(String jsonResp) {
        try {
            Gson gson = new Gson();
            rechargeHistoryItem = gson.fromJson(jsonResp, RechargeHistoryItem.class);
            // Success needs a non-null item, a non-null content list and a status exactly equal to
            // "success" (case-sensitive). A null status throws here and ends in the catch block;
            // any other failure shows the empty panel and leaves the previous adapter in place.
            if (rechargeHistoryItem != null && rechargeHistoryItem.content != null && rechargeHistoryItem.status.equals("success")) {

                setAdapter();

                // An empty list still sets a new adapter, which clears any old rows, and then
                // shows the empty panel.
                if (rechargeHistoryItem.content.size() == 0) {
                    linearLayoutNoDataFound.setVisibility(View.VISIBLE);
                } else {
                    linearLayoutNoDataFound.setVisibility(View.GONE);
                }
            } else {
                linearLayoutNoDataFound.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            // Reached on malformed JSON from Gson or on a null field dereference; the user gets
            // both the empty panel and an error dialog.
            linearLayoutNoDataFound.setVisibility(View.VISIBLE);
            e.printStackTrace();
            Utils.showDialog(getActivity(), Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
        }
    }

    /**
     * Maps a server type string to the APIConstant index passed to RechargeActivity. Matching is
     * case-sensitive, and any unlisted value keeps the default 0; a null type would throw in the
     * switch.
     */
    private int getIndex(String type) {

        int index = 0;

        switch (type) {
            case "MOBILE":
                index = APIConstant.TYPE_MOBILE_INT;
                break;
            case "POSTPAID":
                index = APIConstant.TYPE_POSTPAID_INT;
                break;
            case "DTH":
                index = APIConstant.TYPE_DTH_INT;
                break;
            case "DATACARD":
                index = APIConstant.TYPE_DATACARD_INT;
                break;
            case "ELECTRICITY":
                index = APIConstant.TYPE_ELECTRICITY_INT;
                break;
            case "GAS":
                index = APIConstant.TYPE_GAS_INT;
                break;
            case "TELEPHONE":
                index = APIConstant.TYPE_TELEPHONE_INT;
                break;
        }
        return index;
    }

    private void getHistory(String apiPath) {
        // A new translucent, untitled dialog is built for each call and dismissed in both the
        // success and the error listener, so every request closes its own dialog.
        final Dialog progressDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.custom_progress_dialog);
        progressDialog.setCancelable(Utils.isDialogCancelable);
        if (progressDialog.getWindow() != null)
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.show();

        TextView txtPleaseWait = (TextView) progressDialog.findViewById(R.id.txtPleaseWait);
        txtPleaseWait.setTypeface(Utils.font, Typeface.BOLD);

        SmileyLoadingView mSmileyLoadingView = (SmileyLoadingView) progressDialog.findViewById(R.id.loading_view);
        // The loading view is square at an eighth of the screen width, e.g. 1080 px gives 135 ×
        // 135.
        mSmileyLoadingView.getLayoutParams().width = Utils.screenWidth / 8;
        mSmileyLoadingView.getLayoutParams().height = Utils.screenWidth / 8;
        mSmileyLoadingView.start();


        // The request is a POST whose form body carries only the user id; the response is handled
        // as a raw string and parsed later.
        StringRequest strReq = new StringRequest(Request.Method.POST, apiPath, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                // The dialog is dismissed before the isAdded check, so it closes even when the
                // fragment is no longer attached.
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
                Map<String, String> params = new HashMap<String, String>();
                // The value comes from the shared Utils.userId, read when Volley builds the body,
                // not when the request is created.
                params.put("user_id", Utils.userId);
                return params;
            }

            @Override
            public String getBodyContentType() {
                // This content type matches the form encoding that Volley applies to the map from
                // getParams.
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }

        };


        // Volley's default time limit with zero retries makes a single attempt, so a stalled server
        // ends in the error listener and the progress dialog closes.
        strReq.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // One request queue serves every call, and onDestroy stops it.
        if (queue == null) {
            // The queue is built from the activity context on first use; later calls only add
            // requests to it.
            queue = Volley.newRequestQueue(getActivity());
        }
        queue.add(strReq);
    }

    @Override
    public void onDestroy() {
        // The queue is null when no fetch was made, hence the check; stopping it halts Volley's
        // dispatch threads for this fragment.
        if (queue != null) {
            queue.stop();
        }
        super.onDestroy();
    }

    /**
     * Adapts the parsed content rows to list items. Each row reads its data from the list given at
     * construction, and recycled item views keep their looked-up children in a ViewHolder tag.
     */
    private class RechargeHistoryAdapter extends BaseAdapter {

        private ArrayList<RechargeHistoryItem.Content> dataArrayList;

        RechargeHistoryAdapter(ArrayList<RechargeHistoryItem.Content> dataArrayList) {
            this.dataArrayList = dataArrayList;
        }

        public int getCount() {
            // The list is never null here, because parseJSONResponse only builds an adapter after
            // checking content.
            return dataArrayList.size();
        }

        public Object getItem(int position) {
            return dataArrayList.get(position);
        }

        public long getItemId(int position) {
            // The position doubles as the item id, so ids are stable only until the list is
            // replaced.
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder viewHolder;

            // Inflation, view lookup and font setup happen once per new item view; recycled views
            // skip straight to binding through the stored tag.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.list_item_recharge_history, parent, false);

                viewHolder = new ViewHolder();
                viewHolder.linearLayout = (LinearLayout) convertView.findViewById(R.id.linearLayout);
                viewHolder.imageViewIcon = (ImageView) convertView.findViewById(R.id.imageViewIcon);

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

                viewHolder.txtStatus = (TextView) convertView.findViewById(R.id.txtStatus);
                viewHolder.txtStatus.setTypeface(Utils.font, Typeface.BOLD);

                viewHolder.txtRepeat = (TextView) convertView.findViewById(R.id.txtRepeat);
                viewHolder.txtRepeat.setTypeface(Utils.font, Typeface.BOLD);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // type is always empty, so the default header is provider, space, newline and number.
            // Html.fromHtml collapses that newline to a space, and this header is kept only when
            // the type matches none of the seven cases below.
            String type = "";
            String header = "Recharge Of <b><font color='#65C8ED'>" + dataArrayList.get(position).provider_name + "</font></b> " + type + "\n" + dataArrayList.get(position).mobile_no;
            // The comparisons are case-sensitive and throw on a null type. MOBILE reads "Recharge
            // of", every other known type reads "Bill Payment of", and ELECTRICITY and GAS share
            // the "Bill No" label.
            if (dataArrayList.get(position).type.equals("MOBILE")) {
                header = "Recharge of <b><font color='" + getResources().getColor(R.color.colorPrimary) + "'>" + dataArrayList.get((position)).provider_name + "</font></b> Mobile <b>" + dataArrayList.get(position).mobile_no + "</b>";
            } else if (dataArrayList.get(position).type.equals("POSTPAID")) {
                header = "Bill Payment of <b><font color='" + getResources().getColor(R.color.colorPrimary) + "'>" + dataArrayList.get((position)).provider_name + "</font></b> Mobile <b>" + dataArrayList.get(position).mobile_no + "</b>";
            } else if (dataArrayList.get(position).type.equals("DTH")) {
                header = "Bill Payment of <b><font color='" + getResources().getColor(R.color.colorPrimary) + "'>" + dataArrayList.get((position)).provider_name + "</font></b> DTH No <b>" + dataArrayList.get(position).mobile_no + "</b>";
            } else if (dataArrayList.get(position).type.equals("DATACARD")) {
                header = "Bill Payment of <b><font color='" + getResources().getColor(R.color.colorPrimary) + "'>" + dataArrayList.get((position)).provider_name + "</font></b> Datacard No <b>" + dataArrayList.get(position).mobile_no + "</b>";
            } else if (dataArrayList.get(position).type.equals("ELECTRICITY")) {
                header = "Bill Payment of <b><font color='" + getResources().getColor(R.color.colorPrimary) + "'>" + dataArrayList.get((position)).provider_name + "</font></b> Bill No <b>" + dataArrayList.get(position).mobile_no + "</b>";
            } else if (dataArrayList.get(position).type.equals("GAS")) {
                header = "Bill Payment of <b><font color='" + getResources().getColor(R.color.colorPrimary) + "'>" + dataArrayList.get((position)).provider_name + "</font></b> Bill No <b>" + dataArrayList.get(position).mobile_no + "</b>";
            } else if (dataArrayList.get(position).type.equals("TELEPHONE")) {
                header = "Bill Payment of <b><font color='" + getResources().getColor(R.color.colorPrimary) + "'>" + dataArrayList.get((position)).provider_name + "</font></b> Telephone No <b>" + dataArrayList.get(position).mobile_no + "</b>";
            }

            // The icon is sized on every bind to an eighth of the screen width, e.g. 1080 px gives
            // 135.
            viewHolder.imageViewIcon.getLayoutParams().width = Utils.screenWidth / 8;
            viewHolder.imageViewIcon.getLayoutParams().height = Utils.screenWidth / 8;
            // If no status branch matches, message and status stay empty, and txtStatus keeps the
            // colour and background set when this view last showed another row.
            String message = "";
            String status = "";
            // The status is lower-cased and checked by prefix, which already covers the exact
            // match, e.g. "FAILED" becomes "failed", starts with "fa" and is labelled Fail. The
            // branches are tried in order and the first match wins.
            if (dataArrayList.get(position).status.toLowerCase().equals("fail") || dataArrayList.get(position).status.toLowerCase().startsWith("fa")) {
                message = "Your order is <font color='#ce090c'> Fail</font>";
                status = "Fail";
                viewHolder.txtStatus.setTextColor(getResources().getColor(R.color.colorRed));
                viewHolder.txtStatus.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_border_red));
            } else if (dataArrayList.get(position).status.toLowerCase().equals("rejected") || dataArrayList.get(position).status.toLowerCase().startsWith("rej")) {
                // A rejected order gets its own message but shares the red Fail label with failed
                // orders.
                message = "Your order is <font color='#ce090c'> Rejected</font>";
                status = "Fail";
                viewHolder.txtStatus.setTextColor(getResources().getColor(R.color.colorRed));
                viewHolder.txtStatus.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_border_red));
            } else if (dataArrayList.get(position).status.toLowerCase().equals("pending") || dataArrayList.get(position).status.toLowerCase().startsWith("pen")) {
                message = "Your order is <font color='#ce9309'> Pending</font>";
                status = "Pending";
                viewHolder.txtStatus.setTextColor(getResources().getColor(R.color.colorYellow));
                viewHolder.txtStatus.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_border_yellow));
            } else if (dataArrayList.get(position).status.toLowerCase().equals("success") || dataArrayList.get(position).status.toLowerCase().startsWith("suc")) {
                message = "Your order is <font color='#0b6b2b'> Successful</font>";
                status = "Success";
                viewHolder.txtStatus.setTextColor(getResources().getColor(R.color.colorGreen));
                viewHolder.txtStatus.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_border_green));
            } else if (dataArrayList.get(position).status.toLowerCase().equals("inprogress") || dataArrayList.get(position).status.toLowerCase().startsWith("inpr")) {
                // In-progress orders use the same yellow styling as pending ones but keep a
                // distinct label.
                message = "Your order is in<font color='#2e6eff'> Progress</font>";
                status = "inProgress";
                viewHolder.txtStatus.setTextColor(getResources().getColor(R.color.colorYellow));
                viewHolder.txtStatus.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_border_yellow));
            }

            // Header and message are rendered as HTML for their colours and bold text; the status
            // label is plain text.
            viewHolder.txtHeader.setText(Html.fromHtml(header));
            viewHolder.txtMessage.setText(Html.fromHtml(message));
            viewHolder.txtStatus.setText(status);

            String transactionID = "Order No <b><font color='#000000'>" + dataArrayList.get(position).transaction_id + "</b></font>";
            String dateHtml = "<b><font color='#000000'>" + dataArrayList.get(position).recharge_date + "</b></font>";
            // The amount is prefixed with the rupee_symbol string resource and shown in bold
            // black.
            String amount = getResources().getString(R.string.rupee_symbol) + " <b><font color='#000000'>" + dataArrayList.get(position).amount + "</b></font>";

            viewHolder.txtTransactionId.setText(Html.fromHtml(transactionID));
            viewHolder.txtDate.setText(dataArrayList.get(position).recharge_date);
            viewHolder.txtAmount.setText(Html.fromHtml(amount));
            // Picasso loads the logo into the recycled icon view and shows the launcher icon if
            // loading fails.
            Picasso.with(getActivity()).load(dataArrayList.get(position).logo)
                    .error(R.drawable.ic_launcher).into(viewHolder.imageViewIcon);

            // The listener is rebuilt on every bind and captures the final position, so a recycled
            // view always acts on the row it currently shows.
            viewHolder.txtRepeat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), RechargeActivity.class);
                    intent.putExtra("isRepeat", true);
                    // An unknown type reaches RechargeActivity as index 0 through getIndex's
                    // default.
                    intent.putExtra("index", getIndex(dataArrayList.get(position).type));
                    intent.putExtra("mobile", dataArrayList.get(position).mobile_no);
                    intent.putExtra("amount", dataArrayList.get(position).amount);
                    intent.putExtra("provider_id", dataArrayList.get(position).provider_id);
                    intent.putExtra("provider_code", dataArrayList.get(position).provider_code);
                    intent.putExtra("provider_name", dataArrayList.get(position).provider_name);
                    intent.putExtra("circle_id", dataArrayList.get(position).circle_id);
                    intent.putExtra("circle_name", dataArrayList.get(position).circle_name);
                    intent.putExtra("city", dataArrayList.get(position).city);
                    startActivity(intent);

                }
            });

            viewHolder.linearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The summary screen receives the row's fields plus the isFromRecharge flag
                    // and is started for a result under request code 100.
                    Intent intent = new Intent(getActivity(), RechargeSummaryActivity.class);
                    intent.putExtra("isFromRecharge", true);
                    intent.putExtra("type", dataArrayList.get(position).type);
                    intent.putExtra("transaction_id", dataArrayList.get(position).transaction_id);
                    intent.putExtra("mobile", dataArrayList.get(position).mobile_no);
                    intent.putExtra("amount", dataArrayList.get(position).amount);
                    intent.putExtra("logo", dataArrayList.get(position).logo);
                    intent.putExtra("status", dataArrayList.get(position).status);
                    intent.putExtra("provider_name", dataArrayList.get(position).provider_name);
                    intent.putExtra("date", dataArrayList.get((position)).recharge_date);

                    startActivityForResult(intent, 100);
                }
            });

            return convertView;
        }

    }

    /**
     * Caches the child views of one list item so getView avoids repeated findViewById calls; it is
     * stored as the item view's tag.
     */
    private class ViewHolder {
        private LinearLayout linearLayout;
        private ImageView imageViewIcon;
        private TextView txtHeader, txtMessage, txtStatus, txtDate, txtTransactionId, txtAmount, txtRepeat;
    }
}
