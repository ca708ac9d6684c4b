/*
 * Exercises the profile-edit screen against the test server. Each test registers a new account
 * with a random mobile number, signs in, and opens ProfileActivity from the main screen's profile
 * link. Opening waits until the loaded name shows and both loading rows are hidden. choose then
 * picks a state before a city through the picker dialog's grid, and update taps the save link and
 * reads the toast. The first test checks the saved values in the server's get_profile answer and
 * again on a second opening; the second walks the form's checks field by field, in the order the
 * app reports them.
 */
package com.evnoto.paykwik.profile;

import android.app.Dialog;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.evnoto.paykwik.AppTest;
import com.evnoto.paykwik.MainActivity;
import com.evnoto.paykwik.R;
import com.evnoto.paykwik.ServerApi;
import com.evnoto.paykwik.Utils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Random;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/** Edit profile: the drawer header's "Edit Profile" opens ProfileActivity against the backend replacement. */
public class ProfileActivityTest extends AppTest {

    /** Registers a fresh account on the server (no state, city or KYC) and signs in through the login screen. */
    private MainActivity signInFreshAccount(String mobile) throws Exception {
        // The device id is a fixed prefix plus the mobile without its first three digits, so each
        // mobile gets its own id: "9300004521" gives "356938030004521".
        String device = "35693803" + mobile.substring(3);
        // The account is created with password "fresh1" and the same device id that the sign-in
        // then uses; changing one without the other breaks the login.
        ServerApi.newAccount(mobile, "fresh1", device);
        return signIn(mobile, "fresh1", device);
    }

    private static String freshMobile() {
        // Always ten digits starting with 93: nextInt gives 0 to 99999999 and %08d pads it, so
        // 4521 becomes "9300004521".
        return String.format("93%08d", new Random().nextInt(100000000));
    }

    private ProfileActivity openProfile(MainActivity main) {
        main.findViewById(R.id.txtProfile).performClick();
        ProfileActivity profile = next(main, ProfileActivity.class);
        // getProfile's result fills etName and starts getState, whose loading row hides when it is done
        waitFor(() -> text(profile, R.id.etName).length() > 0
                && profile.findViewById(R.id.linearLayoutState).getVisibility() == View.GONE
                && profile.findViewById(R.id.linearLayoutCity).getVisibility() == View.GONE);
        return profile;
    }

    /** Taps the State or City picker and the row with this name in its dialog, then waits for the cities. */
    private void choose(ProfileActivity profile, int picker, String name) {
        profile.findViewById(picker).performClick();
        // The picker is read as the latest dialog, so nothing else may open a dialog between the
        // click and this lookup.
        Dialog dialog = ShadowDialog.getLatestDialog();
        GridView grid = (GridView) dialog.findViewById(R.id.gridView);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Each row is built from the adapter with no recycled view and matched on its txtName
            // text; the first match is clicked.
            View row = grid.getAdapter().getView(i, null, grid);
            if (name.equals(((TextView) row.findViewById(R.id.txtName)).getText().toString())) {
                row.performClick();
                // After a state pick, this waits until the city loading row hides; after a city
                // pick the same condition is checked before returning.
                waitFor(() -> profile.findViewById(R.id.linearLayoutCity).getVisibility() == View.GONE);
                return;
            }
        }
        // Reached only when no row carries the name, so a changed server list fails here with the
        // missing name.
        fail(name + " not in the list");
    }

    private void update(ProfileActivity profile, String expectedToast) {
        profile.findViewById(R.id.txtUpdate).performClick();
        // The toast is read right after the click without waiting, so the expected messages are
        // the ones the form raises itself.
        assertEquals(expectedToast, toast());
    }

    @Test
    public void editProfileSavesAndReopensWithSavedValues() throws Exception {
        String mobile = freshMobile();
        MainActivity main = signInFreshAccount(mobile);
        ProfileActivity profile = openProfile(main);
        // These are the values a new account starts with: a fixed name, its mobile, and the mobile
        // at example.com.
        assertEquals("Asha Nair", text(profile, R.id.etName));
        assertEquals(mobile, text(profile, R.id.etMobile));
        assertEquals(mobile + "@example.com", text(profile, R.id.etEmail));

        choose(profile, R.id.txtState, "Maharashtra");
        choose(profile, R.id.txtCity, "Pune");
        type(profile, R.id.etName, "Asha N Nair");
        type(profile, R.id.etZipCode, "411001");
        type(profile, R.id.etAddress, "7 FC Road");
        // Clicked directly instead of through update because the success toast is checked only
        // after UploadKYC has started.
        profile.findViewById(R.id.txtUpdate).performClick();
        // no KYC yet: the saved profile leads on to UploadKYC
        next(profile, UploadKYC.class);
        assertEquals("Your profile has been updated.", toast());

        JSONObject saved = ServerApi.post("get_profile", "user_id", Utils.userId).getJSONObject("content");
        // Six fields are joined with "|" so one assertion shows every saved value; the city id is
        // the one the server keeps for Pune.
        assertEquals("Asha N Nair|411001|7 FC Road|2|Pune|Maharashtra", saved.getString("name") + "|" + saved.getString("zipcode")
                + "|" + saved.getString("address") + "|" + saved.getString("city_id") + "|" + saved.getString("city")
                + "|" + saved.getString("state"));

        ProfileActivity reopened = openProfile(main);
        // The city shows later than the other fields, so it is awaited before the rest are read.
        waitFor(() -> "Pune".equals(text(reopened, R.id.txtCity)));
        assertEquals("Asha N Nair", text(reopened, R.id.etName));
        assertEquals("Maharashtra", text(reopened, R.id.txtState));
        assertEquals("411001", text(reopened, R.id.etZipCode));
        assertEquals("7 FC Road", text(reopened, R.id.etAddress));
        // the loaded profile's city id goes into Utils, where AddMoney checks the profile is complete
        assertEquals("2", Utils.city_id);
    }

    @Test
    public void emptyFieldsAreNamedAndServerRefusalShowsDialog() throws Exception {
        String mobile = freshMobile();
        ProfileActivity profile = openProfile(signInFreshAccount(mobile));
        // Each step empties or fills one field so that the next check in the app's order fails:
        // name, mobile, valid mobile, email, state, city, zip code, address.
        type(profile, R.id.etName, "");
        update(profile, "Please Enter the Name");
        type(profile, R.id.etName, "Asha Nair");
        type(profile, R.id.etMobile, "");
        update(profile, "Please Enter the Mobile Number");
        // Five digits are too few to pass as a mobile number.
        type(profile, R.id.etMobile, "93123");
        update(profile, "Please Enter the Valid Mobile Number");
        type(profile, R.id.etMobile, mobile);
        type(profile, R.id.etEmail, "");
        update(profile, "Please Enter the Email Address");
        type(profile, R.id.etEmail, "ravi@example.com");
        update(profile, "Please Select the State");
        choose(profile, R.id.txtState, "Karnataka");
        update(profile, "Please Select the City");
        choose(profile, R.id.txtCity, "Bengaluru");
        update(profile, "Please Enter the Zipcode");
        type(profile, R.id.etZipCode, "560001");
        update(profile, "Please Enter the Address");
        type(profile, R.id.etAddress, "1 MG Road");
        // another account's e-mail: the server refuses and its message is shown
        profile.findViewById(R.id.txtUpdate).performClick();
        assertEquals("Response from the server: This e-mail address belongs to another account.", waitForDialog());
    }
}
