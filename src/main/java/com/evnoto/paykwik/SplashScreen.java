/*
 * Starts the app: requests runtime permissions and, once they are granted, fills shared Utils
 * values (user details, font, version code, screen size, device id). After a fixed delay it opens
 * login when no user id is stored, or otherwise posts the user's details to the init API in the
 * background. The server's JSON reply picks the next screen or a dialog for blocked, failed or
 * update states, and every dialog finishes the activity when its button is tapped. Separately, it
 * starts GCM registration while no token is held and, between onResume and onPause, listens for
 * local broadcasts that store the token or retry.
 */
package com.evnoto.paykwik;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.evnoto.paykwik.https.DataLoader;
import com.evnoto.paykwik.login.LoginActivity;
import com.evnoto.paykwik.permissionhelper.ActivityManagePermission;
import com.evnoto.paykwik.permissionhelper.PermissionResult;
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
import org.json.JSONException;
import org.json.JSONObject;

public class SplashScreen extends ActivityManagePermission {

    /**
     * Created in onCreate, registered in onResume and unregistered in onPause, so results that
     * arrive while paused are not seen.
     */
    private BroadcastReceiver mRegistrationBroadcastReceiver;

    /**
     * The splash wait in milliseconds before leaving the screen.
     */
    private static int SPLASH_TIME_OUT = 5000;
    /**
     * Created on the main thread, so the delayed navigation runs there. onDestroy clears its
     * pending work.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        // Init, and with it everything after the splash wait, runs only from permissionGranted. A
        // permanent denial opens the app's system settings instead.
        askCompactPermissions(new String[]{"android.permission.READ_PHONE_STATE","android.permission.READ_SMS",
                        "android.permission.READ_CONTACTS", "android.permission.WRITE_EXTERNAL_STORAGE","android.permission.READ_EXTERNAL_STORAGE"},

                new PermissionResult() {
                    @Override
                    public void permissionGranted() {
                        Init();
                    }

                    @Override
                    public void permissionDenied() {

                    }

                    @Override
                    public void permissionForeverDenied() {
                        openSettingsApp(SplashScreen.this);
                    }
                });

        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
            }
        }
        // An empty token starts registration. The result comes back through
        // mRegistrationBroadcastReceiver.
        if (Utils.GCM_ID.equals("")) {
            Intent i = new Intent(this, GCMRegistrationIntentService.class);
            startService(i);
        }

        // A success action stores the token. An error, or any other action, starts registration
        // again, but only while no token is held, so a stored token stops further retries.
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent.getAction().endsWith("RegistrationSuccess")){
                    Utils.GCM_ID = intent.getStringExtra("token");
                }else if(intent.getAction().endsWith("RegistrationError")){
                    if (Utils.GCM_ID.equals("")) {
                        Intent i = new Intent(SplashScreen.this, GCMRegistrationIntentService.class);
                        startService(i);
                    }
                }else {
                    if (Utils.GCM_ID.equals("")) {
                        Intent i = new Intent(SplashScreen.this, GCMRegistrationIntentService.class);
                        startService(i);
                    }
                }
            }
        };


    }
    /**
     * Shows a dialog that cannot be cancelled. Its only button opens the store listing built from
     * this package name and then finishes the activity.
     */
    private void ExitDialog() {

        final Dialog dialog = new Dialog(this, R.style.DialogSlideAnim);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_error);
        dialog.setCancelable(false);

        TextView txtMessage = (TextView) dialog.findViewById(R.id.txtMessage);
        txtMessage.setTypeface(Utils.font, Typeface.BOLD);
        txtMessage.setText("Application is not Download from the Playstore.\nPlease Uninstall the Application and Download from the Playstore again.");

        TextView txtTitle = (TextView) dialog.findViewById(R.id.txtTitle);
        txtTitle.setTypeface(Utils.font, Typeface.BOLD);
        txtTitle.setText("Unauthorised");

        TextView txtOkay = (TextView) dialog.findViewById(R.id.txtOkay);
        txtOkay.setTypeface(Utils.font, Typeface.BOLD);
        txtOkay.setText("Download Now");
        txtOkay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // If no app can handle the view intent, the exception is caught so the dialog
                    // still closes and the activity still finishes.
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?provider_id="
                                    + getPackageName())));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                dialog.dismiss();
                finish();
            }
        });

        try {
            dialog.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Order matters: Utils.getUserDetail runs first so Utils.userId is ready when the delayed task
     * checks it, and the font is created before any setTypeface call here or in
     * NavigationDrawerAdapter.
     */
    private void Init() {
        Utils.getUserDetail(this);

        Utils.font = Typeface.createFromAsset(getAssets(), Utils.fontName);
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // Stores the version code as a string for the init request. If the package lookup
            // fails, it falls back to "1".
            Utils.version_code = "" + pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Utils.version_code = "1";
            e.printStackTrace();
        }

        WindowManager wm = (WindowManager) this.getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        Utils.screenWidth = metrics.widthPixels;
        Utils.screenHeight = metrics.heightPixels;
        // These values are shared through Utils for sizing across screens. textBoxSize is one
        // fourteenth of the height with integer division, so 1920 px gives 137.
        Utils.textBoxSize = metrics.heightPixels / 14;


        SmileyLoadingView mSmileyLoadingView = (SmileyLoadingView) findViewById(R.id.loading_view);
        // The loader is one eighth of the screen width and the logo one half. On a 1080 px wide
        // screen that is 135 px and 540 px.
        mSmileyLoadingView.getLayoutParams().width=Utils.screenWidth / 8;
        mSmileyLoadingView.getLayoutParams().height=Utils.screenWidth / 8;
        mSmileyLoadingView.start();

        ImageView imageView=(ImageView)findViewById(R.id.imageView);
        imageView.getLayoutParams().width=Utils.screenWidth / 2;
        imageView.getLayoutParams().height=Utils.screenWidth / 2;

        TextView txtPleaseWait=(TextView)findViewById(R.id.txtPleaseWait);
        txtPleaseWait.setTypeface(Utils.font, Typeface.BOLD);

        try {
            TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                // without phone state permission the splash flow stops here
                return;
            }
            // Any exception while reading the device id leaves imeiNo empty, and the flow still
            // goes on to the delayed step.
            Utils.imeiNo = telephonyManager.getDeviceId();
        } catch (Exception ex) {
            Utils.imeiNo = "";
            ex.printStackTrace();
        }

        // Runs once after SPLASH_TIME_OUT. With no stored user id it goes straight to login;
        // otherwise it calls the init API and the reply decides where to go.
        handler.postDelayed(new Runnable() {
            public void run() {
                if(TextUtils.isEmpty(Utils.userId)){
                    Intent intent = new Intent(SplashScreen.this,LoginActivity.class);
                    startActivity(intent);
                    finish();
                }else {
                    // A new task is created on each run because an AsyncTask instance can execute
                    // only once.
                    new getUserDetail().execute(APIConstant.API_INIT);
                }
            }
        }, SPLASH_TIME_OUT);
    }

    /**
     * getString throws JSONException when a key is missing, and that leads to the generic error
     * dialog. For example, a success reply without user_status has already stored its data through
     * Utils.setData before the error dialog appears.
     */
    private void parseInitResponse(String response) {
        try {

            JSONObject responseObj = new JSONObject(response);

            if (responseObj.getString("status").equals("success")) {

                if(responseObj.has("content")) {
                    Utils.setUserDetail(responseObj, SplashScreen.this);
                    Utils.getUserDetail(SplashScreen.this);
                }

                if(responseObj.has("history")) {
                    Utils.setRechargeHistoryValue(responseObj);
                }

                Utils.setData(responseObj,SplashScreen.this);

                // user_status is lower-cased before the compare, so "Blocked" shows the blocked
                // dialog and "Pending" goes to login. Any other value, including empty, leaves the
                // choice to the stored login state.
                if(!responseObj.getString("user_status").isEmpty() && responseObj.getString("user_status").toLowerCase().equals("blocked")){
                    showBlockedDialog(responseObj.getString("message"));
                }else if(!responseObj.getString("user_status").isEmpty() && responseObj.getString("user_status").toLowerCase().equals("pending")){
                    Intent intent = new Intent(SplashScreen.this, LoginActivity.class);
                    startActivity(intent);
                    finish();
                }else{
                    // Opens MainActivity when the stored login check passes, and login otherwise.
                    // Both paths then finish, so Back does not return to the splash.
                    if(Utils.getLoginDetail(SplashScreen.this)){
                        Utils.getUserDetail(SplashScreen.this);
                        Intent intent = new Intent(SplashScreen.this, MainActivity.class);
                        startActivity(intent);
                    }else {
                        Intent intent = new Intent(SplashScreen.this, LoginActivity.class);
                        startActivity(intent);
                    }
                    finish();
                }

            } else if (responseObj.getString("status").equals("fail")) {

                showErrorDialog(responseObj.getString("message"));

            }else if(responseObj.getString("status").equals("update")) {

                // The package_name value is later parsed as a URI and opened with ACTION_VIEW, so
                // the server must send something a view intent can open.
                String package_name = responseObj.getString("package_name");

                showUpdateDialog(responseObj.getString("message"), package_name);

            }else {
                showErrorDialog(responseObj.getString("message"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            showErrorDialog(Utils.exceptionErrorMessage);
        }
    }

    /**
     * Cannot be cancelled, so only the Exit button closes it, and that button finishes the
     * activity.
     */
    private void showBlockedDialog(String message) {

        final Dialog dialog = new Dialog(this, R.style.DialogSlideAnim);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_block);
        dialog.setCancelable(false);

        TextView txtMessage = (TextView) dialog.findViewById(R.id.txtMessage);
        txtMessage.setTypeface(Utils.font, Typeface.BOLD);
        txtMessage.setText(message);
        txtMessage.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        TextView txtTitle = (TextView) dialog.findViewById(R.id.txtTitle);
        txtTitle.setTypeface(Utils.font, Typeface.BOLD);
        txtTitle.setText("You Are Blocked");

        TextView txtOkay = (TextView) dialog.findViewById(R.id.txtOkay);
        txtOkay.setTypeface(Utils.font, Typeface.BOLD);
        txtOkay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                finish();
            }
        });
        txtOkay.setText("Exit");

        try {
            dialog.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Shows the given message under Utils.exceptionErrorTitle. It is used for fail replies,
     * unknown statuses, JSON errors and network failures.
     */
    private void showErrorDialog(String message) {

        final Dialog dialog = new Dialog(this, R.style.DialogSlideAnim);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_error);
        dialog.setCancelable(false);

        TextView txtMessage = (TextView) dialog.findViewById(R.id.txtMessage);
        txtMessage.setTypeface(Utils.font, Typeface.BOLD);
        txtMessage.setText(message);
        txtMessage.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        TextView txtTitle = (TextView) dialog.findViewById(R.id.txtTitle);
        txtTitle.setTypeface(Utils.font, Typeface.BOLD);
        txtTitle.setText(Utils.exceptionErrorTitle);

        TextView txtOkay = (TextView) dialog.findViewById(R.id.txtOkay);
        txtOkay.setTypeface(Utils.font, Typeface.BOLD);
        txtOkay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                finish();
            }
        });
        txtOkay.setText("Exit App");

        try {
            // show can throw when the activity's window is no longer valid. The exception is
            // printed, and no dialog appears.
            dialog.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Used when the init API returns status "update". Its button opens the server-supplied URI and
     * then finishes the activity, so the old version cannot continue.
     */
    private void showUpdateDialog(String message, final String package_name) {

        final Dialog dialog = new Dialog(this, R.style.DialogSlideAnim);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_error);
        dialog.setCancelable(false);

        TextView txtMessage = (TextView) dialog.findViewById(R.id.txtMessage);
        txtMessage.setTypeface(Utils.font, Typeface.BOLD);
        txtMessage.setText(message);
        txtMessage.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        TextView txtTitle = (TextView) dialog.findViewById(R.id.txtTitle);
        txtTitle.setTypeface(Utils.font, Typeface.BOLD);
        txtTitle.setText("Update the App");

        TextView txtOkay = (TextView) dialog.findViewById(R.id.txtOkay);
        txtOkay.setTypeface(Utils.font, Typeface.BOLD);
        txtOkay.setText("Update Now");
        txtOkay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse(package_name)));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                dialog.dismiss();
                finish();
            }
        });

        try {
            dialog.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The same receiver is registered for both actions and tells them apart by action suffix.
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver, new IntentFilter("RegistrationSuccess"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver, new IntentFilter("RegistrationError"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A single unregister removes the receiver from both filters.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
    }

    /**
     * Calls the init API off the main thread. The user id is captured when the task is built on
     * the main thread, and onPostExecute runs back on the main thread to parse the reply or show
     * the internet error.
     */
    private class getUserDetail extends AsyncTask<String, Void, Boolean> {
        private String responseString, user_id;

        getUserDetail() {
            this.user_id = Utils.userId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Boolean doInBackground(String... params) {
            HttpClient httpClient;
            HttpPost httpPost;
            HttpResponse httpResponse;
            HttpEntity httpEntity;
            UrlEncodedFormEntity entity;
            DataLoader dataLoader;
            try {
                httpClient = new DefaultHttpClient();
                httpPost = new HttpPost(params[0]);
                List<NameValuePair> nameValuePairs;
                nameValuePairs = new ArrayList<>();
                // Sends the user id, version code and GCM token as form fields. The token may
                // still be empty if registration has not finished within the splash wait.
                nameValuePairs.add(new BasicNameValuePair("user_id", user_id));
                nameValuePairs.add(new BasicNameValuePair("version_code", Utils.version_code));
                nameValuePairs.add(new BasicNameValuePair("gcm_id", Utils.GCM_ID));
                entity = new UrlEncodedFormEntity(nameValuePairs);
                entity.setContentType("application/x-www-form-urlencoded;charset=UTF-8");
                httpPost.setHeader("Accept", "application/json");
                httpPost.setEntity(entity);

                dataLoader = new DataLoader();
                // The response comes from DataLoader.secureLoadData, which is given the URL and
                // the same form pairs.
                httpResponse = dataLoader.secureLoadData(params[0],nameValuePairs);
                httpEntity = httpResponse.getEntity();

                // A response with no entity, or any exception, returns false, and onPostExecute
                // then shows Utils.internetErrorMessage.
                if (httpEntity != null) {
                    // The body is read to a string here, on the background thread, so only parsing
                    // and UI work happen in onPostExecute.
                    responseString = EntityUtils.toString(httpResponse.getEntity());
                    return true;
                } else {
                    return false;
                }
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                parseInitResponse(responseString);
            } else {
                showErrorDialog(Utils.internetErrorMessage);
            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // the user left within the wait: open nothing for a finished screen
        handler.removeCallbacksAndMessages(null);
    }
}
