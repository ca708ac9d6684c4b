/*
 * Follows a prepaid mobile recharge from the payment detail to the first row of the transaction
 * history. The other tests cover the form's checks, the KYC redirect and an empty circle answer.
 * Helpers from RechargeTest open the screen, pick the operator and circle, and submit number and
 * amount; balance() and the Utils fields are compared before and after paying.
 */
package com.evnoto.paykwik.recharge;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.evnoto.paykwik.R;
import com.evnoto.paykwik.Utils;
import com.evnoto.paykwik.profile.UploadKYC;
import com.evnoto.paykwik.transaction.TransactionHistoryActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A prepaid mobile recharge from the home tile to the transaction history. */
public class PrepaidRechargeTest extends RechargeTest {

    @Test
    public void rechargePrepaidMobile() {
        FinalRechargeActivity pay = paymentDetail(signInPayer(), "Tarang Telecom", "9812345678", "100");
        assertEquals("Recharge of Tarang Telecom Mobile 9812345678", text(pay, R.id.txtHeader));
        // 2% of 100 is 2.0, so the total and the pay button show 102.0, and 102 leaves the
        // balance.
        assertEquals("Transaction fees is 2% (2.0 Rupees)", text(pay, R.id.txtCharges));
        assertEquals("Total Amount is 102.0", text(pay, R.id.txtTotalAmount));
        assertEquals("Proceed to Pay 102.0", text(pay, R.id.btnPay));
        float before = balance();
        pay.findViewById(R.id.btnPay).performClick();

        TransactionHistoryActivity history = next(pay, TransactionHistoryActivity.class);
        // The detail screen finishes after starting the history.
        assertTrue(pay.isFinishing());
        assertEquals(before - 102, balance(), 0.01);
        assertEquals(getString(R.string.rupee_symbol) + " " + Utils.balance, text(history, R.id.txtBalance));
        assertEquals(0, ((ViewPager) history.findViewById(R.id.viewpager)).getCurrentItem());
        // The first page's fragment is found by the tag a FragmentPagerAdapter gives it:
        // "android:switcher:" plus the pager id and position 0.
        View list = history.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":0").getView();
        ListView listView = (ListView) list.findViewById(R.id.listView);
        // The list fills from a request, so the test waits for at least one row.
        waitFor(() -> listView.getAdapter() != null && listView.getAdapter().getCount() > 0);
        View row = listView.getAdapter().getView(0, null, listView);
        assertEquals("Order No " + Utils.RH_TRANSACTION_ID, text(row, R.id.txtTransactionId));
        assertEquals("Recharge of Tarang Telecom Mobile 9812345678", text(row, R.id.txtHeader));
        // The row shows the recharge amount, 100, without the fee.
        assertEquals(getString(R.string.rupee_symbol) + " 100", text(row, R.id.txtAmount));
        assertEquals("Success", text(row, R.id.txtStatus));
    }

    @Test
    public void formChecksAndKyc() {
        // An account without KYC is sent to UploadKYC on its first tap, before any form check.
        RechargeActivity recharge = openRecharge(signIn("9000000003", "nokyc1", "356938035643814"), R.id.imageViewPrepaid);
        tab(recharge, 0).findViewById(R.id.btnRecharge).performClick();
        assertEquals("You have not upload your KYC. Please upload documents", toast());
        Intent kyc = shadowOf(recharge).getNextStartedActivity();
        assertEquals(UploadKYC.class.getName(), kyc.getComponent().getClassName());

        recharge = openRecharge(signInPayer(), R.id.imageViewPrepaid);
        View form = tab(recharge, 0);
        form.findViewById(R.id.btnRecharge).performClick();
        assertEquals("Please Select the Operator", toast());
        pick(form, R.id.txtOperator, "Skyline Mobile");
        form.findViewById(R.id.btnRecharge).performClick();
        assertEquals("Please Select the Circle", toast());
        pick(form, R.id.txtCircle, "Delhi NCR");
        submit(form, "", "50");
        assertEquals("Please Enter the Mobile Number", toast());
        // Nine digits fail the mobile check.
        submit(form, "981234567", "50");
        assertEquals("Please Enter the Valid Mobile Number", toast());
        submit(form, "9812345678", "");
        assertEquals("Please Enter the Amount", toast());
        // Two dots make the amount fail the format check.
        submit(form, "9812345678", "5..0");
        assertEquals("Please Enter the Valid Amount.", toast());
        // "0" passes the app's check; the server's refusal shows in a dialog
        submit(form, "9812345678", "0");
        waitForDialog("Response From the Server: Please enter a valid amount.");
        assertNull(shadowOf(recharge).getNextStartedActivity());
    }

    @Test
    public void emptyCircleAnswerKeepsTheCircles() {
        RechargeActivity recharge = openRecharge(signInPayer(), R.id.imageViewPrepaid);
        // The private parseCircleResponse is called directly with an empty answer, which must show
        // the internet error dialog.
        ReflectionHelpers.callInstanceMethod(recharge, "parseCircleResponse", ClassParameter.from(String.class, ""));
        assertEquals(Utils.internetErrorTitle + ": " + Utils.internetErrorMessage, waitForDialog());
        // A new screen built with no intent still offers Mumbai, so the empty answer did not clear
        // the circles already loaded.
        recharge = Robolectric.buildActivity(RechargeActivity.class).setup().get();
        pick(tab(recharge, 0), R.id.txtCircle, "Mumbai");
    }

    private String getString(int id) {
        return app.getString(id);
    }
}
