/*
 * Shows a payment receipt built from the launching intent's extras and saves a snapshot of it as a
 * JPEG image. onCreate copies the extras into string fields and fills and styles the receipt's
 * text views. It picks one of two wordings depending on whether the payment type contains a
 * particular marker, and it enables the drawing cache of the frame that holds the receipt. Tapping
 * the download label passes that frame to saveInvoice, which draws the frame onto its cached
 * bitmap, writes the image to external storage and reports the outcome in a toast. The mobile
 * number and amount fields also become part of the saved file name.
 */
package com.evnoto.paykwik.transaction;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evnoto.paykwik.R;
import com.evnoto.paykwik.Utils;

import java.io.File;
import java.io.FileOutputStream;

public class CreditInvoice extends Activity
{
    /**
     * Every field starts empty, so the receipt shows blanks when the activity starts with no
     * extras; a missing key read with getString yields null, which concatenation prints as the
     * text "null".
     */
    private String transaction_no = "", tracking_no = "", date = "", mobile = "", email = "", type = "", payment_mode = "", amount = "", currency = "", cardName = "", status = "", name = "", paymentType = "", address = "", city = "", state = "", zip = "";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credit_invoice);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null)
        {
            transaction_no = bundle.getString("transaction_no");
            tracking_no = bundle.getString("tracking_no");
            date = bundle.getString("date");
            mobile = bundle.getString("mobile");
            email = bundle.getString("email");
            type = bundle.getString("type");
            payment_mode = bundle.getString("payment_mode");
            amount = bundle.getString("amount");
            currency = bundle.getString("currency");
            cardName = bundle.getString("cardName");
            status = bundle.getString("status");
            name = bundle.getString("name");
            address = bundle.getString("address");
            city = bundle.getString("city");
            state = bundle.getString("state");
            zip = bundle.getString("zip");
            // Unlike the other keys, this one falls back to an empty string, so the toLowerCase
            // calls below still work when the key is absent.
            paymentType = bundle.getString("payment_type", "");
        }

        ImageView imageViewIcon = (ImageView) findViewById(R.id.imageViewIcon);
        // Width and height are equal, so the icon is square; a 1080-pixel screen width gives a
        // side of about 154 pixels.
        imageViewIcon.getLayoutParams().width = Utils.screenWidth / 7;
        imageViewIcon.getLayoutParams().height = Utils.screenWidth / 7;

        TextView txtName = (TextView) findViewById(R.id.txtName);
        txtName.setTypeface(Utils.font, Typeface.BOLD);
        // The size scales with screen height; a 1920-pixel height gives about 41.7, or 41 if both
        // operands are integers.
        txtName.setTextSize(Utils.screenHeight / 46);

        TextView lblTransactionReceipt = (TextView) findViewById(R.id.lblTransactionReceipt);
        lblTransactionReceipt.setTypeface(Utils.font, Typeface.BOLD);
        lblTransactionReceipt.setText("Payment Receipt");
        
        TextView txtTransactionNo = (TextView) findViewById(R.id.txtTransactionNo);
        txtTransactionNo.setTypeface(Utils.font, Typeface.NORMAL);
        // Checking lower case makes the match ignore the case of the extra; the same test also
        // decides the contact block and the payment details below.
        if (paymentType.toLowerCase().contains("payumoney"))
            txtTransactionNo.setText("Transaction ID " + transaction_no + "\nPayment ID " + tracking_no);
        else
            txtTransactionNo.setText("Transaction ID " + transaction_no + "\nTracking ID " + tracking_no);

        TextView txtDate = (TextView) findViewById(R.id.txtDate);
        txtDate.setTypeface(Utils.font, Typeface.NORMAL);
        txtDate.setText(date);

        TextView txtMobile = (TextView) findViewById(R.id.txtMobile);
        txtMobile.setTypeface(Utils.font, Typeface.NORMAL);
        // For the marked payment type the contact block is removed from the layout entirely
        // (GONE), not just hidden, so it takes up no space.
        if (paymentType.toLowerCase().contains("payumoney"))
            txtMobile.setVisibility(View.GONE);
        else
        {
            txtMobile.setVisibility(View.VISIBLE);
            txtMobile.setText(name + " (" + mobile + ")\n" + address + "\n" + city + "-" + state + "-" + zip);
        }

        TextView txtEmail = (TextView) findViewById(R.id.txtEmail);
        txtEmail.setTypeface(Utils.font, Typeface.NORMAL);
        txtEmail.setText(email);

        TextView txtMobile1 = (TextView) findViewById(R.id.txtMobile1);
        txtMobile1.setTypeface(Utils.font, Typeface.BOLD);
        if (paymentType.toLowerCase().contains("payumoney"))
            txtMobile1.setText("Payment By, PayuMoney");
        else
            txtMobile1.setText("Payment Mode: " + payment_mode + "\nCurrency: " + currency + "\nCard Name: " + cardName + "\nStatus: " + status + "\nPayment By, CCAvenue");

        TextView txtAmount = (TextView) findViewById(R.id.txtAmount);
        txtAmount.setTypeface(Utils.font, Typeface.BOLD);
        txtAmount.setText(getString(R.string.rupee_symbol) + amount);

        TextView txtAddress = (TextView) findViewById(R.id.txtAddress);
        txtAddress.setTypeface(Utils.font, Typeface.BOLD);
        txtAddress.setText("101, Sample Plaza, Example Road, Sample City - 000000\nwww.invoices.example ");

        TextView txtTotalAmount = (TextView) findViewById(R.id.txtTotalAmount);
        txtTotalAmount.setTypeface(Utils.font, Typeface.NORMAL);
        txtTotalAmount.setText("Total Amount Received " + getString(R.string.rupee_symbol) + amount);

        TextView txtNote = (TextView) findViewById(R.id.txtNote);
        txtNote.setTypeface(Utils.font, Typeface.NORMAL);
        txtNote.setText("At Paykwik we value your trust. Your money is yours unless you get what you paid for.");

        // The invoice layout is rendered from its drawing cache when saved
        final FrameLayout frameLayout = (FrameLayout) findViewById(R.id.frameLayout);
        // The frame's cached bitmap is what saveInvoice later draws into and writes out, so
        // caching has to be on before the first tap.
        frameLayout.setDrawingCacheEnabled(true);
        frameLayout.buildDrawingCache();

        final TextView txtSave = (TextView) findViewById(R.id.txtSave);
        txtSave.setTypeface(Utils.font, Typeface.NORMAL);
        txtSave.setText("Download Invoice");

        txtSave.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                saveInvoice(frameLayout);
            }
        });
    }

    /**
     * Saves the given view as a JPEG and shows "Download Successful" or "Download Failed"
     * depending on whether the write threw.
     */
    public void saveInvoice(View view)
    {
        Bitmap bitmap = null;
        try
        {
            bitmap = view.getDrawingCache();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        // Drawing the view onto a canvas backed by its own cache bitmap refreshes the bitmap with
        // what the view currently shows.
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);

        String root = Environment.getExternalStorageDirectory().toString();
        File myDir = new File(root + "/PAYKWIK_INVOICE");
        myDir.mkdirs();
        // The current time in milliseconds keeps names from repeated taps distinct; for example,
        // mobile 9000000000 and amount 250 give Invoice_9000000000_<millis>_250.jpg.
        String fileName = "Invoice_" + mobile + "_" + System.currentTimeMillis() + "_" + amount + ".jpg";
        File file = new File(myDir, fileName);
        // Any existing file with the same name is removed first, so the new image replaces it.
        if (file.exists())
            file.delete();

        String message = "Download Successful";
        try
        {
            FileOutputStream out = new FileOutputStream(file);
            // A quality of 100 asks for the highest JPEG quality.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();

        }
        catch (Exception e)
        {
            e.printStackTrace();
            message = "Download Failed";
        }
        // This releases the cached bitmap after it is written; because caching stays enabled, the
        // next getDrawingCache call builds a fresh cache for a later save.
        view.destroyDrawingCache();

        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
