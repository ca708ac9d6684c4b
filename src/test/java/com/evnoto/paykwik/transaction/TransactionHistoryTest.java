/*
 * Exercises the recharge and credit tabs of TransactionHistoryActivity. It checks their rows after
 * a recharge or a paid Add Money, the empty state of a new account, a reload by pulling the list,
 * and the summary and invoice screens with invoices saved as images on external storage. Two
 * failure paths are covered too: a server that accepts the connection but never replies, and
 * storage where a plain file blocks the invoice folder. Each test builds its data through
 * PaymentTest helpers such as recharge, addMoneyPaid, signUp and drawer, then reads views through
 * list, row and text.
 */
package com.evnoto.paykwik.transaction;

import android.app.Dialog;
import android.os.Environment;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evnoto.paykwik.APIConstant;
import com.evnoto.paykwik.MainActivity;
import com.evnoto.paykwik.R;
import com.evnoto.paykwik.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The recharge and credit histories, their summaries and the saved invoices. */
public class TransactionHistoryTest extends PaymentTest {

    /**
     * Pulls the list down by touch, far enough to start the spinner. Robolectric runs no view
     * animations, so the end of the spinner's animation, which calls the refresh listener, is
     * delivered by hand.
     */
    private void pull(SwipeRefreshLayout swipe) {
        // One timestamp serves every event, since only the positions shape the gesture.
        long time = SystemClock.uptimeMillis();
        // Keeping x at the centre makes the drag purely vertical.
        float x = swipe.getWidth() / 2f;
        // DOWN at y 10, then moves in steps of 60 up to 600, is a 590 pixel downward drag in ten
        // steps, which must be enough to leave the layout refreshing.
        swipe.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 60; y <= 600; y += 60) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x, 600, 0));
        assertTrue("the pull did not start a refresh", swipe.isRefreshing());
        // Only ImageView children get the onAnimationEnd call, reached by reflection, so the list
        // itself is left alone.
        for (int i = 0; i < swipe.getChildCount(); i++) {
            if (swipe.getChildAt(i) instanceof ImageView) {
                ReflectionHelpers.callInstanceMethod(swipe.getChildAt(i), "onAnimationEnd");
            }
        }
    }

    /** The saved image of this name's start and end, checked not empty. */
    private static void assertSaved(String folder, String start, String end) {
        // listFiles returns null when the folder is missing or is not a directory, which the next
        // line reports.
        File[] files = new File(Environment.getExternalStorageDirectory(), folder).listFiles();
        assertTrue(folder + " has no files", files != null);
        for (File file : files) {
            // A match needs the prefix, the suffix and a non-empty file; for example,
            // Invoice_9812340003_..._10.jpg. The middle of the name is not checked.
            if (file.getName().startsWith(start) && file.getName().endsWith(end) && file.length() > 0) {
                return;
            }
        }
        throw new AssertionError("no " + start + "*" + end + " in " + folder);
    }

    @Test
    public void rechargeHistoryListsRechargesAndReloadsOnPull() {
        MainActivity main = signIn(MOBILE, PASSWORD, DEVICE);
        // Recharging through the helper lands on the history, whose recharge tab shows the new
        // order.
        RechargeHistoryFragment fragment = fragment(recharge(main, "9812340001"), RechargeHistoryFragment.class);
        ListView list = list(fragment);
        View row = row(list, 0);
        assertEquals("Recharge of Skyline Mobile Mobile 9812340001", text(row, R.id.txtHeader));
        assertEquals("Your order is Successful", text(row, R.id.txtMessage));
        assertEquals("Success", text(row, R.id.txtStatus));
        assertTrue(text(row, R.id.txtTransactionId).matches("Order No RC\\d+"));
        // The date must be in the form 2000-01-31 12:34:56, digits only.
        assertTrue(text(row, R.id.txtDate).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals("₹ 10", text(row, R.id.txtAmount));
        ImageView logo = row.findViewById(R.id.imageViewIcon);
        // The logo loads asynchronously; the drawable's simple class name shows that Picasso set
        // it.
        waitFor(() -> logo.getDrawable() != null);
        assertEquals("PicassoDrawable", logo.getDrawable().getClass().getSimpleName());

        // The count taken before the second recharge lets the wait below demand exactly one more
        // row, which only a reload triggered by the pull can bring.
        int count = list.getAdapter().getCount();
        recharge(main, "9812340002");
        pull(fragment.getView().findViewById(R.id.swipe_refresh_layout));
        waitFor(() -> list.getAdapter().getCount() == count + 1);
        assertEquals("Recharge of Skyline Mobile Mobile 9812340002", text(row(list, 0), R.id.txtHeader));
    }

    @Test
    public void newAccountHistoriesShowNoData() {
        // Drawer position 2 opens the history. list() returns once either an adapter or the
        // no-data panel appears, and the assertions then require the panel.
        TransactionHistoryActivity history = drawer(signUp("7012340071"), 2, TransactionHistoryActivity.class);
        RechargeHistoryFragment recharges = fragment(history, RechargeHistoryFragment.class);
        list(recharges);
        assertEquals(View.VISIBLE, recharges.getView().findViewById(R.id.linearLayoutNoDataFound).getVisibility());
        CreditHistoryFragment credits = fragment(history, CreditHistoryFragment.class);
        list(credits);
        assertEquals(View.VISIBLE, credits.getView().findViewById(R.id.linearLayoutNoDataFound).getVisibility());
    }

    @Test
    public void successfulRechargeSummaryOffersInvoiceThatSaves() {
        TransactionHistoryActivity history = recharge(signIn(MOBILE, PASSWORD, DEVICE), "9812340003");
        View row = row(list(fragment(history, RechargeHistoryFragment.class)), 0);
        // The order number is cut from the row text so the summary and invoice can be checked
        // against it.
        String order = text(row, R.id.txtTransactionId).substring("Order No ".length());
        row.findViewById(R.id.linearLayout).performClick();
        RechargeSummaryActivity summary = next(history, RechargeSummaryActivity.class);
        assertEquals("Recharge of ₹10", text(summary, R.id.txtRechargeMessage));
        assertEquals(order, text(summary, R.id.txtOrderNo));
        assertEquals("Skyline Mobile", text(summary, R.id.txtOperator));
        assertEquals("9812340003", text(summary, R.id.txtMobile));
        assertEquals("success", text(summary, R.id.txtStatus));
        assertEquals(View.VISIBLE, summary.findViewById(R.id.txtInvoice).getVisibility());

        summary.findViewById(R.id.txtInvoice).performClick();
        RechargeInvoice invoice = next(summary, RechargeInvoice.class);
        assertEquals("Order No. " + order, text(invoice, R.id.txtTransactionNo));
        // The invoice puts the operator and type on one line and the number on the next.
        assertEquals("Skyline Mobile MOBILE\n9812340003", text(invoice, R.id.txtMobile1));
        assertEquals("Total Amount Paid ₹10", text(invoice, R.id.txtTotalAmount));
        invoice.findViewById(R.id.txtSave).performClick();
        waitForToast("Download Successful");
        // The recharge invoice is saved under EXAMPLEPAY_INVOICE with the amount 10 at the end of
        // the name.
        assertSaved("EXAMPLEPAY_INVOICE", "Invoice_9812340003_", "_10.jpg");
    }

    @Test
    public void creditHistoryListsCreditsAndUpdatesBalances() {
        MainActivity main = signIn(MOBILE, PASSWORD, DEVICE);
        // Read before the payment so the expected balance can be derived after it.
        float online = Float.parseFloat(Utils.onlineBalance);
        addMoneyPaid(main, "50");
        // A stale cache: the list's answer brings the server's balances back.
        Utils.balance = Utils.onlineBalance = Utils.offlineBalance = "0.00";
        // Drawer position 2 opens the history; tab 1 holds the credits.
        TransactionHistoryActivity history = drawer(main, 2, TransactionHistoryActivity.class);
        ((TabLayout) history.findViewById(R.id.tabs)).getTabAt(1).select();
        View row = row(list(fragment(history, CreditHistoryFragment.class)), 0);
        assertEquals("Your Wallet was Credited ₹50.00 From CREDIT", text(row, R.id.txtHeader));
        assertEquals("Remark Add money through PayuMoney", text(row, R.id.txtMessage));
        assertEquals(View.VISIBLE, row.findViewById(R.id.txtMessage).getVisibility());
        assertEquals("success", text(row, R.id.txtStatus));
        assertEquals("CREDIT", text(row, R.id.txtService));
        assertEquals("Rs. 50.00", text(row, R.id.txtAmount));
        assertTrue(text(row, R.id.txtTransactionId).matches("Transaction No TX\\d+"));
        // The expected balance is the old one plus 50 with two decimals; for example, 1200 gives
        // "1250.00". Locale.US keeps the point as the decimal separator.
        assertEquals(String.format(Locale.US, "%.2f", online + 50), Utils.onlineBalance);
        // Both balance labels, on the history and on the main screen, must show the refreshed
        // balance.
        assertEquals("₹ " + Utils.balance, TransactionHistoryActivity.txtBalance.getText().toString());
        assertEquals("₹ " + Utils.balance, MainActivity.txtBalance.getText().toString());
    }

    /** Text measured for real, on a 360 dp wide phone: the summary's whole title shows beside a long balance. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void successfulCreditSummaryOffersReceiptThatSaves() {
        // Native graphics and the 360 dp qualifier make the title's text layout use real font
        // widths.
        TransactionHistoryActivity history = addMoneyPaid(signIn(MOBILE, PASSWORD, DEVICE), "60");
        View row = row(list(fragment(history, CreditHistoryFragment.class)), 0);
        String transaction = text(row, R.id.txtTransactionId).substring("Transaction No ".length());
        row.findViewById(R.id.linearLayout).performClick();
        // Set after the click but before next builds the summary, so the summary shows this long
        // balance.
        Utils.balance = "24556.00";
        CreditSummaryActivity summary = next(history, CreditSummaryActivity.class);
        TextView title = summary.findViewById(R.id.txtName);
        // The layout stays null until the TextView has been measured.
        waitFor(() -> title.getLayout() != null);
        Layout layout = title.getLayout();
        assertEquals("₹ 24556.00", text(summary, R.id.txtBalance));
        // The last line must end at the title's length, so the laid-out text covers the whole
        // title, and the next check keeps its height inside the view's padded area.
        assertEquals("Transaction Summary".length(), layout.getLineEnd(layout.getLineCount() - 1));
        assertTrue(layout.getHeight() <= title.getHeight() - title.getTotalPaddingTop() - title.getTotalPaddingBottom());
        assertEquals("Transaction of ₹60.00", text(summary, R.id.txtRechargeMessage));
        assertEquals("Payment ID", text(summary, R.id.lblTransactionNo));
        // addMoneyPaid reports the payment id as PAYU followed by the amount.
        assertEquals("PAYU60", text(summary, R.id.txtTransactionNo));
        assertEquals("success", text(summary, R.id.txtStatus));
        assertEquals(View.VISIBLE, summary.findViewById(R.id.txtInvoice).getVisibility());

        summary.findViewById(R.id.txtInvoice).performClick();
        CreditInvoice receipt = next(summary, CreditInvoice.class);
        assertEquals("Payment Receipt", text(receipt, R.id.lblTransactionReceipt));
        assertEquals("Transaction ID " + transaction + "\nPayment ID PAYU60",
                text(receipt, R.id.txtTransactionNo));
        assertEquals(View.GONE, receipt.findViewById(R.id.txtMobile).getVisibility());
        assertEquals("Payment By, PayuMoney", text(receipt, R.id.txtMobile1));
        receipt.findViewById(R.id.txtSave).performClick();
        waitForToast("Download Successful");
        // The receipt is saved under PAYKWIK_INVOICE, named after the payer's number, with 60.00
        // at the end.
        assertSaved("PAYKWIK_INVOICE", "Invoice_" + MOBILE + "_", "_60.00.jpg");
    }

    /**
     * A server that takes the credit history request and never answers: the list gives up with the
     * error, and does so too once the user has left the screen.
     */
    @Test
    public void creditHistoryGivesUpOnAServerThatNeverAnswers() throws Exception {
        // Signed in first so the history requests go out for a user.
        signIn(MOBILE, PASSWORD, DEVICE);
        String creditHistory = APIConstant.API_CREDIT_HISTORY;
        // Port 0 picks a free port, bound to loopback only. The 10 second accept timeout fails the
        // test if the app never connects, instead of letting it hang.
        try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            server.setSoTimeout(10000);
            APIConstant.API_CREDIT_HISTORY = "http://127.0.0.1:" + server.getLocalPort() + "/api/credit_history";
            // Building the activity sends the history requests. The credit request reaches this
            // socket, which accepts it and never writes an answer.
            Robolectric.buildActivity(TransactionHistoryActivity.class).setup();
            server.accept();
            // The request gives up with the general error dialog, read as "title: message".
            assertEquals(Utils.exceptionErrorTitle + ": " + Utils.exceptionErrorMessage, waitForDialog());

            ActivityController<TransactionHistoryActivity> left = Robolectric.buildActivity(TransactionHistoryActivity.class).setup();
            // The credit tab's progress dialog, shown after the recharge tab's.
            Dialog loading = ShadowDialog.getLatestDialog();
            // The second activity's credit request is accepted the same way before the screen is
            // paused, stopped and destroyed.
            server.accept();
            left.pause().stop().destroy();
            // The progress dialog must close even though the activity that showed it is gone.
            waitFor(() -> !loading.isShowing());
        } finally {
            // The URL is restored here because it is a shared static that later tests rely on.
            APIConstant.API_CREDIT_HISTORY = creditHistory;
        }
    }

    /** Storage that cannot take the file (a file where the folder goes): both invoices say the save failed. */
    @Test
    public void invoiceThatCannotBeSavedSaysSo() throws Exception {
        File storage = Environment.getExternalStorageDirectory();
        // createNewFile returns false if the name already exists, so these assertions also catch a
        // file left behind by an earlier save.
        assertTrue(new File(storage, "EXAMPLEPAY_INVOICE").createNewFile());
        assertTrue(new File(storage, "PAYKWIK_INVOICE").createNewFile());
        // Both invoice screens are built without extras; the plain file where their folder should
        // be makes each save fail with the same toast.
        Robolectric.buildActivity(RechargeInvoice.class).setup().get().findViewById(R.id.txtSave).performClick();
        assertEquals("Download Failed", toast());
        Robolectric.buildActivity(CreditInvoice.class).setup().get().findViewById(R.id.txtSave).performClick();
        assertEquals("Download Failed", toast());
    }
}
