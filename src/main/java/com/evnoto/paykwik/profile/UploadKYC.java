/*
 * Lets the user view and submit three document images for identity checks. On creation it either
 * downloads the three images from URLs passed in the launching intent (getKYC), or first posts the
 * user id to the profile endpoint to learn those URLs (getProfile), and shows each image that
 * decodes. When Utils.kycStatus is false, tapping a thumbnail opens the gallery picker;
 * onActivityResult resolves the chosen file path, and getBitmapFromPath decodes it into the slot
 * picked by the isDoc flags. Upload needs all three bitmaps, sends them as Base64 JPEG form fields
 * through uploadKYC, and parseKYCResponse then opens AddMoney or shows the server message.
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
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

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

public class UploadKYC extends AppCompatActivity {

    /**
     * Request code for every thumbnail's gallery pick; onActivityResult ignores results that carry
     * any other code.
     */
    private static final int RESULT_LOAD_IMAGE = 1;

    /**
     * Thumbnails for the three documents; Init sets each one's height to a third of
     * Utils.screenHeight.
     */
    private ImageView ivDoc1, ivDoc2, ivDoc3;
    /**
     * A null value means the slot has no image yet. These are filled by a gallery decode or a
     * download, written on worker threads and read on the UI thread in onPostExecute and the
     * upload click.
     */
    private Bitmap bmpDoc1 = null, bmpDoc2 = null, bmpDoc3 = null;
    /**
     * Set by a thumbnail click, which clears the other two, and read when the decode finishes. A
     * flag is also cleared after its bitmap decodes to non-null.
     */
    private boolean isDoc1 = false, isDoc2 = false, isDoc3 = false;
    /**
     * File system path of the last picked image, written by onActivityResult before
     * getBitmapFromPath reads it on a worker thread.
     */
    private String picturePath;

    /**
     * Image URLs for the three documents. They start empty and are set either from intent extras
     * in onCreate or from the profile response in getProfile.
     */
    private String kyc_1 = "", kyc_2 = "", kyc_3 = "";
    private TextView txtBalance;

    /**
     * Fetches src over HTTP and decodes the response body into a bitmap. It returns null when an
     * IOException occurs, and a string that is not a valid URL raises MalformedURLException, an
     * IOException subclass, so that also gives null. BitmapFactory.decodeStream returns null when
     * the body is not an image. Each task here calls it from doInBackground.
     */
    public static Bitmap getBitmapFromURL(String src) {
        try {
            // Replaces the calling thread's StrictMode policy with one that permits every
            // operation, so a policy set earlier on that thread does not flag the network access
            // below.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            URL url = new URL(src);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            return BitmapFactory.decodeStream(input);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Writes the rupee_symbol string resource, a space, then Utils.balance, so a balance of 250
     * shows as the symbol followed by " 250".
     */
    private void setActionbarBalance(final Context context) {
        txtBalance.setTypeface(Utils.font, Typeface.NORMAL);
        txtBalance.setText(context.getString(R.string.rupee_symbol)
                + " " + Utils.balance);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kyc);

        txtBalance = (TextView) findViewById(R.id.txtBalance);
        txtBalance.setTypeface(Utils.font, Typeface.NORMAL);
        setActionbarBalance(UploadKYC.this);

        TextView txtName = (TextView) findViewById(R.id.txtName);
        txtName.setTypeface(Utils.font, Typeface.NORMAL);
        txtName.setText("KYC");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        // Tapping anywhere on the toolbar closes the screen, and so does its navigation icon
        // below.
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

        // Init must run before either task starts, because their onPostExecute methods write into
        // ivDoc1 to ivDoc3, which Init assigns.
        Init();
        Bundle bundle = getIntent().getExtras();
        // The presence of the kyc_1 extra chooses the path. kyc_2 and kyc_3 are read without a
        // check, and Bundle.getString returns null for a missing key.
        if (bundle != null && bundle.containsKey("kyc_1")) {
            kyc_1 = bundle.getString("kyc_1");
            kyc_2 = bundle.getString("kyc_2");
            kyc_3 = bundle.getString("kyc_3");
            // Downloads the three URLs just copied from the extras, with no profile request.
            new getKYC().execute("");
        } else {
            // Without the extras, the URLs come from the profile response before any download
            // happens.
            new getProfile().execute(APIConstant.API_GET_PROFILE);
        }
    }

    private void Init() {
        final ImageView imageView = (ImageView) findViewById(R.id.imageView);
        // The choice made here is followed by an unconditional GONE below, so the image ends up
        // hidden either way.
        if (Utils.isAdsClickable) {
            imageView.setVisibility(View.INVISIBLE);
        } else {
            imageView.setVisibility(View.VISIBLE);
        }

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        imageView.setVisibility(View.GONE);

        LinearLayout adView = (LinearLayout) findViewById(R.id.adView);
        // Fills the adView container through the shared Utils helper.
        Utils.ShowAds(adView, UploadKYC.this, 0);

        ivDoc1 = (ImageView) findViewById(R.id.ivDoc1);
        // Pixel heights use integer division: a screenHeight of 1920 gives 640 for each thumbnail
        // and 1920 / 15 = 128 for each label.
        ivDoc1.getLayoutParams().height = Utils.screenHeight / 3;
        ivDoc2 = (ImageView) findViewById(R.id.ivDoc2);
        ivDoc2.getLayoutParams().height = Utils.screenHeight / 3;
        ivDoc3 = (ImageView) findViewById(R.id.ivDoc3);
        ivDoc3.getLayoutParams().height = Utils.screenHeight / 3;

        TextView txtDoc1 = (TextView) findViewById(R.id.txtDoc1);
        txtDoc1.setTypeface(Utils.font);
        txtDoc1.getLayoutParams().height = Utils.screenHeight / 15;
        TextView txtDoc2 = (TextView) findViewById(R.id.txtDoc2);
        txtDoc2.setTypeface(Utils.font);
        txtDoc2.getLayoutParams().height = Utils.screenHeight / 15;
        TextView txtDoc3 = (TextView) findViewById(R.id.txtDoc3);
        txtDoc3.setTypeface(Utils.font);
        txtDoc3.getLayoutParams().height = Utils.screenHeight / 15;

        ivDoc1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Once Utils.kycStatus is true, the picker never opens and the flags stay as they
                // were; a toast reports the document as verified.
                if (!Utils.kycStatus) {
                    isDoc1 = true;
                    // Clearing the other two flags leaves exactly one set, so getBitmapFromPath
                    // writes the decoded image into this slot only.
                    isDoc2 = isDoc3 = false;
                    Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    // The chosen image comes back through onActivityResult with this request code.
                    startActivityForResult(i, RESULT_LOAD_IMAGE);
                } else {
                    Toast.makeText(UploadKYC.this, "Document-1 Already Verified!", Toast.LENGTH_SHORT).show();
                }
            }
        });

        ivDoc2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!Utils.kycStatus) {
                    isDoc2 = true;
                    isDoc1 = isDoc3 = false;
                    Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(i, RESULT_LOAD_IMAGE);
                } else {
                    Toast.makeText(UploadKYC.this, "Document-2 Already Verified!", Toast.LENGTH_SHORT).show();
                }
            }
        });

        ivDoc3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!Utils.kycStatus) {
                    isDoc3 = true;
                    isDoc1 = isDoc2 = false;
                    Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(i, RESULT_LOAD_IMAGE);
                } else {
                    Toast.makeText(UploadKYC.this, "Document-3 Already Verified!", Toast.LENGTH_SHORT).show();
                }
            }
        });

        TextView txtUpload = (TextView) findViewById(R.id.txtUpload);
        txtUpload.setTypeface(Utils.font);

        // Utils.kycStatus is read only here in Init, so the upload button's visibility is fixed
        // for the life of this screen.
        if (Utils.kycStatus) {
            txtUpload.setVisibility(View.GONE);
        } else {
            txtUpload.setVisibility(View.VISIBLE);
        }

        txtUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The checks run in slot order and name the first slot that is empty. For example,
                // with documents 1 and 3 chosen but not 2, the toast names Document-2 and no
                // request is sent.
                if (bmpDoc1 == null) {
                    Toast.makeText(UploadKYC.this, "Please select the" +
                            " Document-1!", Toast.LENGTH_SHORT).show();
                } else if (bmpDoc2 == null) {
                    Toast.makeText(UploadKYC.this, "Please select the" +
                            " Document-2!", Toast.LENGTH_SHORT).show();
                } else if (bmpDoc3 == null) {
                    Toast.makeText(UploadKYC.this, "Please select the" +
                            " Document-3!", Toast.LENGTH_SHORT).show();
                } else {
                    // Reached only when all three bitmaps are non-null, so uploadKYC always has
                    // three images to encode.
                    new uploadKYC().execute(APIConstant.API_UPDATE_PROFILE);
                }
            }
        });
    }

    /**
     * Compresses the bitmap to JPEG at quality 20 out of 100 and Base64-encodes the bytes.
     * Base64.DEFAULT splits the output into lines with newlines. Any exception, such as a null
     * bitmap, is swallowed and returns the empty string.
     */
    public String getBase64FromBitmap(Bitmap bitmap) {
        String photoString = "";
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 20, byteArrayOutputStream);
            byte[] byteOfImages = byteArrayOutputStream.toByteArray();
            photoString = Base64.encodeToString(byteOfImages, Base64.DEFAULT);
        } catch (Exception e) {
        }
        return photoString;
    }

    /**
     * Reverses getBase64FromBitmap. Base64.decode throws IllegalArgumentException when the input
     * has bad padding.
     */
    public Bitmap getBitmapFromBase64(String base64Str) {

        // decodeByteArray returns null when the bytes are not an image.
        byte[] decodedBytes = Base64.decode(base64Str, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodedBytes, 0,
                decodedBytes.length);

    }

    /**
     * Multiplies by the display density and rounds to the nearest pixel. For example, 10 dp at
     * density 2.75 is 27.5, which rounds to 28.
     */
    private int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful pick with data goes on. A cancelled pick leaves the bitmaps, the
        // thumbnails and the isDoc flags unchanged.
        if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK && null != data) {
            try {
                Uri selectedImage = data.getData();
                // Asks MediaStore for the DATA column, which holds a file path. A null cursor or a
                // missing column (getColumnIndex returns -1) throws, and the outer catch logs it
                // without starting a decode.
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                try {
                    picturePath = cursor.getString(columnIndex);
                } finally {
                    cursor.close();
                }

                // The image is decoded off the UI thread, and the isDoc flag set by the thumbnail
                // click chooses its slot.
                new getBitmapFromPath().execute("");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * On status "success", clears all three bitmaps and resets the thumbnails to the placeholder,
     * then opens AddMoney, finishes this screen and toasts the server message. Any other status
     * shows the server message in a dialog. Bad JSON or a missing key falls to the generic
     * internet error dialog.
     */
    private void parseKYCResponse(String jsonResp) {
        try {
            JSONObject jsonObject = new JSONObject(jsonResp);
            if (jsonObject.getString("status").equals("success")) {
                bmpDoc1 = null;
                bmpDoc2 = null;
                bmpDoc3 = null;
                ivDoc1.setImageResource(R.drawable.img_default);
                ivDoc2.setImageResource(R.drawable.img_default);
                ivDoc3.setImageResource(R.drawable.img_default);
                Intent intent = new Intent(UploadKYC.this, AddMoney.class);
                startActivity(intent);
                finish();
                Toast.makeText(UploadKYC.this, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
            } else {
                Utils.showDialog(UploadKYC.this, Utils.internetErrorTitle, jsonObject.getString("message"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            Utils.showDialog(UploadKYC.this, Utils.internetErrorTitle, Utils.internetErrorMessage);
        }
    }

    /**
     * Decodes picturePath at full size with default options into the slot whose flag is set.
     * doInBackground always returns true. If decodeFile returns null for an unreadable file, that
     * slot stays null, its flag stays set and the thumbnail is not changed.
     */
    private class getBitmapFromPath extends AsyncTask<String, Void, Boolean> {

        private Dialog progressDialog;

        @Override
        protected void onPreExecute() {
            // A translucent, untitled dialog with the custom progress layout; whether it can be
            // cancelled comes from Utils.isDialogCancelable.
            progressDialog = new Dialog(UploadKYC.this, android.R.style.Theme_Translucent);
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
            txtPleaseWait.setText("Please Wait...");
            SmileyLoadingView mSmileyLoadingView = (SmileyLoadingView) progressDialog.findViewById(R.id.loading_view);
            // The loading view is a square one eighth of the screen width, for example 135 px on a
            // 1080 px wide screen.
            mSmileyLoadingView.getLayoutParams().width = Utils.screenWidth / 8;
            mSmileyLoadingView.getLayoutParams().height = Utils.screenWidth / 8;
            mSmileyLoadingView.start();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                // Only the first flag that is set is used; the thumbnail clicks leave at most one
                // set.
                if (isDoc1) {
                    bmpDoc1 = BitmapFactory.decodeFile(picturePath, bmOptions);
                } else if (isDoc2) {
                    bmpDoc2 = BitmapFactory.decodeFile(picturePath, bmOptions);
                } else if (isDoc3) {
                    bmpDoc3 = BitmapFactory.decodeFile(picturePath, bmOptions);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Returns true even after an exception, so onPostExecute decides only from the flags
            // and the bitmaps.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            if (result) {
                if (isDoc1 && bmpDoc1 != null) {
                    ivDoc1.setImageBitmap(bmpDoc1);
                    isDoc1 = false;
                } else if (isDoc2 && bmpDoc2 != null) {
                    ivDoc2.setImageBitmap(bmpDoc2);
                    isDoc2 = false;
                } else if (isDoc3 && bmpDoc3 != null) {
                    ivDoc3.setImageBitmap(bmpDoc3);
                    isDoc3 = false;
                }
            }
        }
    }

    /**
     * Posts user_id to the URL passed in args[0] and reads a JSON reply. On status "success" it
     * copies whichever kyc keys are present and downloads all three images on the worker thread.
     * It returns true whenever the response has a body, even when the status is not success; it
     * returns false on an exception or an empty entity, and that shows the error toast.
     */
    private class getProfile extends AsyncTask<String, Void, Boolean> {

        private Dialog progressDialog;
        private String responseString;

        @Override
        protected void onPreExecute() {
            progressDialog = new Dialog(UploadKYC.this, android.R.style.Theme_Translucent);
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
        protected Boolean doInBackground(final String... args) {
            try {
                DefaultHttpClient httpClient = new DefaultHttpClient();

                HttpPost httpPost = new HttpPost(args[0]);
                httpPost.setHeader("Accept", "application/json");

                List<NameValuePair> nameValuePair = new ArrayList<>();
                nameValuePair.add(new BasicNameValuePair("user_id", Utils.userId));

                UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePair);
                entity.setContentType("application/x-www-form-urlencoded;charset=UTF-8");
                httpPost.setHeader("Accept", "application/json");
                httpPost.setEntity(entity);

                DataLoader dataLoader = new DataLoader();
                // The request is sent through DataLoader.secureLoadData with the same URL and form
                // pairs.
                HttpResponse httpResponse = dataLoader.secureLoadData(args[0], nameValuePair);
                HttpEntity httpEntity = httpResponse.getEntity();
                if (httpEntity != null) {
                    responseString = EntityUtils.toString(httpResponse.getEntity());
                    JSONObject jsonObject = new JSONObject(responseString);
                    if (jsonObject.getString("status").equals("success")) {
                        // A missing key keeps the earlier value, which is the empty string unless
                        // something set it before.
                        if (jsonObject.has("kyc_1")) {
                            kyc_1 = jsonObject.getString("kyc_1");
                        }
                        if (jsonObject.has("kyc_2")) {
                            kyc_2 = jsonObject.getString("kyc_2");
                        }
                        if (jsonObject.has("kyc_3")) {
                            kyc_3 = jsonObject.getString("kyc_3");
                        }
                        // Any URL that fails to download or decode gives null, and that thumbnail
                        // keeps its current image.
                        bmpDoc1 = getBitmapFromURL(kyc_1);
                        bmpDoc2 = getBitmapFromURL(kyc_2);
                        bmpDoc3 = getBitmapFromURL(kyc_3);
                    }
                    // True means only that a body was read; a non-success status still lands here,
                    // with the bitmaps left unchanged.
                    return true;
                }

            } catch (Exception e) {
                return false;
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            // Only the images that decoded replace their thumbnails; the others keep the
            // placeholder.
            if (result) {
                if (bmpDoc1 != null) {
                    ivDoc1.setImageBitmap(bmpDoc1);
                }
                if (bmpDoc2 != null) {
                    ivDoc2.setImageBitmap(bmpDoc2);
                }
                if (bmpDoc3 != null) {
                    ivDoc3.setImageBitmap(bmpDoc3);
                }
            } else {
                Toast.makeText(UploadKYC.this, "Server Error. Please check network connection.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Downloads the three images from the kyc fields set in onCreate. getBitmapFromURL handles
     * IOException itself, so the catch here sees only other runtime exceptions.
     */
    private class getKYC extends AsyncTask<String, Void, Boolean> {

        private Dialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new Dialog(UploadKYC.this, android.R.style.Theme_Translucent);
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
        protected Boolean doInBackground(final String... args) {
            try {
                bmpDoc1 = getBitmapFromURL(kyc_1);
                bmpDoc2 = getBitmapFromURL(kyc_2);
                bmpDoc3 = getBitmapFromURL(kyc_3);
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // The dialog is dismissed before the result is checked, on success and on failure
            // alike.
            progressDialog.dismiss();
            if (result) {
                if (bmpDoc1 != null) {
                    ivDoc1.setImageBitmap(bmpDoc1);
                }
                if (bmpDoc2 != null) {
                    ivDoc2.setImageBitmap(bmpDoc2);
                }
                if (bmpDoc3 != null) {
                    ivDoc3.setImageBitmap(bmpDoc3);
                }
            } else {
                Toast.makeText(UploadKYC.this, "Server Error. Please check network connection.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Encodes the three chosen bitmaps and posts them with user_id to the URL in args[0], keeping
     * the raw reply body. Parsing waits for onPostExecute because parseKYCResponse changes views
     * and starts an activity, which must happen on the UI thread.
     */
    private class uploadKYC extends AsyncTask<String, Void, Boolean> {

        private Dialog progressDialog;
        private String responseString;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new Dialog(UploadKYC.this, android.R.style.Theme_Translucent);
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
        protected Boolean doInBackground(final String... args) {
            try {
                DefaultHttpClient httpClient = new DefaultHttpClient();

                HttpPost httpPost = new HttpPost(args[0]);
                httpPost.setHeader("Accept", "application/json");

                List<NameValuePair> nameValuePair = new ArrayList<>();
                nameValuePair.add(new BasicNameValuePair("user_id", Utils.userId));
                // Each image is JPEG-compressed at quality 20 and Base64-encoded on the worker
                // thread, before the form is built.
                nameValuePair.add(new BasicNameValuePair("kyc_1", getBase64FromBitmap(bmpDoc1)));
                nameValuePair.add(new BasicNameValuePair("kyc_2", getBase64FromBitmap(bmpDoc2)));
                nameValuePair.add(new BasicNameValuePair("kyc_3", getBase64FromBitmap(bmpDoc3)));

                UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePair);
                entity.setContentType("application/x-www-form-urlencoded;charset=UTF-8");
                httpPost.setHeader("Accept", "application/json");
                httpPost.setEntity(entity);

                DataLoader dataLoader = new DataLoader();
                // The form pairs, including the three Base64 images, go through
                // DataLoader.secureLoadData with the given URL.
                HttpResponse httpResponse = dataLoader.secureLoadData(args[0], nameValuePair);
                HttpEntity httpEntity = httpResponse.getEntity();
                if (httpEntity != null) {
                    // The body is kept for parseKYCResponse. An empty entity falls through to
                    // return false, which shows the network error toast.
                    responseString = EntityUtils.toString(httpResponse.getEntity());
                    return true;
                }
            } catch (Exception e) {
                return false;
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            if (result) {
                // Runs on the UI thread. A failed status or bad JSON here shows a dialog rather
                // than the toast below.
                parseKYCResponse(responseString);
            } else {
                Toast.makeText(UploadKYC.this, "Server Error. Please check network connection.", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
