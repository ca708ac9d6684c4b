package com.evnoto.paykwik.transaction;

import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.evnoto.paykwik.BaseTabActivity;

/**
 * Recharge and credit history. Callers pass "index" 1 to open the credit tab.
 */
public class TransactionHistoryActivity extends BaseTabActivity {

    /**
     * Static so the fragments can refresh it; valid only after onCreate.
     */
    public static TextView txtBalance;

    public static void setActionbarBalance(Context context) {
        showBalance(txtBalance, context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TabAdapter adapter = new TabAdapter(getSupportFragmentManager());
        adapter.addFragment(new RechargeHistoryFragment(), "Recharge");
        adapter.addFragment(new CreditHistoryFragment(), "Credit");
        txtBalance = setUpTabs("Transaction History", adapter);
    }
}
