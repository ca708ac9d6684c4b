/*
 * Checks the home dashboard after sign-in against the backend replacement's own answers. A DTH
 * recharge is first made through ServerApi, so the last-recharge panel has a known newest entry,
 * and each shown text is compared with that reply or with the initial call's reply. The click
 * helper fires a view and reads the next started activity, which checks each tile's target class
 * and its "index" extra in turn. Last, the floating button and the chat image swap the container
 * to ChatFragment, and back returns it to home.
 */
package com.evnoto.paykwik;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.widget.TextView;

import com.evnoto.paykwik.bank_transfer.TransferMoneyActivity;
import com.evnoto.paykwik.chat.ChatFragment;
import com.evnoto.paykwik.home.HomeFragment;
import com.evnoto.paykwik.recharge.RechargeActivity;
import com.evnoto.paykwik.transaction.AddMoney;
import com.evnoto.paykwik.transaction.TransactionHistoryActivity;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home dashboard: its tiles, the last-recharge panel with Repeat, and the main message. */
public class HomeFragmentTest extends AppTest {

    /**
     * Advances 20 ms first, so that a fragment swap a click has posted has run before the
     * container is queried.
     */
    private Fragment shown(MainActivity main) {
        advance(20);
        return main.getSupportFragmentManager().findFragmentById(R.id.container_body);
    }

    private String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** Clicks the view and answers the screen it started, checking the class and the "index" extra (-1: none). */
    private Intent click(MainActivity main, int id, Class<?> screen, int index) {
        main.findViewById(id).performClick();
        // getNextStartedActivity takes the intent off the queue, so each click is checked only
        // against the screen it started itself.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        // -1 doubles as the default here, so a screen started with no "index" extra matches an
        // expected index of -1.
        assertEquals(index, started.getIntExtra("index", -1));
        return started;
    }

    @Test
    public void homeShowsTheLastRechargeAndItsTilesOpenTheirScreens() throws Exception {
        // This recharge becomes the newest history entry that the panel reads, and its reply's
        // history object supplies the provider name, order id and date that the panel must echo.
        JSONObject recharge = ServerApi.post("recharge", "user_id", "1", "type", "DTH", "provider_id", "5",
                "amount", "10", "mobile_no", "1234567890", "circle_id", "KA", "city", "");
        JSONObject last = recharge.getJSONObject("history");
        MainActivity main = signIn("9876543210", "secret1", "356938035643809");
        assertTrue(shown(main) instanceof HomeFragment);

        assertEquals(ServerApi.post("initial", "user_id", "1", "version_code", "1").getString("main_message"),
                text(main, R.id.txtMainMessage));
        assertEquals("Bill Payment of " + last.getString("provider_name") + " DTH No 1234567890", text(main, R.id.txtHeader));
        assertEquals("Success", text(main, R.id.txtStatus));
        assertEquals("Order No " + last.getString("transaction_id"), text(main, R.id.txtTransactionId));
        // The amount 10 shows after the rupee symbol and a space, with no decimals.
        assertEquals(main.getString(R.string.rupee_symbol) + " 10", text(main, R.id.txtAmount));
        assertEquals(last.getString("recharge_date"), text(main, R.id.txtDate));

        // Repeat opens the recharge screen on index 2, which is the same index the DTH tile gets
        // in the loop below, and it carries every field of the last recharge.
        Intent repeat = click(main, R.id.txtRepeat, RechargeActivity.class, 2);
        assertTrue(repeat.getBooleanExtra("isRepeat", false));
        assertEquals("1234567890", repeat.getStringExtra("mobile"));
        assertEquals("10", repeat.getStringExtra("amount"));
        assertEquals(last.getString("provider_name"), repeat.getStringExtra("provider_name"));
        assertEquals("5", repeat.getStringExtra("provider_id"));
        assertEquals("KA", repeat.getStringExtra("circle_id"));
        assertEquals("Karnataka", repeat.getStringExtra("circle_name"));
        assertEquals("", repeat.getStringExtra("city"));

        // The array order is the index each tile must pass: prepaid 0, postpaid 1, DTH 2 and so
        // on, up to gas at 6.
        int[] utilities = {R.id.imageViewPrepaid, R.id.imageViewPostpaid, R.id.imageViewDTH, R.id.imageViewDatacard,
                R.id.imageViewPhone, R.id.imageViewElectricity, R.id.imageViewGAS};
        for (int i = 0; i < utilities.length; i++) {
            click(main, utilities[i], RechargeActivity.class, i);
        }
        // Add money and both recharge entries start with no index, while each history and transfer
        // entry passes 0.
        click(main, R.id.txtAddMoney, AddMoney.class, -1);
        click(main, R.id.txtRecharge, RechargeActivity.class, -1);
        click(main, R.id.imageViewRecharge, RechargeActivity.class, -1);
        for (int id : new int[]{R.id.txtTransactionHistory, R.id.imageViewRechargeHistory, R.id.linearLayoutHistory}) {
            click(main, id, TransactionHistoryActivity.class, 0);
        }
        for (int id : new int[]{R.id.txtTransferMoney, R.id.imageViewTransferMoney, R.id.linearLayoutTransfer}) {
            click(main, id, TransferMoneyActivity.class, 0);
        }

        main.findViewById(R.id.fab).performClick();
        Fragment chat = shown(main);
        assertTrue(chat instanceof ChatFragment);
        assertEquals("Chat", MainActivity.txtTitle.getText().toString());
        // Back is sent as a key event to the chat view rather than through onBackPressed, so the
        // fragment's own key handling has to bring home back and reset the title.
        chat.getView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(shown(main) instanceof HomeFragment);
        assertEquals("Home", MainActivity.txtTitle.getText().toString());
        main.findViewById(R.id.imageViewChat).performClick();
        assertTrue(shown(main) instanceof ChatFragment);
        assertEquals("Chat", MainActivity.txtTitle.getText().toString());
    }
}
