package com.evnoto.paykwik;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Common set-up of the screens built on activity_tabview, as in RechargeActivity: the toolbar
 * with title and balance (a tap anywhere on it closes the screen), a ViewPager with its TabLayout,
 * and the int extra "index" choosing the first tab (0 when absent).
 */
public abstract class BaseTabActivity extends AppCompatActivity {

    /**
     * Shows the rupee sign and the cached Utils.balance. Subclasses pass their own static
     * txtBalance, which is null until their onCreate has run.
     */
    protected static void showBalance(TextView txtBalance, Context context) {
        txtBalance.setTypeface(Utils.font, Typeface.NORMAL);
        txtBalance.setText(context.getString(R.string.rupee_symbol) + " " + Utils.balance);
    }

    /**
     * Inflates activity_tabview and fills it. Returns the toolbar's balance view so the subclass
     * can keep it in its static txtBalance.
     */
    protected TextView setUpTabs(String title, TabAdapter adapter) {
        setContentView(R.layout.activity_tabview);
        TextView txtBalance = (TextView) findViewById(R.id.txtBalance);
        showBalance(txtBalance, this);
        TextView txtName = (TextView) findViewById(R.id.txtName);
        txtName.setTypeface(Utils.font, Typeface.NORMAL);
        txtName.setText(title);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        View.OnClickListener close = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        };
        toolbar.setOnClickListener(close);
        toolbar.setNavigationOnClickListener(close);
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The adapter must be attached before setCurrentItem, or the index has no page to select.
        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(adapter);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.containsKey("index")) {
            viewPager.setCurrentItem(bundle.getInt("index"));
        }

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        changeTabsFont(tabLayout);
        return txtBalance;
    }

    /**
     * Every TextView inside a tab gets the app font in bold. Needs the tab views that
     * setupWithViewPager creates.
     */
    private void changeTabsFont(TabLayout tabLayout) {
        ViewGroup vg = (ViewGroup) tabLayout.getChildAt(0);
        for (int j = 0; j < vg.getChildCount(); j++) {
            ViewGroup vgTab = (ViewGroup) vg.getChildAt(j);
            for (int i = 0; i < vgTab.getChildCount(); i++) {
                View tabViewChild = vgTab.getChildAt(i);
                if (tabViewChild instanceof TextView) {
                    ((TextView) tabViewChild).setTypeface(Utils.font, Typeface.BOLD);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * The order of addFragment calls fixes the tab indices used by the "index" extra.
     */
    protected static class TabAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public TabAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }
}
