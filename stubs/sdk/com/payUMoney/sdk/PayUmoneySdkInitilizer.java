// Stand-in for the PayUMoney SDK, written for running PayKwik here; it is not the real SDK. It takes no payment.
package com.payUMoney.sdk;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;

public class PayUmoneySdkInitilizer {

    private static final int PAYMENT_REQUEST_CODE = 1001;

    /**
     * Starts the stand-in payment screen, which answers unpaid (RESULT_CANCELED) to request code 1001.
     */
    public static void startPaymentActivityForResult(Activity activity, PaymentParam paymentParam) {
        // The paymentParam argument is ignored and the intent carries no extras, so nothing set on
        // the builder or by setMerchantHash reaches the payment screen; the real PayUMoney SDK
        // passes these parameters on to its payment flow.
        activity.startActivityForResult(new Intent(activity, PaymentActivity.class), PAYMENT_REQUEST_CODE);
    }

    public static class PaymentParam {

        private final HashMap<String, String> params;

        private PaymentParam(HashMap<String, String> params) {
            this.params = params;
        }

        public HashMap<String, String> getParams() {
            return new HashMap<>(params);
        }

        public void setMerchantHash(String hash) {
            params.put("hash", value(hash));
        }

        public static class Builder {

            private final HashMap<String, String> params = new HashMap<>();

            public Builder setAmount(double amount) {
                params.put("amount", "" + amount);
                return this;
            }

            public Builder setTnxId(String txnId) {
                params.put("txnid", value(txnId));
                return this;
            }

            public Builder setPhone(String phone) {
                params.put("phone", value(phone));
                return this;
            }

            public Builder setProductName(String productInfo) {
                params.put("productInfo", value(productInfo));
                return this;
            }

            public Builder setFirstName(String firstName) {
                params.put("firstName", value(firstName));
                return this;
            }

            public Builder setEmail(String email) {
                params.put("email", value(email));
                return this;
            }

            public Builder setsUrl(String sUrl) {
                params.put("SURL", value(sUrl));
                return this;
            }

            public Builder setfUrl(String fUrl) {
                params.put("FURL", value(fUrl));
                return this;
            }

            public Builder setUdf1(String udf1) {
                params.put("udf1", value(udf1));
                return this;
            }

            public Builder setUdf2(String udf2) {
                params.put("udf2", value(udf2));
                return this;
            }

            public Builder setUdf3(String udf3) {
                params.put("udf3", value(udf3));
                return this;
            }

            public Builder setUdf4(String udf4) {
                params.put("udf4", value(udf4));
                return this;
            }

            public Builder setUdf5(String udf5) {
                params.put("udf5", value(udf5));
                return this;
            }

            public Builder setIsDebug(boolean isDebug) {
                // The stand-in has one environment only, which takes no payment.
                return this;
            }

            public Builder setKey(String key) {
                params.put("key", value(key));
                return this;
            }

            public Builder setMerchantId(String merchantId) {
                params.put("merchantId", value(merchantId));
                return this;
            }

            public PaymentParam build() {
                String productInfo = params.get("productInfo");
                if (productInfo == null || productInfo.isEmpty()) {
                    throw new IllegalArgumentException("Product info is missing");
                }
                return new PaymentParam(new HashMap<>(params));
            }
        }

        private static String value(String value) {
            return value == null ? "" : value;
        }
    }
}
