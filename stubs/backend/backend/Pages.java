/*
 * The backend replacement for running and testing the app here, not the real service.
 * Pages: the HTML it serves, the terms page and a stand-in for the CCAvenue pages the app opens
 * (its RSA key, the payment page, the response page). The stand-in is an unpaid gateway: it takes
 * no payment and every order ends "Aborted".
 */
package backend;

import com.google.gson.JsonObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import javax.crypto.Cipher;

class Pages {

    private final Store store;
    private final String base;
    private final KeyPair keys;

    Pages(Store store, String base) {
        this.store = store;
        this.base = base;
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            keys = generator.generateKeyPair();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head>\n<body>"
                + body + "</body></html>\n";
    }

    String terms() {
        StringBuilder items = new StringBuilder();
        for (String condition : store.data.terms) {
            items.append("<li>").append(escape(condition)).append("</li>\n");
        }
        return page("Terms and Conditions", "<h2>Terms and Conditions</h2>\n<ol>\n" + items + "</ol>\n");
    }

    /** GetRSA: the public key, Base64 of its X.509 encoding, as plain text. */
    String publicKey() {
        return Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
    }

    /** The plain text of enc_val (RSA/ECB/PKCS1Padding under the public key, Base64, URL-encoded), or null. */
    private String decrypt(String encValue) {
        try {
            String base64 = encValue.contains("%") ? URLDecoder.decode(encValue, "UTF-8") : encValue;
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate());
            byte[] plain = cipher.doFinal(Base64.getMimeDecoder().decode(base64.replace(' ', '+')));
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * initTrans: reads the order, records the attempt on its pending credit (tracking id, currency,
     * billing details) and, taking no payment, sends the browser on to the cancel page.
     */
    String paymentPage(Api.Form f) {
        String order = f.get("order_id");
        String plain = decrypt(f.get("enc_val"));
        Api.Form amounts = new Api.Form();
        if (plain != null) {
            BackendServer.parseForm(plain, amounts.values);
        }
        JsonObject credit = store.credit(null, order);
        String text;
        if (plain == null || amounts.get("amount").isEmpty()) {
            text = "The payment request could not be read.";
        } else if (credit == null) {
            text = "Order " + order + " is not known.";
        } else {
            credit.addProperty("tracking_id", store.newId("CC"));
            credit.addProperty("currency", amounts.get("currency"));
            for (String key : new String[]{"billing_name", "billing_address", "billing_city", "billing_state",
                    "billing_zip", "billing_country", "billing_tel", "billing_email"}) {
                if (f.has(key)) {
                    credit.addProperty(key, f.get(key));
                }
            }
            text = "Order " + order + ": " + amounts.get("currency") + " " + amounts.get("amount")
                    + ". This test gateway takes no payment; continue to return to the shop.";
        }
        String back = !f.get("cancel_url").isEmpty() ? f.get("cancel_url")
                : !f.get("redirect_url").isEmpty() ? f.get("redirect_url") : base + "/api/ccavResponseHandler";
        return page("Payment", "<h3>Payment</h3>\n<p>" + escape(text) + "</p>\n"
                + "<form method=\"post\" action=\"" + escape(back) + "\">"
                + "<input type=\"hidden\" name=\"order_id\" value=\"" + escape(order) + "\">"
                + "<input type=\"hidden\" name=\"order_status\" value=\"Aborted\">"
                + "<input type=\"submit\" value=\"Continue\"></form>\n"
                + "<script>document.forms[0].submit();</script>\n");
    }

    /** ccavResponseHandler: the order's end, always Aborted (the app reads the word from the HTML). */
    String responsePage(Api.Form f) {
        String order = f.get("order_id").isEmpty() ? "" : " " + escape(f.get("order_id"));
        return page("Payment response", "<h3>Order" + order + "</h3>\n<p>Order status: Aborted</p>\n"
                + "<p>No money was taken.</p>\n");
    }
}
