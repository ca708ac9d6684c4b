/*
 * Shows a recharge receipt built from the launching intent's extras and lets the user save it as a
 * JPEG image. onCreate copies the extras into the string fields and fills and styles the receipt's
 * text views. It then enables the drawing cache on the receipt's frame layout and wires the
 * download label to saveInvoice. saveInvoice reads that cached bitmap, redraws the frame into it,
 * writes it to a folder on external storage and reports the outcome in a toast.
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

public class RechargeInvoice extends Activity {

    /**
     * Empty until onCreate copies the matching extra; Bundle.getString gives null for an absent
     * key, and string concatenation renders a null as the text null.
     */
    private String transaction_no = "";
    private String date = "";
    private String mobile = "";
    private String type = "";
    private String operator = "";
    private String amount = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recharge_invoice);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            transaction_no = extras.getString("transaction_no");
            date = extras.getString("date");
            mobile = extras.getString("mobile");
            type = extras.getString("type");
            operator = extras.getString("operator");
            amount = extras.getString("amount");
        }

        ImageView imageViewIcon = (ImageView) findViewById(R.id.imageViewIcon);
        // Sizes the icon as a square one seventh of Utils.screenWidth, so a width of 1050 gives
        // 150 by 150.
        imageViewIcon.getLayoutParams().width = Utils.screenWidth / 7;
        imageViewIcon.getLayoutParams().height = Utils.screenWidth / 7;

        TextView txtName = (TextView) findViewById(R.id.txtName);
        txtName.setTypeface(Utils.font, Typeface.BOLD);
        // Text size follows screen height, so a height of 1840 gives 40.
        txtName.setTextSize(Utils.screenHeight / 46);

        TextView lblTransactionReceipt = (TextView) findViewById(R.id.lblTransactionReceipt);
        lblTransactionReceipt.setTypeface(Utils.font, Typeface.BOLD);

        TextView txtTransactionNo = (TextView) findViewById(R.id.txtTransactionNo);
        txtTransactionNo.setTypeface(Utils.font, Typeface.NORMAL);
        txtTransactionNo.setText("Order No. " + transaction_no);

        TextView txtDate = (TextView) findViewById(R.id.txtDate);
        txtDate.setTypeface(Utils.font, Typeface.NORMAL);
        txtDate.setText(date);

        TextView txtMobile = (TextView) findViewById(R.id.txtMobile);
        txtMobile.setTypeface(Utils.font, Typeface.NORMAL);
        txtMobile.setText(mobile);

        TextView txtEmail = (TextView) findViewById(R.id.txtEmail);
        txtEmail.setTypeface(Utils.font, Typeface.NORMAL);
        txtEmail.setText(Utils.email);

        TextView txtMobile1 = (TextView) findViewById(R.id.txtMobile1);
        txtMobile1.setTypeface(Utils.font, Typeface.BOLD);
        // Puts operator and type on the first line and the mobile number on the second.
        txtMobile1.setText(operator + " " + type + "\n" + mobile);

        TextView txtAmount = (TextView) findViewById(R.id.txtAmount);
        txtAmount.setTypeface(Utils.font, Typeface.BOLD);
        txtAmount.setText(getString(R.string.rupee_symbol) + amount);

        TextView txtAddress = (TextView) findViewById(R.id.txtAddress);
        txtAddress.setTypeface(Utils.font, Typeface.BOLD);
        txtAddress.setText("12, Sample Plaza, Example Road, Sample City - 000000\nwww.examplepay.example");

        TextView txtTotalAmount = (TextView) findViewById(R.id.txtTotalAmount);
        txtTotalAmount.setTypeface(Utils.font, Typeface.NORMAL);
        txtTotalAmount.setText("Total Amount Paid " + getString(R.string.rupee_symbol) + amount);

        TextView txtNote = (TextView) findViewById(R.id.txtNote);
        txtNote.setTypeface(Utils.font, Typeface.NORMAL);
        txtNote.setText("At Examplepay we value your trust. Your money is yours unless you get what you paid for.");

        final FrameLayout frameLayout = (FrameLayout) findViewById(R.id.frameLayout);
        // Enabling and building the cache here gives saveInvoice a bitmap of this frame to fetch
        // with getDrawingCache; saveInvoice destroys that cache after writing the file.
        frameLayout.setDrawingCacheEnabled(true);
        frameLayout.buildDrawingCache();

        final TextView txtSave = (TextView) findViewById(R.id.txtSave);
        txtSave.setTypeface(Utils.font, Typeface.NORMAL);
        txtSave.setText("Download Invoice");
        txtSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the frame rather than the clicked label, so the saved image is the whole
                // receipt.
                saveInvoice(frameLayout);
            }
        });
    }

    /**
     * Captures the given view into its drawing-cache bitmap and writes it as a JPEG to the
     * EXAMPLEPAY_INVOICE folder under the external storage root.
     */
    public void saveInvoice(View view) {
        Bitmap bitmap = null;
        try {
            bitmap = view.getDrawingCache();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        Canvas canvas = new Canvas(bitmap);
        // Redraws the view onto a canvas backed by the cached bitmap, so the image holds the
        // view's current contents.
        view.draw(canvas);
        String root = Environment.getExternalStorageDirectory().toString();
        File myDir = new File(root + "/EXAMPLEPAY_INVOICE");
        // Creates the folder and any missing parents; the result is ignored, and if the folder
        // cannot be made the write below throws and the message becomes Download Failed.
        myDir.mkdirs();

        // Example: mobile 5550100, amount 250 and a clock of 123456 ms give
        // Invoice_5550100_123456_250.jpg, so each save normally gets a new name.
        String fileName = "Invoice_" + mobile + "_" + System.currentTimeMillis() + "_" + amount + ".jpg";
        File file = new File(myDir, fileName);
        if (file.exists())
            file.delete();
        String message = "Download Successful";
        try {
            FileOutputStream out = new FileOutputStream(file);
            // Quality 100 is the highest JPEG setting, trading file size for the least loss.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            // A failure while opening, compressing, flushing or closing the stream only changes
            // the toast text; the exception is printed.
            message = "Download Failed";
        }
        // Released only after compress has finished reading the bitmap; because the cache stays
        // enabled, the next getDrawingCache call builds a new one.
        view.destroyDrawingCache();
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
