/*
 * Shows the signed-in user's transfer history as a grid of credit and debit rows, and refreshes
 * the app-wide balance figures. onCreateView and each pull-to-refresh start a getHistory task.
 * That task shows a progress dialog, posts the user_id form field to the history endpoint off the
 * UI thread, then hands the body to parseJSONResponse back on the UI thread. Parsing replaces the
 * static paykwikItem, builds a new HistoryAdapter over its content list and writes balances into
 * Utils before both activities redraw their action bars. A missing network, a failed request or a
 * failed parse ends in a dialog, a toast or the no-data panel instead of a list.
 */
package com.evnoto.paykwik.paykwik_transfer;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.text.TextUtils;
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
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class PaykwikHistoryFragment extends Fragment {

    private GridView gridView;
    private LinearLayout linearLayoutNoDataFound;

    /**
     * Static, so the last parsed response is shared by every instance of this fragment and
     * outlives the view; parseJSONResponse overwrites it on each parsed response and setAdapter
     * reads its content list.
     */
    public static PaykwikItem paykwikItem = new PaykwikItem();

    public PaykwikHistoryFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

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
        Utils.ShowAds(linearLayout, getActivity(), 0);


        // Hidden until a parse finishes; parseJSONResponse shows it for an empty list, a
        // non-success status or a parse exception.
        linearLayoutNoDataFound = (LinearLayout) rootView.findViewById(R.id.linearLayoutNoDataFound);
        linearLayoutNoDataFound.setVisibility(View.GONE);

        gridView = (GridView) rootView.findViewById(R.id.gridView);

        ImageView imageViewNoDataFound = (ImageView) rootView.findViewById(R.id.imageViewNoDataFound);
        // The no-data image is a square a quarter of the screen width, so a 1080-pixel-wide screen
        // gives 270 by 270.
        imageViewNoDataFound.getLayoutParams().height = Utils.screenWidth / 4;
        imageViewNoDataFound.getLayoutParams().width = Utils.screenWidth / 4;

        TextView txtNoItemFound = (TextView) rootView.findViewById(R.id.txtNoItemFound);
        txtNoItemFound.setTypeface(Utils.font, Typeface.BOLD);

        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setRefreshing(false);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe spinner is stopped at once on each pull, because the progress dialog
                // from getHistory shows the loading state instead; SwipeRefreshLayout otherwise
                // keeps spinning until told to stop.
                swipeRefreshLayout.setRefreshing(false);
                if (Utils.isNetworkAvailable(getActivity())) {
                    new getHistory().execute(APIConstant.API_GET_PAYKWIK_HISTORY);
                } else {
                    Utils.showDialog(getActivity(), Utils.internetErrorTitle, Utils.internetErrorMessage);
                }
            }
        });

        // The first load runs every time the view is created, so coming back to this fragment
        // fetches the history again.
        if (Utils.isNetworkAvailable(getActivity())) {
            new getHistory().execute(APIConstant.API_GET_PAYKWIK_HISTORY);
        } else {
            Utils.showDialog(getActivity(), Utils.internetErrorTitle, Utils.internetErrorMessage);
        }

        return rootView;
    }

    /**
     * Carries one history request: onPreExecute and onPostExecute run on the UI thread around
     * doInBackground on a worker thread, so responseString written in the background is read only
     * after the request finishes. An AsyncTask instance can be executed once, which is why each
     * load creates a new task.
     */
    private class getHistory extends AsyncTask<String, Void, Boolean> {

        private String responseString;
        private Dialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.custom_progress_dialog);
            // Whether a back press can close the dialog comes from the shared Utils flag; closing
            // it does not stop the task, which still reaches onPostExecute.
            progressDialog.setCancelable(Utils.isDialogCancelable);
            if (progressDialog.getWindow() != null) {
                progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            progressDialog.show();

            TextView txtPleaseWait = (TextView) progressDialog.findViewById(R.id.txtPleaseWait);
            txtPleaseWait.setTypeface(Utils.font, Typeface.BOLD);

            SmileyLoadingView mSmileyLoadingView = (SmileyLoadingView) progressDialog.findViewById(R.id.loading_view);
            // The loading animation is a square an eighth of the screen width, for example 135
            // pixels on a 1080-pixel-wide screen.
            mSmileyLoadingView.getLayoutParams().width = Utils.screenWidth / 8;
            mSmileyLoadingView.getLayoutParams().height = Utils.screenWidth / 8;
            mSmileyLoadingView.start();
        }

        @Override
        protected Boolean doInBackground(String... params) {

            try {
                HttpClient httpClient = new DefaultHttpClient();

                HttpPost httpPost = new HttpPost(params[0]);

                List<NameValuePair> nameValuePair = new ArrayList<>(1);
                // The only form field is the current user id taken from Utils, sent URL-encoded as
                // UTF-8.
                nameValuePair.add(new BasicNameValuePair("user_id", Utils.userId));

                UrlEncodedFormEntity encodedFormEntity = new UrlEncodedFormEntity(nameValuePair);
                encodedFormEntity.setContentType("application/x-www-form-urlencoded;charset=UTF-8");
                httpPost.setHeader("Accept", "application/json");

                httpPost.setEntity(encodedFormEntity);

                DataLoader loader = new DataLoader();
                // The request is sent through DataLoader with the same endpoint URL and form
                // pairs, and its response is read here.
                HttpResponse httpResponse = loader.secureLoadData(params[0], nameValuePair);

                HttpEntity httpEntity = httpResponse.getEntity();

                // Returns true when a body came back, leaving it in responseString; a missing body
                // or any exception while connecting or reading yields false, which onPostExecute
                // turns into a toast.
                if (httpEntity != null) {
                    responseString = EntityUtils.toString(httpResponse.getEntity());
                    return true;
                }
                return false;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // The dialog is closed before the isAdded check so it does not stay on screen when the
            // fragment has already been removed.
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

    /**
     * Builds a fresh adapter over the static paykwikItem's content list on each call, so a reload
     * replaces all rows and an empty list clears the grid.
     */
    private void setAdapter() {
        HistoryAdapter historyAdapter = new HistoryAdapter(paykwikItem.content);
        gridView.setAdapter(historyAdapter);
    }

    /**
     * Gson fills a new PaykwikItem through its no-argument constructor, so top-level fields
     * missing from the JSON keep their empty-string defaults. Rows are shown only when the result
     * is non-null, a content list is present and the status is exactly "success" (case-sensitive).
     * Any other status or a null result leaves the no-data panel visible; an exception shows the
     * panel and also raises an error dialog.
     */
    private void parseJSONResponse(String jsonResp) {

        try {
            Gson gson = new Gson();
            paykwikItem = gson.fromJson(jsonResp, PaykwikItem.class);

            if (paykwikItem != null && paykwikItem.content != null && paykwikItem.status.equals("success")) {
                setAdapter();
                // An empty list still gets an adapter, which clears any earlier rows, and the
                // no-data panel is shown with it.
                if (paykwikItem.content.size() == 0) {
                    linearLayoutNoDataFound.setVisibility(View.VISIBLE);
                } else {
                    linearLayoutNoDataFound.setVisibility(View.GONE);
                }

                // An empty balance field keeps the previously stored value, so a response with
                // "balance": "" leaves Utils.balance as it was while "150.00" replaces it; the
                // online and offline figures follow the same rule.
                Utils.balance = paykwikItem.balance.equals("") ? Utils.balance : paykwikItem.balance;
                Utils.onlineBalance = paykwikItem.online.equals("") ? Utils.onlineBalance : paykwikItem.online;
                Utils.offlineBalance = paykwikItem.offline.equals("") ? Utils.offlineBalance : paykwikItem.offline;

                // Both activities are asked to redraw their action-bar balance from the updated
                // Utils values.
                MainActivity.setActionbarBalance(getActivity());
                PaykwikActivity.setActionbarBalance(getActivity());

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
     * Adapter over the parsed Content rows; the item id is the row position, and each row is
     * rendered from HTML strings built in getView.
     */
    private class HistoryAdapter extends BaseAdapter {

        private ArrayList<PaykwikItem.Content> dataArrayList;

        HistoryAdapter(ArrayList<PaykwikItem.Content> dataArrayList) {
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

            // A row view is inflated and its six text views are looked up and given typefaces only
            // once, then cached in a ViewHolder tag, so recycled views skip findViewById and the
            // typeface setup.
            if (convertView == null) {
                LayoutInflater layoutInflater = getActivity().getLayoutInflater();
                convertView = layoutInflater.inflate(R.layout.list_item_withdraw_history, parent, false);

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

            String header;

            String message;
            String amount;

            // The type is compared with "credit" ignoring case: "Credit" gives a green credited
            // line naming the sender's number, while other values, such as "debit", give a red
            // debited line naming the target number.
            if (dataArrayList.get(position).type.toLowerCase().equals("credit")) {
                // Only the remark is HTML-escaped, so a remark containing "<b>" shows those
                // characters literally; the amount and mobile number go into the markup as
                // received.
                header = "Your Account was Credited for Rs.<b><font color='" + getResources().getColor(R.color.colorGreen) + "'>" + dataArrayList.get(position).amount + "</font></b> from Mobile Number <b><font color='" + getResources().getColor(R.color.colorPrimary) + "'>" + dataArrayList.get(position).mobile_no + "</font></b><br>Remark: <b><font color='" + getResources().getColor(R.color.colorPrimary) + "'>" + TextUtils.htmlEncode(dataArrayList.get(position).user_remark) + "</font></b>";
                amount = "Rs. <b><font color='" + getResources().getColor(R.color.colorGreen) + "'>" + dataArrayList.get(position).amount + "</font></b>";
            } else {
                header = "Your Account was Debited for Rs.<b><font color='" + getResources().getColor(R.color.colorRed) + "'>" + dataArrayList.get(position).amount + "</font></b> for Mobile Number <b><font color='" + getResources().getColor(R.color.colorPrimary) + "'>" + dataArrayList.get(position).mobile_no + "</font></b><br>Remark: <b><font color='" + getResources().getColor(R.color.colorPrimary) + "'>" + TextUtils.htmlEncode(dataArrayList.get(position).user_remark) + "</font></b>";
                amount = "Rs. <b><font color='" + getResources().getColor(R.color.colorRed) + "'>" + dataArrayList.get(position).amount + "</font></b>";
            }

            viewHolder.txtHeader.setGravity(Gravity.LEFT);

            viewHolder.txtService.setText("PAYKWIK");

            // Fail, Rejected, Success, Approved, Inprogress, Pending

            if (dataArrayList.get(position).status.toLowerCase().equals("fail") || dataArrayList.get(position).status.toLowerCase().startsWith("fa")) {
                if (dataArrayList.get(position).reason != null && !dataArrayList.get(position).reason.equals("")) {
                    message = "Your Request is <font color='#ce090c'> Fail</font><br>" + "(" + dataArrayList.get(position).reason + ")";
                } else {
                    message = "Your Request is <font color='#ce090c'> Fail</font>";
                }
            } else if (dataArrayList.get(position).status.toLowerCase().equals("rejected") || dataArrayList.get(position).status.toLowerCase().startsWith("reje")) {
                if (dataArrayList.get(position).reason != null && !dataArrayList.get(position).reason.equals("")) {
                    message = "Your Request is <font color='#ce090c'> Rejected</font><br>" + "(" + dataArrayList.get(position).reason + ")";
                } else {
                    message = "Your Request is <font color='#ce090c'> Rejected</font>";
                }
            } else if (dataArrayList.get(position).status.toLowerCase().equals("success") || dataArrayList.get(position).status.toLowerCase().startsWith("suc")) {
                if (dataArrayList.get(position).reason != null && !dataArrayList.get(position).reason.equals("")) {
                    message = "Your Request is <font color='#0b6b2b'> Successful</font>" + "(" + dataArrayList.get(position).reason + ")";
                } else {
                    message = "Your Request is <font color='#0b6b2b'> Successful</font>";
                }
            } else if (dataArrayList.get(position).status.toLowerCase().equals("approved") || dataArrayList.get(position).status.toLowerCase().startsWith("app")) {
                if (dataArrayList.get(position).reason != null && !dataArrayList.get(position).reason.equals("")) {
                    message = "Your Request is <font color='#0b6b2b'> Approved</font>" + "(" + dataArrayList.get(position).reason + ")";
                } else {
                    message = "Your Request is <font color='#0b6b2b'> Approved</font>";
                }
            } else if (dataArrayList.get(position).status.toLowerCase().equals("inprogress") || dataArrayList.get(position).status.toLowerCase().startsWith("inpro")) {
                if (dataArrayList.get(position).reason != null && !dataArrayList.get(position).reason.equals("")) {
                    message = "Your Request is in<font color='#2e6eff'> Progress</font>" + "(" + dataArrayList.get(position).reason + ")";
                } else {
                    message = "Your Request is in<font color='#2e6eff'> Progress</font>";
                }
            } else if (dataArrayList.get(position).status.toLowerCase().equals("pending") || dataArrayList.get(position).status.toLowerCase().startsWith("pen")) {
                if (dataArrayList.get(position).reason != null && !dataArrayList.get(position).reason.equals("")) {
                    message = "Your Request is <font color='#ce9309'> Pending</font>" + "(" + dataArrayList.get(position).reason + ")";
                } else {
                    message = "Your Request is <font color='#ce9309'> Pending</font>";
                }
            } else {
                if (dataArrayList.get(position).reason != null && !dataArrayList.get(position).reason.equals("")) {
                    message = "Your Request is <font color='#ce9309'> Pending</font>" + "(" + dataArrayList.get(position).reason + ")";
                } else {
                    message = "Your Request is <font color='#ce9309'> Pending</font>";
                }
            }
            // Header, amount and message are HTML strings, so they pass through Html.fromHtml to
            // apply the bold and coloured font tags; date and transaction id are set as plain
            // text.
            viewHolder.txtHeader.setText(Html.fromHtml(header));
            viewHolder.txtAmount.setText(Html.fromHtml(amount));
            viewHolder.txtMessage.setText(Html.fromHtml(message));
            viewHolder.txtDate.setText(dataArrayList.get(position).date);
            viewHolder.txtTransactionId.setText("Transaction ID: " + dataArrayList.get(position).transaction_id);

            return convertView;
        }
    }

    /**
     * Per-row cache of the six text views, stored as the row view's tag.
     */
    private class ViewHolder {
        private TextView txtService, txtAmount, txtDate, txtTransactionId, txtMessage, txtHeader;
    }
}
