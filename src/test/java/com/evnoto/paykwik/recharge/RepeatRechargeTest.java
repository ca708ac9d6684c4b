package com.evnoto.paykwik.recharge;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.evnoto.paykwik.MainActivity;
import com.evnoto.paykwik.R;
import com.evnoto.paykwik.ServerApi;
import com.evnoto.paykwik.transaction.TransactionHistoryActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Repeats a recharge from the home panel and from the recharge history. */
public class RepeatRechargeTest extends RechargeTest {

    @Test
    public void repeatFromHomeAndHistory() throws Exception {
        // two earlier payments of the payer, made elsewhere: an electricity bill, then a DTH recharge
        ServerApi.post("recharge", "user_id", "1", "type", "ELECTRICITY", "provider_id", "12", "circle_id", "KA", "city", "Mysuru",
                "mobile_no", "EB-1200", "amount", "30");
        ServerApi.post("recharge", "user_id", "1", "type", "DTH", "provider_id", "5", "circle_id", "TN", "city", "",
                "mobile_no", "301234567", "amount", "15");
        MainActivity main = signInPayer();

        // the home panel shows the last one, the DTH recharge
        main.findViewById(R.id.txtRepeat).performClick();
        RechargeActivity recharge = next(main, RechargeActivity.class);
        View form = filledTab(recharge, 2, "301234567", "15", "Sitara DTH", "Tamil Nadu");
        form.findViewById(R.id.btnRecharge).performClick();
        assertEquals("Bill Payment of Sitara DTH DTH No 301234567", text(next(recharge, FinalRechargeActivity.class), R.id.txtHeader));

        // the history lists the electricity bill second
        main.findViewById(R.id.imageViewRechargeHistory).performClick();
        TransactionHistoryActivity history = next(main, TransactionHistoryActivity.class);
        View list = history.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":0").getView();
        ListView listView = (ListView) list.findViewById(R.id.listView);
        waitFor(() -> listView.getAdapter() != null && listView.getAdapter().getCount() > 1);
        listView.getAdapter().getView(1, null, listView).findViewById(R.id.txtRepeat).performClick();
        recharge = next(history, RechargeActivity.class);
        form = filledTab(recharge, 5, "EB-1200", "30", "Urban Electric", "Karnataka");
        assertEquals("Mysuru", text(form, R.id.etCity));
        form.findViewById(R.id.btnRecharge).performClick();
        assertEquals("Bill Payment of Urban Electric Bill No EB-1200", text(next(recharge, FinalRechargeActivity.class), R.id.txtHeader));
    }

    /** Checks that RechargeActivity opened on the tab with the form filled, and answers the form. */
    private View filledTab(RechargeActivity recharge, int index, String number, String amount, String operator, String circle) {
        assertEquals(index, ((ViewPager) recharge.findViewById(R.id.viewpager)).getCurrentItem());
        View form = tab(recharge, index);
        assertEquals(number, text(form, R.id.etMobile));
        assertEquals(amount, text(form, R.id.etAmount));
        assertEquals(operator, text(form, R.id.txtOperator));
        assertEquals(circle, text(form, R.id.txtCircle));
        return form;
    }
}
