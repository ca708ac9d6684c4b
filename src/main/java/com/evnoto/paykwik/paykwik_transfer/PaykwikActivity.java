package com.evnoto.paykwik.paykwik_transfer;

import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.evnoto.paykwik.BaseTabActivity;

/**
 * Transfer to another PayKwik user and its history ("index" 1).
 */
public class PaykwikActivity extends BaseTabActivity {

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
        adapter.addFragment(new PaykwikTransferFragment(), "Transfer");
        adapter.addFragment(new PaykwikHistoryFragment(), "History");
        txtBalance = setUpTabs("PayKwik Transfer", adapter);
    }
}
