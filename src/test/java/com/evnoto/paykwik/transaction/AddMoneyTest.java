/*
 * Drives the Add Money screen with Robolectric against the server named by the paykwik.server
 * system property. It covers the amount, profile and KYC checks, and a PayU attempt whose result
 * comes back from the SDK screen and shows as failed in the credit history. It also carries a
 * CCAvenueWebView payment end to end: it captures the form the screen posts, replays it over HTTP,
 * and hands the result page to the app's JavaScript bridge. Finally it checks promo code replies.
 * The PostingWebView shadow, installed for every test by @Config, is what makes the posted bytes
 * readable, and helpers from PaymentTest and AppTest move between screens.
 */
package com.evnoto.paykwik.transaction;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.evnoto.paykwik.MainActivity;
import com.evnoto.paykwik.R;
import com.evnoto.paykwik.Utils;
import com.evnoto.paykwik.ccavenue.activity.CCAvenueWebView;
import com.evnoto.paykwik.profile.ProfileActivity;
import com.evnoto.paykwik.profile.UploadKYC;
import com.payUMoney.sdk.PaymentActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Adding money by PayUMoney and CCAvenue, its checks, and promo codes on Add Money. */
@Config(shadows = AddMoneyTest.PostingWebView.class)
public class AddMoneyTest extends PaymentTest {

    /** Robolectric's WebView keeps no POST; this one keeps it and records the URL as loaded. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        /**
         * Body of the last postUrl call; it stays null until the WebView posts.
         */
        byte[] posted;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            // The body is stored before loadUrl sets the last loaded URL, so a test that waits for
            // getLastLoadedUrl to be non-null also finds posted filled.
            posted = postData;
            loadUrl(url);
        }
    }

    /** Posts a form to the backend replacement as the browser does; answers the page. */
    private static String post(String url, String form) throws Exception {
        // openConnection does not connect yet; setDoOutput(true) makes HttpURLConnection send the
        // request as a POST with a body.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        // The form content type lets the server read the body as URL-encoded fields, as it would
        // from a browser form.
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // Closing the output stream completes the body; getInputStream then sends the request, and
        // an error status there throws and fails the test.
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        // read blocks until data arrives and returns -1 at end of stream, so the loop copies every
        // chunk of the page.
        try (InputStream in = connection.getInputStream()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                page.write(buffer, 0, n);
            }
        }
        // Decoded as UTF-8, the same charset the form was written in.
        return page.toString("UTF-8");
    }

    /** Types the amount and taps the button. */
    private void tap(Activity activity, int id, String amount) {
        ((EditText) activity.findViewById(R.id.etAmount)).setText(amount);
        // The amount is set before the click because the button's handler reads etAmount when it
        // runs.
        activity.findViewById(id).performClick();
    }

    @Test
    public void payUMoneyAttemptShowsInCreditHistory() {
        MainActivity main = signIn(MOBILE, PASSWORD, DEVICE);
        // Kept to check at the end that an attempt that is not paid leaves the online balance
        // unchanged.
        String online = Utils.onlineBalance;
        // Drawer position 3 opens AddMoney.
        AddMoney addMoney = drawer(main, 3, AddMoney.class);
        Intent payU = startPayU(addMoney, "100");
        // The toast names the new transaction. For "Transaction TX123 started for Rs 100.00."
        // group 1 is TX123, and matches() requires the whole message to fit.
        Matcher started = Pattern.compile("Transaction (TX\\d+) started for Rs 100.00.").matcher(toast());
        assertTrue(toast(), started.matches());
        // The SDK screen is built from the very intent AddMoney started, and whatever result code
        // and intent it sets are fed back to AddMoney with receiveResult, as a real return from
        // the gateway would be.
        PaymentActivity gateway = Robolectric.buildActivity(PaymentActivity.class, payU).setup().get();
        shadowOf(addMoney).receiveResult(payU, shadowOf(gateway).getResultCode(), shadowOf(gateway).getResultIntent());

        // After handling the result, AddMoney opens the history and finishes itself, and the pager
        // starts on tab 1, the credit history.
        TransactionHistoryActivity history = next(addMoney, TransactionHistoryActivity.class);
        assertTrue(addMoney.isFinishing());
        assertEquals(1, ((ViewPager) history.findViewById(R.id.viewpager)).getCurrentItem());
        View row = row(list(fragment(history, CreditHistoryFragment.class)), 0);
        // The first row must be this attempt, matched by the id taken from the toast.
        assertEquals("Transaction No " + started.group(1), text(row, R.id.txtTransactionId));
        assertEquals("failed", text(row, R.id.txtStatus));
        assertEquals("Remark Add money through PayuMoney", text(row, R.id.txtMessage));
        assertEquals("Rs. 100.00", text(row, R.id.txtAmount));
        assertEquals(online, Utils.onlineBalance);
    }

    @Test
    public void addNowChecksTheAmount() {
        AddMoney addMoney = drawer(signIn(MOBILE, PASSWORD, DEVICE), 3, AddMoney.class);
        // Three taps check three rules in turn: empty, below the minimum, above the maximum.
        // toast() reads the latest toast, so each assertion follows its own tap.
        tap(addMoney, R.id.btnAddNow, "");
        assertEquals("Please Enter the Amount.", toast());
        tap(addMoney, R.id.btnAddNow, "5");
        assertEquals("The Minimum Amount should be greater than 10", toast());
        tap(addMoney, R.id.btnAddNow, "20000");
        assertEquals("The Maximum Amount should be: 10000.0", toast());
        // None of the rejected amounts started another screen.
        assertNull(shadowOf(addMoney).getNextStartedActivity());
    }

    @Test
    public void addNowAsksForProfileThenKyc() {
        // A freshly signed-up number has no profile, so it gets the profile message and
        // ProfileActivity.
        AddMoney addMoney = drawer(signUp("7012340072"), 3, AddMoney.class);
        tap(addMoney, R.id.btnAddNow, "100");
        assertEquals("Your profile is not completed yet. Please update the profile.", toast());
        assertEquals(ProfileActivity.class.getName(), shadowOf(addMoney).getNextStartedActivity().getComponent().getClassName());

        // This account passes the profile check but gets the KYC message and UploadKYC.
        addMoney = drawer(signIn("9000000003", "nokyc1", "356938035643814"), 3, AddMoney.class);
        tap(addMoney, R.id.btnAddNow, "100");
        assertEquals("You have not upload your KYC. Please upload documents", toast());
        assertEquals(UploadKYC.class.getName(), shadowOf(addMoney).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void ccAvenueAbortedPaymentShowsFailedInCreditHistory() throws Exception {
        // The base URL is used to check the URLs the payment screen builds from it.
        String server = System.getProperty("paykwik.server");
        AddMoney addMoney = drawer(signIn(MOBILE, PASSWORD, DEVICE), 3, AddMoney.class);
        // With this radio button checked, Add Now opens CCAvenueWebView instead of the PayU
        // screen.
        addMoney.findViewById(R.id.rbtnCCAvenue).performClick();
        tap(addMoney, R.id.btnAddNow, "150");
        CCAvenueWebView gateway = next(addMoney, CCAvenueWebView.class);
        // The order_id extra must reappear in the posted form, on the payment page and in the
        // history row.
        String order = gateway.getIntent().getStringExtra("order_id");
        WebView web = gateway.findViewById(R.id.webview);
        // Shadow.extract gives the PostingWebView because the class-wide @Config installs it.
        PostingWebView browser = Shadow.extract(web);
        // Waiting on the URL also guarantees posted is set; see postUrl.
        waitFor(() -> browser.getLastLoadedUrl() != null);
        assertEquals(server + "/transaction/initTrans", browser.getLastLoadedUrl());
        String form = new String(browser.posted, StandardCharsets.UTF_8);
        // Matching with the & on both sides pins each field between its neighbours, so a value
        // that only starts with the expected text fails.
        assertTrue(form, form.contains("&order_id=" + order + "&redirect_url=" + server + "/api/ccavResponseHandler&"));
        assertTrue(form, form.contains("&billing_name=" + Utils.userName + "&") && form.contains("&enc_val="));

        // The browser's part: the payment page reads the encrypted amount and sends its form on.
        String payment = post(browser.getLastLoadedUrl(), form);
        // The page the server returns must name this order and the amount 150.
        assertTrue(payment, payment.contains("Order " + order + ": INR 150"));
        // The first action attribute on the page is where its form would be submitted.
        Matcher action = Pattern.compile("action=\"([^\"]+)\"").matcher(payment);
        assertTrue(action.find());
        StringBuilder fields = new StringBuilder();
        // Each name/value pair on the page is URL-encoded again into a form body; for example,
        // name="a" value="x y" becomes a=x+y&.
        Matcher input = Pattern.compile("name=\"(\\w+)\" value=\"([^\"]*)\"").matcher(payment);
        while (input.find()) {
            fields.append(input.group(1)).append('=').append(URLEncoder.encode(input.group(2), "UTF-8")).append('&');
        }
        // The answer to that form is the result page the WebView would end up showing.
        String response = post(action.group(1), fields.toString());
        // Robolectric loads no page, so the client's onPageFinished is called directly; the next
        // line checks that it answers by loading a javascript: URL that calls HTMLOUT.processHTML.
        web.getWebViewClient().onPageFinished(web, action.group(1));
        assertTrue(browser.getLastLoadedUrl().startsWith("javascript:window.HTMLOUT.processHTML("));
        // The page's script hands the HTML over.
        ReflectionHelpers.callInstanceMethod(browser.getJavascriptInterface("HTMLOUT"), "processHTML",
                ClassParameter.from(String.class, "<head>" + response + "</head>"));

        // Handing the result to processHTML makes the gateway screen open the credit history.
        TransactionHistoryActivity history = next(gateway, TransactionHistoryActivity.class);
        View row = row(list(fragment(history, CreditHistoryFragment.class)), 0);
        assertEquals("Transaction No " + order, text(row, R.id.txtTransactionId));
        assertEquals("failed", text(row, R.id.txtStatus));
        assertEquals("Remark Add money through CCAvenue", text(row, R.id.txtMessage));
        row.findViewById(R.id.linearLayout).performClick();
        CreditSummaryActivity summary = next(history, CreditSummaryActivity.class);
        // For this gateway the summary labels its number Tracking ID with a CC id, and a failed
        // payment hides the invoice link.
        assertEquals("Tracking ID", text(summary, R.id.lblTransactionNo));
        assertTrue(text(summary, R.id.txtTransactionNo).matches("CC\\d+"));
        assertEquals("Your transaction is Fail", text(summary, R.id.txtMessage));
        assertEquals(View.INVISIBLE, summary.findViewById(R.id.txtInvoice).getVisibility());
    }

    /** Add Money by CCAvenue for this amount: the payment screen it opens. */
    private CCAvenueWebView ccAvenue(String amount) {
        // Used by the tests that need the gateway screen itself rather than the whole payment.
        AddMoney addMoney = drawer(signIn(MOBILE, PASSWORD, DEVICE), 3, AddMoney.class);
        addMoney.findViewById(R.id.rbtnCCAvenue).performClick();
        tap(addMoney, R.id.btnAddNow, amount);
        return next(addMoney, CCAvenueWebView.class);
    }

    @Test
    public void ccAvenueWithoutTheGatewaysKeyReportsTheError() {
        String server = System.getProperty("paykwik.server");
        // The screen must build its request while the property points at the /gateway-down path.
        // The finally block restores it even if ccAvenue throws, so later tests use the real
        // server.
        System.setProperty("paykwik.server", server + "/gateway-down");
        CCAvenueWebView gateway;
        try {
            gateway = ccAvenue("150");
        } finally {
            System.setProperty("paykwik.server", server);
        }
        // The failed key request shows the network error and closes the gateway screen.
        waitForToast("Server Error. Please check network connection.");
        assertTrue(gateway.isFinishing());
    }

    /** The response page's script calls the bridge on the WebView's own thread, not the UI thread. */
    @Test
    public void ccAvenueResultFromTheBridgeThreadIsSent() throws Exception {
        CCAvenueWebView gateway = ccAvenue("150");
        PostingWebView browser = Shadow.extract(gateway.findViewById(R.id.webview));
        waitFor(() -> browser.getLastLoadedUrl() != null);
        // The bridge is called from a plain thread, and join makes sure the call has returned
        // before the history is awaited.
        Thread bridge = new Thread(() -> ReflectionHelpers.callInstanceMethod(browser.getJavascriptInterface("HTMLOUT"),
                "processHTML", ClassParameter.from(String.class, "<head>Aborted</head>")));
        bridge.start();
        bridge.join();
        // A result delivered off the UI thread must still open the history with this order as its
        // first row.
        View row = row(list(fragment(next(gateway, TransactionHistoryActivity.class), CreditHistoryFragment.class)), 0);
        assertEquals("Transaction No " + gateway.getIntent().getStringExtra("order_id"), text(row, R.id.txtTransactionId));
    }

    @Test
    public void promoCodeShowsItsOfferOrTheServersMessage() {
        AddMoney addMoney = drawer(signIn(MOBILE, PASSWORD, DEVICE), 3, AddMoney.class);
        TextView message = addMoney.findViewById(R.id.txtMessage);
        // Each code is applied to an amount of 200. SAVE10 gives 10% of 200 = 20.0 and CASH5 gives
        // 5% of 200 = 10.0; the two flat codes show their fixed sums.
        String[][] codes = {
                {"SAVE10", "You will get 10% Discount On This Transaction ( Rs. 20.0)"},
                {"FLAT20", "You will get Rs. 20 Discount On This Transaction"},
                {"CASH5", "You will get 5% Cashback On this transaction within 24 working hours. ( Rs. 10.0)"},
                {"CASH25", "You will get Rs. 25.0 Cashback On this transaction within 24 working hours."}};
        for (String[] code : codes) {
            ((EditText) addMoney.findViewById(R.id.etPromoCode)).setText(code[0]);
            tap(addMoney, R.id.btnApply, "200");
            // The reply arrives asynchronously, so the test waits for the exact text before
            // checking its colour and the toast.
            waitFor(() -> message.getText().toString().equals(code[1]));
            assertEquals(addMoney.getResources().getColor(R.color.colorGreen), message.getCurrentTextColor());
            // Every accepted code also gives a toast that starts with its own name.
            assertTrue(toast(), toast().startsWith("Promo code " + code[0] + " applied: "));
        }
        ((EditText) addMoney.findViewById(R.id.etPromoCode)).setText("NOSUCH");
        tap(addMoney, R.id.btnApply, "200");
        waitFor(() -> message.getText().toString().equals("Invalid promo code."));
        // An unknown code shows the server's message in red instead of green.
        assertEquals(addMoney.getResources().getColor(R.color.colorRed), message.getCurrentTextColor());
    }

    @Test
    public void applyChecksAmountAndCode() {
        AddMoney addMoney = drawer(signIn(MOBILE, PASSWORD, DEVICE), 3, AddMoney.class);
        ((EditText) addMoney.findViewById(R.id.etPromoCode)).setText("SAVE10");
        // With a code filled in but no amount, the amount message comes first.
        tap(addMoney, R.id.btnApply, "");
        assertEquals("Please Enter the Amount", toast());
        ((EditText) addMoney.findViewById(R.id.etPromoCode)).setText("");
        // With an amount but no code, the code message comes next.
        tap(addMoney, R.id.btnApply, "200");
        assertEquals("Please Enter the Promo Code", toast());
    }
}
