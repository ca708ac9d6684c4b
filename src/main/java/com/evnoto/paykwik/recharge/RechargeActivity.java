/*
 * A tabbed screen for recharges and bill payments. onCreate builds a ViewPager of seven fragments,
 * clears the static form fields, and optionally pre-fills them from intent extras for a repeat
 * transaction. When the prepaid operator list or the circle list is still empty, two AsyncTasks
 * post the user id through DataLoader. Their parse methods sort providers into each fragment's
 * static operator list, replace the static circleItem, and copy any returned balances into Utils
 * before refreshing the balance labels. Every form field here is static, so values outlive the
 * activity instance and are shared with code that reads them by class name.
 */
package com.evnoto.paykwik.recharge;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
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

public class RechargeActivity extends AppCompatActivity {

    /**
     * Starts with an empty instance; onCreate fetches circles only while content is empty, and
     * parseCircleResponse swaps in a new instance only after validating it. Being static, a filled
     * value means later openings of this screen skip the circle request.
     */
    public static CircleItem circleItem = new CircleItem();
    private TabLayout tabLayout;
    /**
     * Static form state for a repeat recharge. onCreate clears all of these except city before
     * reading extras, so city keeps its last value unless a repeat intent supplies it.
     */
    public static String provider_id = "", provider_name = "";
    public static String city = "";
    public static String amount = "";
    public static String mobile = "";
    public static String circle_id = "";
    public static String circle_name = "";
    /**
     * Set from the "index" extra, so it equals the selected tab position; it is not reset when the
     * extra is absent.
     */
    public static int type = 0;
    /**
     * True only when the extras hold both "index" and an "isRepeat" key; the key's own value is
     * never read.
     */
    public static boolean isRepeat = false;
    /**
     * Static handle to the label of the most recently created instance, assigned in onCreate;
     * setActionbarBalance writes through it.
     */
    public static TextView txtBalance;
    /**
     * Set by parseOperatorResponse whenever recharge_type contains "pay2all" in any letter case,
     * for example "PAY2ALL".
     */
    public static boolean isPaytoAll = false;

    /**
     * Needs txtBalance to be assigned, which happens only in onCreate, or it throws. A
     * Utils.balance of 120.50 shows as the rupee_symbol string, a space, then 120.50.
     */
    public static void setActionbarBalance(Context context) {
        txtBalance.setTypeface(Utils.font, Typeface.NORMAL);
        txtBalance.setText(context.getString(R.string.rupee_symbol) + " " + Utils.balance);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tabview);
        txtBalance = (TextView) findViewById(R.id.txtBalance);
        txtBalance.setTypeface(Utils.font, Typeface.NORMAL);
        // Must follow the findViewById above, because this static helper writes through txtBalance
        // rather than a local view.
        setActionbarBalance(this);
        TextView txtName = (TextView) findViewById(R.id.txtName);
        txtName.setTypeface(Utils.font, Typeface.NORMAL);
        txtName.setText("Recharge");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        // Tapping anywhere on the toolbar closes the screen, as does the navigation icon below.
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Any exception here, such as a missing action bar, is logged so the rest of the screen
        // still builds.
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        // The adapter must be in place before setCurrentItem and setupWithViewPager below, or
        // there would be no pages to select or tabs to create.
        setupViewPager(viewPager);
        // Cleared before the extras are read so that a normal open starts with an empty form even
        // after an earlier repeat left values in these static fields.
        circle_name = "";
        circle_id = "";
        mobile = "";
        amount = "";
        provider_name = "";
        provider_id = "";
        isRepeat = false;
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // The index follows the tab order set in setupViewPager: 0 Mobile, 1 Postpaid, 2 DTH,
            // 3 DataCard, 4 Telephone, 5 Electricity Bill, 6 Gas Bill. For example, index 2 opens
            // the DTH tab.
            if (bundle.containsKey("index")) {
                int index = bundle.getInt("index");
                type = bundle.getInt("index");
                viewPager.setCurrentItem(index);
                try {
                    // Bundle.getString returns null for a missing key, so a repeat intent lacking
                    // any of these keys leaves that field null rather than empty.
                    if (bundle.containsKey("isRepeat")) {
                        isRepeat = true;
                        mobile = bundle.getString("mobile");
                        amount = bundle.getString("amount");
                        provider_id = bundle.getString("provider_id");
                        provider_name = bundle.getString("provider_name");
                        circle_id = bundle.getString("circle_id");
                        circle_name = bundle.getString("circle_name");
                        city = bundle.getString("city");
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        // Tabs are created from the adapter titles here, so icons and fonts can only be applied
        // after this call.
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        // Icons are assigned by position and must match the fragment order in setupViewPager. If
        // fewer tabs exist, getTabAt returns null, the exception is caught, and the remaining
        // icons are skipped.
        try {
            tabLayout.getTabAt(0).setIcon(R.drawable.icon_mobile);
            tabLayout.getTabAt(1).setIcon(R.drawable.icon_bill);
            tabLayout.getTabAt(2).setIcon(R.drawable.icon_dth);
            tabLayout.getTabAt(3).setIcon(R.drawable.icon_datacard);
            tabLayout.getTabAt(4).setIcon(R.drawable.icon_landline);
            tabLayout.getTabAt(5).setIcon(R.drawable.icon_electricity_bill);
            tabLayout.getTabAt(6).setIcon(R.drawable.icon_gas_bill);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Works on the tab views that setupWithViewPager has just created.
        changeTabsFont();

        // The parser inserts into static lists, so a non-empty prepaid list is taken to mean
        // operators were loaded already; only that one list is checked before re-requesting. Each
        // task shows its own progress dialog.
        if (Utils.isNetworkAvailable(RechargeActivity.this)) {
            if (PrepaidFragment.operatorPrepaid.size() == 0) {
                new getOperator().execute(APIConstant.API_OPERATOR);
            }
            if (circleItem.content.size() == 0) {
                new getCircle().execute(APIConstant.API_CIRCLE);
            }
        } else {
            Utils.showDialog(this, Utils.internetErrorTitle, Utils.internetErrorMessage);
        }
    }

    /**
     * Walks the TabLayout's first child, the strip holding one ViewGroup per tab, and bolds every
     * TextView inside each tab. It relies on that view nesting; a non-ViewGroup child would fail
     * the cast.
     */
    private void changeTabsFont() {

        ViewGroup vg = (ViewGroup) tabLayout.getChildAt(0);
        int tabsCount = vg.getChildCount();
        for (int j = 0; j < tabsCount; j++) {
            ViewGroup vgTab = (ViewGroup) vg.getChildAt(j);
            int tabChildsCount = vgTab.getChildCount();
            for (int i = 0; i < tabChildsCount; i++) {
                View tabViewChild = vgTab.getChildAt(i);
                if (tabViewChild instanceof TextView) {
                    ((TextView) tabViewChild).setTypeface(Utils.font, Typeface.BOLD);
                }
            }
        }

    }


    /**
     * Insertion order fixes each page's position, which the "index" extra and the icon assignments
     * in onCreate both depend on.
     */
    private void setupViewPager(ViewPager viewPager) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(new PrepaidFragment(), "  Mobile  ");
        adapter.addFragment(new PostpaidFragment(), "  Postpaid  ");
        adapter.addFragment(new DTHFragment(), "  DTH  ");
        adapter.addFragment(new DatacardFragment(), "  DataCard  ");
        adapter.addFragment(new TelephoneFragment(), "  Telephone");
        adapter.addFragment(new ElectricBillFragment(), "  Electricity Bill  ");
        adapter.addFragment(new GasBillFragment(), "  GAS Bill  ");
        viewPager.setAdapter(adapter);
    }


    @Override
    public void onBackPressed() {
        finish();

        super.onBackPressed();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }


    /**
     * Keeps fragments and titles in two parallel lists that addFragment grows together, so one
     * position indexes both. getCount reads the fragment list.
     */
    private class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }


    /**
     * Runs on the UI thread in onPreExecute and onPostExecute, with the network call in
     * doInBackground between them. responseString is written in the background and read after the
     * task completes.
     */
    private class getOperator extends AsyncTask<String, Void, Boolean> {
        private String responseString;
        private Dialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Full-screen translucent dialog with no title and a transparent window; whether back
            // can cancel it comes from Utils.isDialogCancelable.
            progressDialog = new Dialog(RechargeActivity.this, android.R.style.Theme_Translucent);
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
            // The loading view is a square one eighth of the screen width; a 1080 px wide screen
            // gives 135 px.
            mSmileyLoadingView.getLayoutParams().width = Utils.screenWidth / 8;
            mSmileyLoadingView.getLayoutParams().height = Utils.screenWidth / 8;
            mSmileyLoadingView.start();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Stays false when the response has no entity or when anything throws, including a
            // null response or a read failure.
            Boolean result = false;
            try {

                /* HTTP Post */
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(params[0]);

                List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
                // The form body carries only the user id.
                nameValuePair.add(new BasicNameValuePair("user_id", Utils.userId));

                UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePair);
                entity.setContentType("application/x-www-form-urlencoded;charset=UTF-8");

                httpPost.setHeader("Accept", "application/json");
                httpPost.setEntity(entity);


                 /* Post Response */
                DataLoader dataLoader = new DataLoader();
                // The request is sent through DataLoader with the URL passed to execute and the
                // same name/value pairs.
                HttpResponse response = dataLoader.secureLoadData(params[0], nameValuePair);
                HttpEntity httpEntity = response.getEntity();
                if (httpEntity != null) {
                    responseString = EntityUtils.toString(response.getEntity());
                    result = true;
                } else {
                    result = false;
                }
            } catch (Exception e) {
                result = false;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            if (result) {
                parseOperatorResponse(responseString);

            } else {
                Toast.makeText(RechargeActivity.this, "Server Error. Please check network connection.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Gson maps the body to OperatorItem. A null item or an empty provider list shows the
     * connection error dialog, and a null providers list or other parse failure throws and shows
     * the same dialog.
     */
    private void parseOperatorResponse(String jsonResp) {
        try {
            Gson gson = new Gson();
            OperatorItem operatorItem = gson.fromJson(jsonResp, OperatorItem.class);
            if (operatorItem != null && operatorItem.providers.size() != 0) {
                // The contains test alone covers the exact match too.
                if (operatorItem.recharge_type.toLowerCase().equals("pay2all") || operatorItem.recharge_type.toLowerCase().contains("pay2all")) {
                    isPaytoAll = true;
                } else {
                    isPaytoAll = false;
                }
                // An empty string leaves the previous Utils value in place; a null field throws
                // and ends in the error dialog.
                if (operatorItem.balance.equals("")) {

                } else {
                    Utils.balance = operatorItem.balance;
                }
                if (operatorItem.online.equals("")) {

                } else {
                    Utils.onlineBalance = operatorItem.online;
                }
                if (operatorItem.offline.equals("")) {

                } else {
                    Utils.offlineBalance = operatorItem.offline;
                }
                // Both calls are made after the Utils fields are set, so this screen's label reads
                // the new balance.
                MainActivity.setActionbarBalance(RechargeActivity.this);
                setActionbarBalance(RechargeActivity.this);
                // One counter per list gives the insertion position. On empty lists, inserting at
                // 0, 1, 2 keeps response order: providers [MOBILE A, DTH B, MOBILE C] give prepaid
                // [A, C] and DTH [B].
                int prePaid = 0, postPaid = 0, DTH = 0, dataCard = 0, eBill = 0, gBill = 0, telephone = 0;
                for (int i = 0; i < operatorItem.providers.size(); i++) {
                    // Service names must match exactly in upper case; a provider with any other
                    // service value is skipped.
                    if (operatorItem.providers.get(i).service.equals("MOBILE")) {
                        PrepaidFragment.operatorPrepaid.add(prePaid, new Operator(operatorItem.providers.get(i).provider_id, operatorItem.providers.get(i).provider_name, operatorItem.providers.get(i).provider_code,
                                operatorItem.providers.get(i).logo));
                        prePaid++;
                    } else if (operatorItem.providers.get(i).service.equals("POSTPAID")) {
                        PostpaidFragment.operatorPostpaid.add(postPaid, new Operator(operatorItem.providers.get(i).provider_id, operatorItem.providers.get(i).provider_name, operatorItem.providers.get(i).provider_code,
                                operatorItem.providers.get(i).logo));
                        postPaid++;
                    } else if (operatorItem.providers.get(i).service.equals("DTH")) {
                        DTHFragment.operatorDTH.add(DTH, new Operator(operatorItem.providers.get(i).provider_id, operatorItem.providers.get(i).provider_name, operatorItem.providers.get(i).provider_code,
                                operatorItem.providers.get(i).logo));
                        DTH++;
                    } else if (operatorItem.providers.get(i).service.equals("DATACARD")) {
                        DatacardFragment.operatorDatacard.add(dataCard, new Operator(operatorItem.providers.get(i).provider_id, operatorItem.providers.get(i).provider_name, operatorItem.providers.get(i).provider_code,
                                operatorItem.providers.get(i).logo));
                        dataCard++;
                    } else if (operatorItem.providers.get(i).service.equals("ELECTRICITY")) {
                        ElectricBillFragment.operatorElectricBill.add(eBill, new Operator(operatorItem.providers.get(i).provider_id, operatorItem.providers.get(i).provider_name, operatorItem.providers.get(i).provider_code,
                                operatorItem.providers.get(i).logo));
                        eBill++;
                    } else if (operatorItem.providers.get(i).service.equals("GAS")) {
                        GasBillFragment.operatorGAS.add(gBill, new Operator(operatorItem.providers.get(i).provider_id, operatorItem.providers.get(i).provider_name, operatorItem.providers.get(i).provider_code,
                                operatorItem.providers.get(i).logo));
                        gBill++;
                    } else if (operatorItem.providers.get(i).service.equals("TELEPHONE")) {
                        TelephoneFragment.operatorTelephone.add(telephone, new Operator(operatorItem.providers.get(i).provider_id, operatorItem.providers.get(i).provider_name, operatorItem.providers.get(i).provider_code,
                                operatorItem.providers.get(i).logo));
                        telephone++;
                    }
                }

            } else {
                Utils.showDialog(RechargeActivity.this, Utils.internetErrorTitle, Utils.internetErrorMessage);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Utils.showDialog(RechargeActivity.this, Utils.internetErrorTitle, Utils.internetErrorMessage);
        }
    }

    /**
     * Same request and dialog flow as getOperator, with the circle URL and parseCircleResponse in
     * place of the operator parser.
     */
    private class getCircle extends AsyncTask<String, Void, Boolean> {
        private String responseString;
        private Dialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new Dialog(RechargeActivity.this, android.R.style.Theme_Translucent);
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
            mSmileyLoadingView.getLayoutParams().width = Utils.screenWidth / 8;
            mSmileyLoadingView.getLayoutParams().height = Utils.screenWidth / 8;
            mSmileyLoadingView.start();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            Boolean result = false;
            try {

                /* HTTP Post */
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(params[0]);

                List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
                nameValuePair.add(new BasicNameValuePair("user_id", Utils.userId));

                UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePair);
                entity.setContentType("application/x-www-form-urlencoded;charset=UTF-8");

                httpPost.setHeader("Accept", "application/json");
                httpPost.setEntity(entity);

                 /* Post Response */
                DataLoader dataLoader = new DataLoader();
                HttpResponse response = dataLoader.secureLoadData(params[0], nameValuePair);
                HttpEntity httpEntity = response.getEntity();
                if (httpEntity != null) {
                    responseString = EntityUtils.toString(response.getEntity());
                    result = true;
                } else {
                    result = false;
                }
            } catch (Exception e) {
                result = false;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            if (result) {
                parseCircleResponse(responseString);

            } else {
                Toast.makeText(RechargeActivity.this, "Server Error. Please check network connection.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Besides the circle list, this response also carries balances, applied the same way as in
     * parseOperatorResponse.
     */
    private void parseCircleResponse(String jsonResp) {
        try {
            Gson gson = new Gson();
            // The static circleItem is replaced only after validation, so a rejected response
            // keeps the earlier value.
            CircleItem response = gson.fromJson(jsonResp, CircleItem.class);
            if (response != null && response.content != null && response.content.size() != 0) {
                circleItem = response;
                // circleItem is already replaced at this point, so a null balance field throws and
                // shows the error dialog while the new circle list stays in place.
                if (circleItem.balance.equals("")) {

                } else {
                    Utils.balance = circleItem.balance;
                }
                if (circleItem.online.equals("")) {

                } else {
                    Utils.onlineBalance = circleItem.online;
                }
                if (circleItem.offline.equals("")) {

                } else {
                    Utils.offlineBalance = circleItem.offline;
                }
                // Run after the Utils balances change so this screen's label shows the new values.
                MainActivity.setActionbarBalance(RechargeActivity.this);
                setActionbarBalance(RechargeActivity.this);
            } else {
                Utils.showDialog(RechargeActivity.this, Utils.internetErrorTitle, Utils.internetErrorMessage);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Utils.showDialog(RechargeActivity.this, Utils.internetErrorTitle, Utils.internetErrorMessage);
        }
    }

}
