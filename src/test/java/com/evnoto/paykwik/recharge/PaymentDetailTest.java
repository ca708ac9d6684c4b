/*
 * Covers the payment detail screen reached through paymentDetail: promo codes, and a payment
 * larger than the balance. apply types a code and taps Apply; the code's effect shows in the
 * message text and colour, in the total, and in the balance after paying.
 */
package com.evnoto.paykwik.recharge;

import android.content.Intent;
import android.widget.TextView;

import com.evnoto.paykwik.MainActivity;
import com.evnoto.paykwik.R;
import com.evnoto.paykwik.transaction.AddMoney;
import com.evnoto.paykwik.transaction.TransactionHistoryActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The payment detail: the promo code, and paying more than the balance. */
public class PaymentDetailTest extends RechargeTest {

    @Test
    public void promoCode() {
        FinalRechargeActivity pay = paymentDetail(signInPayer(), "Skyline Mobile", "9812345678", "200");
        // With no code, the total equals the entered 200.
        assertEquals("Total Amount is 200.0", text(pay, R.id.txtTotalAmount));
        TextView message = (TextView) pay.findViewById(R.id.txtMessage);

        // An empty code is refused before any request.
        pay.findViewById(R.id.btnApply).performClick();
        assertEquals("Please Enter the Promo Code", toast());

        apply(pay, "NOPE1");
        waitFor(() -> message.getText().toString().equals("Invalid promo code."));
        assertEquals(color(R.color.colorRed), message.getCurrentTextColor());

        // A cashback code leaves the total at 200.
        apply(pay, "CASH25");
        waitFor(() -> message.getText().toString().contains("Cashback"));
        assertTrue(message.getText().toString(), message.getText().toString().contains("Rs. 25.0 Cashback On this transaction"));
        assertEquals(color(R.color.colorGreen), message.getCurrentTextColor());
        assertEquals("Total Amount is 200.0", text(pay, R.id.txtTotalAmount));

        // A 10% discount on 200 takes off 20, so the total and the pay button show 180.0, and 180
        // leaves the balance.
        apply(pay, "SAVE10");
        waitFor(() -> message.getText().toString().contains("Discount"));
        assertTrue(message.getText().toString(), message.getText().toString().contains("10% Discount On This Transaction"));
        assertEquals("Total Amount is 180.0", text(pay, R.id.txtTotalAmount));
        assertEquals("Proceed to Pay 180.0", text(pay, R.id.btnPay));

        float before = balance();
        pay.findViewById(R.id.btnPay).performClick();
        next(pay, TransactionHistoryActivity.class);
        assertEquals(before - 180, balance(), 0.01);
    }

    @Test
    public void rejectedCodeDropsTheEarlierCode() {
        FinalRechargeActivity pay = paymentDetail(signInPayer(), "Skyline Mobile", "9812345678", "200");
        TextView message = (TextView) pay.findViewById(R.id.txtMessage);
        apply(pay, "CASH25");
        waitFor(() -> message.getText().toString().contains("Cashback"));
        // A refused code after an accepted one leaves no cashback, so the full 200 is charged.
        apply(pay, "NOPE1");
        waitFor(() -> message.getText().toString().equals("Invalid promo code."));

        float before = balance();
        pay.findViewById(R.id.btnPay).performClick();
        next(pay, TransactionHistoryActivity.class);
        assertEquals(before - 200, balance(), 0.01);
    }

    @Test
    public void notEnoughBalance() {
        MainActivity main = signIn("9123456780", "secret2", "356938035643810");
        // Always 50 above the balance's whole part: a balance of 120.75 gives "170" and a
        // shortfall of 49.25.
        String amount = String.valueOf((int) balance() + 50);
        FinalRechargeActivity pay = paymentDetail(main, "Skyline Mobile", "9812345678", amount);
        float before = balance();
        float shortfall = Float.parseFloat(amount) - before;
        pay.findViewById(R.id.btnPay).performClick();
        assertEquals("Don't have enough credit", toast());
        // Peeked, not taken, so the same started intent stays available for next.
        Intent addMoney = shadowOf(pay).peekNextStartedActivity();
        assertEquals(shortfall, addMoney.getFloatExtra("amount", 0), 0.001);
        AddMoney screen = next(pay, AddMoney.class);
        // The amount field shows the shortfall as a float's string, as in "49.25".
        assertEquals(shortfall + "", text(screen, R.id.etAmount));
    }

    private void apply(FinalRechargeActivity pay, String code) {
        // Typed through the decor view because type looks the field up under a View.
        type(pay.getWindow().getDecorView(), R.id.etPromoCode, code);
        pay.findViewById(R.id.btnApply).performClick();
    }

    private int color(int id) {
        return app.getResources().getColor(id);
    }
}
