/*
 * Builds the home screen: a grid of shortcut tiles that open the add-money, recharge,
 * bill-payment, history, transfer and chat screens, plus a card showing the last recharge, read
 * from static Utils RH_* fields. onCreateView inflates the layout and calls Init, which wires the
 * large tiles and caches the card's views in fields. It then wires the smaller per-service tiles
 * itself and calls setHistory to fill the card. Tiles go through displayView, which either starts
 * an activity with request code 100 or swaps a ChatFragment into container_body. When a started
 * activity returns, onActivityResult calls setHistory again so the card shows the current RH_*
 * values.
 */
package com.evnoto.paykwik.home;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evnoto.paykwik.APIConstant;
import com.evnoto.paykwik.FragmentDrawer;
import com.evnoto.paykwik.MainActivity;
import com.evnoto.paykwik.NavigationDrawerAdapter;
import com.evnoto.paykwik.R;
import com.evnoto.paykwik.Utils;
import com.evnoto.paykwik.bank_transfer.TransferMoneyActivity;
import com.evnoto.paykwik.chat.ChatFragment;
import com.evnoto.paykwik.recharge.RechargeActivity;
import com.evnoto.paykwik.transaction.AddMoney;
import com.evnoto.paykwik.transaction.TransactionHistoryActivity;
import com.squareup.picasso.Picasso;

public class HomeFragment extends Fragment {
    /**
     * Views of the last-recharge card. Init assigns them and setHistory writes them, so they are
     * null until Init has run on the current root view.
     */
    private TextView txtHeader;
    private TextView txtMessage;
    private TextView txtStatus;
    private TextView txtTransactionId;
    private TextView txtAmount;
    private TextView txtRepeat;
    private TextView txtDate;
    private ImageView imageViewIcon;
    /**
     * Recharge type of the latest history entry, set by the switch in setHistory. The Repeat
     * listener reads this field at click time, so it sends the value from the most recent
     * setHistory call rather than the value current when the listener was created.
     */
    private int index = 0;

    /**
     * Inflates without attaching (the fragment manager adds the view to the container), then wires
     * every control before returning the root.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_home, container, false);

        // Must run before setHistory further down, because setHistory dereferences the card fields
        // that Init assigns at its end.
        Init(rootView);

        // Resets the shared drawer selection to row 0 and tells the adapter to rebind its rows so
        // the drawer reflects the home entry.
        NavigationDrawerAdapter.selectedItem = 0;
        FragmentDrawer.adapter.notifyDataSetChanged();

        final ImageView imageViewLogo = (ImageView) rootView.findViewById(R.id.imageView);
        // Whichever branch runs here, the logo ends up GONE after the listener is attached below,
        // so this flag does not affect what is shown.
        if(Utils.isAdsClickable){
            imageViewLogo.setVisibility(View.INVISIBLE);
        }else{
            imageViewLogo.setVisibility(View.VISIBLE);
        }
        imageViewLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        imageViewLogo.setVisibility(View.GONE);

        Utils.ShowAds((LinearLayout) rootView.findViewById(R.id.adView), getActivity(), 0);

        FloatingActionButton fab = (FloatingActionButton) rootView.findViewById(R.id.fab);
        // Opens chat by replacing whatever is in container_body with a new ChatFragment. This
        // transaction is not added to the back stack. Unlike displayView(4), it neither pops
        // existing back-stack entries nor refreshes the action bar balance.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ChatFragment chatFragment = new ChatFragment();

                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.container_body, chatFragment);
                fragmentTransaction.commit();

                MainActivity.setActionbarTitle(getString(R.string.nav_item_chat));
            }
        });

        // A TextView only scrolls as a marquee when it is single-line, uses MARQUEE ellipsizing
        // and is selected or focused; setSelected(true) starts the scroll without taking focus
        // away from other views.
        TextView txtMainMessage = (TextView) rootView.findViewById(R.id.txtMainMessage);
        txtMainMessage.setTypeface(Utils.font);
        txtMainMessage.setText(Utils.mainMessage);
        txtMainMessage.setSingleLine(true);
        txtMainMessage.setSelected(true);
        txtMainMessage.setEllipsize(TextUtils.TruncateAt.MARQUEE);

        ImageView imageViewPrepaid = (ImageView) rootView.findViewById(R.id.imageViewPrepaid);
        // Service icons are square and sized from the stored screen width with integer division,
        // e.g. a width of 1080 gives 1080 / 6 = 180 px per side. The params are changed before the
        // view is attached, so the first layout pass uses them.
        imageViewPrepaid.getLayoutParams().width = Utils.screenWidth / 6;
        imageViewPrepaid.getLayoutParams().height = Utils.screenWidth / 6;
        // Each service tile starts RechargeActivity with an "index" extra holding its APIConstant
        // type. Request code 100 makes the result come back to onActivityResult, which redraws the
        // history card.
        imageViewPrepaid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intentRecharge = new Intent(getActivity(), RechargeActivity.class);
                intentRecharge.putExtra("index", APIConstant.TYPE_MOBILE_INT);
                startActivityForResult(intentRecharge,100);
            }
        });
        TextView textViewPrepaid = (TextView) rootView.findViewById(R.id.textViewPrepaid);
        textViewPrepaid.setTypeface(Utils.font);

        TextView lblUtilities = (TextView) rootView.findViewById(R.id.lblUtilities);
        lblUtilities.setTypeface(Utils.font,Typeface.BOLD);
        // Section labels are set in code with fixed English text rather than from string
        // resources.
        lblUtilities.setText("Utilities");

        TextView lblHistory = (TextView) rootView.findViewById(R.id.lblHistory);
        lblHistory.setTypeface(Utils.font,Typeface.BOLD);
        lblHistory.setText("History");

        TextView lblTransfer = (TextView) rootView.findViewById(R.id.lblTransfer);
        lblTransfer.setTypeface(Utils.font,Typeface.BOLD);
        lblTransfer.setText("Transfer");

        ImageView imageViewPostpaid = (ImageView) rootView.findViewById(R.id.imageViewPostpaid);
        imageViewPostpaid.getLayoutParams().width = Utils.screenWidth / 6;
        imageViewPostpaid.getLayoutParams().height = Utils.screenWidth / 6;
        imageViewPostpaid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intentRecharge = new Intent(getActivity(), RechargeActivity.class);
                intentRecharge.putExtra("index", APIConstant.TYPE_POSTPAID_INT);
                startActivityForResult(intentRecharge,100);
            }
        });
        TextView textViewPostpaid = (TextView) rootView.findViewById(R.id.textViewPostpaid);
        textViewPostpaid.setTypeface(Utils.font);

        ImageView imageViewDTH = (ImageView) rootView.findViewById(R.id.imageViewDTH);
        imageViewDTH.getLayoutParams().width = Utils.screenWidth / 6;
        imageViewDTH.getLayoutParams().height = Utils.screenWidth / 6;
        imageViewDTH.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intentRecharge = new Intent(getActivity(), RechargeActivity.class);
                intentRecharge.putExtra("index", APIConstant.TYPE_DTH_INT);
                startActivityForResult(intentRecharge,100);
            }
        });
        TextView textViewDTH = (TextView) rootView.findViewById(R.id.textViewDTH);
        textViewDTH.setTypeface(Utils.font);

        ImageView imageViewDatacard = (ImageView) rootView.findViewById(R.id.imageViewDatacard);
        imageViewDatacard.getLayoutParams().width = Utils.screenWidth / 6;
        imageViewDatacard.getLayoutParams().height = Utils.screenWidth / 6;
        imageViewDatacard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intentRecharge = new Intent(getActivity(), RechargeActivity.class);
                intentRecharge.putExtra("index", APIConstant.TYPE_DATACARD_INT);
                startActivityForResult(intentRecharge,100);
            }
        });
        TextView textViewDatacard = (TextView) rootView.findViewById(R.id.textViewDatacard);
        textViewDatacard.setTypeface(Utils.font);

        ImageView imageViewPhone = (ImageView) rootView.findViewById(R.id.imageViewPhone);
        imageViewPhone.getLayoutParams().width = Utils.screenWidth / 6;
        imageViewPhone.getLayoutParams().height = Utils.screenWidth / 6;
        imageViewPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intentRecharge = new Intent(getActivity(), RechargeActivity.class);
                intentRecharge.putExtra("index", APIConstant.TYPE_TELEPHONE_INT);
                startActivityForResult(intentRecharge,100);
            }
        });
        TextView textViewPhone = (TextView) rootView.findViewById(R.id.textViewPhone);
        textViewPhone.setTypeface(Utils.font);

        ImageView imageViewElectricity = (ImageView) rootView.findViewById(R.id.imageViewElectricity);
        imageViewElectricity.getLayoutParams().width = Utils.screenWidth / 6;
        imageViewElectricity.getLayoutParams().height = Utils.screenWidth / 6;
        imageViewElectricity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intentRecharge = new Intent(getActivity(), RechargeActivity.class);
                intentRecharge.putExtra("index", APIConstant.TYPE_ELECTRICITY_INT);
                startActivityForResult(intentRecharge,100);
            }
        });
        TextView textViewElectricity = (TextView) rootView.findViewById(R.id.textViewElectricity);
        textViewElectricity.setTypeface(Utils.font);

        ImageView imageViewGAS = (ImageView) rootView.findViewById(R.id.imageViewGAS);
        imageViewGAS.getLayoutParams().width = Utils.screenWidth / 6;
        imageViewGAS.getLayoutParams().height = Utils.screenWidth / 6;
        imageViewGAS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intentRecharge = new Intent(getActivity(), RechargeActivity.class);
                intentRecharge.putExtra("index", APIConstant.TYPE_GAS_INT);
                startActivityForResult(intentRecharge,100);
            }
        });
        TextView textViewGAS = (TextView) rootView.findViewById(R.id.textViewGAS);
        textViewGAS.setTypeface(Utils.font);

        ImageView imageViewTransfer = (ImageView) rootView.findViewById(R.id.imageViewTransfer);
        imageViewTransfer.getLayoutParams().width = Utils.screenWidth / 6;
        imageViewTransfer.getLayoutParams().height = Utils.screenWidth / 6;

        // The listener is on the enclosing layout rather than the icon, so the whole tile, label
        // included, opens transfer through displayView(3).
        LinearLayout linearLayoutTransfer = (LinearLayout) rootView.findViewById(R.id.linearLayoutTransfer);

        linearLayoutTransfer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                displayView(3);
            }
        });

        TextView textViewTransfer = (TextView) rootView.findViewById(R.id.textViewTransfer);
        textViewTransfer.setTypeface(Utils.font);

        LinearLayout linearLayoutHistory = (LinearLayout) rootView.findViewById(R.id.linearLayoutHistory);
        // As with transfer, the whole history tile is clickable and opens the same screen as the
        // large history tile wired in Init.
        linearLayoutHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                displayView(2);
            }
        });

        // Fills the last-recharge card from the current Utils RH_* values, using the views Init
        // cached.
        setHistory();

        // The root view must be focusable in touch mode and hold focus, or the key listener below
        // never receives the Back key.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Reacting only to ACTION_UP handles each press once, since a press also delivers
                // an ACTION_DOWN. Returning false leaves the event unconsumed, so the activity's
                // normal Back handling still runs afterwards.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    onBackPressed();
                }

                return false;
            }
        });

        return rootView;
    }

    private void satelliteMenu(View rootView){
    }

    /**
     * Restores the home title and the activity's selected-item index; it does no navigation
     * itself.
     */
    private void onBackPressed() {
        MainActivity.setActionbarTitle(getString(R.string.nav_item_home));
        MainActivity.selectedItem = 0;
    }

    /**
     * Builds the card in a fixed order: header from the recharge type, then status text and
     * colours, order number, amount, the Repeat action, date and provider logo. Any exception
     * stops the remaining steps and is only printed, leaving the card partly updated. A null
     * RH_RECHARGE_TYPE makes the string switch throw, and a null RH_STATUS makes toLowerCase
     * throw, so neither is handled gracefully.
     */
    private void setHistory() {
        try {
            txtHeader.setTypeface(Utils.font);
            // This default text doubles as a marker: the Repeat check further down compares
            // against it to tell whether any known recharge type was matched.
            String header = "No Recharge History Found";
            // Unknown recharge types keep the default header and the previous index
            switch (Utils.RH_RECHARGE_TYPE) {
                case "MOBILE":
                    // The header is HTML so the provider name is bold and coloured and the number
                    // is bold. The colour is the primary colour resource's int value concatenated
                    // as a decimal number.
                    header = "Recharge of <b><font color='" + (getResources().getColor(R.color.colorPrimary)) + "'>" + Utils.RH_PROVIDER_NAME + "</font></b> Mobile <b>" + Utils.RH_MOBILE + "</b>";
                    index = APIConstant.TYPE_MOBILE_INT;
                    break;
                case "DTH":
                    header = "Bill Payment of <b><font color='" + (getResources().getColor(R.color.colorPrimary)) + "'>" + Utils.RH_PROVIDER_NAME + "</font></b> DTH No <b>" + Utils.RH_MOBILE + "</b>";
                    index = APIConstant.TYPE_DTH_INT;
                    break;
                case "DATACARD":
                    header = "Bill Payment of <b><font color='" + (getResources().getColor(R.color.colorPrimary)) + "'>" + Utils.RH_PROVIDER_NAME + "</font></b> Datacard No <b>" + Utils.RH_MOBILE + "</b>";
                    index = APIConstant.TYPE_DATACARD_INT;
                    break;
                case "TELEPHONE":
                    header = "Bill Payment of <b><font color='" + (getResources().getColor(R.color.colorPrimary)) + "'>" + Utils.RH_PROVIDER_NAME + "</font></b> Telephone No <b>" + Utils.RH_MOBILE + "</b>";
                    index = APIConstant.TYPE_TELEPHONE_INT;
                    break;
                case "ELECTRICITY":
                    header = "Bill Payment of <b><font color='" + (getResources().getColor(R.color.colorPrimary)) + "'>" + Utils.RH_PROVIDER_NAME + "</font></b> Bill No <b>" + Utils.RH_MOBILE + "</b>";
                    index = APIConstant.TYPE_ELECTRICITY_INT;
                    break;
                case "GAS":
                    header = "Bill Payment of <b><font color='" + (getResources().getColor(R.color.colorPrimary)) + "'>" + Utils.RH_PROVIDER_NAME + "</font></b> Bill No <b>" + Utils.RH_MOBILE + "</b>";
                    index = APIConstant.TYPE_GAS_INT;
                    break;
                case "POSTPAID":
                    header = "Bill Payment of <b><font color='" + (getResources().getColor(R.color.colorPrimary)) + "'>" + Utils.RH_PROVIDER_NAME + "</font></b> Mobile <b>" + Utils.RH_MOBILE + "</b>";
                    index = APIConstant.TYPE_POSTPAID_INT;
                    break;
            }
            txtMessage.setTypeface(Utils.font, Typeface.BOLD);
            txtStatus.setTypeface(Utils.font, Typeface.BOLD);

            String message = "No Transaction";
            String status = "------";
            // Status matching is case-insensitive and prefix-based, and the first matching branch
            // wins. For example, "FAILED" lowercases to "failed", which starts with "fa", so the
            // card shows Fail in red. A status matching no branch keeps "No Transaction", the
            // "------" text and whatever colours the status view already had.
            if (Utils.RH_STATUS.toLowerCase().equals("fail") || Utils.RH_STATUS.toLowerCase().startsWith("fa")) {
                message = "Your order is <font color='#ce090c'> Fail</font>";
                status = "Fail";
                txtStatus.setTextColor(getResources().getColor(R.color.colorRed));
                txtStatus.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_border_red));
            } else if (Utils.RH_STATUS.toLowerCase().equals("pending") || Utils.RH_STATUS.toLowerCase().startsWith("pen")) {
                message = "Your order is <font color='#ce9309'> Pending</font>";
                status = "Pending";
                txtStatus.setTextColor(getResources().getColor(R.color.colorYellow));
                txtStatus.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_border_yellow));
            } else if (Utils.RH_STATUS.toLowerCase().equals("success") || Utils.RH_STATUS.toLowerCase().startsWith("suc")) {
                message = "Your order is <font color='#0b6b2b'> Successful</font>";
                status = "Success";
                txtStatus.setTextColor(getResources().getColor(R.color.colorGreen));
                txtStatus.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_border_green));
            } else if (Utils.RH_STATUS.toLowerCase().equals("inprogress") || Utils.RH_STATUS.toLowerCase().startsWith("inpr")) {
                message = "Your order is in<font color='#2e6eff'> Progress</font>";
                status = "inProgress";
                txtStatus.setTextColor(getResources().getColor(R.color.colorYellow));
                txtStatus.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_border_yellow));
            }

            // Html.fromHtml turns the bold and font tags built above into styled spans; plain
            // setText would show the raw tags.
            txtHeader.setText(Html.fromHtml(header));
            txtMessage.setText(Html.fromHtml(message));
            txtStatus.setText(status);

            // The order number and amount are both rendered bold in black through the same HTML
            // approach.
            String transactionID = ("Order No <b><font color='#000000'>" + Utils.RH_TRANSACTION_ID + "</b></font>");
            txtTransactionId.setTypeface(Utils.font, Typeface.BOLD);
            txtTransactionId.setText(Html.fromHtml(transactionID));

            // The rupee symbol comes from a string resource and precedes the bolded amount.
            String amount = (getResources().getString(R.string.rupee_symbol) + " <b><font color='#000000'>" + Utils.RH_AMOUNT + "</b></font>");
            txtAmount.setTypeface(Utils.font, Typeface.BOLD);
            txtAmount.setText(Html.fromHtml(amount));

            txtRepeat.setTypeface(Utils.font, Typeface.BOLD);

            // Repeat is offered only when the recharge type matched a case above. Otherwise the
            // header is still the default text and the action is shown as dashes.
            if (header.equals("No Recharge History Found")) {
                txtRepeat.setText("------");
                // Clearing the listener matters because setHistory runs again after each returned
                // activity; a listener from an earlier, matched entry would otherwise stay active.
                txtRepeat.setOnClickListener(null);
            } else {
                txtRepeat.setText("Repeat");
                // Repeat reopens RechargeActivity with isRepeat set and every saved field of the
                // last recharge. The extras read the RH_* fields when clicked, not when this
                // listener is created.
                txtRepeat.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), RechargeActivity.class);
                        intent.putExtra("isRepeat", true);
                        intent.putExtra("index", index);
                        intent.putExtra("mobile", Utils.RH_MOBILE);
                        intent.putExtra("amount", Utils.RH_AMOUNT);
                        intent.putExtra("provider_name", Utils.RH_PROVIDER_NAME);
                        intent.putExtra("provider_id", Utils.RH_PROVIDER_ID);
                        intent.putExtra("circle_id", Utils.RH_CIRCLE_ID);
                        intent.putExtra("circle_name", Utils.RH_CIRCLE_NAME);
                        intent.putExtra("city", Utils.RH_CITY);
                        startActivityForResult(intent, 100);
                    }
                });
            }

            txtDate.setTypeface(Utils.font, Typeface.BOLD);
            txtDate.setText(Utils.RH_RECHARGE_DATE);

            // The logo is an eighth of the screen width, e.g. 1080 / 8 = 135 px. Picasso loads
            // RH_LOGO asynchronously and shows the launcher icon if the load fails.
            imageViewIcon.getLayoutParams().width = Utils.screenWidth / 8;
            imageViewIcon.getLayoutParams().height = Utils.screenWidth / 8;
            Picasso.with(getActivity()).load(Utils.RH_LOGO).error(R.drawable.ic_launcher).into(imageViewIcon);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Wires the four large tiles, each with its label and icon leading to the same displayView
     * position, and caches the card views that setHistory fills.
     */
    private void Init(View rootView) {

        TextView txtAddMoney = (TextView) rootView.findViewById(R.id.txtAddMoney);
        txtAddMoney.setTypeface(Utils.font, Typeface.NORMAL);
        txtAddMoney.setSingleLine(true);
        txtAddMoney.setSelected(true);
        txtAddMoney.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        txtAddMoney.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayView(0);
            }
        });

        TextView txtRecharge = (TextView) rootView.findViewById(R.id.txtRecharge);
        txtRecharge.setTypeface(Utils.font, Typeface.NORMAL);
        txtRecharge.setSingleLine(true);
        txtRecharge.setSelected(true);
        txtRecharge.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        txtRecharge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayView(1);
            }
        });
        // Large tiles are a third of the screen width, e.g. 1080 / 3 = 360 px per side.
        ImageView imageViewRecharge = (ImageView) rootView.findViewById(R.id.imageViewRecharge);
        imageViewRecharge.getLayoutParams().width = Utils.screenWidth / 3;
        imageViewRecharge.getLayoutParams().height = Utils.screenWidth / 3;
        imageViewRecharge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayView(1);
            }
        });

        TextView txtHistory = (TextView) rootView.findViewById(R.id.txtTransactionHistory);
        txtHistory.setTypeface(Utils.font, Typeface.NORMAL);
        txtHistory.setSingleLine(true);
        txtHistory.setSelected(true);
        txtHistory.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        txtHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayView(2);
            }
        });
        ImageView imageHistory = (ImageView) rootView.findViewById(R.id.imageViewRechargeHistory);
        imageHistory.getLayoutParams().width = Utils.screenWidth / 3;
        imageHistory.getLayoutParams().height = Utils.screenWidth / 3;
        imageHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayView(2);
            }
        });

        TextView txtTransferMoney = (TextView) rootView.findViewById(R.id.txtTransferMoney);
        txtTransferMoney.setTypeface(Utils.font, Typeface.NORMAL);
        txtTransferMoney.setSingleLine(true);
        txtTransferMoney.setSelected(true);
        txtTransferMoney.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        txtTransferMoney.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayView(3);
            }
        });
        ImageView imageViewTransferMoney = (ImageView) rootView.findViewById(R.id.imageViewTransferMoney);
        imageViewTransferMoney.getLayoutParams().width = Utils.screenWidth / 3;
        imageViewTransferMoney.getLayoutParams().height = Utils.screenWidth / 3;
        imageViewTransferMoney.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayView(3);
            }
        });

        TextView txtChat = (TextView) rootView.findViewById(R.id.txtChat);
        txtChat.setTypeface(Utils.font, Typeface.NORMAL);
        txtChat.setSingleLine(true);
        txtChat.setSelected(true);
        txtChat.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        txtChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayView(4);
            }
        });
        ImageView imageViewChat = (ImageView) rootView.findViewById(R.id.imageViewChat);
        imageViewChat.getLayoutParams().width = Utils.screenWidth / 3;
        imageViewChat.getLayoutParams().height = Utils.screenWidth / 3;
        imageViewChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayView(4);
            }
        });

        // These lookups come last, so they are done by the time onCreateView calls setHistory.
        txtHeader = (TextView) rootView.findViewById(R.id.txtHeader);
        txtMessage = (TextView) rootView.findViewById(R.id.txtMessage);
        txtStatus = (TextView) rootView.findViewById(R.id.txtStatus);
        txtTransactionId = (TextView) rootView.findViewById(R.id.txtTransactionId);
        txtAmount = (TextView) rootView.findViewById(R.id.txtAmount);
        txtRepeat = (TextView) rootView.findViewById(R.id.txtRepeat);
        txtDate = (TextView) rootView.findViewById(R.id.txtDate);
        imageViewIcon = (ImageView) rootView.findViewById(R.id.imageViewIcon);
    }

    /**
     * Positions 0 to 3 start an activity with request code 100, and position 4 shows ChatFragment
     * in container_body. Any other value only clears the back stack.
     */
    private void displayView(int position) {
        // Stays null for the activity cases, so the fragment swap and title update at the end run
        // only for chat. The default title is therefore never applied.
        Fragment fragment = null;
        String title = getString(R.string.app_name);
        switch (position) {
            case 0:
                Intent intentAddMoney = new Intent(getActivity(), AddMoney.class);
                startActivityForResult(intentAddMoney,100);
                break;
            case 1:
                Intent intentRecharge = new Intent(getActivity(), RechargeActivity.class);
                startActivityForResult(intentRecharge,100);
                break;
            case 2:
                Intent intentHistory = new Intent(getActivity(), TransactionHistoryActivity.class);
                // History and transfer are both opened with index 0.
                intentHistory.putExtra("index",0);
                startActivityForResult(intentHistory,100);
                break;
            case 3:
                Intent intentTrasferMoney = new Intent(getActivity(), TransferMoneyActivity.class);
                intentTrasferMoney.putExtra("index",0);
                startActivityForResult(intentTrasferMoney,100);
                break;
            case 4:
                fragment = new ChatFragment();
                title = getString(R.string.nav_item_chat);

                break;
            default:
                break;
        }

        // Runs for every position, including the ones that only start an activity. popBackStack
        // only queues the pop, so the count read in the loop condition does not drop while
        // looping, and one pop is queued per existing entry.
        if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0)
            for (int i = 0; i < getActivity().getSupportFragmentManager().getBackStackEntryCount(); ++i) {
                getActivity().getSupportFragmentManager().popBackStack();
            }

        // The replace is not added to the back stack, so Back does not return to this fragment
        // from chat.
        if (fragment != null) {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.container_body, fragment);
            fragmentTransaction.commit();

            MainActivity.setActionbarTitle(title);
            // The balance shown in the action bar is refreshed only when the fragment changes.
            MainActivity.setActionbarBalance(getActivity());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try{
            setHistory();
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        // The superclass is notified only after the card has been redrawn.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
