/*
 * Lists offers with a description and a copyable code, using its own fragment_credit_offer layout
 * but the same API_OFFER endpoint, the CashbackItem reply shape and the list_item_cashback_offer
 * row layout. onCreateView prepares the views and starts the first fetch. The getOffer task sends
 * the user id through DataLoader on a worker thread and then passes the body to parseJSONResponse.
 * That method stores the parsed reply, rebuilds the adapter, shows or hides the empty-state panel
 * and updates the shared balances in Utils and the action bar. Pull-to-refresh runs the same fetch
 * again.
 */
package com.evnoto.paykwik.offer;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ClipData;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.ClipboardManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.evnoto.paykwik.APIConstant;
import com.evnoto.paykwik.MainActivity;
import com.evnoto.paykwik.R;
import com.evnoto.paykwik.Utils;
import com.evnoto.paykwik.home.HomeFragment;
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

public class CreditOfferFragment extends Fragment {
    /**
     * Non-null from the start so nothing reads a missing object before the first reply; each parse
     * replaces it, possibly with null.
     */
    private CashbackItem cashbackItem = new CashbackItem();
    /**
     * Made visible only by parseJSONResponse: for an empty list, a reply that is not "success", or
     * a failure while parsing.
     */
    private LinearLayout linearLayoutNoDataFound;

    private ListView listView;

    /**
     * Sets up the views, then fetches straight away if a network is available, or shows the
     * connection error dialog; because this runs on every view creation, revisiting the fragment
     * triggers a new fetch.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
// Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_credit_offer, container, false);
        ImageView imageView = (ImageView) rootView.findViewById(R.id.imageView);
        // INVISIBLE still takes up layout space, unlike GONE, so the layout keeps its shape
        // whichever branch runs.
        if (Utils.isAdsClickable)
            imageView.setVisibility(View.INVISIBLE);
        else
            imageView.setVisibility(View.VISIBLE);

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        Utils.ShowAds((LinearLayout) rootView.findViewById(R.id.adView),
                getActivity(), 0);

        ImageView imageViewNoDataFound = (ImageView) rootView.findViewById(R.id.imageViewNoDataFound);
        // Sized to a quarter of the screen width on both sides, e.g. 720 px gives a 180 by 180
        // image.
        imageViewNoDataFound.getLayoutParams().height = Utils.screenWidth / 4;
        imageViewNoDataFound.getLayoutParams().width = Utils.screenWidth / 4;
        TextView txtNoItemFound = (TextView) rootView.findViewById(R.id.txtNoItemFound);
        txtNoItemFound.setTypeface(Utils.font, Typeface.BOLD);
        txtNoItemFound.setText("No Offer at this Moment");

        linearLayoutNoDataFound = (LinearLayout) rootView.findViewById(R.id.linearLayoutNoDataFound);
        linearLayoutNoDataFound.setVisibility(View.GONE);

        final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        // The pull spinner is stopped immediately; progress is shown only by the dialog that
        // getOffer opens.
        swipeRefreshLayout.setRefreshing(false);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                swipeRefreshLayout.setRefreshing(false);
                if (Utils.isNetworkAvailable(getActivity())) {
                    // Every pull runs a new task, and whichever finishes last sets the list.
                    new getOffer().execute(APIConstant.API_OFFER);
                } else {
                    Utils.showDialog(getActivity(),
                            Utils.internetErrorTitle,
                            Utils.internetErrorMessage);
                }
            }
        });

        listView = (ListView) rootView.findViewById(R.id.listView);

        if (Utils.isNetworkAvailable(getActivity())) {
            new getOffer().execute(APIConstant.API_OFFER);
        } else {
            Utils.showDialog(
                    getActivity(),
                    Utils.internetErrorTitle,
                    Utils.internetErrorMessage);
        }

        // Key events reach the listener below only while the root view is focusable and focused.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                    }
                }
                // Events are never consumed here, so back and every other key still reach the
                // activity's default handling.
                return false;
            }
        });

        return rootView;
    }

    /**
     * Puts a new HomeFragment into container_body, switches the action bar title to the home label
     * and resets MainActivity.selectedItem to -1; getActivity and getString require the fragment
     * to be attached.
     */
    private void onBackPressed() {
        Fragment fragment = new HomeFragment();
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.container_body, fragment);
        fragmentTransaction.commit();
        MainActivity.setActionbarTitle(getString(R.string.nav_item_home));
        MainActivity.selectedItem = -1;
    }

    /**
     * Each execute performs one fetch: the dialog is opened and closed on the UI thread, and the
     * network call runs in doInBackground with params[0] as the URL. responseString is only
     * meaningful when the result is true.
     */
    private class getOffer extends AsyncTask<String, Void, Boolean> {
        private Dialog progressDialog;
        private String responseString;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A translucent, untitled, full-screen dialog stays up until onPostExecute;
            // Utils.isDialogCancelable controls whether it can be dismissed early.
            progressDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.custom_progress_dialog);
            progressDialog.setCancelable(Utils.isDialogCancelable);
            progressDialog.show();

            TextView txtPleaseWait = (TextView) progressDialog
                    .findViewById(R.id.txtPleaseWait);
            txtPleaseWait.setTypeface(Utils.font, Typeface.BOLD);

            SmileyLoadingView mSmileyLoadingView = (SmileyLoadingView) progressDialog
                    .findViewById(R.id.loading_view);
            // An eighth of the screen width per side, e.g. 1080 px yields 135 px.
            mSmileyLoadingView.getLayoutParams().width = Utils.screenWidth / 8;
            mSmileyLoadingView.getLayoutParams().height = Utils.screenWidth / 8;
            mSmileyLoadingView.start();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            Boolean result = false;
            try {
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(params[0]);

                List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(1);
                // One form field is sent: user_id, holding the value of Utils.userId when the task
                // runs.
                nameValuePair.add(new BasicNameValuePair("user_id", Utils.userId));
                UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePair);
                entity.setContentType("application/x-www-form-urlencoded;charset=UTF-8");
                httpPost.setHeader("Accept", "application/json");
                httpPost.setEntity(entity);

                DataLoader dataLoader = new DataLoader();
                // DataLoader receives the URL and these form fields, and its response provides the
                // body read below.
                HttpResponse response = dataLoader.secureLoadData(params[0], nameValuePair);
                HttpEntity resEntity = response.getEntity();
                // Success means a body was read. A response with no entity returns false, and an
                // exception, including one from a null response, is caught and also returns false.
                if (resEntity != null) {
                    responseString = EntityUtils.toString(response.getEntity());
                    result = true;
                }
            } catch (Exception e) {
                result = false;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Dismissing first guarantees the dialog closes even when the result is dropped below.
            progressDialog.dismiss();
            // The user may have left the screen while the request ran.
            if (!isAdded()) {
                return;
            }
            // A body goes to parsing, which picks the list, the empty panel or an error dialog; a
            // failed request only shows a toast and keeps what the list already shows.
            if (result) {
                parseJSONResponse(responseString);
            } else {
                Toast.makeText(getActivity(), Utils.exceptionErrorMessage, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void setAdapter() {
        // Each successful parse installs a brand-new adapter over cashbackItem.content, redrawing
        // every row.
        listView.setAdapter(new OfferAdapter(cashbackItem.content));
    }

    private class OfferAdapter extends BaseAdapter {
        /**
         * A reference to the caller's list, not a copy.
         */
        private ArrayList<CashbackItem.Content> dataArrayList;

        OfferAdapter(ArrayList<CashbackItem.Content> dataArrayList) {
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
            // Ids are simply the positions, so they change meaning after a reload.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            // Rows are inflated only when none can be recycled; the three child views are found
            // once, cached in a ViewHolder and kept as the row's tag, which recycled rows read
            // back.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.list_item_cashback_offer, parent, false);
// set holder
                viewHolder = new ViewHolder();
                viewHolder.txtHeader = (TextView) convertView.findViewById(R.id.txtHeader);
                viewHolder.txtHeader.setTypeface(Utils.font);
                viewHolder.txtCode = (TextView) convertView.findViewById(R.id.txtCode);
                viewHolder.txtCode.setTypeface(Utils.font, Typeface.BOLD);
                viewHolder.txtCopy = (TextView) convertView.findViewById(R.id.txtCopy);
                viewHolder.txtCopy.setTypeface(Utils.font, Typeface.BOLD);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // Both texts are set on every call, since a recycled row can still hold an earlier
            // offer's text.
            viewHolder.txtHeader.setText(dataArrayList.get(position).description);

            viewHolder.txtCode.setText(dataArrayList.get(position).code);

            // A new listener is set on each bind so that the captured position matches the offer
            // this row now shows.
            viewHolder.txtCopy.setOnClickListener(new View.OnClickListener() {
                @SuppressLint("NewApi")
                @Override
                public void onClick(View v) {

                    // Before API 11 the old text clipboard is used through setText; on API 11 and
                    // later a plain-text ClipData labelled "Copied Text" is stored.
                    // @SuppressLint("NewApi") keeps lint quiet about those classes inside the
                    // version check.
                    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
                        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(android.content.Context.CLIPBOARD_SERVICE);
                        clipboard.setText(dataArrayList.get(position).code);
                    } else {
                        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getActivity().getSystemService(android.content.Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("Copied Text", dataArrayList.get(position).code);
                        clipboard.setPrimaryClip(clip);
                    }
                    Toast.makeText(getActivity(), "Code Copied", Toast.LENGTH_SHORT).show();
                }
            });
            return convertView;
        }
    }


    private class ViewHolder {
        private TextView txtHeader;
        private TextView txtCode;
        private TextView txtCopy;
    }

    /**
     * Parses the body into cashbackItem and refreshes the views. Malformed JSON or a missing
     * status throws, and the catch then shows the empty panel and an error dialog.
     */
    private void parseJSONResponse(String responseString) {
        try {
            Gson gson = new Gson();
            // Empty input gives null from Gson, which the next check rejects.
            cashbackItem = gson.fromJson(responseString, CashbackItem.class);

            // Passes only for a non-null object with a content list and a status equal to
            // "success"; a null status raises an exception that the catch handles.
            if (cashbackItem != null && cashbackItem.content != null && cashbackItem.status.equals("success")) {
                // Setting the adapter for an empty list too wipes rows from a previous load.
                setAdapter();
                if (cashbackItem.content.size() == 0) {
                    linearLayoutNoDataFound.setVisibility(View.VISIBLE);
                } else
                    linearLayoutNoDataFound.setVisibility(View.GONE);
                // Blank strings leave Utils unchanged: online "" keeps a stored "40", while "55"
                // replaces it. A null field throws and goes to the catch.
                Utils.balance = cashbackItem.balance.equals("") ? Utils.balance : cashbackItem.balance;
                Utils.onlineBalance = cashbackItem.online.equals("") ? Utils.onlineBalance : cashbackItem.online;
                Utils.offlineBalance = cashbackItem.offline.equals("") ? Utils.offlineBalance : cashbackItem.offline;
                // Asks MainActivity to show the balances just stored.
                MainActivity.setActionbarBalance(getActivity());
            } else {
                // Not a success: the list keeps its current adapter and the empty panel becomes
                // visible.
                linearLayoutNoDataFound.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            linearLayoutNoDataFound.setVisibility(View.VISIBLE);
            e.printStackTrace();
            Utils.showDialog(getActivity(), Utils.exceptionErrorTitle,
                    Utils.exceptionErrorMessage);
        }
    }
}
