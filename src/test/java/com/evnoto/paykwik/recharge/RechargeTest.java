package com.evnoto.paykwik.recharge;

import android.app.Dialog;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.evnoto.paykwik.AppTest;
import com.evnoto.paykwik.MainActivity;
import com.evnoto.paykwik.R;
import com.evnoto.paykwik.Utils;

import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/** What the recharge tests share: the tabs of RechargeActivity, the pickers, the form. */
abstract class RechargeTest extends AppTest {

    static final String PAYER = "9876543210", PAYER_PASSWORD = "secret1", PAYER_DEVICE = "356938035643809";

    MainActivity signInPayer() {
        return signIn(PAYER, PAYER_PASSWORD, PAYER_DEVICE);
    }

    /** Taps a tile of the home screen and waits for the operator and circle lists. */
    RechargeActivity openRecharge(MainActivity main, int tile) {
        main.findViewById(tile).performClick();
        RechargeActivity recharge = next(main, RechargeActivity.class);
        waitFor(() -> PrepaidFragment.operatorPrepaid.size() > 0 && RechargeActivity.circleItem.content.size() > 0);
        return recharge;
    }

    /** Recharges a mobile (tab 0, circle Mumbai) up to the payment detail. */
    FinalRechargeActivity paymentDetail(MainActivity main, String operator, String number, String amount) {
        RechargeActivity recharge = openRecharge(main, R.id.imageViewPrepaid);
        View form = tab(recharge, 0);
        pick(form, R.id.txtOperator, operator);
        pick(form, R.id.txtCircle, "Mumbai");
        submit(form, number, amount);
        return next(recharge, FinalRechargeActivity.class);
    }

    /** Selects the tab and answers the view of its fragment. */
    View tab(RechargeActivity recharge, int index) {
        ((TabLayout) recharge.findViewById(R.id.tabs)).getTabAt(index).select();
        String tag = "android:switcher:" + R.id.viewpager + ":" + index;
        waitFor(() -> recharge.getSupportFragmentManager().findFragmentByTag(tag) != null
                && recharge.getSupportFragmentManager().findFragmentByTag(tag).getView() != null);
        Fragment fragment = recharge.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment.getView();
    }

    /** Taps the label (txtOperator or txtCircle), then the item of that name in the dialog's grid. */
    void pick(View form, int label, String name) {
        form.findViewById(label).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        GridView grid = (GridView) dialog.findViewById(R.id.gridView);
        ListAdapter adapter = grid.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            String itemName = item instanceof Operator ? ((Operator) item).provider_name : ((CircleItem.Content) item).name;
            if (itemName.equals(name)) {
                final int position = i;
                waitFor(() -> grid.getChildCount() > position);
                grid.getChildAt(position).performClick();
                assertEquals(name, text(form, label));
                return;
            }
        }
        fail(name + " is not in the list");
    }

    /** Fills the number and amount and taps Recharge. */
    void submit(View form, String number, String amount) {
        type(form, R.id.etMobile, number);
        type(form, R.id.etAmount, amount);
        form.findViewById(R.id.btnRecharge).performClick();
    }

    /** Waits until the latest dialog with a title and message reads "Title: Message". */
    void waitForDialog(String expected) {
        waitFor(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.findViewById(R.id.txtTitle) != null && expected.equals(dialogText());
        });
    }

    static float balance() {
        return Float.valueOf(Utils.balance.replace(",", ""));
    }
}
