/*
 * Runs each of the six non-prepaid kinds through its RechargeActivity tab, using one row of KINDS
 * per kind. payEachKind fills a form, pays from the detail screen, and checks the stored payment
 * fields and the drop in balance. leaveWhileTheChargesRequestRuns destroys the screen mid-request
 * and checks that nothing starts afterwards. eachKindChecksItsFields walks the form's messages in
 * order. Rows are read by position: index 0 is the tab, 1 the type, 2 the operator, 3 the number
 * and 4 the expected header.
 */
package com.evnoto.paykwik.recharge;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.evnoto.paykwik.MainActivity;
import com.evnoto.paykwik.R;
import com.evnoto.paykwik.Utils;
import com.evnoto.paykwik.transaction.TransactionHistoryActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The six other kinds, each a tab of RechargeActivity with its own fragment and type. */
public class BillPaymentTest extends RechargeTest {

    /** tab, type, operator, number, header of the payment detail. */
    private static final String[][] KINDS = {
            {"1", "POSTPAID", "Skyline Postpaid", "9812345678", "Bill Payment of Skyline Postpaid Mobile 9812345678"},
            {"2", "DTH", "Akash TV", "301234567", "Bill Payment of Akash TV DTH No 301234567"},
            {"3", "DATACARD", "Vega Net", "8801234567", "Bill Payment of Vega Net Datacard No 8801234567"},
            {"4", "TELEPHONE", "City Landline", "22334455", "Bill Payment of City Landline Telephone No 22334455"},
            {"5", "ELECTRICITY", "Urban Electric", "EB-7781", "Bill Payment of Urban Electric Bill No EB-7781"},
            {"6", "GAS", "Metro Piped Gas", "GAS-5521", "Bill Payment of Metro Piped Gas Bill No GAS-5521"}};

    @Test
    public void payEachKind() {
        RechargeActivity recharge = openRecharge(signInPayer(), R.id.imageViewPostpaid);
        // The postpaid tile opens on tab 1, not on the prepaid tab 0.
        assertEquals(1, ((ViewPager) recharge.findViewById(R.id.viewpager)).getCurrentItem());
        for (String[] kind : KINDS) {
            View form = tab(recharge, Integer.parseInt(kind[0]));
            pick(form, R.id.txtOperator, kind[2]);
            pick(form, R.id.txtCircle, "Karnataka");
            // Only the electricity form has a city field, and RH_CITY is expected to stay empty
            // for the other kinds.
            if (kind[1].equals("ELECTRICITY")) {
                type(form, R.id.etCity, "Bengaluru");
            }
            submit(form, kind[3], "20");

            FinalRechargeActivity pay = next(recharge, FinalRechargeActivity.class);
            assertEquals(kind[4], text(pay, R.id.txtHeader));
            // The total is read off the pay button, so it includes whatever charges the detail
            // screen adds; "Proceed to Pay 20.4" would give 20.4.
            float total = Float.parseFloat(text(pay, R.id.btnPay).replace("Proceed to Pay ", ""));
            float before = balance();
            pay.findViewById(R.id.btnPay).performClick();
            // A one-slot array lets the lambda keep the intent it polled, since a lambda may only
            // capture effectively final locals.
            Intent[] started = new Intent[1];
            waitFor(() -> (started[0] = shadowOf(pay).getNextStartedActivity()) != null);
            assertEquals(TransactionHistoryActivity.class.getName(), started[0].getComponent().getClassName());
            // After paying, the Utils RH_ fields are expected to hold the type, number, operator,
            // circle and city of this payment.
            assertEquals(kind[1], Utils.RH_RECHARGE_TYPE);
            assertEquals(kind[3], Utils.RH_MOBILE);
            assertEquals(kind[2], Utils.RH_PROVIDER_NAME);
            assertEquals("Karnataka", Utils.RH_CIRCLE_NAME);
            assertEquals(kind[1].equals("ELECTRICITY") ? "Bengaluru" : "", Utils.RH_CITY);
            // A 0.01 delta absorbs float rounding in the balance arithmetic.
            assertEquals(before - total, balance(), 0.01);
        }
    }

    @Test
    public void leaveWhileTheChargesRequestRuns() {
        MainActivity main = signInPayer();
        for (String[] kind : KINDS) {
            main.findViewById(R.id.imageViewPostpaid).performClick();
            // Built through a controller from the intent the tile started, so the test can drive
            // the screen's lifecycle itself.
            ActivityController<RechargeActivity> screen = Robolectric.buildActivity(RechargeActivity.class,
                    shadowOf(main).getNextStartedActivity()).setup();
            // The operator and circle lists are static and filled by requests, so picking waits
            // until both have entries.
            waitFor(() -> PostpaidFragment.operatorPostpaid.size() > 0 && RechargeActivity.circleItem.content.size() > 0);
            View form = tab(screen.get(), Integer.parseInt(kind[0]));
            pick(form, R.id.txtOperator, kind[2]);
            pick(form, R.id.txtCircle, "Karnataka");
            if (kind[1].equals("ELECTRICITY")) {
                type(form, R.id.etCity, "Bengaluru");
            }
            submit(form, kind[3], "20");
            // The latest dialog right after submitting is the progress of the charges request.
            Dialog progress = ShadowDialog.getLatestDialog();
            // The screen is torn down while that request is still running.
            screen.pause().stop().destroy();
            waitFor(() -> !progress.isShowing());
            // Once the request has ended, the destroyed screen must have started nothing.
            assertNull(shadowOf(screen.get()).getNextStartedActivity());
        }
    }

    @Test
    public void eachKindChecksItsFields() {
        RechargeActivity recharge = openRecharge(signInPayer(), R.id.imageViewPostpaid);
        // Messages for an empty number, indexed by tab minus one.
        String[] emptyNumber = {"Please Enter the Mobile Number", "Please Enter the DTH Number", "Please Enter the Datacard Number",
                "Please Enter the Telephone Number", "Please Enter the Bill Number", "Please Enter the Gas Bill Number"};
        for (String[] kind : KINDS) {
            int index = Integer.parseInt(kind[0]);
            View form = tab(recharge, index);
            form.findViewById(R.id.btnRecharge).performClick();
            assertEquals("Please Select the Operator", toast());
            pick(form, R.id.txtOperator, kind[2]);
            form.findViewById(R.id.btnRecharge).performClick();
            assertEquals("Please Select the Circle", toast());
            pick(form, R.id.txtCircle, "Tamil Nadu");
            // For electricity the city is checked before the number, so a full submit still
            // reports the missing city.
            if (kind[1].equals("ELECTRICITY")) {
                submit(form, kind[3], "20");
                assertEquals("Please Enter the City Name", toast());
                type(form, R.id.etCity, "Chennai");
            }
            submit(form, "", "20");
            assertEquals(emptyNumber[index - 1], toast());
            // Only the postpaid form checks the mobile's length; five digits fail it.
            if (kind[1].equals("POSTPAID")) {
                submit(form, "98123", "20");
                assertEquals("Please Enter the Valid Mobile Number", toast());
            }
            submit(form, kind[3], "");
            assertEquals("Please Enter the Amount", toast());
            // only whole rupees for these six kinds
            submit(form, kind[3], "20.5");
            assertEquals("Please Enter the Valid Amount.", toast());
        }
    }
}
