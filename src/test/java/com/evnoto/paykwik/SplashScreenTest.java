/*
 * Starts the splash with or without a stored session and checks where it leads after its wait.
 * startWithSession stores a user id and the login flag through Utils before building the activity,
 * so the splash sends that id to the initial endpoint. Each case then leads either to main or to a
 * dialog whose title prefix names the case: user 1, blocked user 4, an unknown id, an old version,
 * or an unreachable host.
 */
package com.evnoto.paykwik;

import com.evnoto.paykwik.login.LoginActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start-up: the splash's 5 s wait, then the login screen or the stored session checked by `initial`. */
public class SplashScreenTest extends AppTest {

    private SplashScreen startWithSession(String userId) throws Exception {
        // Only content.user_id is stored; setLoginDetail then marks a session, so the splash takes
        // the path that makes the initial call.
        Utils.setUserDetail(new JSONObject().put("content", new JSONObject().put("user_id", userId)), app);
        Utils.setLoginDetail(app);
        return start();
    }

    private SplashScreen start() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // advance(5000) covers the splash's 5 s wait before it moves on.
        advance(5000);
        return splash;
    }

    @Test
    public void newInstallOpensLogin() {
        next(start(), LoginActivity.class);
    }

    @Test
    public void activeSessionOpensMainScreen() throws Exception {
        next(startWithSession("1"), MainActivity.class);
        assertEquals("1", Utils.userId);
        String balance = ServerApi.post("initial", "user_id", "1", "version_code", Utils.version_code).getString("balance");
        assertTrue(MainActivity.txtBalance.getText().toString().endsWith(" " + balance));
    }

    @Test
    public void blockedAccountIsStopped() throws Exception {
        startWithSession("4");
        String dialog = waitForDialog();
        assertTrue(dialog, dialog.startsWith("You Are Blocked: "));
    }

    @Test
    public void unknownUserShowsServerMessage() throws Exception {
        startWithSession("999999");
        String dialog = waitForDialog();
        assertTrue(dialog, dialog.startsWith(Utils.exceptionErrorTitle + ": "));
    }

    @Test
    public void oldVersionAsksForUpdate() throws Exception {
        // Setting the installed versionCode to 0 makes the app report a version that the server
        // asks to have updated.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 0;
        startWithSession("1");
        String dialog = waitForDialog();
        assertTrue(dialog, dialog.startsWith("Update the App: "));
    }

    @Test
    public void noServerShowsInternetError() throws Exception {
        String init = APIConstant.API_INIT;
        // Nothing listens on port 1 of localhost, so the call fails and the internet error shows.
        // The finally block restores the static URL so that later tests still reach the server.
        APIConstant.API_INIT = "http://127.0.0.1:1/api/initial";
        try {
            startWithSession("1");
            assertEquals(Utils.exceptionErrorTitle + ": " + Utils.internetErrorMessage, waitForDialog());
        } finally {
            APIConstant.API_INIT = init;
        }
    }
}
