/*
 * Shows and edits the signed-in user's profile. On creation it fetches the profile, then the state
 * list, then the city list for the profile's state, and each fetch is started from the previous
 * one's parse method on the UI thread. Fetched values fill the edit fields and also the static
 * fields on Utils, which other screens read. Choosing a state clears the city and reloads the city
 * list, while choosing a city records its id. One bitmap field holds either a picked gallery image
 * or the downloaded logo, and it is sent Base64-encoded with the update; after a successful update
 * the screen moves to KYC upload or adding money, depending on Utils.kycStatus.
 */
package com.evnoto.paykwik.profile;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.evnoto.paykwik.APIConstant;
import com.evnoto.paykwik.R;
import com.evnoto.paykwik.Utils;
import com.evnoto.paykwik.https.DataLoader;
import com.evnoto.paykwik.progress.SmileyLoadingView;
import com.evnoto.paykwik.transaction.AddMoney;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Screen state lives in the fields below. Both view callbacks and AsyncTask UI-thread callbacks
 * change it, so a maintainer must track which path last wrote a field before relying on it.
 */
public class ProfileActivity extends AppCompatActivity {

    private TextView txtBalance, txtStateWait, txtState, txtCityWait, txtCity;
    private EditText etMobile, etEmail, etName, etAddress, etZipCode;
    private ImageView imageViewUser;
    private LinearLayout linearLayoutState, linearLayoutCity;

    /**
     * These are the top-level kyc_1..kyc_3 strings from the profile response. They are passed as
     * extras to UploadKYC from the KYC link and after a successful update, and they stay empty
     * when the response lacks them or has not arrived yet.
     */
    private String kyc_1 = "", kyc_2 = "", kyc_3 = "";
    /**
     * Holds the URL from the profile response's logo key; getProfile downloads it into bitmap on
     * its background thread.
     */
    private String logo = "";

    /**
     * These start as fresh holders so the dialogs have an object to inspect before any list has
     * been parsed. parseStateResponse and parseCityResponse replace them with the Gson result.
     */
    private StateItem stateItem = new StateItem();
    private CityItem cityItem = new CityItem();
    /**
     * Kept as fields so the row click listeners inside the adapters can dismiss whichever dialog
     * is open.
     */
    private Dialog stateDialog, cityDialog;
    /**
     * strStateName is the state used by validation and sent with the city request.
     * profileStateName is the state the server returned and only drives the preselection once the
     * state list arrives.
     */
    private String strStateName = "", profileStateName = "";
    /**
     * The same split as for the state: strCityName is checked before an update, and
     * profileCityName is only used to preselect the city text after the city list loads.
     */
    private String strCityName = "", profileCityName = "";
    /**
     * Sent as city_id on update. It is set from the profile, replaced when a city row is picked,
     * and cleared when a new state is picked, which forces a fresh city choice.
     */
    private String cityId = "";

    //Select Image from Gallery
    private static final int RESULT_LOAD_IMAGE = 1;
    /**
     * Written by the logo download in getProfile and by the gallery decode in getBitmapFromPath,
     * and read by the update upload. Whichever wrote it last is what gets shown and sent.
     */
    private Bitmap bitmap = null;
    /**
     * Filesystem path of the picked image, read from the MediaStore DATA column in
     * onActivityResult and decoded later by getBitmapFromPath.
     */
    private String picturePath = "";

    /**
     * Blocking download and decode of an image URL. It returns null on any IOException; for
     * example, an empty src throws MalformedURLException, which is an IOException, so the result
     * is null.
     */
    public static Bitmap getBitmapFromURL(String src) {
        Bitmap bitmap = null;
        try {
            // Relaxes the calling thread's StrictMode policy to permit everything, so the network
            // access below does not trip a StrictMode check on whichever thread runs it.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            URL url = new URL(src);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            // decodeStream returns null when the bytes are not a decodable image, so callers must
            // handle a null bitmap even when the connection succeeded.
            bitmap = BitmapFactory.decodeStream(input);
        } catch (IOException ignored) {
        }

        return bitmap;
    }

    /**
     * Formats the shared balance for the toolbar as the rupee_symbol string, a space, then
     * Utils.balance; a balance of "250" shows as the symbol followed by " 250".
     */
    private void setActionbarBalance(Context context) {
        txtBalance.setTypeface(Utils.font, Typeface.NORMAL);
        txtBalance.setText(context.getString(R.string.rupee_symbol) + " " + Utils.balance);
    }

    /**
     * Returns the JPEG bytes as Base64 text for the update form's logo field. When the bitmap
     * field is still null, meaning no image was picked or downloaded, it returns an empty string
     * and the update sends an empty logo.
     */
    public String getBase64FromBitmap(Bitmap bmp) {
        String encodedImage = "";
        try {
            if (bitmap != null) {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                // Quality 20 on the 0–100 scale keeps the upload small at the cost of image
                // detail. Base64.DEFAULT also wraps the output with line breaks.
                bmp.compress(Bitmap.CompressFormat.JPEG, 20, byteArrayOutputStream);
                byte[] b = byteArrayOutputStream.toByteArray();
                encodedImage = Base64.encodeToString(b, Base64.DEFAULT);
            } else
                encodedImage = "";
        } catch (Exception ignored) {
        }
        return encodedImage;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Binds the toolbar and avatar, then hands over to Init, which wires the form and starts
        // the network chain.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        imageViewUser = (ImageView) findViewById(R.id.imageViewUser);
        // The avatar is a square a quarter of the screen wide; on a 1080-pixel-wide screen that is
        // 270 by 270.
        imageViewUser.getLayoutParams().width = Utils.screenWidth / 4;
        imageViewUser.getLayoutParams().height = Utils.screenWidth / 4;
        imageViewUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the system picker for gallery images. The chosen image comes back in
                // onActivityResult under RESULT_LOAD_IMAGE.
                Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(i, RESULT_LOAD_IMAGE);
            }
        });

        txtBalance = (TextView) findViewById(R.id.txtBalance);
        txtBalance.setTypeface(Utils.font, Typeface.NORMAL);
        setActionbarBalance(ProfileActivity.this);

        TextView txtName = (TextView) findViewById(R.id.txtName);
        txtName.setTypeface(Utils.font, Typeface.NORMAL);
        txtName.setText("Profile");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        // Tapping anywhere on the toolbar and tapping its navigation icon both just close the
        // screen.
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
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Init must run after setContentView, because it looks up views by id, and it ends by
        // starting the profile fetch.
        Init();

    }


    /*Private methods*/

    private void Init() {

        // Init binds every form view, sizes them from Utils.screenWidth and Utils.textBoxSize,
        // attaches listeners, and finally starts getProfile.
        ImageView imageView = (ImageView) findViewById(R.id.imageView);
        if (Utils.isAdsClickable)
            imageView.setVisibility(View.INVISIBLE);
        else
            imageView.setVisibility(View.VISIBLE);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        imageView.setVisibility(View.GONE);
        Utils.ShowAds((LinearLayout) findViewById(R.id.adView), ProfileActivity.this, 0);

        ImageView imgKYC = (ImageView) findViewById(R.id.imgKYC);
        // The KYC icon is a tenth of the screen wide; on a 1080-pixel screen that is 108 by 108.
        imgKYC.getLayoutParams().width = Utils.screenWidth / 10;
        imgKYC.getLayoutParams().height = Utils.screenWidth / 10;
        TextView txtKYC = (TextView) findViewById(R.id.txtKYC);
        txtKYC.setTypeface(Utils.font, Typeface.BOLD);
        txtKYC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes whatever kyc values are held at tap time, which are empty strings if the
                // profile has not loaded yet, then closes this screen.
                Intent intent = new Intent(ProfileActivity.this, UploadKYC.class);
                intent.putExtra("kyc_1", kyc_1);
                intent.putExtra("kyc_2", kyc_2);
                intent.putExtra("kyc_3", kyc_3);
                startActivity(intent);
                finish();
            }
        });

        linearLayoutState = (LinearLayout) findViewById(R.id.linearLayoutState);
        // The state and city loading rows start hidden. getState and getCity show them while their
        // request runs and hide them again in onPostExecute.
        linearLayoutState.setVisibility(View.GONE);
        ProgressBar progressBarState = (ProgressBar) findViewById(R.id.progressBarState);
        txtState = (TextView) findViewById(R.id.txtState);
        txtState.setTypeface(Utils.font);
        txtState.getLayoutParams().height = Utils.textBoxSize;
        txtState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog reflects whatever stateItem holds at tap time and shows its no-data
                // variant when that holds no entries.
                showStateDialog(ProfileActivity.this);
            }
        });
        txtStateWait = (TextView) findViewById(R.id.txtStateWait);
        txtStateWait.setTypeface(Utils.font);
        txtStateWait.getLayoutParams().height = Utils.textBoxSize;

        linearLayoutCity = (LinearLayout) findViewById(R.id.linearLayoutCity);
        linearLayoutCity.setVisibility(View.GONE);
        ProgressBar progressBarCity = (ProgressBar) findViewById(R.id.progressBarCity);
        txtCity = (TextView) findViewById(R.id.txtCity);
        txtCity.setTypeface(Utils.font);
        txtCity.getLayoutParams().height = Utils.textBoxSize;
        txtCity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCityDialog(ProfileActivity.this);
            }
        });
        txtCityWait = (TextView) findViewById(R.id.txtCityWait);
        txtCityWait.setTypeface(Utils.font);
        txtCityWait.getLayoutParams().height = Utils.textBoxSize;

        etName = (EditText) findViewById(R.id.etName);
        etName.setTypeface(Utils.font);
        etName.getLayoutParams().height = Utils.textBoxSize;
        etName.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Reacting only to ACTION_UP makes the back key trigger once per press instead of
                // on both the down and up events. Returning false leaves the event unconsumed.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    ProfileActivity.this.onBackPressed();
                }
                return false;
            }
        });
        etMobile = (EditText) findViewById(R.id.etMobile);
        etMobile.setTypeface(Utils.font);
        etMobile.getLayoutParams().height = Utils.textBoxSize;
        // The mobile number is display-only here, so its text comes from the profile response. An
        // empty or wrong-length value there still blocks the update below.
        etMobile.setEnabled(false);
        etMobile.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    ProfileActivity.this.onBackPressed();
                }
                return false;
            }
        });
        etEmail = (EditText) findViewById(R.id.etEmail);
        etEmail.setTypeface(Utils.font);
        etEmail.getLayoutParams().height = Utils.textBoxSize;
        etEmail.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    ProfileActivity.this.onBackPressed();
                }
                return false;
            }
        });
        etAddress = (EditText) findViewById(R.id.etAddress);
        etAddress.setTypeface(Utils.font);
        etAddress.getLayoutParams().height = Utils.textBoxSize;
        etAddress.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    ProfileActivity.this.onBackPressed();
                }
                return false;
            }
        });
        etZipCode = (EditText) findViewById(R.id.etZipCode);
        etZipCode.setTypeface(Utils.font);
        etZipCode.getLayoutParams().height = Utils.textBoxSize;
        etZipCode.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    ProfileActivity.this.onBackPressed();
                }
                return false;
            }
        });

        TextView txtUpdate = (TextView) findViewById(R.id.txtUpdate);
        txtUpdate.setTypeface(Utils.font);
        txtUpdate.getLayoutParams().height = Utils.textBoxSize;
        // The update button is half the screen wide; 540 pixels on a 1080-pixel screen.
        txtUpdate.getLayoutParams().width = Utils.screenWidth / 2;
        txtUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order and stop at the first failure, so only one toast shows. For
                // example, a 9-digit mobile number fails the length check even when the email is
                // blank too. State and city are checked through strStateName and strCityName, not
                // the label text.
                if (etName.getText().toString().equals("")) {
                    Toast.makeText(ProfileActivity.this, "Please Enter the Name", Toast.LENGTH_SHORT).show();
                } else if (etMobile.getText().toString().equals("")) {
                    Toast.makeText(ProfileActivity.this, "Please Enter the Mobile Number", Toast.LENGTH_SHORT).show();
                } else if (etMobile.getText().toString().length() != 10) {
                    Toast.makeText(ProfileActivity.this, "Please Enter the Valid Mobile Number", Toast.LENGTH_SHORT).show();
                } else if (etEmail.getText().toString().equals("")) {
                    Toast.makeText(ProfileActivity.this, "Please Enter the Email Address", Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(strStateName)) {
                    Toast.makeText(ProfileActivity.this, "Please Select the State", Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(strCityName)) {
                    Toast.makeText(ProfileActivity.this, "Please Select the City", Toast.LENGTH_SHORT).show();
                } else if (etZipCode.getText().toString().equals("")) {
                    Toast.makeText(ProfileActivity.this, "Please Enter the Zipcode", Toast.LENGTH_SHORT).show();
                } else if (etAddress.getText().toString().equals("")) {
                    Toast.makeText(ProfileActivity.this, "Please Enter the Address", Toast.LENGTH_SHORT).show();
                } else
                    new updateProfile().execute(APIConstant.API_UPDATE_PROFILE);
            }
        });
        // Starts the load chain: profile, then states from parseProfileResponse, then cities from
        // parseStateResponse.
        new getProfile().execute(APIConstant.API_GET_PROFILE);
    }

    /**
     * Parses the state list into stateItem and, when the profile carried a state, shows it and
     * starts loading that state's cities.
     */
    private void parseStateResponse(String responseString) {
        try {
            Gson gson = new Gson();
            stateItem = gson.fromJson(responseString, StateItem.class);
            // A null content list throws inside this check and lands in the catch, which shows the
            // same connection error dialog as an empty list.
            if (stateItem == null || stateItem.content.size() == 0) {
                Utils.showDialog(this, Utils.internetErrorTitle, Utils.internetErrorMessage);
            } else {
                // The comparison with "null" covers a JSON null that getString turned into that
                // text.
                if (!TextUtils.isEmpty(profileStateName) && !profileStateName.equals("null")) {
                    txtState.setText(profileStateName);
                    // getCity reads strStateName, which parseProfileResponse set from the same
                    // profile state, so the cities fetched match the state shown.
                    new getCity().execute(APIConstant.API_CITY);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Utils.showDialog(this, Utils.internetErrorTitle, Utils.internetErrorMessage);
        }
    }

    /**
     * Parses the city list into cityItem and shows the profile's city when one is still pending.
     * Only the label text is restored here; strCityName and cityId were already set from the
     * profile.
     */
    private void parseCityResponse(String responseString) {
        try {
            Gson gson = new Gson();
            cityItem = gson.fromJson(responseString, CityItem.class);
            if (cityItem == null || cityItem.content.size() == 0) {
                Utils.showDialog(this, Utils.internetErrorTitle, Utils.internetErrorMessage);
            } else {
                // After a state row is picked, profileCityName is empty, so the new list loads
                // without preselecting a city and txtCity keeps its prompt.
                if (!TextUtils.isEmpty(profileCityName) && !profileCityName.equals("null")) {
                    txtCity.setText(profileCityName);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Utils.showDialog(this, Utils.internetErrorTitle, Utils.internetErrorMessage);
        }
    }

    /**
     * Fills the form and the shared Utils fields from the profile JSON, then starts the state
     * fetch. Profile fields are read from the nested content object, while the kyc, balance and
     * wallet values are read from the top level.
     */
    private void parseProfileResponse(String responseString) {
        try {
            JSONObject jsonObject = new JSONObject(responseString);
            // content is read before status is checked, so a response without a content object
            // throws. It then reaches the catch and the state fetch is never started.
            JSONObject contentObject = jsonObject.getJSONObject("content");
            if (jsonObject.getString("status").equals("success")) {
                // Each missing key becomes an empty string; for example, a content object without
                // "zipcode" leaves Utils.zip_code as "".
                Utils.userName = contentObject.has("name") ? contentObject.getString("name") : "";
                Utils.mobileNo = contentObject.has("mobile_no") ? contentObject.getString("mobile_no") : "";
                Utils.email = contentObject.has("email") ? contentObject.getString("email") : "";
                Utils.zip_code = contentObject.has("zipcode") ? contentObject.getString("zipcode") : "";
                Utils.city_id = contentObject.has("city_id") ? contentObject.getString("city_id") : "";
                Utils.city = contentObject.has("city") ? contentObject.getString("city") : "";
                Utils.state = contentObject.has("state") ? contentObject.getString("state") : "";
                Utils.address = contentObject.has("address") ? contentObject.getString("address") : "";
                profileStateName = contentObject.has("state") ? contentObject.getString("state") : "";
                profileCityName = contentObject.has("city") ? contentObject.getString("city") : "";
                cityId = contentObject.has("city_id") ? contentObject.getString("city_id") : "";
                // The kyc keys are looked up on the top-level object, not inside content.
                if (jsonObject.has("kyc_1"))
                    kyc_1 = jsonObject.getString("kyc_1");
                if (jsonObject.has("kyc_2"))
                    kyc_2 = jsonObject.getString("kyc_2");
                if (jsonObject.has("kyc_3"))
                    kyc_3 = jsonObject.getString("kyc_3");

                // bitmap was downloaded in getProfile's background step, so this only has to
                // display it on the UI thread.
                if (bitmap != null)
                    imageViewUser.setImageBitmap(bitmap);

                // An empty string keeps the previous value: "balance":"" leaves Utils.balance
                // untouched, while "balance":"500" replaces it with "500". The same rule holds for
                // online and offline.
                if (jsonObject.has("balance"))
                    Utils.balance = jsonObject.getString("balance").equals("") ? Utils.balance : jsonObject.getString("balance");
                if (jsonObject.has("online"))
                    Utils.onlineBalance = jsonObject.getString("online").equals("") ? Utils.onlineBalance : jsonObject.getString("online");
                if (jsonObject.has("offline"))
                    Utils.offlineBalance = jsonObject.getString("offline").equals("") ? Utils.offlineBalance : jsonObject.getString("offline");
                etName.setText(Utils.userName);
                etMobile.setText(Utils.mobileNo);
                etEmail.setText(Utils.email);
                etZipCode.setText(Utils.zip_code);
                etAddress.setText(Utils.address);
                // Copying the profile values into strCityName and strStateName lets an unchanged
                // profile pass validation without reopening the dialogs.
                if (!TextUtils.isEmpty(profileCityName)) {
                    strCityName = profileCityName;
                }
                if (!TextUtils.isEmpty(profileStateName)) {
                    strStateName = profileStateName;
                }
            } else {
                Utils.showDialog(this, "Response from the server", jsonObject.getString("message"));
            }
            // This runs after both the success branch and the server-message branch, so the state
            // list loads even when the status is not success.
            new getState().execute(APIConstant.API_STATE);
        } catch (Exception e) {
            e.printStackTrace();
            Utils.showDialog(this, Utils.internetErrorTitle, Utils.internetErrorMessage);
        }
    }

    /**
     * On success it copies the submitted values into Utils and leaves for the next screen. On
     * failure it shows the server's message, and when parsing fails it shows the generic exception
     * dialog.
     */
    private void parseUpdateProfileResponse(String responseString) {
        try {
            JSONObject jsonObject = new JSONObject(responseString);
            if (jsonObject.getString("status").equals("success")) {
                Utils.userName = etName.getText().toString();
                Utils.mobileNo = etMobile.getText().toString();
                Utils.email = etEmail.getText().toString();
                Utils.zip_code = etZipCode.getText().toString();
                // City and state are taken from the label texts, which hold the names picked in
                // the dialogs or restored from the profile.
                Utils.city = txtCity.getText().toString();
                Utils.state = txtState.getText().toString();
                Utils.address = etAddress.getText().toString();
                Utils.city_id = cityId;
                // A user without KYC is sent on to upload documents with the current kyc values;
                // otherwise the user goes on to AddMoney. Either way this screen is finished.
                if (!Utils.kycStatus) {
                    Intent intent = new Intent(ProfileActivity.this, UploadKYC.class);
                    intent.putExtra("kyc_1", kyc_1);
                    intent.putExtra("kyc_2", kyc_2);
                    intent.putExtra("kyc_3", kyc_3);
                    startActivity(intent);
                    finish();
                } else {
                    Intent intent = new Intent(ProfileActivity.this, AddMoney.class);
                    startActivity(intent);
                    finish();
                }
                // The server message is shown as a toast even though finish() has just been
                // called.
                Toast.makeText(this, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
            } else {
                Utils.showDialog(this, "Response from the server", jsonObject.getString("message"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            Utils.showDialog(this, Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
        }
    }

    /**
     * Builds a fresh dialog on every tap from the current stateItem. It is stored in stateDialog
     * so a row click can dismiss it.
     */
    private void showStateDialog(Context mContext) {
        stateDialog = new Dialog(mContext, R.style.DialogSlideAnim);
        stateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        stateDialog.setContentView(R.layout.dialog_operator);
        stateDialog.setCancelable(true);

        TextView txtNoItemFound = (TextView) stateDialog.findViewById(R.id.txtNoItemFound);
        txtNoItemFound.setTypeface(Utils.font, Typeface.BOLD);
        txtNoItemFound.setVisibility(View.GONE);
        txtNoItemFound.setText("No State Data Found..!");

        TextView txtTitle = (TextView) stateDialog.findViewById(R.id.txtTitle);
        txtTitle.setTypeface(Utils.font, Typeface.BOLD);
        txtTitle.setText("Select the State");

        GridView gridView = (GridView) stateDialog.findViewById(R.id.gridView);
        // A single column makes the grid behave as a plain list.
        gridView.setNumColumns(1);
        if (stateItem.content != null && stateItem.content.size() > 0) {
            gridView.setVisibility(View.VISIBLE);
            txtNoItemFound.setVisibility(View.GONE);
            StateAdapter stateAdapter = new StateAdapter(stateItem.content);
            gridView.setAdapter(stateAdapter);
        } else {
            // Without entries, the same dialog turns into a message panel: the title changes, the
            // grid is hidden, and the no-data text is shown.
            txtTitle.setText("Response from the Server");
            gridView.setVisibility(View.INVISIBLE);
            txtNoItemFound.setVisibility(View.VISIBLE);

        }
        stateDialog.show();
    }

    /**
     * Binds state names into list_item_state rows. A tap on a row picks that state and reloads the
     * cities.
     */
    public class StateAdapter extends BaseAdapter {
        private ArrayList<StateItem.Content> dataArrayList;

        StateAdapter(ArrayList<StateItem.Content> dataArrayList) {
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

            // Rows are inflated once and then reused through the ViewHolder stored in the view's
            // tag, so only the text and the listener change on rebind.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.list_item_state, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.txtName = (TextView) convertView.findViewById(R.id.txtName);
                convertView.setTag(viewHolder);

            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.txtName.setTypeface(Utils.font, Typeface.NORMAL);
            viewHolder.txtName.setText(dataArrayList.get(position).name);

            // A new listener is attached on every bind so a reused row always carries the position
            // it currently shows.
            convertView.setOnClickListener(new OnItemClickListener(position));
            return convertView;
        }

        private class OnItemClickListener implements View.OnClickListener {

            private int mPosition;

            OnItemClickListener(int position) {
                mPosition = position;
            }

            @Override
            public void onClick(View arg0) {

                // Picking a state updates the label and strStateName, closes the dialog, and
                // resets every city value before fetching the new city list.
                txtState.setText(dataArrayList.get(mPosition).name);
                strStateName = dataArrayList.get(mPosition).name;
                stateDialog.dismiss();
                txtCity.setText("Select the City");
                // Clearing profileCityName also stops parseCityResponse from putting the old city
                // name back once the new list arrives.
                strCityName = profileCityName = cityId = "";
                new getCity().execute(APIConstant.API_CITY);
            }
        }

        private class ViewHolder {
            private TextView txtName;
        }
    }


    /**
     * Builds the same kind of dialog as showStateDialog, using the shared dialog_operator layout,
     * but from cityItem and with CityAdapter rows.
     */
    private void showCityDialog(Context mContext) {
        cityDialog = new Dialog(mContext, R.style.DialogSlideAnim);
        cityDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        cityDialog.setContentView(R.layout.dialog_operator);
        cityDialog.setCancelable(true);

        TextView txtNoItemFound = (TextView) cityDialog.findViewById(R.id.txtNoItemFound);
        txtNoItemFound.setTypeface(Utils.font, Typeface.BOLD);
        txtNoItemFound.setVisibility(View.GONE);
        txtNoItemFound.setText("No City Data Found..!");

        TextView txtTitle = (TextView) cityDialog.findViewById(R.id.txtTitle);
        txtTitle.setTypeface(Utils.font, Typeface.BOLD);
        txtTitle.setText("Select the City");

        GridView gridView = (GridView) cityDialog.findViewById(R.id.gridView);
        gridView.setNumColumns(1);
        if (cityItem.content != null && cityItem.content.size() > 0) {
            gridView.setVisibility(View.VISIBLE);
            txtNoItemFound.setVisibility(View.GONE);
            CityAdapter cityAdapter = new CityAdapter(cityItem.content);
            gridView.setAdapter(cityAdapter);
        } else {
            txtTitle.setText("Response from the Server");
            gridView.setVisibility(View.INVISIBLE);
            txtNoItemFound.setVisibility(View.VISIBLE);

        }
        cityDialog.show();
    }

    /**
     * Binds city names into rows reusing the state row layout. A tap on a row records both the
     * city's name and its id.
     */
    public class CityAdapter extends BaseAdapter {
        private ArrayList<CityItem.Content> dataArrayList;

        CityAdapter(ArrayList<CityItem.Content> dataArrayList) {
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

            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.list_item_state, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.txtName = (TextView) convertView.findViewById(R.id.txtName);
                convertView.setTag(viewHolder);

            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.txtName.setTypeface(Utils.font, Typeface.NORMAL);
            viewHolder.txtName.setText(dataArrayList.get(position).name);

            convertView.setOnClickListener(new OnItemClickListener(position));
            return convertView;
        }

        private class OnItemClickListener implements View.OnClickListener {

            private int mPosition;

            OnItemClickListener(int position) {
                mPosition = position;
            }

            @Override
            public void onClick(View arg0) {

                // Unlike a state pick, this starts no request; it only sets the values that
                // validation and the update form read.
                txtCity.setText(dataArrayList.get(mPosition).name);
                strCityName = dataArrayList.get(mPosition).name;
                cityId = dataArrayList.get(mPosition).id;
                cityDialog.dismiss();
            }
        }

        private class ViewHolder {
            private TextView txtName;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the gallery pick request is handled here; every result still goes on to the
        // superclass call at the end.
        if (requestCode == RESULT_LOAD_IMAGE) {
            if (resultCode == RESULT_OK && data != null) {
                try {
                    Uri selectedImage = data.getData();
                    // Asks the content resolver for the DATA column, which holds the image's file
                    // path, so the file can be decoded by path.
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};

                    assert selectedImage != null;
                    Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                    if (cursor != null) {
                        // If the cursor has no rows, getString throws; the inner finally still
                        // closes the cursor and the outer catch logs the error.
                        cursor.moveToFirst();
                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        try {
                            picturePath = cursor.getString(columnIndex);
                        } finally {
                            cursor.close();
                        }
                        // Decoding is moved off the UI thread; a null cursor skips it and leaves
                        // the current avatar.
                        new getBitmapFromPath().execute("");
                    }


                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Decodes picturePath into the shared bitmap in the background while a blocking progress
     * dialog is shown, then displays the result.
     */
    private class getBitmapFromPath extends AsyncTask<String, Void, Boolean> {
        private Dialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = new Dialog(ProfileActivity.this, android.R.style.Theme_Translucent);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.custom_progress_dialog);
            progressDialog.setCancelable(Utils.isDialogCancelable);
            progressDialog.show();

            TextView txtPleaseWait = (TextView) progressDialog.findViewById(R.id.txtPleaseWait);
            txtPleaseWait.setTypeface(Utils.font, Typeface.BOLD);
            txtPleaseWait.setText("Please Wait...");

            SmileyLoadingView mSmileyLoadingView = (SmileyLoadingView) progressDialog.findViewById(R.id.loading_view);
            mSmileyLoadingView.getLayoutParams().width = Utils.screenWidth / 8;
            mSmileyLoadingView.getLayoutParams().height = Utils.screenWidth / 8;
            mSmileyLoadingView.start();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                // decodeFile returns null rather than throwing for a missing or unreadable file,
                // so the task can report true while bitmap is null.
                bitmap = BitmapFactory.decodeFile(picturePath, bmOptions);
                return true;
            } catch (Exception ignored) {
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            // Both the false result and a null bitmap lead to the same size message, whatever the
            // actual cause was.
            if (result && bitmap != null)
                imageViewUser.setImageBitmap(bitmap);
            else {
                Toast.makeText(ProfileActivity.this, "Image Size is Too Large:", Toast.LENGTH_SHORT).show();
            }
        }
    }











        /*AsyncTasks All*/

    private class getState extends AsyncTask<String, Void, Boolean> {
        /**
         * Set on the background thread and read in onPostExecute, which AsyncTask runs after
         * doInBackground has returned.
         */
        private String responseString;
        /**
         * A fixed country_id that is sent with every state request.
         */
        private String country_id = "105";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            linearLayoutState.setVisibility(View.VISIBLE);
            // The label is blanked while the loading row is visible and then given the prompt
            // again in onPostExecute.
            txtState.setText("");
        }

        @Override
        protected Boolean doInBackground(String... params) {

            try {

                // The request goes out through DataLoader.secureLoadData with the URL and
                // valuePairs. A null entity or any exception makes the task report false.
                DefaultHttpClient httpClient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(params[0]);
                httppost.setHeader("Accept", "application/json");
                List<NameValuePair> valuePairs = new ArrayList<>();
                valuePairs.add(new BasicNameValuePair("country_id", country_id));
                UrlEncodedFormEntity urlEncodedFormEntity = new UrlEncodedFormEntity(valuePairs);
                urlEncodedFormEntity.setContentType("application/x-www-form-urlencoded;charset=UTF-8");
                httppost.setHeader("Accept", "application/json");
                httppost.setEntity(urlEncodedFormEntity);
                DataLoader loader = new DataLoader();
                HttpResponse response = loader.secureLoadData(params[0], valuePairs);
                HttpEntity r_entity = response.getEntity();
                if (r_entity != null) {
                    responseString = EntityUtils.toString(response.getEntity());
                    return true;
                } else
                    return false;
            } catch (Exception ignored) {
            }
            return false;

        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            linearLayoutState.setVisibility(View.GONE);
            // The prompt is restored before parsing, and parseStateResponse may then replace it
            // with the profile's state.
            txtState.setText("Select the State");
            if (result) {
                parseStateResponse(responseString);
            } else {
                // On failure the list stays as it was, and nothing retries the request.
                Toast.makeText(ProfileActivity.this, "Server Error. Please check network connection.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Loads the cities for the state held in strStateName. It is started after the state list is
     * parsed and again on every state pick.
     */
    private class getCity extends AsyncTask<String, Void, Boolean> {
        private String responseString;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            linearLayoutCity.setVisibility(View.VISIBLE);
            txtCity.setText("");
        }

        @Override
        protected Boolean doInBackground(String... params) {

            try {

                DefaultHttpClient httpClient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(params[0]);
                httppost.setHeader("Accept", "application/json");
                List<NameValuePair> valuePairs = new ArrayList<>();
                // The state is read when the background step runs, so it is the value set by the
                // latest pick or by parseProfileResponse.
                valuePairs.add(new BasicNameValuePair("state", strStateName));
                UrlEncodedFormEntity urlEncodedFormEntity = new UrlEncodedFormEntity(valuePairs);
                urlEncodedFormEntity.setContentType("application/x-www-form-urlencoded;charset=UTF-8");
                httppost.setHeader("Accept", "application/json");
                httppost.setEntity(urlEncodedFormEntity);
                DataLoader loader = new DataLoader();
                HttpResponse response = loader.secureLoadData(params[0], valuePairs);
                HttpEntity r_entity = response.getEntity();
                if (r_entity != null) {
                    responseString = EntityUtils.toString(response.getEntity());
                    return true;
                } else
                    return false;
            } catch (Exception ignored) {
            }
            return false;

        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            linearLayoutCity.setVisibility(View.GONE);
            // As with the state label, the prompt goes back before parsing, and parseCityResponse
            // may swap in the profile's city.
            txtCity.setText("Select the City");
            if (result) {
                parseCityResponse(responseString);
            } else {
                Toast.makeText(ProfileActivity.this, "Server Error. Please check network connection.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Fetches the user's profile behind a progress dialog and downloads the logo image before
     * handing the body to parseProfileResponse.
     */
    private class getProfile extends AsyncTask<String, Void, Boolean> {
        private Dialog progressDialog;
        private String responseString;


        @Override
        protected void onPreExecute() {

            progressDialog = new Dialog(ProfileActivity.this, android.R.style.Theme_Translucent);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.custom_progress_dialog);
            progressDialog.setCancelable(Utils.isDialogCancelable);
            try {
                // Removes the dialog window's own background so only the custom layout is visible.
                progressDialog.getWindow().setBackgroundDrawable(
                        new ColorDrawable(Color.TRANSPARENT));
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

            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {

            try {

                DefaultHttpClient httpClient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(params[0]);
                httppost.setHeader("Accept", "application/json");
                List<NameValuePair> valuePairs = new ArrayList<>();
                // The profile is looked up by the id held in Utils.userId.
                valuePairs.add(new BasicNameValuePair("user_id", Utils.userId));
                UrlEncodedFormEntity urlEncodedFormEntity = new UrlEncodedFormEntity(valuePairs);
                urlEncodedFormEntity.setContentType("application/x-www-form-urlencoded;charset=UTF-8");
                httppost.setHeader("Accept", "application/json");
                httppost.setEntity(urlEncodedFormEntity);
                DataLoader loader = new DataLoader();
                HttpResponse response = loader.secureLoadData(params[0], valuePairs);
                HttpEntity r_entity = response.getEntity();
                if (r_entity != null) {
                    responseString = EntityUtils.toString(response.getEntity());
                    JSONObject jsonObject = new JSONObject(responseString);
                    // The logo is downloaded here on the background thread, so the UI-thread parse
                    // only has to display bitmap. A missing logo key leaves bitmap as it was.
                    if (jsonObject.has("logo")) {
                        logo = jsonObject.getString("logo");
                        bitmap = ProfileActivity.getBitmapFromURL(logo);
                    }
                    return true;
                } else
                    return false;
            } catch (Exception ignored) {
            }

            return false;

        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            if (result) {
                // Parsing here chains into the state and city fetches.
                parseProfileResponse(responseString);
            } else {
                Toast.makeText(ProfileActivity.this, "Server Error. Please check network connection.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Sends the edited profile and the current image, then passes the reply to
     * parseUpdateProfileResponse.
     */
    private class updateProfile extends AsyncTask<String, Void, Boolean> {
        private Dialog progressDialog;
        private String responseString;

        /**
         * These initializers run when the task is constructed on the UI thread, so the background
         * step never touches the views. Edits made after the button tap are not included.
         */
        private String name = etName.getText().toString();
        private String mobile_no = etMobile.getText().toString();
        private String email = etEmail.getText().toString();
        private String zipcode = etZipCode.getText().toString();
        private String address = etAddress.getText().toString();

        @Override
        protected void onPreExecute() {

            progressDialog = new Dialog(ProfileActivity.this, android.R.style.Theme_Translucent);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.custom_progress_dialog);
            progressDialog.setCancelable(Utils.isDialogCancelable);
            try {
                progressDialog.getWindow().setBackgroundDrawable(
                        new ColorDrawable(Color.TRANSPARENT));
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

            try {

                DefaultHttpClient httpClient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(params[0]);
                httppost.setHeader("Accept", "application/json");
                List<NameValuePair> valuePairs = new ArrayList<>();
                valuePairs.add(new BasicNameValuePair("user_id", Utils.userId));
                valuePairs.add(new BasicNameValuePair("name", name));
                valuePairs.add(new BasicNameValuePair("mobile_no", mobile_no));
                valuePairs.add(new BasicNameValuePair("email", email));
                valuePairs.add(new BasicNameValuePair("zipcode", zipcode));
                // cityId is read at send time, so it reflects the last city pick or the profile
                // value.
                valuePairs.add(new BasicNameValuePair("city_id", cityId));
                valuePairs.add(new BasicNameValuePair("address", address));
                // The image is compressed and encoded on the background thread. With no image, the
                // logo value is an empty string.
                valuePairs.add(new BasicNameValuePair("logo", getBase64FromBitmap(bitmap)));
                UrlEncodedFormEntity urlEncodedFormEntity = new UrlEncodedFormEntity(valuePairs);
                urlEncodedFormEntity.setContentType("application/x-www-form-urlencoded;charset=UTF-8");
                httppost.setHeader("Accept", "application/json");
                httppost.setEntity(urlEncodedFormEntity);
                DataLoader loader = new DataLoader();
                HttpResponse response = loader.secureLoadData(params[0], valuePairs);
                HttpEntity r_entity = response.getEntity();
                if (r_entity != null) {
                    responseString = EntityUtils.toString(response.getEntity());
                    return true;
                } else
                    return false;
            } catch (Exception e) {
                // Any exception, including an encoding or network failure, is reported as the
                // generic server-error toast.
                return false;
            }

        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            if (result) {
                // Only a body was received here; whether the update succeeded is decided from the
                // status inside it.
                parseUpdateProfileResponse(responseString);
            } else {
                Toast.makeText(ProfileActivity.this, "Server Error. Please check network connection.", Toast.LENGTH_SHORT).show();
            }
        }
    }


}
