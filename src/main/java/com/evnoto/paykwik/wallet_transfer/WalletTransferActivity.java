package com.evnoto.paykwik.wallet_transfer;

import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.evnoto.paykwik.BaseTabActivity;

/**
 * Transfer to another wallet and its history ("index" 1).
 */
public class WalletTransferActivity extends BaseTabActivity {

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
        adapter.addFragment(new WalletTransferFragment(), "Transfer");
        adapter.addFragment(new WalletTransferHistoryFragment(), "History");
        txtBalance = setUpTabs("Wallet Transfer", adapter);
    }
}
