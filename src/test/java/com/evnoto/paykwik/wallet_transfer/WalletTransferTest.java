/*
 * Robolectric tests that drive WalletTransferActivity through sign-in, the drawer, its form tab
 * (0) and history tab (1), checking toasts, dialogs, list rows and the shared Utils.balance.
 * Sign-in, screen hand-off, polling, typing and OTP lookup come from AppTest. Each flow first
 * waits for the screen's own loads to finish, then opens the wallet picker or the OTP dialog
 * through ShadowDialog.getLatestDialog, so it relies on that dialog being the newest one shown.
 * One test swaps the static APIConstant.API_EXCHANGES and restores it afterwards, because that
 * field is shared by every test in the run.
 */
package com.evnoto.paykwik.wallet_transfer;

import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.evnoto.paykwik.APIConstant;
import com.evnoto.paykwik.AppTest;
import com.evnoto.paykwik.MainActivity;
import com.evnoto.paykwik.R;
import com.evnoto.paykwik.ServerApi;
import com.evnoto.paykwik.Utils;
import com.evnoto.paykwik.profile.UploadKYC;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Transfer to another wallet and its history on WalletTransferActivity. */
public class WalletTransferTest extends AppTest {

    /** Signs in and opens Wallet Transfer from the drawer (position 6), once its requests are done. */
    private WalletTransferActivity openWallets(String mobile, String password, String deviceId) {
        MainActivity main = signIn(mobile, password, deviceId);
        main.onDrawerItemSelected(null, 6);
        WalletTransferActivity screen = next(main, WalletTransferActivity.class);
        // Polls until no dialog opened so far is still showing, so the screen's requests have
        // answered before the caller reads balances or opens the next dialog.
        waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
        return screen;
    }

    private WalletTransferActivity openAsSender() {
        return openWallets("9876543210", "secret1", "356938035643809");
    }

    /** Opens the wallet dialog and answers its grid. */
    private static GridView walletGrid(View form) {
        form.findViewById(R.id.txtWallet).performClick();
        Dialog wallets = ShadowDialog.getLatestDialog();
        // The title check makes sure the newest dialog is the wallet picker and not an earlier
        // one.
        assertEquals("Select the Wallet", ((TextView) wallets.findViewById(R.id.txtTitle)).getText().toString());
        return (GridView) wallets.findViewById(R.id.gridView);
    }

    /** Types into the OTP dialog the OTP the server answered (what the user reads in the SMS). */
    private void enterOtp(WalletTransferActivity screen) throws Exception {
        // The OTP exists only after the server has answered, so the test waits for the toast
        // before reading the code for the signed-in number.
        waitForToast("OTP sent to your mobile number " + Utils.mobileNo + ".");
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.etOTP)).setText(sentOtp(Utils.mobileNo));
    }

    @Test
    public void transferToAnotherWalletTakesTheAmount() throws Exception {
        WalletTransferActivity screen = openAsSender();
        // Read after openWallets has waited for the loads, so it is the balance the screen ended
        // up with.
        BigDecimal before = new BigDecimal(Utils.balance);
        View form = tab(screen, 0, WalletTransferFragment.class).getView();
        GridView grid = walletGrid(form);
        assertEquals(3, grid.getAdapter().getCount());
        View wallet = grid.getAdapter().getView(0, null, grid);
        assertEquals("Zentra Wallet", text(wallet, R.id.txtName));
        ImageView icon = (ImageView) wallet.findViewById(R.id.imgOperator);
        // Picasso hands its finished loads to the main thread in batches, 200 ms apart.
        waitFor(() -> {
            // Each poll moves the clock on 200 ms, so the next batch is delivered and the check
            // can see the loaded bitmap.
            advance(200);
            return icon.getDrawable() instanceof BitmapDrawable;
        });
        wallet.performClick();
        assertEquals("Zentra Wallet", text(form, R.id.txtWallet));
        type(form, R.id.etMobile, "9123456780");
        type(form, R.id.etName, "Priya Sharma");
        type(form, R.id.etUPI, "priya@upi");
        type(form, R.id.etAmount, "30");
        form.findViewById(R.id.txtRequest).performClick();
        enterOtp(screen);

        // A successful transfer starts a new WalletTransferActivity, opened on the history tab
        // (item 1).
        WalletTransferActivity history = next(screen, WalletTransferActivity.class);
        assertEquals("Your transfer of Rs 30.00 to Zentra Wallet (9123456780) is pending.", toast());
        assertEquals(1, ((ViewPager) history.findViewById(R.id.viewpager)).getCurrentItem());
        // BigDecimal.equals also compares scale, so the balance must keep two decimals: for
        // example 1500.00 minus 30.00 is 1470.00, which is not equal to 1470.0.
        assertEquals(before.subtract(new BigDecimal("30.00")), new BigDecimal(Utils.balance));
    }

    @Test
    public void walletHistoryListsTheRequestsWithStatus() throws Exception {
        // The request goes straight to the transfer URL instead of through the form. The OTP is
        // read for 9123456780, the number that signs in below, so the row in the history belongs
        // to that account.
        ServerApi.post("otp", "user_id", "2");
        HttpURLConnection c = (HttpURLConnection) new URL(APIConstant.API_OTHER_TRANSFER).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            // Form-encoded body: "+" stands for the space in "Koshmo Pay".
            out.write(("user_id=2&wallet_name=Koshmo+Pay&mobile_no=9000012345&amount=40&name=Asha&otp=" + sentOtp("9123456780")).getBytes(StandardCharsets.UTF_8));
        }
        // With the "\A" delimiter the Scanner returns the whole answer as one token.
        JSONObject sent = new JSONObject(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next());
        // The answer is used as the failure message, so a failure shows the server's reason.
        assertEquals(sent.toString(), "success", sent.getString("status"));

        WalletTransferActivity screen = openWallets("9123456780", "secret2", "356938035643810");
        GridView rows = (GridView) tab(screen, 1, WalletTransferHistoryFragment.class).getView().findViewById(R.id.gridView);
        // The history arrives asynchronously, and the adapter is null or empty until it does.
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0);
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("Your Request for Rs.40.00 for Mobile Number 9000012345 transfer into Koshmo Pay", text(row, R.id.txtHeader));
        assertEquals("Koshmo Pay", text(row, R.id.txtService));
        assertEquals("Your Request is Pending", text(row, R.id.txtMessage));
        assertEquals("Rs. 40.00", text(row, R.id.txtAmount));
        assertTrue(text(row, R.id.txtTransactionId), text(row, R.id.txtTransactionId).matches("Transaction ID: OW\\d+"));
        // No money has moved since the direct request, so the label must show the balance returned
        // in that answer.
        assertEquals(app.getString(R.string.rupee_symbol) + " " + sent.getString("balance"), WalletTransferActivity.txtBalance.getText().toString());
    }

    @Test
    public void walletListThatFailedToLoadShowsNoWallets() {
        MainActivity main = signIn("9876543210", "secret1", "356938035643809");
        main.onDrawerItemSelected(null, 6);
        String exchanges = APIConstant.API_EXCHANGES;
        // Port 1 on the loopback address refuses the connection. The URL is set before next
        // creates the screen, whose wallet load reads it.
        APIConstant.API_EXCHANGES = "http://127.0.0.1:1/api/exchanges";
        WalletTransferActivity screen;
        try {
            screen = next(main, WalletTransferActivity.class);
            assertEquals(Utils.exceptionErrorTitle + ": " + Utils.exceptionErrorMessage, waitForDialog());
        } finally {
            // Restored even when an assertion fails, because the field is static and later tests
            // need the real address.
            APIConstant.API_EXCHANGES = exchanges;
        }
        View form = tab(screen, 0, WalletTransferFragment.class).getView();
        form.findViewById(R.id.txtWallet).performClick();
        Dialog wallets = ShadowDialog.getLatestDialog();
        // When no wallet is loaded, the picker shows the server title and its empty view instead
        // of a grid.
        assertEquals("Response from the Server", ((TextView) wallets.findViewById(R.id.txtTitle)).getText().toString());
        assertEquals(View.VISIBLE, wallets.findViewById(R.id.txtNoItemFound).getVisibility());
    }

    @Test
    public void walletTransferChecksShowTheirMessages() throws Exception {
        WalletTransferActivity screen = openWallets("9000000003", "nokyc1", "356938035643814");
        tab(screen, 0, WalletTransferFragment.class).getView().findViewById(R.id.txtRequest).performClick();
        assertEquals("You have not upload your KYC. Please upload documents", toast());
        // Without KYC, pressing Request also starts UploadKYC.
        assertEquals(UploadKYC.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        screen = openAsSender();
        String balance = Utils.balance;
        View form = tab(screen, 0, WalletTransferFragment.class).getView();
        form.findViewById(R.id.txtRequest).performClick();
        // With nothing selected or typed, the wallet check answers first.
        assertEquals("Please Select the Wallet", toast());
        GridView grid = walletGrid(form);
        grid.getAdapter().getView(1, null, grid).performClick();
        // Each row holds a mobile number, an amount and the expected toast. For example, "91234"
        // has only five digits, and the balance plus one rupee is more than the sender holds.
        String[][] steps = {{"", "", "Please Enter the Mobile Number"}, {"91234", "", "Please Enter the Valid Mobile Number"},
                {"9123456780", "", "Please Enter the Amount"},
                {"9123456780", new BigDecimal(balance).add(BigDecimal.ONE).toPlainString(), "You don't have enough credit to make this transaction."},
                {"9123456780", "1.2.3", "Please Enter the Valid Amount."}};
        for (String[] step : steps) {
            type(form, R.id.etMobile, step[0]);
            type(form, R.id.etAmount, step[1]);
            form.findViewById(R.id.txtRequest).performClick();
            // The assertion message names the typed pair, so a failure shows which step broke.
            assertEquals(step[0] + " " + step[1], step[2], toast());
        }

        // No limits on the phone: the server refuses a zero amount.
        type(form, R.id.etAmount, "0");
        form.findViewById(R.id.txtRequest).performClick();
        enterOtp(screen);
        // Zero passes every check in the app, so only the server's answer dialog rejects it.
        assertEquals("Response From the Server: Please choose a wallet and enter a valid number and amount.", waitForDialog());
        // A refused request must leave the shared balance exactly as it was.
        assertEquals(balance, Utils.balance);
    }
}
