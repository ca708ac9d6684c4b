/*
 * Runs the sign-in screen, which has three routes in: mobile number with password, a Facebook
 * login, and a Google sign-in. Each route posts a form through DataLoader in its own AsyncTask
 * (getNStatus, getFBStatus, getGStatus). Each task hands the JSON reply to its own parse method,
 * and that method branches on the "status" value. A "success" reply stores the user data through
 * Utils and opens MainActivity, unless user_status says blocked or pending. An "otp" reply opens a
 * code dialog that sends the same request again, to a second endpoint, with the code filled in. A
 * social "fail" reply moves on to mobile-number verification. The tasks and dialogs share the OTP
 * field, the social name and email fields, and isFacebookLogin, which picks which task the social
 * code dialog reruns.
 */
package com.evnoto.paykwik.login;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.evnoto.paykwik.MainActivity;
import com.evnoto.paykwik.R;
import com.evnoto.paykwik.Utils;
import com.evnoto.paykwik.https.DataLoader;
import com.evnoto.paykwik.progress.SmileyLoadingView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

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

import static com.evnoto.paykwik.APIConstant.API_CHECK_USER;
import static com.evnoto.paykwik.APIConstant.API_CHECK_USER_VERIFY;
import static com.evnoto.paykwik.APIConstant.API_LOGIN;
import static com.evnoto.paykwik.APIConstant.API_LOGIN_VERIFY;
import static com.evnoto.paykwik.Utils.font;
import static com.evnoto.paykwik.Utils.isDialogCancelable;
import static com.evnoto.paykwik.Utils.textBoxSize;
import static com.evnoto.paykwik.Utils.version_code;

/**
 * Serves as the click listener for the Google text view and as the failure listener handed to
 * enableAutoManage, so Google API connection failures arrive in onConnectionFailed.
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Points at the code field of whichever OTP dialog was opened last, because both dialog
     * methods overwrite it. The watchers and submit buttons read this field rather than a local
     * variable, so they read the field that was assigned most recently. onDestroy sets it to null.
     */
    public static EditText etOTP;
    /**
     * Static so that signOut can reach it without an instance. It is reassigned in every onCreate,
     * so signOut uses the client of the screen created most recently.
     */
    public static GoogleApiClient mGoogleApiClient;
    private static final String TAG = LoginActivity.class.getSimpleName();
    /**
     * Request code that onActivityResult compares against to pick out the Google sign-in result
     * from every other activity result.
     */
    private static final int RC_SIGN_IN = 7;

    private EditText etMobile, etPassword;
    private ImageView imgShowPassword;
    private ProgressDialog progressDialog;
    /**
     * Tracks whether the password is currently shown as plain text. The eye icon flips it on every
     * tap.
     */
    private boolean isShowPassword = false;
    private LoginButton txtLoginWithFacebook;
    private CallbackManager callbackManager;
    private AccessTokenTracker accessTokenTracker;
    private ProfileTracker profileTracker;
    /**
     * OTP is null until a code is typed, so the first request on each route goes out before any
     * code exists. Once set it is never cleared, so later requests from this screen carry the last
     * code entered. The social name and email fields start as "" and are posted as the "email"
     * form field.
     */
    private String OTP, FB_EMAIL = "", FB_NAME = "", G_EMAIL = "", G_NAME = "";
    /**
     * Set true after the Facebook profile reply and false after a Google success. OpenGFBOTPDialog
     * reads it to choose between getFBStatus and getGStatus.
     */
    private boolean isFacebookLogin = false;

    private TextView txtLoginWithGmail;
    private boolean isLoginWithGmail;

    /**
     * Registered on the Facebook button in onCreate. Only onSuccess does any work; onCancel and
     * onError leave the screen as it is.
     */
    private FacebookCallback<LoginResult> facebookCallback = new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult loginResult) {

            AccessToken accessToken = loginResult.getAccessToken();
            Profile profile = Profile.getCurrentProfile();
            displayMessage(profile);

            // Asks the Graph API for the logged-in user's fields. Nothing is sent until
            // executeAsync runs below, after the fields parameter is attached, and onCompleted is
            // called later with the reply.
            GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(),
                    new GraphRequest.GraphJSONObjectCallback() {

                        @Override
                        public void onCompleted(JSONObject object, GraphResponse response) {

                            try {

                                // When the reply has no "email" key, an address is taken from the
                                // accounts registered on the device instead.
                                if (object.has("email")) {

                                    FB_EMAIL = object.getString("email");

                                } else {

                                    Pattern emailPattern = Patterns.EMAIL_ADDRESS;

                                    // Without the GET_ACCOUNTS permission the account list cannot
                                    // be read, so the flow stops here with a dialog. No server
                                    // check runs, and FB_EMAIL keeps whatever value it had before.
                                    if (ActivityCompat.checkSelfPermission(LoginActivity.this, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
                                        Utils.showDialog(LoginActivity.this, Utils.exceptionErrorTitle, "Your Facebook profile gives no e-mail address. Please allow PayKwik to read your accounts, or log in with your mobile number.");
                                        return;
                                    }
                                    Account[] accounts = AccountManager.get(LoginActivity.this).getAccounts();

                                    for (Account account : accounts) {

                                        if (emailPattern.matcher(account.name).matches()) {

                                            FB_EMAIL = account.name;

                                        }

                                    }
                                }

                                // getString throws JSONException when "name" is missing. The catch
                                // below then skips the server check entirely.
                                FB_NAME = object.getString("name");


                                // Set before the task starts, so that an "otp" reply opens the
                                // dialog that reruns getFBStatus. This first call goes to
                                // API_CHECK_USER_VERIFY; the code dialog later uses
                                // API_CHECK_USER.
                                isFacebookLogin = true;

                                new getFBStatus().execute(API_CHECK_USER_VERIFY);

                            } catch (JSONException e) {
                                // A malformed profile reply is only printed to the log. The user
                                // sees no message and stays on this screen.
                                e.printStackTrace();
                            }
                        }

                    });
            Bundle parameters = new Bundle();
            // Four fields are requested, but only "name" and "email" are read in onCompleted.
            parameters.putString("fields", "id, name, email,gender");
            request.setParameters(parameters);
            request.executeAsync();

        }

        @Override
        public void onCancel() {

        }

        @Override
        public void onError(FacebookException e) {

        }
    };

    /**
     * Static, so it can be called without a LoginActivity instance. The result callback is empty,
     * so the outcome of the sign-out is ignored.
     */
    public static void signOut() {
        Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(
                new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {

                    }
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before the callback manager and trackers are created and before the layout holding
        // the Facebook button is inflated.
        FacebookSdk.sdkInitialize(this);

        // Receives every activity result from onActivityResult and routes Facebook login results
        // to facebookCallback.
        callbackManager = CallbackManager.Factory.create();

        // Reacts to nothing. It is started just below and stopped again in onStop.
        accessTokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {

            }
        };

        // Passes each new profile to displayMessage, whose body is empty.
        profileTracker = new ProfileTracker() {
            @Override
            protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {

                displayMessage(currentProfile);
            }
        };

        accessTokenTracker.startTracking();
        profileTracker.startTracking();

        setContentView(R.layout.activity_login);


        txtLoginWithFacebook = (LoginButton) findViewById(R.id.txtLoginWithFacebook);
        // textBoxSize from Utils gives the buttons and fields on this screen the same height.
        txtLoginWithFacebook.getLayoutParams().height = textBoxSize;
        txtLoginWithFacebook.setTypeface(font, Typeface.NORMAL);
        // Removes the compound drawables from the Facebook button, so it shows its text without
        // the icon.
        txtLoginWithFacebook.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

        txtLoginWithFacebook.setReadPermissions("user_friends");
        txtLoginWithFacebook.setReadPermissions("public_profile");
        txtLoginWithFacebook.setReadPermissions("email");
        txtLoginWithFacebook.setReadPermissions("user_birthday");
        txtLoginWithFacebook.setReadPermissions("user_relationship_details");
        txtLoginWithFacebook.setReadPermissions("user_relationships");

        // Results only reach facebookCallback because onActivityResult forwards every result to
        // callbackManager.
        txtLoginWithFacebook.registerCallback(callbackManager, facebookCallback);


        txtLoginWithGmail = (TextView) findViewById(R.id.txtLoginWithGmail);
        txtLoginWithGmail.setTypeface(font, Typeface.NORMAL);
        txtLoginWithGmail.getLayoutParams().height = textBoxSize;
        // Uses the activity's own onClick, which picks the action by view id.
        txtLoginWithGmail.setOnClickListener(this);

        // requestEmail is what makes getEmail in handleSignInResult return an address on top of
        // the default sign-in data.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();

        // enableAutoManage ties connecting and disconnecting the client to this activity's
        // lifecycle. Because this activity is the second argument, unresolved connection failures
        // go to onConnectionFailed.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this,  this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();



        etPassword = (EditText) findViewById(R.id.etPassword);
        etPassword.setTypeface(font);
        etPassword.getLayoutParams().height = textBoxSize;

        etMobile = (EditText) findViewById(R.id.etMobile);
        etMobile.setTypeface(font);
        etMobile.getLayoutParams().height = textBoxSize;

        TextView txtLogin = (TextView) findViewById(R.id.txtLogin);
        txtLogin.setTypeface(font);
        txtLogin.getLayoutParams().height = textBoxSize;
        txtLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // The checks run in order and only the first problem is reported. For example,
                // "98765" is not empty but has length 5, so the "Valid Mobile Number" toast shows
                // and no request is made. Only the length is checked, not whether the characters
                // are digits.
                if (etMobile.getText().toString().equals("")) {
                    Toast.makeText(LoginActivity.this, "Please Enter the Mobile Number", Toast.LENGTH_SHORT).show();

                } else if (etMobile.getText().toString().length() != 10) {
                    Toast.makeText(LoginActivity.this, "Please Enter the Valid Mobile Number", Toast.LENGTH_SHORT).show();

                } else if (etPassword.getText().toString().equals("")) {
                    Toast.makeText(LoginActivity.this, "Please Enter the Password", Toast.LENGTH_SHORT).show();

                } else if (Utils.isNetworkAvailable(LoginActivity.this)) {

                    // First step of number login. If the server replies "otp", OpenNOTPDialog
                    // sends the request again to API_LOGIN with the code.
                    new getNStatus().execute(API_LOGIN_VERIFY);

                } else {
                    Utils.showDialog(LoginActivity.this, Utils.internetErrorTitle, Utils.internetErrorMessage);

                }

            }
        });


        TextView txtNewUser = (TextView) findViewById(R.id.txtNewUser);
        txtNewUser.getLayoutParams().height = textBoxSize;
        txtNewUser.setTypeface(font);
        txtNewUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // finish() closes this screen, so pressing back on the registration screen does
                // not return here.
                Intent i = new Intent(LoginActivity.this, RegistrationActivity.class);
                startActivity(i);
                finish();
            }
        });


        TextView txtForgotPassword = (TextView) findViewById(R.id.txtForgotPassword);

        txtForgotPassword.setTypeface(font, Typeface.BOLD);

        txtForgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Like the new-user link, this closes the login screen after starting the next
                // one.
                Intent i = new Intent(LoginActivity.this, OTPActivity.class);
                startActivity(i);
                finish();
            }
        });


        imgShowPassword = (ImageView) findViewById(R.id.imgShowPassword);

        imgShowPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A password-variation text input masks the characters, while plain
                // TYPE_CLASS_TEXT shows them. The icon and the flag change together so they stay
                // in step.
                if (isShowPassword == true) {
                    imgShowPassword.setBackgroundResource(R.drawable.img_hide_password);
                    etPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                    isShowPassword = false;

                } else {
                    imgShowPassword.setBackgroundResource(R.drawable.img_show_password);
                    etPassword.setInputType(InputType.TYPE_CLASS_TEXT);
                    isShowPassword = true;
                }

                // Changing the input type can move the cursor, so it is put back at the end of the
                // text.
                etPassword.setSelection(etPassword.getText().length());
            }
        });


        // This dialog is only ever hidden, through hideProgressDialog. getNStatus uses its own
        // field with the same name.
        progressDialog = new ProgressDialog(LoginActivity.this);
    }

    private void displayMessage(Profile profile) {

    }

    /**
     * Opens Google's account chooser. Its answer comes back through onActivityResult under
     * RC_SIGN_IN.
     */
    private void signIn() {
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }



    /**
     * On success it stores the Google name and email, sets the flags and asks the server with
     * getGStatus. On failure or cancellation it only clears isLoginWithGmail, and the user sees no
     * message.
     */
    private void handleSignInResult(GoogleSignInResult result) {

        if (result.isSuccess()) {

            GoogleSignInAccount acct = result.getSignInAccount();

            try {
                // If the account is null, or reading it throws, G_EMAIL still holds its earlier
                // value. The fallback name is then that value with "@gmail.com" removed, or "" if
                // no address was ever set.
                G_NAME = acct.getDisplayName();
                G_EMAIL = acct.getEmail();
            } catch (Exception ex) {
                G_NAME = G_EMAIL.replace("@gmail.com", "");
                ex.printStackTrace();
            }

            // Both flags are set before the task runs, so an "otp" reply makes OpenGFBOTPDialog
            // rerun getGStatus rather than getFBStatus.
            isLoginWithGmail = true;
            isFacebookLogin = false;
            new getGStatus().execute(API_CHECK_USER_VERIFY);
        } else {
            isLoginWithGmail = false;
        }
    }

    /**
     * Not cancelable, so the only way out is the button. It closes the dialog and finishes this
     * activity. Red colors set this dialog apart from the pending one.
     */
    private void showBlockedDialog(String message) {

        final Dialog dialog = new Dialog(LoginActivity.this, R.style.DialogSlideAnim);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialogbox_main);
        dialog.setCancelable(false);

        TextView txtMessage = (TextView) dialog.findViewById(R.id.txtMessage);
        txtMessage.setTypeface(font, Typeface.BOLD);
        txtMessage.setText(message);
        txtMessage.setGravity(Gravity.CENTER);
        txtMessage.setTextColor(getResources().getColor(R.color.colorRed));

        TextView txtTitle = (TextView) dialog.findViewById(R.id.txtTitle);
        txtTitle.setTypeface(font, Typeface.BOLD);
        txtTitle.setText("You Are Blocked");
        txtTitle.setBackgroundColor(getResources().getColor(R.color.colorRedAA));

        TextView txtOkay = (TextView) dialog.findViewById(R.id.txtOkay);
        txtOkay.setTypeface(font, Typeface.BOLD);

        txtOkay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                finish();
            }
        });

        txtOkay.setBackgroundResource(R.drawable.round_btn_selector_red);
        txtOkay.setText("Exit App");
        dialog.show();
    }

    /**
     * Uses the same layout as the blocked dialog without the red styling. Its button also finishes
     * the activity, so the user cannot go on from here.
     */
    private void showPendingDialog(String message) {

        final Dialog dialog = new Dialog(this, R.style.DialogSlideAnim);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialogbox_main);
        dialog.setCancelable(false);

        TextView txtMessage = (TextView) dialog.findViewById(R.id.txtMessage);
        txtMessage.setTypeface(font, Typeface.BOLD);
        txtMessage.setText(message);
        txtMessage.setGravity(Gravity.CENTER);

        TextView txtTitle = (TextView) dialog.findViewById(R.id.txtTitle);
        txtTitle.setTypeface(font, Typeface.BOLD);
        txtTitle.setText("You Are Pending");

        TextView txtOkay = (TextView) dialog.findViewById(R.id.txtOkay);
        txtOkay.setTypeface(font, Typeface.BOLD);

        txtOkay.setText("Exit");
        txtOkay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    @Override
    public void onClick(View v) {
        // Only the Google text view is registered with this listener. Other views have their own
        // anonymous listeners.
        switch (v.getId()) {

            case R.id.txtLoginWithGmail:
                signIn();
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded here so that the Facebook button's result reaches
        // facebookCallback. The Google result is handled as well when the request code matches.
        callbackManager.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RC_SIGN_IN) {

            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Clears any Facebook session each time the screen becomes visible, so a Facebook login
        // always goes through the button and its callback.
        LoginManager.getInstance().logOut();

        // A cached Google result is read into a local variable and not acted on. Otherwise the
        // callback only hides this screen's progress dialog. Neither branch signs the user in;
        // that happens only through the Google button.
        OptionalPendingResult<GoogleSignInResult> opr = Auth.GoogleSignInApi.silentSignIn(mGoogleApiClient);

        if (opr.isDone()) {
            Log.d(TAG, "Got cached sign-in");
            GoogleSignInResult result = opr.get();
        } else {
            opr.setResultCallback(new ResultCallback<GoogleSignInResult>() {
                @Override
                public void onResult(GoogleSignInResult googleSignInResult) {
                    hideProgressDialog();
                }
            });
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops both trackers when the screen leaves view. They were started in onCreate.
        accessTokenTracker.stopTracking();
        profileTracker.stopTracking();
    }

    @Override
    public void onResume() {
        super.onResume();
        Profile profile = Profile.getCurrentProfile();
        displayMessage(profile);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

        // Only logged. The user gets no message when the Google client cannot connect.
        Log.d(TAG, "onConnectionFailed:" + connectionResult);
    }

    /**
     * hide() leaves the dialog object in place, and the null check guards a call before onCreate
     * has assigned it.
     */
    private void hideProgressDialog() {


        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.hide();

        }
    }

    /**
     * Reads the server's reply to a Facebook check. A "success" stores the data and opens the main
     * screen, a "fail" goes to mobile verification, an "otp" asks for a code, and any other status
     * shows the generic error.
     */
    private void parseFBResponse(String responseString) {


        try {

            JSONObject responseObj = new JSONObject(responseString);

            // If "status" is missing, getString throws, and the catch shows the generic error
            // dialog.
            if (responseObj.getString("status").equals("success")) {

                if (responseObj.has("content")) {
                    // These are stored before user_status is checked, so a blocked or pending
                    // user's details and data are still saved through Utils.
                    Utils.setUserDetail(responseObj, LoginActivity.this);
                    Utils.getUserDetail(LoginActivity.this);
                }

                if (responseObj.has("history")) {
                    Utils.setRechargeHistoryValue(responseObj);
                }

                Utils.setData(responseObj, LoginActivity.this);


                // The status is compared in lower case, so "Blocked" and "BLOCKED" both match. Any
                // other value, such as "active", counts as allowed and leads to the main screen,
                // the same as when user_status is absent.
                if (responseObj.has("user_status")) {

                    if (responseObj.getString("user_status").toLowerCase().equals("blocked")) {

                        showBlockedDialog(responseObj.getString("message"));

                    } else if (responseObj.getString("user_status").toLowerCase().equals("pending")) {

                        showPendingDialog(responseObj.getString("message"));

                    } else {
                        // The login is recorded before MainActivity starts, and finish() removes
                        // this screen from the back stack.
                        Utils.setLoginDetail(LoginActivity.this);
                        Intent i = new Intent(LoginActivity.this, MainActivity.class);
                        startActivity(i);
                        finish();
                    }

                } else {

                    Utils.setLoginDetail(LoginActivity.this);
                    Intent i = new Intent(LoginActivity.this, MainActivity.class);
                    startActivity(i);
                    finish();
                }

            } else if (responseObj.getString("status").equals("fail")) {

                // Starts VerifyMobileNumberActivity with the Facebook email and name and a
                // login_type of "facebook".
                Intent i = new Intent(LoginActivity.this, VerifyMobileNumberActivity.class);
                i.putExtra("login_type", "facebook");
                i.putExtra("email", FB_EMAIL);
                i.putExtra("name", FB_NAME);
                startActivity(i);
                finish();


            } else if (responseObj.getString("status").equals("otp")) {

                // isFacebookLogin is true on this path, so the code dialog reruns getFBStatus.
                OpenGFBOTPDialog();

            } else {
                Utils.showDialog(LoginActivity.this, Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);

            }
        } catch (JSONException e) {
            e.printStackTrace();
            Utils.showDialog(LoginActivity.this, Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
        }
    }

    /**
     * Follows parseFBResponse branch for branch. The only difference is the "fail" branch, which
     * passes login_type "gmail" with the Google name and email.
     */
    private void parseGResponse(String responseString) {
        try {

            JSONObject responseObj = new JSONObject(responseString);

            if (responseObj.getString("status").equals("success")) {

                if (responseObj.has("content")) {
                    Utils.setUserDetail(responseObj, LoginActivity.this);
                    Utils.getUserDetail(LoginActivity.this);
                }

                if (responseObj.has("history")) {
                    Utils.setRechargeHistoryValue(responseObj);
                }

                Utils.setData(responseObj, LoginActivity.this);


                if (responseObj.has("user_status")) {

                    if (responseObj.getString("user_status").toLowerCase().equals("blocked")) {

                        showBlockedDialog(responseObj.getString("message"));

                    } else if (responseObj.getString("user_status").toLowerCase().equals("pending")) {

                        showPendingDialog(responseObj.getString("message"));

                    } else {
                        Utils.setLoginDetail(LoginActivity.this);
                        Intent i = new Intent(LoginActivity.this, MainActivity.class);
                        startActivity(i);
                        finish();
                    }

                } else {

                    Utils.setLoginDetail(LoginActivity.this);
                    Intent i = new Intent(LoginActivity.this, MainActivity.class);
                    startActivity(i);
                    finish();
                }

            } else if (responseObj.getString("status").equals("fail")) {

                Intent i = new Intent(LoginActivity.this, VerifyMobileNumberActivity.class);
                i.putExtra("login_type", "gmail");
                i.putExtra("email", G_EMAIL);
                i.putExtra("name", G_NAME);
                startActivity(i);
                finish();


            } else if (responseObj.getString("status").equals("otp")) {

                OpenGFBOTPDialog();

            } else {
                Utils.showDialog(LoginActivity.this, Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);

            }
        } catch (JSONException e) {
            e.printStackTrace();
            Utils.showDialog(LoginActivity.this, Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
        }
    }

    /**
     * Unlike the social parsers, a "fail" or unknown status here shows the server's own message. A
     * "success" also toasts any message after navigating.
     */
    private void parseNResponse(String responseString) {

        try {

            JSONObject responseObj = new JSONObject(responseString);

            if (responseObj.getString("status").equals("success")) {

                if (responseObj.has("content")) {
                    Utils.setUserDetail(responseObj, LoginActivity.this);
                    Utils.getUserDetail(LoginActivity.this);
                }

                if (responseObj.has("history")) {
                    Utils.setRechargeHistoryValue(responseObj);
                }

                // Stored before the user_status check, as in the other parsers, so the data is
                // saved even when a blocked or pending dialog follows.
                Utils.setData(responseObj, LoginActivity.this);


                if (responseObj.has("user_status")) {

                    if (responseObj.getString("user_status").toLowerCase().equals("blocked")) {

                        showBlockedDialog(responseObj.getString("message"));

                    } else if (responseObj.getString("user_status").toLowerCase().equals("pending")) {

                        showPendingDialog(responseObj.getString("message"));

                    } else {
                        Utils.setLoginDetail(LoginActivity.this);
                        Intent i = new Intent(LoginActivity.this, MainActivity.class);
                        startActivity(i);
                        finish();
                    }

                } else {

                    Utils.setLoginDetail(LoginActivity.this);
                    Intent i = new Intent(LoginActivity.this, MainActivity.class);
                    startActivity(i);
                    finish();
                }

                // Runs after the navigation or dialog above, so the toast also appears over the
                // blocked or pending dialog. A missing "message" just skips the toast.
                if(responseObj.has("message")) {
                    Toast.makeText(this, responseObj.getString("message"), Toast.LENGTH_SHORT).show();
                }


            } else if (responseObj.getString("status").equals("fail")) {

                // If the reply has no "message", getString throws and the catch shows the generic
                // error dialog instead.
                Utils.showDialog(LoginActivity.this, "Error in Login", responseObj.getString("message"));

            } else if (responseObj.getString("status").equals("otp")) {

                // Opens the number-login code dialog, which posts again to API_LOGIN with the same
                // mobile number and password.
                OpenNOTPDialog();

            } else {
                Utils.showDialog(LoginActivity.this, "Error in Login", responseObj.getString("message"));

            }

        } catch (JSONException e) {
            e.printStackTrace();
            Utils.showDialog(LoginActivity.this, Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
        }

    }

    /**
     * Shows a code dialog for number login. The code goes out either by itself when the sixth
     * character is typed or through the submit button. Each send creates a new getNStatus.
     */
    private void OpenNOTPDialog() {

        final Dialog dialog = new Dialog(LoginActivity.this, R.style.DialogSlideAnim);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_otp);
        dialog.setCancelable(false);

        etOTP = (EditText) dialog.findViewById(R.id.etOTP);
        etOTP.setTypeface(font);
        etOTP.getLayoutParams().height = textBoxSize;
        etOTP.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if (etOTP != null) {

                    // onTextChanged fires on every edit, so reaching exactly six characters sends
                    // a request. For example, typing a seventh digit sends nothing, but deleting
                    // back to six sends again. Pasting six characters also sends at once.
                    if (s.toString().length() == 6) {

                        // the code goes with the login, and the server checks it
                        OTP = etOTP.getText().toString();

                        if (Utils.isNetworkAvailable(LoginActivity.this)) {

                            new getNStatus().execute(API_LOGIN);

                        } else {
                            Utils.showDialog(LoginActivity.this, Utils.internetErrorTitle, Utils.internetErrorMessage);
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        TextView txtMessage = (TextView) dialog.findViewById(R.id.txtMessage);
        txtMessage.setTypeface(font, Typeface.BOLD);
        // The number shown is whatever is in the mobile field when the dialog opens. The primary
        // color is inserted as its int value from resources.
        String message = "The Verification Code has been sent to your Register Mobile Number: <b><u><font color='" + getResources().getColor(R.color.colorPrimary) + "'><br>" + etMobile.getText().toString() + "</br></b></u></font> <br><br>Please Verify the OTP to Login.</br></br>";
        txtMessage.setText(Html.fromHtml(message));

        TextView txtCancel = (TextView) dialog.findViewById(R.id.txtCancel);
        txtCancel.setTypeface(font);
        txtCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel only closes the dialog. No request is sent and OTP keeps its last value.
                dialog.dismiss();
            }
        });


        TextView txtSubmit = (TextView) dialog.findViewById(R.id.txtSubmit);
        txtSubmit.setTypeface(font);
        txtSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The button accepts a code of any non-empty length, while the watcher waits for
                // exactly six characters.
                if (TextUtils.isEmpty(etOTP.getText().toString())) {

                    Toast.makeText(LoginActivity.this, "Please Enter the OTP", Toast.LENGTH_SHORT).show();

                } else {

                    OTP = etOTP.getText().toString();

                    if (Utils.isNetworkAvailable(LoginActivity.this)) {

                        new getNStatus().execute(API_LOGIN);
                    } else {
                        Utils.showDialog(LoginActivity.this, Utils.internetErrorTitle, Utils.internetErrorMessage);
                    }
                }
            }
        });

        dialog.show();
    }

    /**
     * The same code dialog for Facebook and Google sign-in. Both sends go to API_CHECK_USER, and
     * isFacebookLogin decides which task carries the request.
     */
    private void OpenGFBOTPDialog() {

        final Dialog dialog = new Dialog(LoginActivity.this, R.style.DialogSlideAnim);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_otp);
        dialog.setCancelable(false);

        etOTP = (EditText) dialog.findViewById(R.id.etOTP);
        etOTP.setTypeface(font);
        etOTP.getLayoutParams().height = textBoxSize;
        etOTP.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if (etOTP != null) {

                    if (s.toString().length() == 6) {

                        // the code goes with the sign-in, and the server checks it
                        OTP = etOTP.getText().toString();

                        if (Utils.isNetworkAvailable(LoginActivity.this)) {

                            // Chooses the route that produced the "otp" reply, using the flag set
                            // in the Facebook callback or in handleSignInResult.
                            if (isFacebookLogin) {
                                new getFBStatus().execute(API_CHECK_USER);
                            } else {
                                new getGStatus().execute(API_CHECK_USER);
                            }


                        } else {
                            Utils.showDialog(LoginActivity.this, Utils.internetErrorTitle, Utils.internetErrorMessage);
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        TextView txtMessage = (TextView) dialog.findViewById(R.id.txtMessage);
        txtMessage.setTypeface(font, Typeface.BOLD);
        String message = "The Verification Code has been sent to your Register Mobile Number: <b><u><font color='" + getResources().getColor(R.color.colorPrimary) + "'><br>" + etMobile.getText().toString() + "</br></b></u></font> <br><br>Please Verify the OTP to Login.</br></br>";
        txtMessage.setText(Html.fromHtml(message));

        TextView txtCancel = (TextView) dialog.findViewById(R.id.txtCancel);
        txtCancel.setTypeface(font);
        txtCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });


        TextView txtSubmit = (TextView) dialog.findViewById(R.id.txtSubmit);
        txtSubmit.setTypeface(font);
        txtSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (TextUtils.isEmpty(etOTP.getText().toString())) {

                    Toast.makeText(LoginActivity.this, "Please Enter the OTP", Toast.LENGTH_SHORT).show();

                } else {

                    OTP = etOTP.getText().toString();

                    if (Utils.isNetworkAvailable(LoginActivity.this)) {
                        if (isFacebookLogin) {
                            new getFBStatus().execute(API_CHECK_USER);
                        } else {
                            new getGStatus().execute(API_CHECK_USER);
                        }

                    } else {
                        Utils.showDialog(LoginActivity.this, Utils.internetErrorTitle, Utils.internetErrorMessage);
                    }
                }
            }
        });

        dialog.show();
    }

    /**
     * Posts the Google email to the endpoint passed to execute. onPreExecute and onPostExecute run
     * on the UI thread, and doInBackground runs off it. An AsyncTask runs only once, which is why
     * callers create a new instance each time.
     */
    private class getGStatus extends AsyncTask<String, Void, Boolean> {

        private Dialog dialog;
        private String responseString;
        /**
         * Read from Utils when the task is constructed.
         */
        private String imeiNo = Utils.imeiNo;

        @Override
        protected void onPreExecute() {

            // A translucent theme with a transparent window background shows only the loading
            // layout over the screen.
            dialog = new Dialog(LoginActivity.this, android.R.style.Theme_Translucent);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.custom_progress_dialog);
            // When this is true, back closes the dialog only. The task keeps running, and
            // onPostExecute still parses the reply.
            dialog.setCancelable(isDialogCancelable);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            dialog.show();

            TextView txtPleaseWait = (TextView) dialog.findViewById(R.id.txtPleaseWait);

            txtPleaseWait.setTypeface(font, Typeface.BOLD);

            // The loading view is made square at one eighth of Utils.screenWidth using integer
            // division. For example, a width of 1080 gives 135 by 135.
            SmileyLoadingView mSmileyLoadingView;

            (mSmileyLoadingView = (SmileyLoadingView) dialog.findViewById(R.id.loading_view)).getLayoutParams().width = Utils.screenWidth / 8;
            mSmileyLoadingView.getLayoutParams().height = Utils.screenWidth / 8;

            mSmileyLoadingView.start();
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... urls) {

            try {

                HttpClient httpClient = new DefaultHttpClient();

                HttpPost httpPost = new HttpPost(urls[0]);

                List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();

                // Sends four form fields. On the first call "otp" holds whatever OTP currently is,
                // which is null until a code has been typed.
                nameValuePair.add(new BasicNameValuePair("email", G_EMAIL));
                nameValuePair.add(new BasicNameValuePair("imei_no", imeiNo));
                nameValuePair.add(new BasicNameValuePair("version_code", version_code));
                nameValuePair.add(new BasicNameValuePair("otp", OTP));

                UrlEncodedFormEntity urlEncodedFormEntity = new UrlEncodedFormEntity(nameValuePair);
                urlEncodedFormEntity.setContentType("application/x-www-form-urlencoded;charset=UTF-8");

                httpPost.setHeader("Accept", "application/json");

                httpPost.setEntity(urlEncodedFormEntity);

                DataLoader dataLoader = new DataLoader();

                // secureLoadData takes the endpoint and the form pairs. The whole reply body is
                // then read as a string on this background thread.
                HttpResponse httpResponse = dataLoader.secureLoadData(urls[0], nameValuePair);

                HttpEntity httpEntity = httpResponse.getEntity();

                // A reply without a body counts as failure and leads to the generic error dialog.
                if (httpEntity != null) {

                    responseString = EntityUtils.toString(httpResponse.getEntity());
                    return true;
                } else {
                    return false;
                }

            } catch (Exception e) {

                // Any exception, including network and I/O errors, is turned into false without
                // logging.
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // The loading dialog closes before parsing, so any dialog or navigation that follows
            // is not covered by it.
            dialog.dismiss();

            if (result) {
                parseGResponse(responseString);
            } else {
                Utils.showDialog(LoginActivity.this, Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
            }
        }
    }

    /**
     * Works the same way as getGStatus, but posts FB_EMAIL and hands the reply to parseFBResponse.
     */
    private class getFBStatus extends AsyncTask<String, Void, Boolean> {

        private Dialog dialog;
        private String responseString;
        private String imeiNo = Utils.imeiNo;

        @Override
        protected void onPreExecute() {

            dialog = new Dialog(LoginActivity.this, android.R.style.Theme_Translucent);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.custom_progress_dialog);
            dialog.setCancelable(isDialogCancelable);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            dialog.show();

            TextView txtPleaseWait = (TextView) dialog.findViewById(R.id.txtPleaseWait);

            txtPleaseWait.setTypeface(font, Typeface.BOLD);

            SmileyLoadingView mSmileyLoadingView;

            (mSmileyLoadingView = (SmileyLoadingView) dialog.findViewById(R.id.loading_view)).getLayoutParams().width = Utils.screenWidth / 8;
            mSmileyLoadingView.getLayoutParams().height = Utils.screenWidth / 8;

            mSmileyLoadingView.start();
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... urls) {

            try {

                HttpClient httpClient = new DefaultHttpClient();

                HttpPost httpPost = new HttpPost(urls[0]);

                List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();

                // Same four fields as the Google task, with the Facebook email in place of the
                // Google one.
                nameValuePair.add(new BasicNameValuePair("email", FB_EMAIL));
                nameValuePair.add(new BasicNameValuePair("imei_no", imeiNo));
                nameValuePair.add(new BasicNameValuePair("version_code", version_code));
                nameValuePair.add(new BasicNameValuePair("otp", OTP));

                UrlEncodedFormEntity urlEncodedFormEntity = new UrlEncodedFormEntity(nameValuePair);
                urlEncodedFormEntity.setContentType("application/x-www-form-urlencoded;charset=UTF-8");

                httpPost.setHeader("Accept", "application/json");

                httpPost.setEntity(urlEncodedFormEntity);

                DataLoader dataLoader = new DataLoader();

                HttpResponse httpResponse = dataLoader.secureLoadData(urls[0], nameValuePair);

                HttpEntity httpEntity = httpResponse.getEntity();

                if (httpEntity != null) {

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

            dialog.dismiss();

            if (result) {
                parseFBResponse(responseString);
            } else {
                Utils.showDialog(LoginActivity.this, Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
            }
        }
    }

    /**
     * Posts the mobile number and password. It backs both the first login call and the code
     * resend, with the endpoint chosen by the caller. Its progressDialog hides the activity field
     * of the same name.
     */
    private class getNStatus extends AsyncTask<String, Void, Boolean> {

        private Dialog progressDialog;
        /**
         * These values are read when the task is constructed on the UI thread. Edits made while
         * the request is running are not sent, but the next resend reads the fields again.
         */
        private String mobileNo = etMobile.getText().toString(), password = etPassword.getText().toString(), imeiNo = Utils.imeiNo, responseString;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new Dialog(LoginActivity.this, android.R.style.Theme_Translucent);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.custom_progress_dialog);
            progressDialog.setCancelable(isDialogCancelable);


            // Only here is setting the window background guarded. A failure is logged and the
            // dialog still shows.
            try {
                progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            } catch (Exception e) {
                e.printStackTrace();
            }

            progressDialog.show();

            TextView txtPleaseWait = (TextView) progressDialog.findViewById(R.id.txtPleaseWait);

            txtPleaseWait.setTypeface(font, Typeface.BOLD);

            SmileyLoadingView mSmileyLoadingView;

            (mSmileyLoadingView = (SmileyLoadingView) progressDialog.findViewById(R.id.loading_view)).getLayoutParams().width = Utils.screenWidth / 8;
            mSmileyLoadingView.getLayoutParams().height = Utils.screenWidth / 8;

            mSmileyLoadingView.start();
        }

        @Override
        protected Boolean doInBackground(String... urls) {

            try {
                HttpClient httpClient = new DefaultHttpClient();

                HttpPost httpPost = new HttpPost(urls[0]);

                List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(4);


                // Five pairs are added, so the list grows past its initial capacity of four.
                nameValuePair.add(new BasicNameValuePair("password", password));
                nameValuePair.add(new BasicNameValuePair("mobile_no", mobileNo));
                nameValuePair.add(new BasicNameValuePair("imei_no", imeiNo));
                nameValuePair.add(new BasicNameValuePair("version_code", version_code));
                nameValuePair.add(new BasicNameValuePair("otp", OTP));

                UrlEncodedFormEntity urlEncodedFormEntity = new UrlEncodedFormEntity(nameValuePair);
                urlEncodedFormEntity.setContentType("application/x-www-form-urlencoded;charset=UTF-8");

                httpPost.setHeader("Accept", "application/json");

                httpPost.setEntity(urlEncodedFormEntity);

                DataLoader dataLoader = new DataLoader();

                HttpResponse httpResponse = dataLoader.secureLoadData(urls[0], nameValuePair);

                HttpEntity httpEntity = httpResponse.getEntity();

                if (httpEntity != null) {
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
            progressDialog.dismiss();

            if (result) {

                parseNResponse(responseString);

            } else {
                // A failed request here shows the internet error, while the social tasks show the
                // generic exception dialog.
                Utils.showDialog(LoginActivity.this, Utils.internetErrorTitle, Utils.internetErrorMessage);
            }
        }
    }

    /**
     * Once the field is null, the watchers' null checks make any later text event do nothing.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // the OTP dialog may still be open: the static box must not keep it and this screen
        etOTP = null;
    }
}
