package com.evnoto.paykwik.offer;

import android.os.Bundle;

import com.evnoto.paykwik.BaseTabActivity;

/**
 * Cashback and credit offers. Callers pass no extras, so it opens on the cashback tab.
 */
public class OfferActivity extends BaseTabActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TabAdapter adapter = new TabAdapter(getSupportFragmentManager());
        adapter.addFragment(new CashbackOfferFragment(), "Cashback Offer");
        adapter.addFragment(new CreditOfferFragment(), "Credit Offer");
        setUpTabs("Offers", adapter);
    }
}
