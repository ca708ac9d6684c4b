/*
 * Drives transfers between wallets. openPaykwik signs in and opens PaykwikActivity from the
 * drawer; the transfer form in tab 0 is filled and submitted, and for a regular account the OTP
 * dialog is answered with the code the server sent. Results are checked both on screen (toast,
 * balance label, history in tab 1) and on the server through serverOffline, which posts straight
 * to the history endpoint. A dealer account sends without an OTP. The form's checks are walked
 * step by step, each step correcting one field so the next check is reached.
 */
package com.evnoto.paykwik.paykwik_transfer;

import android.app.Dialog;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.evnoto.paykwik.APIConstant;
import com.evnoto.paykwik.AppTest;
import com.evnoto.paykwik.MainActivity;
import com.evnoto.paykwik.R;
import com.evnoto.paykwik.Utils;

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
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** PayKwik to PayKwik transfer and its history on PaykwikActivity. */
public class PaykwikTransferTest extends AppTest {

    /** Signs in and opens PayKwik Transfer from the drawer (position 5, the transfer tab). */
    private PaykwikActivity openPaykwik(String mobile, String password, String deviceId) {
        // The drawer handler is called directly with a null view; only the position matters.
        MainActivity main = signIn(mobile, password, deviceId);
        main.onDrawerItemSelected(null, 5);
        return next(main, PaykwikActivity.class);
    }

    private View firstRow(View list) {
        // The history list is a GridView, and the wait ends once it has at least one row.
        GridView rows = (GridView) list.findViewById(R.id.gridView);
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0);
        return rows.getAdapter().getView(0, null, rows);
    }

    private static int colorOf(View root, int id) {
        Spanned text = (Spanned) ((TextView) root.findViewById(id)).getText();
        // The amount's colour is carried by a span in the text, so it is read from the first
        // ForegroundColorSpan and not from the view's text colour.
        return text.getSpans(0, text.length(), ForegroundColorSpan.class)[0].getForegroundColor();
    }

    /** Types that OTP into the OTP dialog once it is shown. */
    private void enterOtp(PaykwikActivity screen) throws Exception {
        // Waiting for this toast first means the code has been sent before the latest dialog's box
        // is looked up.
        waitForToast("OTP sent to your mobile number " + Utils.mobileNo + ".");
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.etOTP)).setText(sentOtp(Utils.mobileNo));
    }

    /** The offline balance the server now holds for the account. */
    private static BigDecimal serverOffline(String userId) throws Exception {
        // Queries the server directly, outside the app, so the recipient's balance can be read
        // without signing in as the recipient.
        HttpURLConnection c = (HttpURLConnection) new URL(APIConstant.API_GET_PAYKWIK_HISTORY).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("user_id=" + userId).getBytes(StandardCharsets.UTF_8));
        }
        // The \A delimiter makes Scanner return the whole body as one token. BigDecimal keeps
        // amounts exact, and its equals also compares scale.
        return new BigDecimal(new JSONObject(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next()).getString("offline"));
    }

    @Test
    public void transferMovesMoneyFromSenderToRecipient() throws Exception {
        // Read before the transfer so the check is relative: the recipient's balance must rise by
        // exactly 25.00, whatever earlier tests left behind.
        BigDecimal recipientBefore = serverOffline("2");
        PaykwikActivity screen = openPaykwik("9876543210", "secret1", "356938035643809");
        BigDecimal before = new BigDecimal(Utils.balance);
        View form = tab(screen, 0, PaykwikTransferFragment.class).getView();
        type(form, R.id.etMobile, "9123456780");
        type(form, R.id.etAmount, "25");
        type(form, R.id.etRemark, "lunch");
        form.findViewById(R.id.txtRequest).performClick();
        enterOtp(screen);

        // After the transfer the app opens PaykwikActivity again, this time on the history tab,
        // item 1.
        PaykwikActivity history = next(screen, PaykwikActivity.class);
        assertEquals("Rs 25.00 sent to Priya Sharma (9123456780).", toast());
        assertEquals(1, ((ViewPager) history.findViewById(R.id.viewpager)).getCurrentItem());
        // The sender's balance must drop by exactly the amount sent, and the header label must
        // show the new value after the rupee symbol.
        assertEquals(before.subtract(new BigDecimal("25.00")), new BigDecimal(Utils.balance));
        assertEquals(app.getString(R.string.rupee_symbol) + " " + Utils.balance, PaykwikActivity.txtBalance.getText().toString());
        assertEquals(recipientBefore.add(new BigDecimal("25.00")), serverOffline("2"));
    }

    @Test
    public void dealerSendsWithoutOtpAndHistoriesShowDebitInRedCreditInGreen() {
        PaykwikActivity screen = openPaykwik("9988776655", "dealer1", "356938035643811");
        View form = tab(screen, 0, PaykwikTransferFragment.class).getView();
        type(form, R.id.etMobile, "9123456780");
        type(form, R.id.etAmount, "150");
        // The angle brackets check that the remark is shown exactly as typed in both histories.
        type(form, R.id.etRemark, "stock <May>");
        form.findViewById(R.id.txtRequest).performClick();
        PaykwikActivity history = next(screen, PaykwikActivity.class);
        assertEquals("Rs 150.00 sent to Priya Sharma (9123456780).", toast());
        // Every dialog shown so far is checked, and none may have an OTP box.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertEquals("no OTP dialog", null, shown.findViewById(R.id.etOTP));
        }

        View debit = firstRow(tab(history, 1, PaykwikHistoryFragment.class).getView());
        // The sender's row says Debited, with the amount in red; the recipient's row further down
        // says Credited, in green.
        assertEquals("Your Account was Debited for Rs.150.00 for Mobile Number 9123456780\nRemark: stock <May>", text(debit, R.id.txtHeader));
        assertEquals("Rs. 150.00", text(debit, R.id.txtAmount));
        assertEquals(app.getResources().getColor(R.color.colorRed), colorOf(debit, R.id.txtAmount));
        assertEquals("PAYKWIK", text(debit, R.id.txtService));
        assertEquals("Your Request is Successful", text(debit, R.id.txtMessage));

        // Signing in as the recipient on that account's own device shows the same transfer from
        // the other side.
        PaykwikActivity recipient = openPaykwik("9123456780", "secret2", "356938035643810");
        View credit = firstRow(tab(recipient, 1, PaykwikHistoryFragment.class).getView());
        assertEquals("Your Account was Credited for Rs.150.00 from Mobile Number 9988776655\nRemark: stock <May>", text(credit, R.id.txtHeader));
        assertEquals(app.getResources().getColor(R.color.colorGreen), colorOf(credit, R.id.txtAmount));
        // Only the prefix is fixed; the rest of the transaction ID comes from the server.
        assertTrue(text(credit, R.id.txtTransactionId).startsWith("Transaction ID: PT"));
    }

    @Test
    public void transferChecksShowTheirMessages() throws Exception {
        PaykwikActivity screen = openPaykwik("9876543210", "secret1", "356938035643809");
        String balance = Utils.balance;
        View form = tab(screen, 0, PaykwikTransferFragment.class).getView();
        // Each step sets one field, where 0 means none, taps send and expects one toast. Order:
        // empty number, short number, own number, missing amount, amount one above the balance,
        // malformed amount, amount below 1.
        Object[][] steps = {{0, "", "Please Enter the Mobile Number"},
                {R.id.etMobile, "91234", "Please Enter the Valid Mobile Number"},
                {R.id.etMobile, "9876543210", "You can not Transfer in your own Wallet."},
                {R.id.etMobile, "9000000099", "Please Enter the Amount"},
                {R.id.etAmount, new BigDecimal(balance).add(BigDecimal.ONE).toPlainString(), "You don't have enough credit to make this transaction."},
                {R.id.etAmount, "1.2.3", "Please Enter the Valid Amount."},
                {R.id.etAmount, "0.5", "The Minimum Amount should be: 1.0"}};
        for (Object[] step : steps) {
            // Fields keep what earlier steps typed. For example, the 0.5 step still sends to
            // 9000000099, and the missing-amount step leaves the amount empty.
            if ((Integer) step[0] != 0) {
                type(form, (Integer) step[0], (String) step[1]);
            }
            form.findViewById(R.id.txtRequest).performClick();
            // The typed value is used as the assertion message, so a failure names its step.
            assertEquals((String) step[1], step[2], toast());
        }

        // The code goes with the transfer and the server checks it: a wrong one moves no money.
        type(form, R.id.etMobile, "9123456780");
        type(form, R.id.etAmount, "10");
        // A valid recipient and amount pass the screen's checks, so the server sends a code and
        // the OTP dialog opens.
        form.findViewById(R.id.txtRequest).performClick();
        waitForToast("OTP sent to your mobile number 9876543210.");
        Dialog otpDialog = ShadowDialog.getLatestDialog();
        // Submitting an empty box is refused inside the dialog, before any request.
        otpDialog.findViewById(R.id.txtSubmit).performClick();
        assertEquals("Please Enter the OTP", toast());
        String otp = sentOtp("9876543210");
        ((EditText) otpDialog.findViewById(R.id.etOTP)).setText((otp.charAt(0) == '1' ? "2" : "1") + otp.substring(1));
        assertFalse(otpDialog.isShowing());
        assertEquals("Response From the Server: The OTP does not match.", waitForDialog());
        // The balance is unchanged, so the refused code moved no money.
        assertEquals(balance, Utils.balance);

        type(form, R.id.etMobile, "9000000099");
        form.findViewById(R.id.txtRequest).performClick();
        // Waits for a new OTP dialog by comparing against the saved one, which is already closed.
        waitFor(() -> ShadowDialog.getLatestDialog() != otpDialog && ShadowDialog.getLatestDialog().findViewById(R.id.etOTP) != null);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.etOTP)).setText(sentOtp("9876543210"));
        // Even with the correct code, the server refuses a recipient that has no account, and
        // again no money moves.
        assertEquals("Response From the Server: No PayKwik account is registered with 9000000099.", waitForDialog());
        assertEquals(balance, Utils.balance);
    }
}
