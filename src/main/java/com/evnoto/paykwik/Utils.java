/*
 * Holds app-wide state in static fields that screens read and write directly. The user fields are
 * saved to the "paykwik_user" preferences by setUserDetail but reach the static fields only when
 * getUserDetail loads them back, so a save is not visible until a load follows. Balances, amount
 * limits and the last recharge come from server responses through setData and
 * setRechargeHistoryValue and are kept only in memory. removeUserDetail clears the stored user,
 * the login flag and the recharge fields together.
 */
package com.evnoto.paykwik;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evnoto.paykwik.bank_transfer.AccountTypeItem;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Values shared by every screen: the signed-in user (kept in SharedPreferences), the balances,
 * the last recharge and the screen metrics, with the dialog and network helpers.
 */
public class Utils {

    /**
     * One file holds both the user fields and the is_login flag, so clearing it signs the user out
     * as well.
     */
    private static final String PREFERENCES = "paykwik_user";

    public static String fontName = "fonts/DejaVuSans.ttf";
    /**
     * Not loaded here; every setTypeface call in these files passes it, so it has to be set before
     * any of these screens is built.
     */
    public static Typeface font;
    /**
     * Sizes in pixels, set outside this class; views size themselves from screenWidth, for example
     * a quarter of it for the notification screen's empty-state image.
     */
    public static int screenWidth, screenHeight, textBoxSize;

    public static String GCM_ID = "";
    public static String version_code = "1";
    public static String imeiNo = "";
    public static String SENDER_ID = "PAYKWK";
    public static String OTPReceived = "";

    public static String userId = "", userName = "", mobileNo = "", email = "", zip_code = "", city_id = "", city = "",
            state = "", address = "", user_type = "";
    public static boolean kycStatus = false;
    /**
     * Held as the strings the server sends, not as parsed numbers; "0.00" until a response
     * supplies a value.
     */
    public static String balance = "0.00", onlineBalance = "0.00", offlineBalance = "0.00";
    public static String mainMessage = "";

    public static String minimum_amount_credit = "", maximum_amount_credit = "";
    public static String minimum_amount_paykwik = "", maximum_amount_paykwik = "";
    public static String minimum_amount_paykwik_dealer = "", maximum_amount_paykwik_dealer = "";
    public static String minimum_amount_withdrawal = "";

    public static String RH_RECHARGE_TYPE = "", RH_STATUS = "", RH_PROVIDER_NAME = "", RH_MOBILE = "",
            RH_TRANSACTION_ID = "", RH_AMOUNT = "", RH_RECHARGE_DATE = "", RH_LOGO = "", RH_PROVIDER_ID = "",
            RH_CIRCLE_ID = "", RH_CIRCLE_NAME = "", RH_CITY = "";

    public static boolean isAdsClickable = false;
    /**
     * Passed to setCancelable on the error dialog and on the notification progress dialog; false
     * stops back and outside taps from closing them.
     */
    public static boolean isDialogCancelable = false;

    public static String internetErrorTitle = "No Internet Connection";
    public static String internetErrorMessage = "Please check your internet connection and try again.";
    public static String exceptionErrorTitle = "Error";
    public static String exceptionErrorMessage = "Something went wrong. Please try again.";

    /**
     * These names serve both as the response's "content" fields and as the preference keys, so
     * getUserDetail reads exactly what setUserDetail wrote. Every value, kyc_status included, is
     * stored as a string.
     */
    private static final String[] USER_KEYS = {"user_id", "name", "mobile_no", "email", "zipcode", "city_id", "city",
            "state", "address", "user_type", "kyc_status"};

    /**
     * Saves the user in "content" of a login-like response.
     */
    public static void setUserDetail(JSONObject root, Context context) throws JSONException {
        // getJSONObject throws when "content" is missing, and then nothing is written; a key
        // missing inside "content" is saved as "" by optString.
        JSONObject content = root.getJSONObject("content");
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit();
        for (String key : USER_KEYS) {
            editor.putString(key, content.optString(key));
        }
        // apply writes in the background, and the static user fields keep their old values until
        // getUserDetail runs.
        editor.apply();
    }

    public static void getUserDetail(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        userId = preferences.getString("user_id", "");
        userName = preferences.getString("name", "");
        mobileNo = preferences.getString("mobile_no", "");
        email = preferences.getString("email", "");
        zip_code = preferences.getString("zipcode", "");
        city_id = preferences.getString("city_id", "");
        city = preferences.getString("city", "");
        state = preferences.getString("state", "");
        address = preferences.getString("address", "");
        user_type = preferences.getString("user_type", "");
        // Only the exact string "1" counts as verified; "", "0" and "true" all give false.
        kycStatus = preferences.getString("kyc_status", "").equals("1");
    }

    public static void setLoginDetail(Context context) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean("is_login", true).apply();
    }

    public static boolean getLoginDetail(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getBoolean("is_login", false);
    }

    public static void removeUserDetail(Context context) {
        // Once the file is cleared every key is gone, so reloading resets each user field to ""
        // and kycStatus to false.
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().clear().apply();
        getUserDetail(context);
        RH_RECHARGE_TYPE = RH_STATUS = RH_PROVIDER_NAME = RH_MOBILE = RH_TRANSACTION_ID = RH_AMOUNT = RH_RECHARGE_DATE =
                RH_LOGO = RH_PROVIDER_ID = RH_CIRCLE_ID = RH_CIRCLE_NAME = RH_CITY = "";
    }

    /**
     * Takes the balances, the main message and the amount limits from the top level of a response;
     * a missing or empty value keeps the one held.
     */
    public static void setData(JSONObject root, Context context) {
        // A missing key and a key holding "" both keep the current value: {"balance":""} leaves
        // "0.00", while {"balance":"120.50"} sets "120.50".
        balance = root.optString("balance", "").equals("") ? balance : root.optString("balance");
        onlineBalance = root.optString("online", "").equals("") ? onlineBalance : root.optString("online");
        offlineBalance = root.optString("offline", "").equals("") ? offlineBalance : root.optString("offline");
        // These use optString's fallback, which covers only a missing key, so an empty string here
        // does overwrite the held value, unlike the three balances above.
        mainMessage = root.optString("main_message", mainMessage);
        minimum_amount_credit = root.optString("minimum_amount_credit", minimum_amount_credit);
        maximum_amount_credit = root.optString("maximum_amount_credit", maximum_amount_credit);
        minimum_amount_paykwik = root.optString("minimum_amount_paykwik", minimum_amount_paykwik);
        maximum_amount_paykwik = root.optString("maximum_amount_paykwik", maximum_amount_paykwik);
        minimum_amount_paykwik_dealer = root.optString("minimum_amount_paykwik_dealer", minimum_amount_paykwik_dealer);
        maximum_amount_paykwik_dealer = root.optString("maximum_amount_paykwik_dealer", maximum_amount_paykwik_dealer);
        minimum_amount_withdrawal = root.optString("minimum_amount_withdrawal", minimum_amount_withdrawal);
    }

    /**
     * Takes the last recharge from "history", when the response has one.
     */
    public static void setRechargeHistoryValue(JSONObject root) throws JSONException {
        // optJSONObject gives null for a missing key or a value that is not an object, and then
        // the previous recharge values stay as they were.
        JSONObject history = root.optJSONObject("history");
        if (history == null) {
            return;
        }
        // Once "history" is present, each missing field becomes "" instead of keeping the earlier
        // recharge's value, so no field mixes data from two recharges.
        RH_RECHARGE_TYPE = history.optString("type");
        RH_STATUS = history.optString("status");
        RH_PROVIDER_NAME = history.optString("provider_name");
        RH_MOBILE = history.optString("mobile_no");
        RH_TRANSACTION_ID = history.optString("transaction_id");
        RH_AMOUNT = history.optString("amount");
        RH_RECHARGE_DATE = history.optString("recharge_date");
        RH_LOGO = history.optString("logo");
        RH_PROVIDER_ID = history.optString("provider_id");
        RH_CIRCLE_ID = history.optString("circle_id");
        RH_CIRCLE_NAME = history.optString("circle_name");
        RH_CITY = history.optString("city");
    }

    /**
     * Builds a new list on each call in a fixed order, so index 0 is Saving and index 1 is
     * Current.
     */
    public static ArrayList<AccountTypeItem> getAccountType() {
        ArrayList<AccountTypeItem> accountTypes = new ArrayList<>();
        accountTypes.add(new AccountTypeItem("Saving"));
        accountTypes.add(new AccountTypeItem("Current"));
        return accountTypes;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // With no active network getActiveNetworkInfo returns null and the result is false; a
        // network that is present but not yet connected also gives false.
        return networkInfo != null && networkInfo.isConnected();
    }

    public static void showDialog(Context context, String title, String message) {
        final Dialog dialog = new Dialog(context, R.style.DialogSlideAnim);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_error);
        // Uses the same shared flag as the progress dialogs, so with false only the Okay button
        // closes this dialog.
        dialog.setCancelable(isDialogCancelable);

        TextView txtTitle = (TextView) dialog.findViewById(R.id.txtTitle);
        txtTitle.setTypeface(font, Typeface.BOLD);
        txtTitle.setText(title);

        TextView txtMessage = (TextView) dialog.findViewById(R.id.txtMessage);
        txtMessage.setTypeface(font, Typeface.BOLD);
        txtMessage.setText(message);

        TextView txtOkay = (TextView) dialog.findViewById(R.id.txtOkay);
        txtOkay.setTypeface(font, Typeface.BOLD);
        txtOkay.setText("Okay");
        txtOkay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        try {
            // show throws when, for example, the context is an activity that is finishing or
            // already destroyed; the error is logged and no dialog appears.
            dialog.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * This build carries no ad service: the banner space stays empty.
     */
    public static void ShowAds(LinearLayout adView, Context context, int index) {
        // Collapses the container so it takes no space; context and index are not used.
        adView.setVisibility(View.GONE);
    }

    /**
     * This build carries no ad service: no full-screen ad is shown.
     */
    public static void showFullScreenAds(Activity activity, int index) {
    }
}
