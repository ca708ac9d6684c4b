/*
 * Hosts the navigation drawer and the container_body area. It keeps static handles to the toolbar
 * title and balance views so fragments and other screens can update them without a reference to
 * this activity. onCreate runs Init first, which loads the user detail, the shared font, the
 * screen size and the device id into Utils before any view is styled. It then sets up the drawer
 * and opens home, or chat when started from a notification. Every drawer choice goes through
 * displayView, and balances are redrawn whenever a screen started for a result returns. The static
 * setters need onCreate to have bound their views first.
 */
package com.evnoto.paykwik;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evnoto.paykwik.bank_transfer.TransferMoneyActivity;
import com.evnoto.paykwik.chat.ChatFragment;
import com.evnoto.paykwik.home.HomeFragment;
import com.evnoto.paykwik.login.LoginActivity;
import com.evnoto.paykwik.notification.NotificationFragment;
import com.evnoto.paykwik.offer.OfferActivity;
import com.evnoto.paykwik.paykwik_transfer.PaykwikActivity;
import com.evnoto.paykwik.profile.ProfileActivity;
import com.evnoto.paykwik.recharge.RechargeActivity;
import com.evnoto.paykwik.terms.TermsAndConditionFragment;
import com.evnoto.paykwik.transaction.AddMoney;
import com.evnoto.paykwik.transaction.TransactionHistoryActivity;
import com.evnoto.paykwik.utils.TextDrawable;
import com.evnoto.paykwik.wallet_transfer.WalletTransferActivity;

public class MainActivity extends AppCompatActivity implements FragmentDrawer.FragmentDrawerListener {
    /**
     * These static view handles point to the views of the most recent onCreate.
     */
    public static TextView txtTitle = null;
    /**
     * When this is set, the next onStart clears it and opens chat.
     */
    public static boolean contactUS = false;
    /**
     * Drawer position of the fragment now shown, or -1. onBackPressed starts the exit prompt only
     * when this is 0.
     */
    public static int selectedItem = -1;
    public static ImageView imgOnlineBalance, imgOfflineBalance, imgMainBalance;
    public static TextView txtBalance;
    /**
     * True for two seconds after the first back press on home.
     */
    private boolean doubleBackToExitPressedOnce = false;

    /**
     * Needs txtTitle, which onCreate binds. Fragments such as AboutFragment call this directly.
     */
    public static void setActionbarTitle(String actionbarTitle) {
        txtTitle.setTypeface(Utils.font, Typeface.NORMAL);
        txtTitle.setText(actionbarTitle);
    }

    /**
     * Reads the main, online and offline balances from Utils at call time, draws each as a round
     * text badge in the same colour, and shows the main balance with a rupee prefix in the
     * toolbar.
     */
    public static void setActionbarBalance(Context context) {
        txtBalance.setTypeface(Utils.font, Typeface.NORMAL);
        txtBalance.setText(context.getString(R.string.rupee_symbol) + " " + Utils.balance);

        TextDrawable drawable1 = TextDrawable.builder().buildRound(Utils.balance, context.getResources().getColor(R.color.colorPrimary55));
        imgMainBalance.setImageDrawable(drawable1);

        TextDrawable drawable2 = TextDrawable.builder().buildRound(Utils.onlineBalance, context.getResources().getColor(R.color.colorPrimary55));
        imgOnlineBalance.setImageDrawable(drawable2);

        TextDrawable drawable3 = TextDrawable.builder().buildRound(Utils.offlineBalance, context.getResources().getColor(R.color.colorPrimary55));
        imgOfflineBalance.setImageDrawable(drawable3);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Has to run before the views below are styled, because they read Utils.font and
        // Utils.screenWidth, which Init fills.
        Init();

        TextView txtName = (TextView) findViewById(R.id.txtName);
        txtName.setTypeface(Utils.font, Typeface.BOLD);
        txtName.setText(Utils.userName + "\n" + Utils.mobileNo);

        TextView txtProfile = (TextView) findViewById(R.id.txtProfile);
        txtProfile.setTypeface(Utils.font, Typeface.BOLD);
        txtProfile.setText("Edit\nProfile");
        txtProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(MainActivity.this, ProfileActivity.class);
                startActivity(intent);
                // Closes the drawer so it is not still open when the user comes back from the
                // profile screen.
                FragmentDrawer.mDrawerLayout.closeDrawer(Gravity.LEFT);
            }
        });

        TextView textView1 = (TextView) findViewById(R.id.textView1);
        textView1.setTypeface(Utils.font, Typeface.BOLD);
        textView1.setText("My\nBalance");

        TextView textView2 = (TextView) findViewById(R.id.textView2);
        textView2.setTypeface(Utils.font, Typeface.BOLD);
        textView2.setText("Online\nBalance");

        TextView textView3 = (TextView) findViewById(R.id.textView3);
        textView3.setTypeface(Utils.font, Typeface.BOLD);
        textView3.setText("Offline\nBalance");

        imgOnlineBalance = (ImageView) findViewById(R.id.imgOnlineBalance);
        // Each badge is square and a seventh of the screen width. For example, 1080 pixels gives
        // 1080 / 7 = 154 per side.
        imgOnlineBalance.getLayoutParams().height = Utils.screenWidth / 7;
        imgOnlineBalance.getLayoutParams().width = Utils.screenWidth / 7;

        imgOfflineBalance = (ImageView) findViewById(R.id.imgOfflineBalance);
        imgOfflineBalance.getLayoutParams().height = Utils.screenWidth / 7;
        imgOfflineBalance.getLayoutParams().width = Utils.screenWidth / 7;

        imgMainBalance = (ImageView) findViewById(R.id.imgMainBalance);
        imgMainBalance.getLayoutParams().height = Utils.screenWidth / 7;
        imgMainBalance.getLayoutParams().width = Utils.screenWidth / 7;

        txtBalance = (TextView) findViewById(R.id.txtBalance);
        txtBalance.setTypeface(Utils.font, Typeface.BOLD);
        // Stays empty until setActionbarBalance fills it.
        txtBalance.setText("");

        txtBalance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        txtTitle = (TextView) findViewById(R.id.txtTitle);

        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        // The drawer fragment is looked up by its layout id. setUp ties it to the drawer layout
        // and toolbar, and setDrawerListener routes its taps to onDrawerItemSelected.
        FragmentDrawer drawerFragment = (FragmentDrawer) getSupportFragmentManager().findFragmentById(R.id.fragment_navigation_drawer);
        drawerFragment.setUp(R.id.fragment_navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout), mToolbar);
        drawerFragment.setDrawerListener(this);

        // Only the presence of isFromNotification matters, not its value; any other extras open
        // home.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey("isFromNotification")) {
                displayView(7);
            } else {
                displayView(0);
            }
        } else {
            displayView(0);
        }
    }

    @Override
    public void onDrawerItemSelected(View view, int position) {
        displayView(position);
    }

    /**
     * Positions 0, 7, 9, 11 and 12 swap the fragment in container_body. The other positions start
     * activities, share, or log out. An unknown position only pops the back stack. selectedItem,
     * the title and the balance are set only when a fragment is shown.
     */
    private void displayView(int position) {
        Fragment fragment = null;
        String title = getString(R.string.app_name);
        // Cleared before every choice, including choosing chat again.
        ChatFragment.isChatOpen = false;
        // Called for every position, including those that only start another screen.
        Utils.showFullScreenAds(MainActivity.this, 0);
        switch (position) {
            case 0:
                fragment = new HomeFragment();
                title = getString(R.string.nav_item_home);
                break;
            case 1:
                Intent intentRecharge = new Intent(this, RechargeActivity.class);
                // Request code 100 is shared by every screen started for a result.
                // onActivityResult ignores the code and simply redraws the balances.
                startActivityForResult(intentRecharge, 100);

                break;
            case 2:
                Intent intentTransaction = new Intent(this, TransactionHistoryActivity.class);
                startActivityForResult(intentTransaction, 100);

                break;
            case 3:
                Intent intentAddMoney = new Intent(this, AddMoney.class);
                startActivityForResult(intentAddMoney, 100);

                break;
            case 4:
                Intent intentTransferMoney = new Intent(this, TransferMoneyActivity.class);
                // The three transfer screens get index 0 and are started without a result, so the
                // balances are not redrawn when they return.
                intentTransferMoney.putExtra("index", 0);
                startActivity(intentTransferMoney);
                break;

            case 5:
                Intent intentPaykwik = new Intent(this, PaykwikActivity.class);
                intentPaykwik.putExtra("index", 0);
                startActivity(intentPaykwik);
                break;

            case 6:
                Intent intentOtherWallet = new Intent(this, WalletTransferActivity.class);
                intentOtherWallet.putExtra("index", 0);
                startActivity(intentOtherWallet);
                break;

            case 7:
                fragment = new ChatFragment();
                title = getString(R.string.nav_item_chat);
                break;
            case 8:
                Intent intent = new Intent(this, OfferActivity.class);
                startActivityForResult(intent, 100);
                break;
            case 9:
                fragment = new NotificationFragment();
                title = getString(R.string.nav_item_notification);
                break;
            case 10:
                // Plain-text share sheet whose store link is built from this app's own package
                // name.
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Share Via");
                String shareBody = "Fastest online Recharge and Utilities service provider.\n" +
                        "You can download the application from below link\n" +
                        "https://play.google.com/store/apps/details?id=" + getPackageName();
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                startActivity(Intent.createChooser(sharingIntent, "Share via"));
                break;
            case 11:
                fragment = new TermsAndConditionFragment();
                title = getString(R.string.nav_item_tc);
                break;
            case 12:
                fragment = new AboutFragment();
                title = getString(R.string.nav_item_about);
                break;
            case 13:
                // Clears the saved user, opens login, and finishes this activity so back does not
                // return to it. Any error from the static signOut is only logged.
                Utils.removeUserDetail(this);
                ChatFragment.isChatOpen = false;
                Intent intentLogin = new Intent(this, LoginActivity.class);
                startActivity(intentLogin);

                try {
                    LoginActivity.signOut();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    finish();
                }

                finish();
                break;
        }
        // Recorded only when a fragment is shown, so a position that launches another activity
        // leaves it naming the screen still shown. Back on this screen exits only when it is 0.
        if (fragment != null) {
            selectedItem = position;
        }
        // popBackStack only queues a pop, so the count re-read on each pass stays the same and the
        // loop queues one pop per entry. For example, 3 entries give 3 pops.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            for (int i = 0; i < getSupportFragmentManager().getBackStackEntryCount(); i++) {
                getSupportFragmentManager().popBackStack();
            }
        }

        if (fragment != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // replace drops the previous fragment without adding to the back stack, so a back
            // press reaches onBackPressed rather than restoring an earlier fragment.
            fragmentTransaction.replace(R.id.container_body, fragment);
            fragmentTransaction.commit();
            // Highlights and refreshes the drawer row for this position through the static adapter
            // in FragmentDrawer.
            NavigationDrawerAdapter.selectedItem = position;
            FragmentDrawer.adapter.notifyDataSetChanged();
            // set the toolbar title
            setActionbarTitle(title);
            setActionbarBalance(this);
        }

    }

    @Override
    public void onBackPressed() {
        ChatFragment.isChatOpen = false;
        // An open drawer takes the back press first. With the drawer closed, back does nothing
        // here on any screen other than home.
        if (FragmentDrawer.mDrawerLayout.isDrawerOpen(Gravity.START)) {
            FragmentDrawer.mDrawerLayout.closeDrawer(Gravity.START);
        } else if (selectedItem == 0) {
            appExit();
        }
    }

    protected void appExit() {
        // A second press within 2000 ms of the first finishes the activity, and the delayed
        // runnable rearms the prompt. For example, presses at 0 ms and 1500 ms exit, while presses
        // at 0 ms and 2500 ms show the prompt twice.
        if (doubleBackToExitPressedOnce) {
            finish();
        } else {
            doubleBackToExitPressedOnce = true;
            Toast toast = Toast.makeText(this, "Press once again to exit!", Toast.LENGTH_SHORT);
            toast.show();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 2000);
        }
    }

    private void Init() {
        Utils.getUserDetail(MainActivity.this);
        // Loaded once here and shared by every screen through Utils.font.
        Utils.font = Typeface.createFromAsset(getAssets(), Utils.fontName);

        WindowManager mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display mDisplay = mWindowManager.getDefaultDisplay();
        DisplayMetrics mDisplayMetrics = new DisplayMetrics();
        mDisplay.getMetrics(mDisplayMetrics);
        Utils.screenWidth = mDisplayMetrics.widthPixels;
        Utils.screenHeight = mDisplayMetrics.heightPixels;
        // The text box height is a fourteenth of the screen height. For example, 1920 pixels gives
        // 137.
        Utils.textBoxSize = mDisplayMetrics.heightPixels / 14;
        try {
            TelephonyManager telephonyManager = ((TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE));
            // The device id is read only if the phone-state permission is already granted;
            // otherwise imeiNo keeps whatever value it had. Any exception sets it to an empty
            // string.
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                Utils.imeiNo = telephonyManager.getDeviceId();
            }
        } catch (Exception ex) {
            Utils.imeiNo = "";
            ex.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            // Checked on every start, so a flag set while another screen was in front opens chat
            // on return. It is cleared first so it fires only once.
            if (contactUS) {
                contactUS = false;
                displayView(7);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        try {
            // Runs for every returning result whatever the request or result code, and any error
            // is only logged.
            setActionbarBalance(this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
}
