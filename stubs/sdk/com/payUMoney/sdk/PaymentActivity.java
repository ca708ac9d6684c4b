// Stand-in for the PayUMoney SDK, written for running PayKwik here; it is not the real SDK. It takes no payment.
package com.payUMoney.sdk;

import android.app.Activity;
import android.os.Bundle;

/**
 * The payment screen: it shows nothing and returns at once, unpaid (RESULT_CANCELED, no data). Nothing here makes it
 * answer paid; a test that needs a paid answer hands the caller a result itself.
 */
public class PaymentActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
