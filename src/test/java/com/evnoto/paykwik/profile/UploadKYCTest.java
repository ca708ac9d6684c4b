package com.evnoto.paykwik.profile;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evnoto.paykwik.AppTest;
import com.evnoto.paykwik.MainActivity;
import com.evnoto.paykwik.R;
import com.evnoto.paykwik.ServerApi;
import com.evnoto.paykwik.SplashScreen;
import com.evnoto.paykwik.Utils;
import com.evnoto.paykwik.transaction.AddMoney;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Upload KYC: three gallery picks upload from UploadKYC; once the account's details say KYC is done, the screen shows them verified. */
public class UploadKYCTest extends AppTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The gallery's content provider: every picture Uri has the picked file in its MediaStore DATA column. */
    public static class Gallery extends QueryProvider {
        static String path;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{path});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }
    }

    /** Whether the document shows the 16 x 12 picture (picked, or as the server sends it back), not the 48 x 48 default. */
    private static boolean showsPicture(Activity activity, int id) {
        Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(id)).getDrawable()).getBitmap();
        return shown.getWidth() == 16 && shown.getHeight() == 12;
    }

    private void waitForProgressToClose() {
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /** Taps a document and answers the gallery pick with a content Uri of the picture file. */
    private void pick(UploadKYC kyc, int id) {
        kyc.findViewById(id).performClick();
        Intent pick = shadowOf(kyc).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(kyc).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://paykwik.test.gallery/images/1")));
        waitFor(() -> showsPicture(kyc, id));
    }

    private void upload(UploadKYC kyc, String expectedToast) {
        kyc.findViewById(R.id.txtUpload).performClick();
        assertEquals(expectedToast, toast());
    }

    /** Opens UploadKYC as the user does: drawer header "Edit Profile", then the KYC link of the profile. */
    private UploadKYC openKyc(MainActivity main) {
        main.findViewById(R.id.txtProfile).performClick();
        ProfileActivity profile = next(main, ProfileActivity.class);
        waitFor(() -> ((TextView) profile.findViewById(R.id.etName)).length() > 0);
        profile.findViewById(R.id.txtKYC).performClick();
        UploadKYC kyc = next(profile, UploadKYC.class);
        waitForProgressToClose();
        return kyc;
    }

    /** Puts a 16 x 12 picture in the gallery. */
    private void galleryWithPicture() throws Exception {
        File picture = folder.newFile("document.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap bitmap = Bitmap.createBitmap(16, 12, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.BLUE);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Gallery.path = picture.getAbsolutePath();
        Robolectric.setupContentProvider(Gallery.class, "paykwik.test.gallery");
    }

    @Test
    public void threePickedDocumentsUploadAndShowVerified() throws Exception {
        galleryWithPicture();

        // An account of its own: the upload makes it KYC done for the rest of the run.
        ServerApi.newAccount("9400000001", "fresh1", "356938035640001");
        MainActivity main = signIn("9400000001", "fresh1", "356938035640001");
        assertFalse(Utils.kycStatus);
        UploadKYC kyc = openKyc(main);
        upload(kyc, "Please select the Document-1!");
        pick(kyc, R.id.ivDoc1);
        upload(kyc, "Please select the Document-2!");
        pick(kyc, R.id.ivDoc2);
        upload(kyc, "Please select the Document-3!");
        pick(kyc, R.id.ivDoc3);
        kyc.findViewById(R.id.txtUpload).performClick();
        waitForToast("Your KYC documents have been uploaded.");
        assertEquals(AddMoney.class.getName(), shadowOf(kyc).getNextStartedActivity().getComponent().getClassName());

        JSONObject profile = ServerApi.post("get_profile", "user_id", Utils.userId);
        for (int i = 1; i <= 3; i++) {
            assertTrue(profile.getString("kyc_" + i), profile.getString("kyc_" + i).contains("/api/files/"));
        }

        // The app learns kyc_status with the user's details: the next start reads them from `initial`.
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        advance(5000);
        MainActivity restarted = next(splash, MainActivity.class);
        assertTrue(Utils.kycStatus);
        UploadKYC verified = openKyc(restarted);
        assertEquals(View.GONE, verified.findViewById(R.id.txtUpload).getVisibility());
        int[] documents = {R.id.ivDoc1, R.id.ivDoc2, R.id.ivDoc3};
        for (int i = 0; i < 3; i++) {
            assertTrue(showsPicture(verified, documents[i]));
            verified.findViewById(documents[i]).performClick();
            assertEquals("Document-" + (i + 1) + " Already Verified!", toast());
        }
    }

    @Test
    public void aCancelledPickLeavesTheNextPictureToTheDocumentTapped() throws Exception {
        galleryWithPicture();
        ServerApi.newAccount("9400000002", "fresh2", "356938035640002");
        UploadKYC kyc = openKyc(signIn("9400000002", "fresh2", "356938035640002"));
        kyc.findViewById(R.id.ivDoc1).performClick();
        shadowOf(kyc).receiveResult(shadowOf(kyc).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        pick(kyc, R.id.ivDoc2);
        assertFalse(showsPicture(kyc, R.id.ivDoc1));
        upload(kyc, "Please select the Document-1!");
    }
}
