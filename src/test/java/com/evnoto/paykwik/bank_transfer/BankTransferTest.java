/*
 * Exercises the transfer money screen's three tabs against the backend replacement: bank
 * withdrawal at tab 0, history at 1 and cash request at 2. Each request first gets an OTP from the
 * server, which is then delivered as an incoming SMS or typed into the dialog. After that, the
 * bank path shows a confirm screen with the fee, while the cash path returns straight to the
 * history tab. Balances are read from Utils.offlineBalance as BigDecimal, so the fee arithmetic
 * compares exactly. Further tests cover leaving mid-request, history rows made through ServerApi,
 * and each validation toast in order.
 */
package com.evnoto.paykwik.bank_transfer;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.evnoto.paykwik.AppTest;
import com.evnoto.paykwik.MainActivity;
import com.evnoto.paykwik.R;
import com.evnoto.paykwik.ServerApi;
import com.evnoto.paykwik.Utils;
import com.evnoto.paykwik.transaction.AddMoney;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.math.BigDecimal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Bank withdrawal, cash request and withdrawal history on TransferMoneyActivity. */
public class BankTransferTest extends AppTest {

    /** Signs in (the sender, or the recipient) and opens Transfer Money from the drawer (position 4). */
    private TransferMoneyActivity openTransferMoney(boolean sender) {
        // Position 4 of the drawer is Transfer Money; calling onDrawerItemSelected directly skips
        // the drawer's views.
        MainActivity main = sender ? signIn("9876543210", "secret1", "356938035643809")
                : signIn("9123456780", "secret2", "356938035643810");
        main.onDrawerItemSelected(null, 4);
        return next(main, TransferMoneyActivity.class);
    }

    private View row(View list, int position) {
        GridView rows = (GridView) list.findViewById(R.id.gridView);
        // History comes from the server, so waitFor polls until the adapter holds the row. getView
        // with a null convert view then builds a fresh row to read.
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > position);
        return rows.getAdapter().getView(position, null, rows);
    }

    /** Types the texts into the fields: id, text, id, text... */
    private static void type(View form, Object... idsAndTexts) {
        // The arguments come in pairs, an Integer id followed by a String text; an odd count or
        // other types make the index or the casts fail.
        for (int i = 0; i < idsAndTexts.length; i += 2) {
            ((EditText) form.findViewById((Integer) idsAndTexts[i])).setText((String) idsAndTexts[i + 1]);
        }
    }

    /** Picks the account type in the dialog the field opens. */
    private static void chooseAccountType(View form, int position) {
        form.findViewById(R.id.txtAccountType).performClick();
        Dialog types = ShadowDialog.getLatestDialog();
        assertEquals("Select the Bank Type", ((TextView) types.findViewById(R.id.txtTitle)).getText().toString());
        GridView grid = (GridView) types.findViewById(R.id.gridView);
        // Position 0 gives the Saving type, as the history row in the first test shows.
        grid.getAdapter().getView(position, null, grid).performClick();
    }

    /** The OTP the fragment got from the server arrives as on a phone: an SMS-DELIVER PDU from the sender id. */
    private void receiveOtp() throws Exception {
        // The sender address is the SENDER_ID with an AD- prefix, and the code comes first in the
        // body.
        receiveSms("AD-" + Utils.SENDER_ID, sentOtp(Utils.mobileNo) + " is your PayKwik verification code.");
    }

    @Test
    public void bankWithdrawalTakesAmountAndFeeFromOfflineBalance() throws Exception {
        TransferMoneyActivity screen = openTransferMoney(true);
        BigDecimal before = new BigDecimal(Utils.offlineBalance);
        BankTransferFragment bank = tab(screen, 0, BankTransferFragment.class);
        View form = bank.getView();
        chooseAccountType(form, 0);
        type(form, R.id.etName, "Ravi Kumar", R.id.etBankName, "State Bank", R.id.etAccountNumber, "12345678901",
                R.id.etIFSCCode, "SBIN0001234", R.id.etAmount, "200", R.id.etRemark, "rent");
        form.findViewById(R.id.btnSend).performClick();
        waitForToast("OTP sent to your mobile number 9876543210.");

        receiveOtp();
        FinalBankActivity confirm = next(screen, FinalBankActivity.class);
        View page = confirm.getWindow().getDecorView();
        // The fee is 1.5% of 200, which is 3.0, and the total is 200 + 3.0 = 203.0. The confirm
        // screen shows both with one decimal, while the toast and balance use two.
        assertEquals("Transaction fees is 1.5% (3.0 Rupees)", text(page, R.id.txtCharges));
        assertEquals("Total Amount is 203.0", text(page, R.id.txtTotalAmount));

        confirm.findViewById(R.id.btnPay).performClick();
        TransferMoneyActivity history = next(confirm, TransferMoneyActivity.class);
        assertEquals("Your bank transfer of Rs 200.00 (fee Rs 3.00) is pending.", toast());
        // The offline balance falls by the amount plus the fee, 203.00. BigDecimal equals also
        // compares scale, so the stored balance must carry the same scale as the result of the
        // subtraction.
        assertEquals(before.subtract(new BigDecimal("203.00")), new BigDecimal(Utils.offlineBalance));
        // Paying returns to the transfer screen with the pager on the history tab.
        assertEquals(1, ((ViewPager) history.findViewById(R.id.viewpager)).getCurrentItem());
        View row = row(tab(history, 1, TransferMoneyHistoryFragment.class).getView(), 0);
        assertEquals("BANK", text(row, R.id.txtService));
        // startsWith leaves room for the remark line that follows the amount.
        assertTrue(text(row, R.id.txtHeader), text(row, R.id.txtHeader).startsWith("Name Ravi Kumar\nBank State Bank\n"
                + "Account Type Saving\nAccount No 12345678901\nIFSC SBIN0001234\nAmount 200.00"));
    }

    @Test
    public void cashRequestIsRecordedAndListed() throws Exception {
        TransferMoneyActivity screen = openTransferMoney(true);
        BigDecimal before = new BigDecimal(Utils.offlineBalance);
        CashRequestFragment cash = tab(screen, 2, CashRequestFragment.class);
        View form = cash.getView();
        type(form, R.id.etAmount, "100", R.id.etRemark, "pocket money");
        form.findViewById(R.id.btnRecharge).performClick();
        waitForToast("OTP sent to your mobile number 9876543210.");

        receiveOtp();
        // For cash no confirm screen comes between: once the OTP arrives, the screen returns to
        // the history page.
        TransferMoneyActivity history = next(screen, TransferMoneyActivity.class);
        assertEquals("Your cash request of Rs 100.00 is pending.", toast());
        // A cash request takes the amount alone, 100.00, with no fee.
        assertEquals(before.subtract(new BigDecimal("100.00")), new BigDecimal(Utils.offlineBalance));
        View row = row(tab(history, 1, TransferMoneyHistoryFragment.class).getView(), 0);
        assertEquals("CASH", text(row, R.id.txtService));
        assertEquals("Amount: 100.00\nRemark: pocket money", text(row, R.id.txtHeader));
    }

    /** The user leaves while the fragment's request runs: its answer comes to a fragment with no screen. */
    private void leaveWhileRunning(TransferMoneyActivity screen, Fragment fragment) {
        // The latest dialog is the progress dialog of the running request. commitNow detaches the
        // fragment at once, and the wait ends when that dialog is dismissed, so the reply has by
        // then been handled by a fragment with no screen.
        Dialog progress = ShadowDialog.getLatestDialog();
        screen.getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
        waitFor(() -> !progress.isShowing());
    }

    @Test
    public void leavingWhileARequestRunsIsSafe() throws Exception {
        TransferMoneyActivity screen = openTransferMoney(true);
        CashRequestFragment cash = tab(screen, 2, CashRequestFragment.class);
        type(cash.getView(), R.id.etAmount, "100", R.id.etRemark, "bus fare");
        cash.getView().findViewById(R.id.btnRecharge).performClick();
        waitForToast("OTP sent to your mobile number 9876543210.");
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.etOTP)).setText(sentOtp(Utils.mobileNo));
        leaveWhileRunning(screen, cash);

        screen = openTransferMoney(true);
        TransferMoneyHistoryFragment history = tab(screen, 1, TransferMoneyHistoryFragment.class);
        SwipeRefreshLayout pull = (SwipeRefreshLayout) history.getView().findViewById(R.id.swipe_refresh_layout);
        // The refresh listener is read from SwipeRefreshLayout's private mListener field and
        // called as a pull would call it, which starts a new history fetch.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(pull, "mListener").onRefresh();
        leaveWhileRunning(screen, history);
    }

    @Test
    public void withdrawalHistoryListsBankAndCashWithStatusAndDetails() throws Exception {
        // Requests made away from this phone, each with the OTP sent for it.
        ServerApi.post("otp", "user_id", "2");
        // Each withdrawal needs a fresh OTP for user 2, read back with sentOtp for that user's
        // number.
        assertEquals("success", ServerApi.post("bank_withdrawal", "user_id", "2", "type", "bank", "name", "Priya Sharma",
                "bank_name", "Canara Bank", "account_no", "998877", "ifsc_code", "CNRB0000123", "account_type", "Current",
                "amount", "100", "user_remark", "fees", "otp", sentOtp("9123456780")).getString("status"));
        ServerApi.post("otp", "user_id", "2");
        assertEquals("success", ServerApi.post("bank_withdrawal", "user_id", "2", "type", "cash", "amount", "120",
                "user_remark", "travel", "otp", sentOtp("9123456780")).getString("status"));
        TransferMoneyActivity screen = openTransferMoney(false);
        View list = tab(screen, 1, TransferMoneyHistoryFragment.class).getView();

        // The newest request is listed first: cash, made second, is row 0, and bank is row 1.
        View cashRow = row(list, 0);
        assertEquals("CASH", text(cashRow, R.id.txtService));
        assertEquals("Amount: 120.00\nRemark: travel", text(cashRow, R.id.txtHeader));
        assertEquals("Your Request is Pending", text(cashRow, R.id.txtMessage));
        assertEquals("Rs. 120.00", text(cashRow, R.id.txtAmount));
        // Ids are WD followed by digits; the server picks the digits.
        assertTrue(text(cashRow, R.id.txtTransactionId), text(cashRow, R.id.txtTransactionId).matches("Transaction ID WD\\d+"));
        View bankRow = row(list, 1);
        assertEquals("BANK", text(bankRow, R.id.txtService));
        assertEquals("Name Priya Sharma\nBank Canara Bank\nAccount Type Current\nAccount No 998877\nIFSC CNRB0000123"
                + "\nAmount 100.00\nRemark fees", text(bankRow, R.id.txtHeader));
        assertEquals("Your Request is Pending", text(bankRow, R.id.txtMessage));
        assertTrue(TransferMoneyActivity.txtBalance.getText().toString().endsWith(" " + Utils.balance));
    }

    @Test
    public void withdrawalChecksShowTheirMessages() throws Exception {
        TransferMoneyActivity screen = openTransferMoney(true);
        String offline = Utils.offlineBalance;
        // One rupee above the offline balance, so the amount reaches the credit check.
        String overBalance = new BigDecimal(offline).add(BigDecimal.ONE).toPlainString();
        View cash = tab(screen, 2, CashRequestFragment.class).getView();
        // Each pair is the amount typed and the toast it must raise. The checks fire in this
        // order: empty, below the 100 minimum, not a number, and over the offline balance.
        String[][] cashSteps = {{"", "Please Enter the Amount"}, {"99", "The Minimum Amount should be: 100.0"},
                {"1.2.3", "Please Enter the Valid Amount."}, {overBalance, "You don't have enough credit to make this transaction."}};
        for (String[] step : cashSteps) {
            type(cash, R.id.etAmount, step[0]);
            cash.findViewById(R.id.btnRecharge).performClick();
            assertEquals(step[0], step[1], toast());
        }

        BankTransferFragment bank = tab(screen, 0, BankTransferFragment.class);
        View form = bank.getView();
        // Each step types one field and then submits, and 0 means nothing is typed. The toast
        // names the first check still failing, so the steps follow the form's order of checks and
        // end with every field valid except the account type.
        Object[][] bankSteps = {{0, "", "Please Enter the Name"}, {R.id.etName, "Ravi Kumar", "Please Enter the Bank Name"},
                {R.id.etBankName, "State Bank", "Please Enter the Account Number"},
                {R.id.etAccountNumber, "12345678901", "Please Enter the IFSC Code"},
                {R.id.etIFSCCode, "SBIN0001234", "Please Enter the Amount"},
                {R.id.etAmount, "99", "The Minimum Amount should be: 100.0"},
                {R.id.etAmount, "1.2.3", "Please Enter the Valid Amount."},
                {R.id.etAmount, overBalance, "You don't have enough credit to make this transaction."},
                {R.id.etAmount, offline, "Please Select the Account Type"}};
        for (Object[] step : bankSteps) {
            if ((Integer) step[0] != 0) {
                type(form, (Integer) step[0], (String) step[1]);
            }
            form.findViewById(R.id.btnSend).performClick();
            assertEquals((String) step[1], step[2], toast());
        }

        // The whole offline balance passes the form, but not with the fee: Pay sends the user to add the rest.
        chooseAccountType(form, 1);
        form.findViewById(R.id.btnSend).performClick();
        waitForToast("OTP sent to your mobile number 9876543210.");
        receiveOtp();
        FinalBankActivity confirm = next(screen, FinalBankActivity.class);
        // The exact offline balance plus the 1.5% fee exceeds the balance, so Pay warns and starts
        // AddMoney instead.
        confirm.findViewById(R.id.btnPay).performClick();
        assertEquals("Don't have enough credit", toast());
        Intent addMoney = shadowOf(confirm).getNextStartedActivity();
        assertEquals(AddMoney.class.getName(), addMoney.getComponent().getClassName());
        // The amount passed on is the fee: for an offline balance of 1000 it is 1000 × 0.015 = 15,
        // compared within 0.01.
        assertEquals(Float.valueOf(offline) * 0.015f, addMoney.getFloatExtra("amount", 0), 0.01f);
        // Nothing was paid, so the offline balance string is unchanged.
        assertEquals(offline, Utils.offlineBalance);
    }
}
