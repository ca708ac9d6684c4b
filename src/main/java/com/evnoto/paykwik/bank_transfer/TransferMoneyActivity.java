package com.evnoto.paykwik.bank_transfer;

import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.evnoto.paykwik.BaseTabActivity;

/**
 * Bank transfer, transfer history and cash request. The success paths reopen it on "index" 1, the
 * history.
 */
public class TransferMoneyActivity extends BaseTabActivity {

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
        adapter.addFragment(new BankTransferFragment(), "Bank Transfer");
        adapter.addFragment(new TransferMoneyHistoryFragment(), "History");
        adapter.addFragment(new CashRequestFragment(), "Cash Request");
        txtBalance = setUpTabs("Transfer Money", adapter);
    }
}
