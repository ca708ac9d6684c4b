/*
 * Shows the summary of one wallet transaction from string extras passed in the launching intent.
 * onCreate copies those extras into fields, sets up the toolbar and balance, then fills the views.
 * It picks the ID label by payment type, and the status message and colour by the start of the
 * status text. The same fields feed the invoice screen, opened from the underlined Invoice link
 * that appears only for successful credits, and the detail dialog built by showDetail. Tapping the
 * help row opens an email chooser.
 */
package com.evnoto.paykwik.transaction;

import android.app.Dialog;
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
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evnoto.paykwik.R;
import com.evnoto.paykwik.Utils;

public class CreditSummaryActivity extends AppCompatActivity {


	private TextView txtBalance,txtInvoice;
	private TextView lblTransactionNo, txtOrderNo, txtTransactionNo,
			txtAmount, txtDate, txtRechargeMessage, txtType, txtOperator,
			txtMobile, lblOrderNo, lblAmount, lblPaymentDetail, txtAmount1;

	private TextView txtStatus, lblAmount2, txtAmount2, txtMessage;
	/**
	 * The empty-string defaults keep the later toLowerCase calls working when the intent has no
	 * extras at all, and currency has no default so it stays null then. When extras exist, each
	 * field takes the getString result, which is null for a missing key, so status, type and
	 * paymentType must be present for onCreate to get past its comparisons.
	 */
	private String transactionID = "", type = "", amount = "", date = "",
			status = "", trackingID = "", paymentMode = "", cardName = "",
			billingName = "", billingAddress = "", billingCity = "",
			billingState = "", billingZip = "", billingCountry = "",
			billingPhone = "", billingEmail = "", statusMessage = "",paymentType="",currency;

	private ImageView imageViewIcon;


	private static boolean isActivityOpen = true;


	/**
	 * Back only closes this screen, the same as a tap on the toolbar or its navigation icon.
	 */
	@Override
	public void onBackPressed() {
		finish();
	}

	/**
	 * Builds a title-less, cancelable dialog with the slide style and fills each label and value
	 * pair from the fields copied in onCreate, so it is only meaningful after those extras are
	 * read. Values are shown as they are, with no formatting, and a null field simply leaves its
	 * view empty. Any exception, such as a view id missing from the dialog layout, is printed and
	 * the dialog is not shown.
	 */
	private void showDetail() {
		try {
			final Dialog dialog = new Dialog(CreditSummaryActivity.this,R.style.DialogSlideAnim);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.dialog_txn_detail);
			dialog.setCancelable(true);

			TextView txtTransactionId = (TextView) dialog.findViewById(R.id.txtTransactionId);
			txtTransactionId.setTypeface(Utils.font, Typeface.BOLD);
			txtTransactionId.setText(transactionID);

			TextView lblTrackingID = (TextView) dialog.findViewById(R.id.lblTrackingID);
			lblTrackingID.setTypeface(Utils.font, Typeface.BOLD);
			TextView txtTrackingID = (TextView) dialog.findViewById(R.id.txtTrackingID);
			txtTrackingID.setTypeface(Utils.font, Typeface.BOLD);
			txtTrackingID.setText(trackingID);

			TextView lblPaymentMode = (TextView) dialog.findViewById(R.id.lblPaymentMode);
			lblPaymentMode.setTypeface(Utils.font, Typeface.BOLD);
			TextView txtPaymentMode = (TextView) dialog.findViewById(R.id.txtPaymentMode);
			txtPaymentMode.setTypeface(Utils.font, Typeface.BOLD);
			txtPaymentMode.setText(paymentMode);

			TextView lblCardName = (TextView) dialog.findViewById(R.id.lblCardName);
			lblCardName.setTypeface(Utils.font, Typeface.BOLD);
			TextView txtCardName = (TextView) dialog.findViewById(R.id.txtCardName);
			txtCardName.setTypeface(Utils.font, Typeface.BOLD);
			txtCardName.setText(cardName);

			TextView lblCurrency = (TextView) dialog.findViewById(R.id.lblCurrency);
			lblCurrency.setTypeface(Utils.font, Typeface.BOLD);
			TextView txtCurrency = (TextView) dialog.findViewById(R.id.txtCurrency);
			txtCurrency.setTypeface(Utils.font, Typeface.BOLD);
			txtCurrency.setText(currency);

			TextView lblBillingName = (TextView) dialog.findViewById(R.id.lblBillingName);
			lblBillingName.setTypeface(Utils.font, Typeface.BOLD);
			TextView txtBillingName = (TextView) dialog.findViewById(R.id.txtBillingName);
			txtBillingName.setTypeface(Utils.font, Typeface.BOLD);
			txtBillingName.setText(billingName);

			TextView lblBillingAddress = (TextView) dialog.findViewById(R.id.lblBillingAddress);
			lblBillingAddress.setTypeface(Utils.font, Typeface.BOLD);
			TextView txtBillingAddress = (TextView) dialog.findViewById(R.id.txtBillingAddress);
			txtBillingAddress.setTypeface(Utils.font, Typeface.BOLD);
			txtBillingAddress.setText(billingAddress);

			TextView lblBillingCity = (TextView) dialog.findViewById(R.id.lblBillingCity);
			lblBillingCity.setTypeface(Utils.font, Typeface.BOLD);
			TextView txtBillingCity = (TextView) dialog.findViewById(R.id.txtBillingCity);
			txtBillingCity.setTypeface(Utils.font, Typeface.BOLD);
			txtBillingCity.setText(billingCity);

			TextView lblBillingState = (TextView) dialog.findViewById(R.id.lblBillingState);
			lblBillingState.setTypeface(Utils.font, Typeface.BOLD);
			TextView txtBillingState = (TextView) dialog.findViewById(R.id.txtBillingState);
			txtBillingState.setTypeface(Utils.font, Typeface.BOLD);
			txtBillingState.setText(billingState);

			TextView lblBillingZip = (TextView) dialog.findViewById(R.id.lblBillingZip);
			lblBillingZip.setTypeface(Utils.font, Typeface.BOLD);
			TextView txtBillingZip = (TextView) dialog.findViewById(R.id.txtBillingZip);
			txtBillingZip.setTypeface(Utils.font, Typeface.BOLD);
			txtBillingZip.setText(billingZip);

			TextView lblBillingCountry = (TextView) dialog.findViewById(R.id.lblBillingCountry);
			lblBillingCountry.setTypeface(Utils.font, Typeface.BOLD);
			TextView txtBillingCountry = (TextView) dialog.findViewById(R.id.txtBillingCountry);
			txtBillingCountry.setTypeface(Utils.font, Typeface.BOLD);
			txtBillingCountry.setText(billingCountry);

			TextView lblBillingPhone = (TextView) dialog.findViewById(R.id.lblBillingPhone);
			lblBillingPhone.setTypeface(Utils.font, Typeface.BOLD);
			TextView txtBillingPhone = (TextView) dialog.findViewById(R.id.txtBillingPhone);
			txtBillingPhone.setTypeface(Utils.font, Typeface.BOLD);
			txtBillingPhone.setText(billingPhone);

			TextView lblBillingEmail = (TextView) dialog.findViewById(R.id.lblBillingEmail);
			lblBillingEmail.setTypeface(Utils.font, Typeface.BOLD);
			TextView txtBillingEmail = (TextView) dialog.findViewById(R.id.txtBillingEmail);
			txtBillingEmail.setTypeface(Utils.font, Typeface.BOLD);
			txtBillingEmail.setText(billingEmail);

			TextView lblStatusMessage = (TextView) dialog.findViewById(R.id.lblStatusMessage);
			lblStatusMessage.setTypeface(Utils.font, Typeface.BOLD);
			TextView txtStatusMessage = (TextView) dialog.findViewById(R.id.txtStatusMessage);
			txtStatusMessage.setTypeface(Utils.font, Typeface.BOLD);
			txtStatusMessage.setText(statusMessage);

			dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_credit_summary);

		// Extras are read before any view is filled, because every setText below reads these
		// fields.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			transactionID = bundle.getString("transaction_id");
			type = bundle.getString("type");
			amount = bundle.getString("amount");
			date = bundle.getString("date");
			status = bundle.getString("status");
			trackingID = bundle.getString("tracking_id");
			paymentMode = bundle.getString("payment_mode");
			cardName = bundle.getString("card_name");
			currency = bundle.getString("currency");
			billingName = bundle.getString("billing_name");
			billingAddress = bundle.getString("billing_address");
			billingCity = bundle.getString("billing_city");
			billingState = bundle.getString("billing_state");
			billingZip = bundle.getString("billing_zip");
			billingCountry = bundle.getString("billing_country");
			billingPhone = bundle.getString("billing_tel");
			billingEmail = bundle.getString("billing_email");
			statusMessage = bundle.getString("status_message");
			paymentType = bundle.getString("payment_type");
		}
		// The toolbar must be set up after setContentView, since initToolbar looks up views in
		// this layout.
		initToolbar();

		imageViewIcon = (ImageView) findViewById(R.id.imageViewIcon);
		// The icon is kept square at one seventh of the screen width, for example 1080 px wide
		// gives 154 by 154 px.
		imageViewIcon.getLayoutParams().height = Utils.screenWidth / 7;
		imageViewIcon.getLayoutParams().width = Utils.screenWidth / 7;

		txtInvoice = (TextView) findViewById(R.id.txtInvoice);
		txtInvoice.setTypeface(Utils.font, Typeface.BOLD);
		txtInvoice.setText(" Invoice ");
		txtInvoice.setPaintFlags(txtInvoice.getPaintFlags()| Paint.UNDERLINE_TEXT_FLAG);
		// Passes the transaction to the invoice screen. Several keys differ from the ones this
		// activity received (name, mobile, cardName), so the two sets must be kept in step when
		// either side changes.
		txtInvoice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(CreditSummaryActivity.this,CreditInvoice.class);
				intent.putExtra("transaction_no",transactionID);
				intent.putExtra("tracking_no",trackingID);
				intent.putExtra("date",date);
				intent.putExtra("name",billingName);
				intent.putExtra("address",billingAddress);
				intent.putExtra("city",billingCity);
				intent.putExtra("state",billingState);
				intent.putExtra("zip",billingZip);
				intent.putExtra("mobile",billingPhone);
				intent.putExtra("email",billingEmail);
				intent.putExtra("type",type);
				intent.putExtra("payment_mode",paymentMode);
				intent.putExtra("amount",amount);
				intent.putExtra("currency",currency);
				intent.putExtra("cardName",cardName);
				// The status key carries the gateway's status message, not the short status value
				// used for the colour logic below.
				intent.putExtra("status",statusMessage);
				intent.putExtra("payment_type",paymentType);
				startActivity(intent);
			}
		});


		txtRechargeMessage = (TextView) findViewById(R.id.txtRechargeMessage);
		txtRechargeMessage.setTypeface(Utils.font);

		txtType = (TextView) findViewById(R.id.txtType);
		txtType.setTypeface(Utils.font, Typeface.BOLD);

		txtOperator = (TextView) findViewById(R.id.txtOperator);
		txtOperator.setTypeface(Utils.font);

		txtMobile = (TextView) findViewById(R.id.txtMobile);
		txtMobile.setTypeface(Utils.font);

		lblOrderNo = (TextView) findViewById(R.id.lblOrderNo);
		lblOrderNo.setTypeface(Utils.font);

		txtOrderNo = (TextView) findViewById(R.id.txtOrderNo);
		txtOrderNo.setTypeface(Utils.font, Typeface.BOLD);

		lblAmount = (TextView) findViewById(R.id.lblAmount);
		lblAmount.setTypeface(Utils.font);

		lblPaymentDetail = (TextView) findViewById(R.id.lblPaymentDetail);
		lblPaymentDetail.setTypeface(Utils.font);

		txtAmount = (TextView) findViewById(R.id.txtAmount);
		txtAmount.setTypeface(Utils.font, Typeface.BOLD);

		txtDate = (TextView) findViewById(R.id.txtDate);
		txtDate.setTypeface(Utils.font, Typeface.NORMAL);

		txtAmount1 = (TextView) findViewById(R.id.txtAmount1);
		txtAmount1.setTypeface(Utils.font, Typeface.BOLD);

		lblAmount2 = (TextView) findViewById(R.id.lblAmount2);
		lblAmount2.setTypeface(Utils.font);

		txtAmount2 = (TextView) findViewById(R.id.txtAmount2);
		txtAmount2.setTypeface(Utils.font, Typeface.BOLD);

		txtMessage = (TextView) findViewById(R.id.txtMessage);
		txtMessage.setTypeface(Utils.font, Typeface.BOLD);
		// A marquee only scrolls while the view is selected, so the selected flag is set together
		// with single-line and marquee ellipsizing.
		txtMessage.setSelected(true);
		txtMessage.setSingleLine(true);
		txtMessage.setEllipsize(TextUtils.TruncateAt.MARQUEE);

		txtStatus = (TextView) findViewById(R.id.txtStatus);
		txtStatus.setTypeface(Utils.font, Typeface.NORMAL);

		lblTransactionNo = (TextView) findViewById(R.id.lblTransactionNo);
		lblTransactionNo.setTypeface(Utils.font);

		txtTransactionNo = (TextView) findViewById(R.id.txtTransactionNo);
		txtTransactionNo.setTypeface(Utils.font, Typeface.BOLD);
		// The match is a case-insensitive substring test, so a gateway keyword anywhere in
		// paymentType picks it. Both gateway branches show trackingID under different labels, and
		// any other value, including an empty string, falls through to the internal transactionID.
		if(paymentType.toLowerCase().contains("payumoney")){
			lblTransactionNo.setText("Payment ID");
			txtTransactionNo.setText(trackingID);
		} else if(paymentType.toLowerCase().contains("ccavenue")){
			lblTransactionNo.setText("Tracking ID");
			txtTransactionNo.setText(trackingID);
		}else {
			lblTransactionNo.setText("Transaction ID");
			txtTransactionNo.setText(transactionID);
		}

		// Builds the headline as the rupee symbol followed by the amount in bold, parsed through
		// Html.fromHtml so the tags render rather than show as text.
		String transactionMessage = "Transaction of "
				+ getResources().getString(R.string.rupee_symbol)
				+ "<b><font color='"
				+ getResources().getColor(R.color.colorBlack) + "'>"
				+ amount + "</b></font>";
		txtRechargeMessage.setText(Html.fromHtml(transactionMessage));
		txtOrderNo.setText(transactionID);
		txtAmount.setText(getResources().getString(R.string.rupee_symbol)
				+ " " + amount);
		txtDate.setText(date);
		txtType.setText(type);
		// This view uses a literal "Rs. " prefix, unlike txtAmount, which uses the rupee symbol
		// resource.
		txtAmount1.setText("Rs. " + amount);

		// The invoice link appears only when status is exactly "success" and type exactly
		// "credit", ignoring case. A status of "successful" still shows as green below but hides
		// the link. INVISIBLE keeps the link's space in the layout.
		if(status.toLowerCase().equals("success") && type.toLowerCase().equals("credit")){
			txtInvoice.setVisibility(View.VISIBLE);
		}else {
			txtInvoice.setVisibility(View.INVISIBLE);
		}

		// Status text and colour are chosen by the status prefix
		String message = "";
		// Each branch accepts the full word or its prefix, so "FAILURE" becomes "failure", starts
		// with "fa", and gets the red Fail message. The first branch that matches wins. A status
		// matching none, for example "aborted", leaves message empty and the background unchanged,
		// while the raw status is still shown.
		if (status.toLowerCase().equals("fail")
				|| status.toLowerCase().startsWith("fa")) {
			message = "Your transaction is "
					+ "<font color='#ce090c'> Fail</font>";
			txtStatus.setBackgroundColor(getResources().getColor(
					R.color.colorRed));
		} else if (status.toLowerCase().equals("rejected")
				|| status.toLowerCase().startsWith("rej")) {
			message = "Your transaction is "
					+ "<font color='#ce090c'> Rejected</font>";
			txtStatus.setBackgroundColor(getResources().getColor(
					R.color.colorRed));
		} else if (status.toLowerCase().equals("pending")
				|| status.toLowerCase().startsWith("pen")) {
			message = "Your transaction is "
					+ "<font color='#ce9309'> Pending</font>";
			txtStatus.setBackgroundColor(getResources().getColor(
					R.color.colorYellow));
		} else if (status.toLowerCase().equals("success")
				|| status.toLowerCase().startsWith("suc")) {
			message = "Your transaction is "
					+ "<font color='#0b6b2b'> Successful</font>";
			txtStatus.setBackgroundColor(getResources().getColor(
					R.color.colorGreen));
		} else if (status.toLowerCase().equals("inprogress")
				|| status.toLowerCase().startsWith("inpr")) {
			message = "Your transaction is in"
					+ "<font color='#ce9309'> Progress</font>";
			txtStatus.setBackgroundColor(getResources().getColor(
					R.color.colorYellow));
		}
		// The raw status string is displayed whichever branch matched, and the coloured word goes
		// to the scrolling message line.
		txtStatus.setText(status);
		txtMessage.setText(Html.fromHtml(message));

		try {
			// Replaces the plain type set earlier with a two-line credit message showing the
			// amount and the upper-cased source. If building it throws, the exception is printed
			// and the plain type text stays.
			String creditMessage = "Your Wallet was Credited "
					+ "<b><font color='#65C8ED'>"
					+ getResources().getString(R.string.rupee_symbol)
					+ amount
					+ "</font></b><br>From</br>"
					+ " <b><font color='#65C8ED'>" + type.toUpperCase()
					+ "</font></b>";
			txtType.setText(Html.fromHtml(creditMessage));
		} catch (Exception e) {
			e.printStackTrace();
		}

		txtOrderNo.setText(transactionID);
		txtAmount2.setText(amount);


		((TextView) findViewById(R.id.lbl1)).setTypeface(Utils.font, Typeface.BOLD);
		((TextView) findViewById(R.id.lbl2)).setTypeface(Utils.font, Typeface.BOLD);
		((TextView) findViewById(R.id.lbl3)).setTypeface(Utils.font, Typeface.NORMAL);
		((TextView) findViewById(R.id.lbl4)).setTypeface(Utils.font, Typeface.BOLD);
		((TextView) findViewById(R.id.lbl5)).setTypeface(Utils.font, Typeface.NORMAL);
		((TextView) findViewById(R.id.lbl6)).setTypeface(Utils.font, Typeface.NORMAL);

		// The help row opens a mail composer prefilled with the support recipient, subject and
		// body.
		LinearLayout layout1 = (LinearLayout) findViewById(R.id.layout1);
		layout1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent emailIntent = new Intent(Intent.ACTION_SEND);
				// The message/rfc822 type narrows the chooser to apps that handle email.
				emailIntent.setType("message/rfc822");
				emailIntent.putExtra(Intent.EXTRA_EMAIL,
						new String[]{"support@company.example"});
				emailIntent
						.putExtra(Intent.EXTRA_SUBJECT, "Need a help");
				emailIntent.putExtra(Intent.EXTRA_TEXT, "Hi there");
				try {
					startActivity(Intent.createChooser(emailIntent,
							"Send mail..."));
				} catch (ActivityNotFoundException ex) {
					Toast.makeText(CreditSummaryActivity.this,
							"There are no email clients installed.",
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}


	/**
	 * Sets up the custom toolbar: the balance text, an empty system title so only the txtName
	 * label shows, and an up arrow. A tap anywhere on the toolbar or on its navigation icon closes
	 * the activity.
	 */
	private void initToolbar() {
		txtBalance=(TextView) findViewById(R.id.txtBalance);
		txtBalance.setTypeface(Utils.font, Typeface.NORMAL);
		// The balance is read once here from Utils.balance and is not refreshed while this screen
		// stays open.
		setActionbarBalance(CreditSummaryActivity.this);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle("");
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

		// getSupportActionBar can return null, and the resulting exception is printed so the rest
		// of the setup still runs.
		try {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		} catch (Exception e) {
			e.printStackTrace();
		}

		TextView txtName=(TextView) findViewById(R.id.txtName);
		txtName.setTypeface(Utils.font,Typeface.NORMAL);
		txtName.setText("Transaction Summary");

	}

	/**
	 * Shows the shared wallet balance after the rupee symbol taken from ctx. txtBalance must
	 * already be bound, which initToolbar does just before calling this.
	 */
	private void setActionbarBalance(Context ctx) {
		txtBalance.setTypeface(Utils.font, Typeface.NORMAL);
		txtBalance.setText(ctx.getString(R.string.rupee_symbol) + " "
				+ Utils.balance);
	}

}
