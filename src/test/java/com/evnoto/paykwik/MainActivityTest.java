/*
 * Drives the main screen's navigation drawer row by row and checks what each position does.
 * Positions 7, 9, 11, 12 and 0 swap the fragment in the container and set the title, while
 * positions 1 to 6 and 8 start another activity and leave home selected. The row helper scrolls
 * the RecyclerView so that the holder at a position is bound before it is clicked, and
 * assertHighlighted walks all 14 rows to see that only the selected row shows its marker. Other
 * tests cover back with the drawer, the share chooser at 10, log out at 13, about, terms, and the
 * notification list built from server events.
 */
package com.evnoto.paykwik;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evnoto.paykwik.bank_transfer.TransferMoneyActivity;
import com.evnoto.paykwik.chat.ChatFragment;
import com.evnoto.paykwik.home.HomeFragment;
import com.evnoto.paykwik.login.LoginActivity;
import com.evnoto.paykwik.notification.NotificationFragment;
import com.evnoto.paykwik.offer.OfferActivity;
import com.evnoto.paykwik.paykwik_transfer.PaykwikActivity;
import com.evnoto.paykwik.recharge.RechargeActivity;
import com.evnoto.paykwik.terms.TermsAndConditionFragment;
import com.evnoto.paykwik.transaction.AddMoney;
import com.evnoto.paykwik.transaction.TransactionHistoryActivity;
import com.evnoto.paykwik.utils.TextDrawable;
import com.evnoto.paykwik.wallet_transfer.WalletTransferActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen: the drawer's rows, header and back key; share, log out, about, terms, notifications. */
public class MainActivityTest extends AppTest {

    private MainActivity signInRavi() {
        return signIn("9876543210", "secret1", "356938035643809");
    }

    /** The drawer row at this position, after a layout pass has bound it. */
    private View row(MainActivity main, int position) {
        // The first pass lays the list out, then scrolling and a second pass bind the holder.
        // findViewHolderForAdapterPosition gives null for a row that is not bound, so both passes
        // are needed for rows below the first screen.
        advance(20);
        RecyclerView list = (RecyclerView) main.findViewById(R.id.drawerList);
        list.scrollToPosition(position);
        advance(20);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private Fragment shown(MainActivity main) {
        advance(20);
        return main.getSupportFragmentManager().findFragmentById(R.id.container_body);
    }

    private void assertHighlighted(MainActivity main, int position) {
        // The static selectedItem and each row's marker must agree. Fourteen rows, positions 0 to
        // 13, are walked, and log out sits at the last one.
        assertEquals(position, NavigationDrawerAdapter.selectedItem);
        for (int i = 0; i < 14; i++) {
            assertEquals("row " + i, i == position ? View.VISIBLE : View.INVISIBLE, row(main, i).findViewById(R.id.view).getVisibility());
        }
    }

    /** Lets the drawer's slide finish: its scroller advances only when the (never drawn) layout computes scroll. */
    private void settleDrawer() {
        advance(1000);
        FragmentDrawer.mDrawerLayout.computeScroll();
        advance(20);
    }

    /** The number a round balance badge shows. */
    private static String badge(ImageView image) throws Exception {
        // Reflection reads TextDrawable's private text field, because the badge is a drawable with
        // no text view to query.
        Field text = TextDrawable.class.getDeclaredField("text");
        text.setAccessible(true);
        return (String) text.get(image.getDrawable());
    }

    @Test
    public void drawerRowsDoWhatDisplayViewSays() throws Exception {
        MainActivity main = signInRavi();
        // The balances that the badges and txtBalance must show come from the same initial
        // endpoint the app calls, queried again here for the signed-in user id.
        JSONObject server = ServerApi.post("initial", "user_id", Utils.userId, "version_code", "1");
        String rupees = main.getString(R.string.rupee_symbol) + " " + server.getString("balance");
        assertEquals("Ravi Kumar\n9876543210", ((TextView) main.findViewById(R.id.txtName)).getText().toString());
        assertEquals(server.getString("balance"), badge(MainActivity.imgMainBalance));
        assertEquals(server.getString("online"), badge(MainActivity.imgOnlineBalance));
        assertEquals(server.getString("offline"), badge(MainActivity.imgOfflineBalance));
        assertHighlighted(main, 0);

        // Each entry holds a position, the fragment class the container must then hold, and the
        // title string resource. Home comes last, so the loop ends back on position 0 before the
        // activity rows below.
        Object[][] fragments = {{7, ChatFragment.class, R.string.nav_item_chat},
                {9, NotificationFragment.class, R.string.nav_item_notification},
                {11, TermsAndConditionFragment.class, R.string.nav_item_tc}, {12, AboutFragment.class, R.string.nav_item_about},
                {0, HomeFragment.class, R.string.nav_item_home}};
        for (Object[] f : fragments) {
            int position = (Integer) f[0];
            MainActivity.txtBalance.setText(""); // so that each swap has to write it again
            row(main, position).performClick();
            assertEquals(f[1], shown(main).getClass());
            assertEquals(main.getString((Integer) f[2]), MainActivity.txtTitle.getText().toString());
            assertEquals(rupees, MainActivity.txtBalance.getText().toString());
            assertHighlighted(main, position);
        }

        // A third value of 100 marks rows started for a result with request code 100. A value of
        // -1 marks rows started with an "index" extra of 0.
        Object[][] screens = {{1, RechargeActivity.class, 100}, {2, TransactionHistoryActivity.class, 100},
                {3, AddMoney.class, 100}, {4, TransferMoneyActivity.class, -1}, {5, PaykwikActivity.class, -1},
                {6, WalletTransferActivity.class, -1}, {8, OfferActivity.class, 100}};
        for (Object[] s : screens) {
            row(main, (Integer) s[0]).performClick();
            Intent started = shadowOf(main).getNextStartedActivity();
            assertEquals(((Class<?>) s[1]).getName(), started.getComponent().getClassName());
            if ((Integer) s[2] == 100) {
                assertEquals(100, shadowOf(main).getNextStartedActivityForResult().requestCode);
            } else {
                assertEquals(0, started.getIntExtra("index", -1));
            }
            // A row that starts another activity neither swaps the fragment nor moves the
            // highlight off home.
            assertTrue(shown(main) instanceof HomeFragment);
            assertHighlighted(main, 0);
        }
    }

    @Test
    public void backClosesTheDrawerThenAsksBeforeExit() {
        MainActivity main = signInRavi();
        // Toasts are counted from here on, so that the presses which only close the drawer can be
        // shown to add none.
        int toasts = ShadowToast.shownToastCount();
        // A row that opens another screen leaves home shown, so back on the return still asks.
        row(main, 1).performClick();
        // The recharge screen that row 1 started is answered as cancelled, which returns to main
        // as backing out of that screen would.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        FragmentDrawer.mDrawerLayout.openDrawer(GravityCompat.START);
        settleDrawer();
        assertTrue(FragmentDrawer.mDrawerLayout.isDrawerOpen(GravityCompat.START));
        main.onBackPressed();
        settleDrawer();
        assertFalse(FragmentDrawer.mDrawerLayout.isDrawerOpen(GravityCompat.START));
        assertEquals(toasts, ShadowToast.shownToastCount());

        // With the drawer closed, back warns. After 2000 ms a further back warns again instead of
        // exiting, so by then the exit window has lapsed. The press straight after it finishes the
        // activity.
        main.onBackPressed();
        assertEquals("Press once again to exit!", toast());
        advance(2000);
        main.onBackPressed();
        assertFalse(main.isFinishing());
        assertEquals(toasts + 2, ShadowToast.shownToastCount());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void shareStartsTheChooserWithTheAppText() {
        MainActivity main = signInRavi();
        row(main, 10).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share via", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        // The store link ends with the app's package name, which is read at run time.
        assertEquals("Fastest online Recharge and Utilities service provider.\nYou can download the application from below link\n"
                + "https://play.google.com/store/apps/details?id=" + main.getPackageName(), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void logOutRemovesTheUserAndOpensLogin() {
        MainActivity main = signInRavi();
        // Row 13 logs out. It clears the user id and the stored mobile, the stored login flag
        // reads false, main finishes and login is started.
        row(main, 13).performClick();
        assertEquals("", Utils.userId);
        assertEquals("", Utils.RH_MOBILE);
        assertFalse(Utils.getLoginDetail(app));
        assertTrue(main.isFinishing());
        next(main, LoginActivity.class);

        // A fresh splash after log out shows that the cleared login persists: after its 5 s wait
        // it goes to login, not to main.
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        advance(5000);
        next(splash, LoginActivity.class);
    }

    @Test
    public void aboutShowsNameAndVersionAndItsButtonOpensChat() throws Exception {
        MainActivity main = signInRavi();
        row(main, 12).performClick();
        View about = shown(main).getView();
        // The version name is read from the package manager, so the title check holds for whatever
        // version the build carries.
        String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        assertTrue(((TextView) about.findViewById(R.id.txtName)).getText().toString().endsWith("_(V_" + version + ")"));
        assertEquals("Mobile Recharge Application", ((TextView) about.findViewById(R.id.txtTag)).getText().toString());
        about.findViewById(R.id.fab).performClick();
        assertTrue(shown(main) instanceof ChatFragment);
        assertEquals("Chat", MainActivity.txtTitle.getText().toString());
    }

    @Test
    public void termsShowThePageTheServerServes() throws Exception {
        MainActivity main = signInRavi();
        row(main, 11).performClick();
        WebView webView = (WebView) shown(main).getView().findViewById(R.id.webView);
        // On the device side only the URL handed to the WebView is checked. The page itself is
        // fetched straight from the server, and since get prefixes the content type, startsWith
        // tests that it is HTML.
        assertEquals(APIConstant.API_TERMS_AND_CONDITION, shadowOf(webView).getLastLoadedUrl());
        String page = ServerApi.get(APIConstant.API_TERMS_AND_CONDITION);
        assertTrue(page, page.startsWith("text/html") && page.contains("Keep your password and OTPs secret."));
    }

    @Test
    public void notificationsListWhatHappenedToTheAccount() throws Exception {
        // Builds a fresh 10-digit number from the clock. For example, a nanoTime remainder of
        // 1234567 plus 100000000 gives 101234567; dropping its first digit leaves 01234567, and
        // the number becomes 9701234567.
        String mobile = "97" + String.valueOf(System.nanoTime() % 100000000L + 100000000L).substring(1);
        String userId = ServerApi.newAccount(mobile, "fresh1", "356938035649999");
        MainActivity main = signIn(mobile, "fresh1", "356938035649999");
        row(main, 9).performClick();
        View empty = shown(main).getView().findViewById(R.id.linearLayoutNoDataFound);
        // The new account has no notifications, so the empty layout must become visible once the
        // fetch answers. waitFor polls until it does.
        waitFor(() -> empty.getVisibility() == View.VISIBLE);

        // An OTP is requested for user 1, then that user sends 5 to the new number with it. The
        // server records this as the recipient's single notification.
        ServerApi.post("otp", "user_id", "1");
        ServerApi.post("paykwik_to_paykwik", "user_id", "1", "mobile_no", mobile, "amount", "5", "otp", sentOtp("9876543210"));
        // Clicking row 9 again rebuilds the fragment, so the list is fetched anew.
        row(main, 9).performClick();
        ListView list = (ListView) shown(main).getView().findViewById(R.id.listView);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(1, list.getAdapter().getCount());
        TextView text = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.txtName);
        assertEquals(ServerApi.post("notification", "user_id", userId).getJSONArray("content").getJSONObject(0)
                .getString("notification"), text.getText().toString());
        // The notification text names the sending account's holder.
        assertTrue(text.getText().toString().contains("Ravi Kumar"));
        assertEquals(View.GONE, shown(main).getView().findViewById(R.id.linearLayoutNoDataFound).getVisibility());
    }
}
