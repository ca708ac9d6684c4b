package com.evnoto.paykwik.transaction;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.evnoto.paykwik.AppTest;
import com.evnoto.paykwik.MainActivity;
import com.evnoto.paykwik.R;
import com.evnoto.paykwik.Utils;
import com.evnoto.paykwik.login.RegistrationActivity;
import com.evnoto.paykwik.recharge.FinalRechargeActivity;
import com.evnoto.paykwik.recharge.RechargeActivity;
import com.payUMoney.sdk.PaymentActivity;

import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Steps the history and add-money tests share: sign-up, a recharge, a PayU payment, the tabs' lists. */
abstract class PaymentTest extends AppTest {

    static final String MOBILE = "9876543210", PASSWORD = "secret1", DEVICE = "356938035643809";

    /** Signs up a new number through the registration screen (the OTP typed as the SMS reader would). */
    protected MainActivity signUp(String mobile) {
        Utils.imeiNo = "35693803564" + mobile.substring(6);
        RegistrationActivity registration = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        ((EditText) registration.findViewById(R.id.etMobileNumber)).setText(mobile);
        ((EditText) registration.findViewById(R.id.etPassword)).setText("fresh1");
        ((EditText) registration.findViewById(R.id.etConfirmPassword)).setText("fresh1");
        ((CheckBox) registration.findViewById(R.id.chkTermsAndCondition)).setChecked(true);
        RegistrationActivity.etOTP = null;
        registration.findViewById(R.id.txtRegistration).performClick();
        waitFor(() -> RegistrationActivity.etOTP != null);
        RegistrationActivity.etOTP.setText(sentOtp(mobile));
        return next(registration, MainActivity.class);
    }

    /** Opens a drawer item of the main screen, as a tap on it does. */
    protected <T extends Activity> T drawer(MainActivity main, int position, Class<T> expected) {
        main.onDrawerItemSelected(null, position);
        return next(main, expected);
    }

    /**
     * Recharges a Skyline Mobile number for Rs 10 on the confirm screen, with the extras the prepaid
     * tab hands it, and opens the recharge history it goes on to.
     */
    protected TransactionHistoryActivity recharge(MainActivity main, String number) {
        drawer(main, 1, RechargeActivity.class);
        Intent intent = new Intent(main, FinalRechargeActivity.class).putExtra("mobileNo", number).putExtra("amount", "10")
                .putExtra("type", "MOBILE").putExtra("provider_id", "1").putExtra("provider", "Skyline Mobile")
                .putExtra("circle_id", "MU").putExtra("circle", "Mumbai").putExtra("charge", "0").putExtra("charge_type", "flat")
                .putExtra("logo", System.getProperty("paykwik.server") + "/api/files/operator_1.png");
        FinalRechargeActivity confirm = Robolectric.buildActivity(FinalRechargeActivity.class, intent).setup().get();
        confirm.findViewById(R.id.btnPay).performClick();
        return next(confirm, TransactionHistoryActivity.class);
    }

    /** Types the amount on Add Money and taps Add Now: the PayU screen it starts (request 1001). */
    protected Intent startPayU(AddMoney addMoney, String amount) {
        ((EditText) addMoney.findViewById(R.id.etAmount)).setText(amount);
        addMoney.findViewById(R.id.btnAddNow).performClick();
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(addMoney).getNextStartedActivity()) != null);
        assertEquals(PaymentActivity.class.getName(), started[0].getComponent().getClassName());
        assertEquals(1001, shadowOf(addMoney).getNextStartedActivityForResult().requestCode);
        return started[0];
    }

    /** Adds money by PayU, the payment reported paid (the stand-in takes none): as a test alone may. */
    protected TransactionHistoryActivity addMoneyPaid(MainActivity main, String amount) {
        AddMoney addMoney = drawer(main, 3, AddMoney.class);
        Intent payU = startPayU(addMoney, amount);
        shadowOf(addMoney).receiveResult(payU, Activity.RESULT_OK, new Intent().putExtra("paymentId", "PAYU" + amount));
        return next(addMoney, TransactionHistoryActivity.class);
    }

    /** The fragment's list once its answer has arrived (a list adapter or the no-data panel). */
    protected ListView list(Fragment fragment) {
        ListView list = fragment.getView().findViewById(R.id.listView);
        View noData = fragment.getView().findViewById(R.id.linearLayoutNoDataFound);
        waitFor(() -> list.getAdapter() != null || noData.getVisibility() == View.VISIBLE);
        return list;
    }

    /** The row the list shows at this position. */
    protected View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }
}
