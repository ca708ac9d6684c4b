package com.evnoto.paykwik;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.internal.telephony.GsmAlphabet;
import com.evnoto.paykwik.login.LoginActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.Callable;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: the backend replacement runs in this JVM (started before APIConstant
 * loads), the permissions SplashScreen asks for are granted, and helpers run the main looper while
 * the app's background requests finish.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static final String[] PERMISSIONS = {"android.permission.READ_PHONE_STATE", "android.permission.READ_SMS",
            "android.permission.READ_CONTACTS", "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_EXTERNAL_STORAGE"};

    protected Application app;

    @Before
    public void setUpApp() {
        BackendServer.shared();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(PERMISSIONS);
    }

    /** A content provider of the phone's own data (contacts, gallery, SMS inbox) that only answers queries. */
    protected abstract static class QueryProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /** Runs the main looper, letting background requests finish, until the condition holds (10 s at most). */
    protected void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        fail("condition not met in 10 s");
    }

    /** Moves the clock on, for postDelayed work such as the splash's 5 s wait. */
    protected void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Logs in through the login screen as an account whose device the server knows (the device id
     * is the phone's, as SplashScreen reads it), and opens the main screen.
     */
    protected MainActivity signIn(String mobile, String password, String deviceId) {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(deviceId);
        Utils.imeiNo = deviceId;
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.etMobile)).setText(mobile);
        ((EditText) login.findViewById(R.id.etPassword)).setText(password);
        login.findViewById(R.id.txtLogin).performClick();
        return next(login, MainActivity.class);
    }

    /** An SMS arrives as the radio hands it to the phone: an SMS-DELIVER PDU from an alphanumeric sender. */
    protected void receiveSms(String sender, String body) throws Exception {
        byte[] address = GsmAlphabet.stringToGsm7BitPacked(sender);
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(new byte[]{0, 0x04, (byte) ((address[0] * 7 + 3) / 4), (byte) 0xD0}, 0, 4);
        pdu.write(address, 1, address.length - 1);
        pdu.write(new byte[]{0, 0x08, 0x52, 0x10, 0x10, 0x21, 0x43, 0x65, 0x00, (byte) text.length}, 0, 10);
        pdu.write(text, 0, text.length);
        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[]{pdu.toByteArray()}));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the screen to start another activity and opens it. */
    protected <T extends Activity> T next(final Activity from, Class<T> expected) {
        final Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(expected.getName(), started[0].getComponent().getClassName());
        return Robolectric.buildActivity(expected, started[0]).setup().get();
    }

    /** The screen's fragment of this type, once it has a view. */
    protected <T extends Fragment> T fragment(FragmentActivity screen, Class<T> type) {
        Fragment[] found = new Fragment[1];
        waitFor(() -> {
            for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
                if (type.isInstance(f) && f.getView() != null) {
                    found[0] = f;
                }
            }
            return found[0] != null;
        });
        return type.cast(found[0]);
    }

    /** Taps the tab at this index of a tab screen and answers its fragment once it is shown. */
    protected <T extends Fragment> T tab(FragmentActivity screen, int index, Class<T> type) {
        ((TabLayout) screen.findViewById(R.id.tabs)).getTabAt(index).select();
        return fragment(screen, type);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    protected static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    protected static void type(Activity screen, int id, String text) {
        type(screen.getWindow().getDecorView(), id, text);
    }

    /** The OTP the server sent by SMS to this mobile number: the code the user reads. */
    protected static String sentOtp(String mobile) {
        return BackendServer.shared().otp(mobile);
    }

    protected String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Waits for a toast with this text. */
    protected void waitForToast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Waits for a message dialog (not a progress dialog), then answers its title and message as dialogText does. */
    protected String waitForDialog() {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.txtTitle) != null);
        return dialogText();
    }

    /** Title and message of the dialog shown last (layouts dialog_error, dialog_block, dialogbox_main). */
    protected String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        return ((TextView) dialog.findViewById(R.id.txtTitle)).getText() + ": "
                + ((TextView) dialog.findViewById(R.id.txtMessage)).getText();
    }
}
