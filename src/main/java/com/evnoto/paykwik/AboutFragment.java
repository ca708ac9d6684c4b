/*
 * Builds the About screen: it inflates the layout, fills the labels with the app name, version, a
 * fixed description and a tagline in the shared font, and wires two ways out. The floating button
 * swaps in the chat screen. The hardware back key swaps in the home screen. Both exits replace
 * whatever is in container_body and set the toolbar title through MainActivity's static setter.
 * The screen reads the font and screen height that MainActivity.Init stores in Utils, so Init has
 * to have run before this view is built.
 */
package com.evnoto.paykwik;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evnoto.paykwik.chat.ChatFragment;
import com.evnoto.paykwik.home.HomeFragment;

/**
 * Shown by MainActivity.displayView for drawer position 12.
 */
public class AboutFragment extends Fragment {

    /**
     * Empty public constructor, which the framework needs to recreate the fragment.
     */
    public AboutFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.fragment_about, container, false);

        ImageView imageView = (ImageView) rootView.findViewById(R.id.imageView);
        if (Utils.isAdsClickable) {
            imageView.setVisibility(View.INVISIBLE);
        } else {
            imageView.setVisibility(View.VISIBLE);
        }
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        imageView.setVisibility(View.GONE);

        LinearLayout adView = (LinearLayout) rootView.findViewById(R.id.adView);
        Utils.ShowAds(adView, getActivity(), 0);

        FloatingActionButton fab = (FloatingActionButton) rootView.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Replaces rather than adds, so the About screen is discarded and not kept on the
                // back stack. The title is set directly because displayView is not used here,
                // which leaves selectedItem and the drawer highlight unchanged.
                Fragment fragment = new ChatFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.container_body, fragment);
                fragmentTransaction.commit();
                MainActivity.setActionbarTitle(getString(R.string.nav_item_chat));
            }
        });

        TextView txtName = (TextView) rootView.findViewById(R.id.txtName);
        // Utils.font is loaded by MainActivity.Init; every label on this screen shares it.
        txtName.setTypeface(Utils.font, Typeface.BOLD);
        txtName.setText(getString(R.string.app_name));
        // Single line, selected state and marquee ellipsis are all needed for a long name to
        // scroll sideways, since a marquee only runs while its view is selected.
        txtName.setSingleLine(true);
        txtName.setSelected(true);
        txtName.setEllipsize(TextUtils.TruncateAt.MARQUEE);

        TextView txtWebsite = (TextView) rootView.findViewById(R.id.txtWebsite);
        txtWebsite.setTypeface(Utils.font, Typeface.NORMAL);
        txtWebsite.setText("www.developer.example");
        txtWebsite.setVisibility(View.GONE);

        TextView txtVersion = (TextView) rootView.findViewById(R.id.txtVersion);
        txtVersion.setTypeface(Utils.font, Typeface.NORMAL);
        // The version label is hidden, so the version reaches the user through the name label
        // instead.
        txtVersion.setVisibility(View.GONE);
        txtVersion.setSingleLine(true);
        txtVersion.setSelected(true);
        txtVersion.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        try {
            PackageManager manager = getActivity().getPackageManager();
            // Flags 0 requests only basic package info, which is enough for versionName. For
            // example, versionName 2.3 gives the label V_2.3 and a name that ends in _(V_2.3).
            PackageInfo info = manager.getPackageInfo(
                    getActivity().getPackageName(), 0);
            txtVersion.setText("V_" + info.versionName);
            txtName.setText("QuickPay_(V_" + info.versionName + ")");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            txtVersion.setText("V_" + "1.0");
            txtName.setText("QuickPay_(V_1.0)");
        }

        TextView txtDescription = (TextView) rootView.findViewById(R.id.txtDescription);
        txtDescription.setTypeface(Utils.font, Typeface.NORMAL);
        String description = "Quickpay.example is India's No. 1 recharge site that delivers next generation instant online pre-paid recharge solutions to end users. " +
                "Conceived to deliver a simplified recharge experience online, QuickPay has been the front runner in this domain. " +
                "It has secured direct relationships with service providers and has singularly focused on investing in developing a strong technical" +
                " backbone to make the recharge experience reliable, secure, intuitive and seamless for the end user." +
                "\n\nThe recharge solutions have been developed and scrubbed to ensure 24x7 availability at no extra cost to the end user so that the user can transact securely" +
                " from any location at his convenience. We would like to take the opportunity to thank our patrons for helping us help them and essentially for shaping our growth.";

        txtDescription.setText(description);

        TextView txtTag = (TextView) rootView.findViewById(R.id.txtTag);
        txtTag.setTypeface(Utils.font, Typeface.NORMAL);
        txtTag.setText("Mobile Recharge Application");

        ImageView imageViewIcon = (ImageView) rootView.findViewById(R.id.imageViewIcon);
        // Square icon sized from the screen height using integer division. For example, a
        // 1920-pixel-high screen gives 1920 / 7 = 274 pixels per side.
        imageViewIcon.getLayoutParams().height = Utils.screenHeight / 7;
        imageViewIcon.getLayoutParams().width = Utils.screenHeight / 7;

        // The root view has to be focusable and hold focus, or its key listener receives no key
        // events.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acts on key up only, so one press triggers one swap instead of one for down and
                // another for up.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        onBackPressed();
                    }
                }
                // Returning false leaves the event unconsumed, so the activity's own back handling
                // also runs. By then this handler has already set selectedItem to -1, so that
                // press does not count toward exiting.
                return false;
            }
        });

        return rootView;
    }

    /**
     * Places home the same way displayView(0) does, but sets selectedItem to -1 instead of 0 and
     * leaves the drawer's highlighted row unchanged.
     */
    private void onBackPressed() {

        Fragment fragment = new HomeFragment();
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.container_body, fragment);
        fragmentTransaction.commit();
        MainActivity.setActionbarTitle(getString(R.string.nav_item_home));
        MainActivity.selectedItem = -1;
    }
}
