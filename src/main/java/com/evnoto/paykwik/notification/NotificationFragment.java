/*
 * Shows the signed-in user's notifications in a ListView. loadNotifications checks connectivity
 * and starts getNotification, which shows a progress dialog, posts Utils.userId through DataLoader
 * on a worker thread, then passes the body to parseJSONResponse on the main thread.
 * parseJSONResponse either fills the list through NotificationAdapter or shows the empty-state
 * panel. The back key puts HomeFragment in container_body and resets MainActivity's title and
 * selection.
 */
package com.evnoto.paykwik.notification;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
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
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * The user's notifications, hosted in MainActivity's container_body. The list is fetched whenever
 * the view is created or the user pulls to refresh.
 */
public class NotificationFragment extends Fragment {

    /**
     * Set in onCreateView before the first request starts, so parseJSONResponse has views to write
     * to.
     */
    private ListView listView;
    private LinearLayout linearLayoutNoDataFound;

    public NotificationFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The credit history layout has every view this screen needs.
        View rootView = inflater.inflate(R.layout.fragment_credit_history, container, false);

        // Hides the credit history layout's own image, which this screen does not use.
        ImageView imageView = (ImageView) rootView.findViewById(R.id.imageView);
        imageView.setVisibility(View.GONE);

        LinearLayout adView = (LinearLayout) rootView.findViewById(R.id.adView);
        // Utils.ShowAds only hides the container, so the index has no effect.
        Utils.ShowAds(adView, getActivity(), 0);

        ImageView imageViewNoDataFound = (ImageView) rootView.findViewById(R.id.imageViewNoDataFound);
        // A square a quarter of the screen width, e.g. 270 by 270 pixels on a 1080-pixel-wide
        // screen; if Utils.screenWidth has not been set, the size is 0.
        imageViewNoDataFound.getLayoutParams().height = Utils.screenWidth / 4;
        imageViewNoDataFound.getLayoutParams().width = Utils.screenWidth / 4;

        TextView txtNoItemFound = (TextView) rootView.findViewById(R.id.txtNoItemFound);
        txtNoItemFound.setTypeface(Utils.font, Typeface.BOLD);
        txtNoItemFound.setText("There are no notifications.");

        linearLayoutNoDataFound = (LinearLayout) rootView.findViewById(R.id.linearLayoutNoDataFound);
        // Stays hidden until a response shows there is nothing to list, so the empty message does
        // not flash while loading.
        linearLayoutNoDataFound.setVisibility(View.GONE);

        final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        // Starts idle; the spinner a pull starts is stopped at once in onRefresh.
        swipeRefreshLayout.setRefreshing(false);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The task shows its own progress dialog.
                swipeRefreshLayout.setRefreshing(false);
                // A pull while a request is still running starts a second task, and whichever
                // finishes last decides what the list shows.
                loadNotifications();
            }
        });

        listView = (ListView) rootView.findViewById(R.id.listView);
        // The first load starts only after listView is found, since parsing writes to it.
        loadNotifications();

        // Back returns to home, as on the other drawer screens.
        rootView.setFocusableInTouchMode(true);
        // The key listener gets key events only while the root view holds focus, so it is made
        // focusable and given focus.
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acting only on ACTION_UP means one press swaps the screen once, not once for the
                // down event and again for the up event.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    onBackPressed();
                }
                // Returning false leaves the event unconsumed, so it can go on to the activity's
                // own key handling after selectedItem has been reset.
                return false;
            }
        });

        return rootView;
    }

    private void loadNotifications() {
        // Without a connection no task starts and the error dialog is shown; the list keeps
        // whatever it showed before.
        if (Utils.isNetworkAvailable(getActivity())) {
            new getNotification().execute(APIConstant.API_NOTIFICATION);
        } else {
            Utils.showDialog(getActivity(), Utils.internetErrorTitle, Utils.internetErrorMessage);
        }
    }

    /**
     * Posts user_id to the given URL and keeps the raw body for parsing on the main thread.
     */
    private class getNotification extends AsyncTask<String, Void, Boolean> {

        /**
         * Written on the worker thread and read in onPostExecute, which AsyncTask runs only after
         * doInBackground has returned.
         */
        private String responseString;
        private Dialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A translucent theme plus the transparent window background below leave only the
            // custom progress layout visible.
            progressDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.custom_progress_dialog);
            // With Utils.isDialogCancelable false, back cannot close the dialog, so the user waits
            // until the request ends.
            progressDialog.setCancelable(Utils.isDialogCancelable);
            if (progressDialog.getWindow() != null) {
                progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            progressDialog.show();

            TextView txtPleaseWait = (TextView) progressDialog.findViewById(R.id.txtPleaseWait);
            txtPleaseWait.setTypeface(Utils.font, Typeface.BOLD);

            SmileyLoadingView mSmileyLoadingView = (SmileyLoadingView) progressDialog.findViewById(R.id.loading_view);
            // A square an eighth of the screen width, e.g. 135 pixels on a 1080-pixel-wide screen.
            mSmileyLoadingView.getLayoutParams().width = Utils.screenWidth / 8;
            mSmileyLoadingView.getLayoutParams().height = Utils.screenWidth / 8;
            mSmileyLoadingView.start();
        }

        @Override
        protected Boolean doInBackground(String... arg0) {
            try {
                List<NameValuePair> nameValuePair = new ArrayList<>(1);
                // user_id is the only parameter, sent as it stands even when Utils.userId is still
                // "".
                nameValuePair.add(new BasicNameValuePair("user_id", Utils.userId));

                DataLoader loader = new DataLoader();
                // Any exception from the request or from reading the body, a null response
                // included, is caught below and yields false, which shows the error toast.
                HttpResponse httpResponse = loader.secureLoadData(arg0[0], nameValuePair);
                HttpEntity httpEntity = httpResponse.getEntity();
                // A response with no body counts as a failure.
                if (httpEntity != null) {
                    responseString = EntityUtils.toString(httpEntity);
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
            // The dialog is dismissed before the isAdded check, so it is closed even when the
            // fragment has gone.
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
     * NotificationItem has no defaults, so status and content are tested for null before use.
     */
    private void parseJSONResponse(String jsonResp) {
        try {
            // fromJson returns null for an empty or blank string, and malformed JSON throws into
            // the catch below.
            NotificationItem notificationItem = new Gson().fromJson(jsonResp, NotificationItem.class);
            // Any other status, an empty content array or a missing field leads to the empty
            // state; for example {"status":"success","content":[]} shows "There are no
            // notifications."
            if (notificationItem != null && notificationItem.status != null && notificationItem.content != null
                    && notificationItem.status.equals("success") && notificationItem.content.size() != 0) {
                listView.setAdapter(new NotificationAdapter(notificationItem.content));
                linearLayoutNoDataFound.setVisibility(View.GONE);
            } else {
                // A null adapter removes any rows left from an earlier load.
                listView.setAdapter(null);
                linearLayoutNoDataFound.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            // Unlike the empty case above, the adapter is not cleared here, so rows from an
            // earlier load stay in the list.
            linearLayoutNoDataFound.setVisibility(View.VISIBLE);
            e.printStackTrace();
            Utils.showDialog(getActivity(), Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
        }
    }

    /**
     * Clearing selectedItem keeps MainActivity.onBackPressed from treating the next back press as
     * an exit request.
     */
    private void onBackPressed() {
        // Once this transaction runs, the fragment is removed and isAdded turns false, so a task
        // that finishes later skips parsing.
        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.container_body, new HomeFragment());
        fragmentTransaction.commit();
        MainActivity.setActionbarTitle(getString(R.string.nav_item_home));
        MainActivity.selectedItem = -1;
    }

    private class NotificationAdapter extends BaseAdapter {

        /**
         * Holds the parsed list itself; each load gets a new adapter rather than updating this
         * one.
         */
        private ArrayList<NotificationItem.Content> dataArrayList;

        NotificationAdapter(ArrayList<NotificationItem.Content> dataArrayList) {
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
            TextView txtName;
            // Each new row view is inflated once and its TextView kept as the tag, so recycled
            // rows skip findViewById.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.list_item_state, parent, false);
                txtName = (TextView) convertView.findViewById(R.id.txtName);
                txtName.setTypeface(Utils.font);
                convertView.setTag(txtName);
            } else {
                txtName = (TextView) convertView.getTag();
            }
            // A null notification field shows as an empty row, since setText treats null as empty
            // text.
            txtName.setText(dataArrayList.get(position).notification);
            return convertView;
        }
    }
}
