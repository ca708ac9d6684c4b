/*
 * Shows the result of a recharge from the launching intent's extras and links onward to the
 * invoice screen. onCreate first sets up the toolbar with the wallet balance, hides the promo
 * image and loads ads. It then copies the extras into fields and styles the text views. Only when
 * the extras carry the isFromRecharge key are the texts filled, the provider logo loaded, the
 * status mapped to a colour and message, and the help row wired to an email chooser. The invoice
 * link forwards the same fields to RechargeInvoice under that screen's key names.
 */
package com.evnoto.paykwik.transaction;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evnoto.paykwik.R;
import com.evnoto.paykwik.Utils;
import com.squareup.picasso.Picasso;

public class RechargeSummaryActivity extends AppCompatActivity {

    /**
     * Empty until onCreate copies the matching extras; these values are both shown here and handed
     * on to RechargeInvoice.
     */
    private String amount = "";
    private String transactionID = "";
    private String date = "";
    private String logo = "";
    private String providerName = "";
    private String type = "";
    private String mobile = "";

    /**
     * Assigned in initToolbar before setActionbarBalance reads it.
     */
    private TextView txtBalance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recharge_detail);

        // Runs before anything else touches txtBalance, since setActionbarBalance dereferences it.
        initToolbar();
        final ImageView imageView = (ImageView) findViewById(R.id.imageView);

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

        // Runs after the branch above, so the image ends up GONE whatever Utils.isAdsClickable
        // holds, and it takes no layout space.
        imageView.setVisibility(View.GONE);

        Utils.ShowAds((LinearLayout) findViewById(R.id.adView), this, 0);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            amount = extras.getString("amount");
            transactionID = extras.getString("transaction_id");
            date = extras.getString("date");
            logo = extras.getString("logo");
            providerName = extras.getString("provider_name");
            type = extras.getString("type");
            mobile = extras.getString("mobile");
        }

        ImageView imageViewIcon = (ImageView) findViewById(R.id.imageViewIcon);
        imageViewIcon.getLayoutParams().height = Utils.screenWidth / 7;
        // Square icon one seventh of the screen width, so a width of 1050 gives 150.
        imageViewIcon.getLayoutParams().width = Utils.screenWidth / 7;

        TextView txtInvoice = (TextView) findViewById(R.id.txtInvoice);
        txtInvoice.setTypeface(Utils.font, Typeface.BOLD);
        // ORs in the underline flag so the text's existing paint flags are kept.
        txtInvoice.setPaintFlags(txtInvoice.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        txtInvoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Maps this screen's names to RechargeInvoice's keys: transactionID goes out as
                // transaction_no and providerName as operator.
                Intent intent = new Intent(RechargeSummaryActivity.this, RechargeInvoice.class);
                intent.putExtra("transaction_no", transactionID);
                intent.putExtra("date", date);
                intent.putExtra("mobile", mobile);
                intent.putExtra("type", type);
                intent.putExtra("operator", providerName);
                intent.putExtra("amount", amount);
                startActivity(intent);
            }
        });

        TextView txtRechargeMessage = (TextView) findViewById(R.id.txtRechargeMessage);
        txtRechargeMessage.setTypeface(Utils.font);

        TextView txtType = (TextView) findViewById(R.id.txtType);
        txtType.setTypeface(Utils.font, Typeface.BOLD);

        TextView txtOperator = (TextView) findViewById(R.id.txtOperator);
        txtOperator.setTypeface(Utils.font);

        TextView txtMobile = (TextView) findViewById(R.id.txtMobile);
        txtMobile.setTypeface(Utils.font);

        TextView lblOrderNo = (TextView) findViewById(R.id.lblOrderNo);
        lblOrderNo.setTypeface(Utils.font);

        TextView txtOrderNo = (TextView) findViewById(R.id.txtOrderNo);
        txtOrderNo.setTypeface(Utils.font, Typeface.BOLD);

        TextView lblAmount = (TextView) findViewById(R.id.lblAmount);
        lblAmount.setTypeface(Utils.font);

        TextView lblPaymentDetail = (TextView) findViewById(R.id.lblPaymentDetail);
        lblPaymentDetail.setTypeface(Utils.font);

        TextView txtAmount = (TextView) findViewById(R.id.txtAmount);
        txtAmount.setTypeface(Utils.font, Typeface.BOLD);

        TextView txtDate = (TextView) findViewById(R.id.txtDate);
        txtDate.setTypeface(Utils.font, Typeface.NORMAL);

        TextView txtAmount1 = (TextView) findViewById(R.id.txtAmount1);
        txtAmount1.setTypeface(Utils.font, Typeface.BOLD);

        TextView lblAmount2 = (TextView) findViewById(R.id.lblAmount2);
        lblAmount2.setTypeface(Utils.font);

        TextView txtAmount2 = (TextView) findViewById(R.id.txtAmount2);
        txtAmount2.setTypeface(Utils.font, Typeface.BOLD);

        TextView txtMessage = (TextView) findViewById(R.id.txtMessage);
        txtMessage.setTypeface(Utils.font, Typeface.BOLD);
        // A marquee only scrolls while the view is selected, and the single-line setting keeps the
        // message on one line so that it can scroll.
        txtMessage.setSelected(true);
        txtMessage.setSingleLine(true);
        txtMessage.setEllipsize(TextUtils.TruncateAt.MARQUEE);

        TextView txtStatus = (TextView) findViewById(R.id.txtStatus);
        txtStatus.setTypeface(Utils.font, Typeface.NORMAL);

        TextView lblTransactionNo = (TextView) findViewById(R.id.lblTransactionNo);
        lblTransactionNo.setTypeface(Utils.font);

        TextView txtTransactionNo = (TextView) findViewById(R.id.txtTransactionNo);
        txtTransactionNo.setTypeface(Utils.font, Typeface.BOLD);

        // Without isFromRecharge the texts keep their layout content and the invoice link keeps
        // its layout visibility.
        if (extras != null && extras.containsKey("isFromRecharge")) {

            // The amount is wrapped in bold and font-colour tags, which Html.fromHtml renders
            // below.
            final String message = "Recharge of " + getResources().getString(R.string.rupee_symbol) + "<b><font color='" + getResources().getColor(R.color.colorBlack) + "'>" + amount + "</b></font>";
            txtRechargeMessage.setText(Html.fromHtml(message));
            txtOrderNo.setText(transactionID);
            txtAmount.setText(getResources().getString(R.string.rupee_symbol) + " " + amount);
            txtDate.setText(date);
            // Picasso loads the logo asynchronously and shows the launcher icon if loading fails;
            // an exception thrown while building the request is printed, and the icon keeps its
            // layout image.
            try {
                Picasso.with(this)
                        .load(logo)
                        .error(R.drawable.ic_launcher)
                        .into(imageViewIcon);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            txtOperator.setText(providerName);
            txtType.setText(type);
            txtMobile.setText(mobile);
            txtAmount1.setText("Rs. " + amount);

            // Hidden by default and shown again only by the success branch below, so the invoice
            // can be opened only for a successful order.
            txtInvoice.setVisibility(View.INVISIBLE);

            String status = extras.getString("status");

            String statusMessage = "";

            // Each branch matches the lowercased status either exactly or by prefix, tested in the
            // order fa, rej, pen, suc, inpr. For example, Failed lowers to failed, starts with fa
            // and takes the Fail branch, while SUCCESSFUL takes the Successful branch. A status
            // that matches none leaves statusMessage empty and the status background unchanged.
            if (status.toLowerCase().equals("fail") || status.toLowerCase().startsWith("fa")) {
                statusMessage = "Your order is <font color='#ce090c'> Fail</font>";
                txtStatus.setBackgroundColor(getResources().getColor(R.color.colorRed));
            } else if (status.toLowerCase().equals("rejected") || status.toLowerCase().startsWith("rej")) {
                statusMessage = "Your order is <font color='#ce090c'> Rejected</font>";
                txtStatus.setBackgroundColor(getResources().getColor(R.color.colorRed));
            } else if (status.toLowerCase().equals("pending") || status.toLowerCase().startsWith("pen")) {
                statusMessage = "Your order is <font color='#ce9309'> Pending</font>";
                txtStatus.setBackgroundColor(getResources().getColor(R.color.colorYellow));
            } else if (status.toLowerCase().equals("success") || status.toLowerCase().startsWith("suc")) {
                statusMessage = "Your order is <font color='#0b6b2b'> Successful</font>";
                txtStatus.setBackgroundColor(getResources().getColor(R.color.colorGreen));
                // This is the only branch that makes the invoice link visible.
                txtInvoice.setVisibility(View.VISIBLE);
            } else if (status.toLowerCase().equals("inprogress") || status.toLowerCase().startsWith("inpr")) {
                statusMessage = "Your order is in<font color='#2e6eff'> Progress</font>";
                txtStatus.setBackgroundColor(getResources().getColor(R.color.colorYellow));
            }

            // Shows the status text as received, while txtMessage shows the mapped wording.
            txtStatus.setText(status);
            txtMessage.setText(Html.fromHtml(statusMessage));
            txtType.setText(type);
            txtTransactionNo.setText(transactionID);
            // Repeats the order number set above, so both views show transactionID.
            txtOrderNo.setText(transactionID);
            txtAmount2.setText(amount);

            TextView lbl1 = (TextView) findViewById(R.id.lbl1);
            lbl1.setTypeface(Utils.font, Typeface.BOLD);

            TextView lbl2 = (TextView) findViewById(R.id.lbl2);
            lbl2.setTypeface(Utils.font, Typeface.BOLD);

            TextView lbl3 = (TextView) findViewById(R.id.lbl3);
            lbl3.setTypeface(Utils.font, Typeface.NORMAL);

            TextView lbl4 = (TextView) findViewById(R.id.lbl4);
            lbl4.setTypeface(Utils.font, Typeface.BOLD);

            TextView lbl5 = (TextView) findViewById(R.id.lbl5);
            lbl5.setTypeface(Utils.font, Typeface.NORMAL);

            TextView lbl6 = (TextView) findViewById(R.id.lbl6);
            lbl6.setTypeface(Utils.font, Typeface.NORMAL);

            LinearLayout layout1 = (LinearLayout) findViewById(R.id.layout1);
            layout1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent email = new Intent(Intent.ACTION_SEND);
                    // The rfc822 type limits the chooser to apps that handle email messages.
                    email.setType("message/rfc822");
                    email.putExtra(Intent.EXTRA_EMAIL, new String[]{"info@examplepay.example"});
                    email.putExtra(Intent.EXTRA_SUBJECT, "Need a help");
                    email.putExtra(Intent.EXTRA_TEXT, "Hi there");
                    try {
                        // The chooser lets the user pick a mail app; if no activity can take the
                        // intent, a toast says so instead.
                        startActivity(Intent.createChooser(email, "Send mail..."));
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(RechargeSummaryActivity.this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    /**
     * Binds the balance text, installs the toolbar as the support action bar and makes both a tap
     * on the toolbar and its navigation icon close the screen.
     */
    private void initToolbar() {
        txtBalance = (TextView) findViewById(R.id.txtBalance);
        txtBalance.setTypeface(Utils.font, Typeface.NORMAL);
        setActionbarBalance(RechargeSummaryActivity.this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");

        // Must come before getSupportActionBar below, which returns the action bar set here.
        setSupportActionBar(toolbar);
        toolbar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        try {
            // Shows the up arrow, whose tap the navigation listener above turns into finish.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        TextView txtName = (TextView) findViewById(R.id.txtName);
        txtName.setTypeface(Utils.font, Typeface.NORMAL);
        txtName.setText("Recharge Summary");
    }

    /**
     * Shows Utils.balance after a rupee symbol and a space; the context supplies the string
     * resource.
     */
    private void setActionbarBalance(Context context) {
        txtBalance.setTypeface(Utils.font, Typeface.NORMAL);
        txtBalance.setText(context.getString(R.string.rupee_symbol) + " " + Utils.balance);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

}
