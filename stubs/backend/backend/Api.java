/*
 * The backend replacement for running and testing the app here, not the real service.
 * Api: the JSON endpoints under /api/, one method each, every answer computed from the Store.
 * Every value sent is a string; balances look like "1500.00".
 */
package backend;

import backend.Store.Account;
import backend.Store.Circle;
import backend.Store.City;
import backend.Store.Fee;
import backend.Store.Offer;
import backend.Store.Operator;
import backend.Store.State;
import backend.Store.Wallet;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

class Api {

    /** The fields of a posted form; a missing field reads as "". */
    static class Form {
        final Map<String, String> values = new HashMap<>();

        String get(String key) {
            String value = values.get(key);
            return value == null ? "" : value;
        }

        boolean has(String key) {
            return values.containsKey(key);
        }
    }

    private static final String NO_USER = "Your account was not found. Please log in again.";

    private final Store store;
    private final Store.Data data;
    private final String base;
    private final Map<String, Function<Form, JsonObject>> endpoints = new HashMap<>();

    Api(Store store, String base) {
        this.store = store;
        this.data = store.data;
        this.base = base;
        endpoints.put("initial", this::initial);
        endpoints.put("login_verified", f -> login(f, false));
        endpoints.put("login", f -> login(f, true));
        endpoints.put("check_user_verified", f -> checkUser(f, false));
        endpoints.put("check_user", f -> checkUser(f, true));
        endpoints.put("signup", this::signup);
        endpoints.put("otp_verified", this::otpVerified);
        endpoints.put("forgot_password", this::forgotPassword);
        endpoints.put("reset_password", this::resetPassword);
        endpoints.put("get_profile", this::getProfile);
        endpoints.put("state_list", this::stateList);
        endpoints.put("city_list", this::cityList);
        endpoints.put("update_profile", this::updateProfile);
        endpoints.put("operator_list", this::operatorList);
        endpoints.put("circle_list", this::circleList);
        endpoints.put("charge", this::charge);
        endpoints.put("getPromoCodeDetail", this::promoCode);
        endpoints.put("recharge", this::recharge);
        endpoints.put("recharge_history", f -> history(f, a -> a.recharges, false));
        endpoints.put("credit_history", f -> history(f, a -> a.credits, true));
        endpoints.put("getTransactionId", this::transactionId);
        endpoints.put("payumoney", this::payuHash);
        endpoints.put("payumoneyResponse", this::settle);
        endpoints.put("ccav_response", this::settle);
        endpoints.put("offer", this::offers);
        endpoints.put("exchanges", this::exchanges);
        endpoints.put("sendOtherWalletRequest", this::walletRequest);
        endpoints.put("getOtherWalletTransferHistory", f -> history(f, a -> a.walletRequests, true));
        endpoints.put("otp", this::otp);
        endpoints.put("bank_withdrawal", this::withdrawal);
        endpoints.put("bank_withdrawal_history", f -> history(f, a -> a.withdrawals, true));
        endpoints.put("paykwik_to_paykwik", this::transfer);
        endpoints.put("paykwik_to_paykwik_history", f -> history(f, a -> a.transfers, true));
        endpoints.put("chat", this::chat);
        endpoints.put("notification", this::notifications);
        endpoints.put("terms_and_condition", this::terms);
    }

    Function<Form, JsonObject> endpoint(String name) {
        return endpoints.get(name);
    }

    // ---- JSON helpers

    static JsonObject json(String... keysAndValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            o.addProperty(keysAndValues[i], keysAndValues[i + 1] == null ? "" : keysAndValues[i + 1]);
        }
        return o;
    }

    static JsonObject fail(String message) {
        return json("status", "fail", "message", message);
    }

    static JsonArray array(List<JsonObject> rows) {
        JsonArray array = new JsonArray();
        rows.forEach(array::add);
        return array;
    }

    static JsonObject with(JsonObject o, String key, JsonArray array) {
        o.add(key, array);
        return o;
    }

    /** Adds the account's balances (total, online, offline); nothing when there is no account. */
    static JsonObject balances(JsonObject o, Account a) {
        if (a != null) {
            o.addProperty("balance", Store.money(a.total()));
            o.addProperty("online", Store.money(a.online));
            o.addProperty("offline", Store.money(a.offline));
        }
        return o;
    }

    private String fileUrl(String name) {
        return name.isEmpty() ? "" : base + "/api/files/" + name;
    }

    private static String rupees(BigDecimal amount) {
        return "Rs " + Store.money(amount);
    }

    private static String who(Account a) {
        return a.name.isEmpty() ? a.mobile_no : a.name + " (" + a.mobile_no + ")";
    }

    private Account user(Form f) {
        return store.byId(f.get("user_id"));
    }

    /** Why an account may not move money, or null when it may. */
    private static String notActive(Account a) {
        return a == null ? NO_USER : "active".equals(a.status) ? null : "Your account is " + a.status + ".";
    }

    private String cityName(Account a) {
        City city = store.city(a.city_id);
        return city == null ? "" : city.name;
    }

    private String stateName(Account a) {
        State state = store.stateOf(a.city_id);
        return state == null ? "" : state.name;
    }

    /** The user as Utils.setUserDetail reads it from "content". */
    private JsonObject userContent(Account a) {
        return json("user_id", a.user_id, "name", a.name, "mobile_no", a.mobile_no, "email", a.email,
                "zipcode", a.zipcode, "city_id", a.city_id, "city", cityName(a), "state", stateName(a),
                "address", a.address, "user_type", a.user_type, "kyc_status", a.kycDone() ? "1" : "0");
    }

    /** The answer of the login-like endpoints: the user, the last recharge, balances, limits. */
    private JsonObject signedIn(Account a, String message) {
        if ("blocked".equals(a.status)) {
            message = "Your account has been blocked. Please contact support.";
        } else if ("pending".equals(a.status)) {
            message = "Your account is awaiting approval. Please try again later.";
        }
        JsonObject o = json("status", "success", "user_status", a.status, "message", message,
                "main_message", data.main_message);
        o.add("content", userContent(a));
        if (!a.recharges.isEmpty()) {
            o.add("history", a.recharges.get(0));
        }
        for (Map.Entry<String, String> limit : data.limits.entrySet()) {
            o.addProperty(limit.getKey(), limit.getValue());
        }
        return balances(o, a);
    }

    /**
     * Sends a new OTP to the mobile number. There is no SMS gateway here: the SMS is printed, and
     * BackendServer.otp answers the code it carries.
     */
    private void sendOtp(Account a, String mobile) {
        a.otp = store.newOtp();
        System.out.println("SMS to " + mobile + ": " + a.otp + " is your PayKwik verification code.");
    }

    /** Whether the form's otp is the one last sent to the account; a match uses it up. */
    private static boolean otpMatches(Account a, Form f) {
        boolean match = !a.otp.isEmpty() && a.otp.equals(f.get("otp").trim());
        if (match) {
            a.otp = "";
        }
        return match;
    }

    /** The answer to a wrong OTP: not "fail", which the social sign-in reads as an unknown e-mail. */
    private static JsonObject wrongOtp() {
        return json("status", "invalid_otp", "message", "The OTP does not match.");
    }

    /** Signs in on a known device; a new one first gets an OTP, and is remembered once the OTP comes back. */
    private JsonObject onDevice(Account a, Form f, boolean otpChecked) {
        String imei = f.get("imei_no");
        if (otpChecked && imei.equals(a.pendingDevice)) {
            if (!otpMatches(a, f)) {
                return wrongOtp();
            }
            a.devices.add(imei);
            a.pendingDevice = null;
        }
        if (!a.devices.contains(imei)) {
            a.pendingDevice = imei;
            sendOtp(a, a.mobile_no);
            return json("status", "otp", "message", "This device is new to your account. Enter the OTP sent to " + a.mobile_no + ".");
        }
        return signedIn(a, "Welcome " + (a.name.isEmpty() ? a.mobile_no : a.name) + "!");
    }

    // ---- start-up, sign-in, registration

    private JsonObject initial(Form f) {
        try {
            if (Integer.parseInt(f.get("version_code").trim()) < Integer.parseInt(data.min_version_code)) {
                return json("status", "update", "message", data.update_message, "package_name", data.package_name);
            }
        } catch (NumberFormatException e) {
            // no readable version: no update asked
        }
        Account a = user(f);
        return a == null ? fail(NO_USER) : signedIn(a, "Welcome back!");
    }

    private JsonObject login(Form f, boolean otpChecked) {
        Account a = store.byMobile(f.get("mobile_no").trim());
        if (a == null || a.password.isEmpty() || !a.password.equals(f.get("password"))) {
            return fail("Invalid mobile number or password.");
        }
        return onDevice(a, f, otpChecked);
    }

    private JsonObject checkUser(Form f, boolean otpChecked) {
        Account a = store.byEmail(f.get("email").trim());
        return a == null ? fail("No account is registered with this e-mail address.") : onDevice(a, f, otpChecked);
    }

    private JsonObject signup(Form f) {
        String mobile = f.get("mobile_no").trim();
        if (!mobile.matches("\\d{10}")) {
            return fail("Please enter a valid 10-digit mobile number.");
        }
        Account a = store.byMobile(mobile);
        if (a != null && !"pending".equals(a.status)) {
            return fail("This mobile number is already registered. Please log in.");
        }
        if (a == null) {
            a = store.newAccount(mobile);
        }
        a.password = f.get("password");
        sendOtp(a, mobile);
        return json("status", "success", "message", "OTP sent to " + mobile + ".");
    }

    private JsonObject otpVerified(Form f) {
        Account a = store.byMobile(f.get("mobile_no").trim());
        if (a == null || a.otp.isEmpty()) {
            return fail("Please sign up first.");
        }
        if (!"pending".equals(a.status)) {
            return fail("This mobile number is already registered. Please log in.");
        }
        if (!otpMatches(a, f)) {
            return wrongOtp();
        }
        String email = f.get("email").trim();
        Account owner = store.byEmail(email);
        if (owner != null && owner != a) {
            return fail("This e-mail address belongs to another account.");
        }
        if (!email.isEmpty()) {
            a.email = email;
        }
        if (!f.get("name").trim().isEmpty()) {
            a.name = f.get("name").trim();
        }
        if (!f.get("password").isEmpty()) {
            a.password = f.get("password");
        }
        a.login_type = f.get("login_type").isEmpty() ? "normal" : f.get("login_type");
        a.status = "active";
        a.devices.add(f.get("imei_no"));
        return signedIn(a, "Your account is ready.");
    }

    private JsonObject forgotPassword(Form f) {
        Account a = store.byMobile(f.get("mobile_no").trim());
        if (a == null) {
            return fail("No account is registered with this mobile number.");
        }
        sendOtp(a, a.mobile_no);
        return json("status", "success", "user_id", a.user_id, "message", "OTP sent to " + a.mobile_no + ".");
    }

    private JsonObject resetPassword(Form f) {
        Account a = user(f);
        if (a == null || a.otp.isEmpty()) {
            return fail("Please ask for an OTP first.");
        }
        if (f.get("password").isEmpty()) {
            return fail("Please enter the new password.");
        }
        if (!otpMatches(a, f)) {
            return wrongOtp();
        }
        a.password = f.get("password");
        return json("status", "success", "message", "Your password has been changed. Please log in.");
    }

    // ---- profile and KYC

    private JsonObject getProfile(Form f) {
        Account a = user(f);
        if (a == null) {
            JsonObject o = fail(NO_USER);
            o.add("content", new JsonObject());
            return o;
        }
        JsonObject o = json("status", "success", "logo", fileUrl(a.photo),
                "kyc_1", fileUrl(a.kycFiles[0]), "kyc_2", fileUrl(a.kycFiles[1]), "kyc_3", fileUrl(a.kycFiles[2]));
        o.add("content", userContent(a));
        return balances(o, a);
    }

    private JsonObject stateList(Form f) {
        JsonArray content = new JsonArray();
        if (data.country_id.equals(f.get("country_id"))) {
            for (State s : data.states) {
                content.add(json("id", s.id, "name", s.name));
            }
        }
        return with(json("status", content.size() > 0 ? "success" : "fail"), "content", content);
    }

    private JsonObject cityList(Form f) {
        JsonArray content = new JsonArray();
        for (State s : data.states) {
            if (s.name.equalsIgnoreCase(f.get("state").trim())) {
                for (City c : s.cities) {
                    content.add(json("id", c.id, "name", c.name));
                }
            }
        }
        return with(json("status", content.size() > 0 ? "success" : "fail"), "content", content);
    }

    /** A Base64 picture from a form (Android's Base64.DEFAULT has line breaks), or null. */
    private static byte[] picture(String base64) {
        try {
            byte[] bytes = Base64.getMimeDecoder().decode(base64.replace(' ', '+'));
            return bytes.length == 0 ? null : bytes;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private String keep(String name, byte[] bytes) {
        store.files.put(name, bytes);
        return name;
    }

    /** Takes either the three KYC documents or the profile form (with an optional photo). */
    private JsonObject updateProfile(Form f) {
        Account a = user(f);
        if (a == null) {
            return fail(NO_USER);
        }
        if (f.has("kyc_1") || f.has("kyc_2") || f.has("kyc_3")) {
            byte[][] documents = new byte[3][];
            for (int i = 0; i < 3; i++) {
                documents[i] = picture(f.get("kyc_" + (i + 1)));
                if (documents[i] == null) {
                    return fail("Please upload Document-" + (i + 1) + ".");
                }
            }
            for (int i = 0; i < 3; i++) {
                a.kycFiles[i] = keep(store.newId("kyc_" + a.user_id + "_" + (i + 1) + "_") + ".jpg", documents[i]);
            }
            return balances(json("status", "success", "message", "Your KYC documents have been uploaded."), a);
        }
        String[] required = {"name", "mobile_no", "email", "zipcode", "address"};
        for (String key : required) {
            if (f.get(key).trim().isEmpty()) {
                return fail("Please enter your " + key.replace("_no", " number").replace("zipcode", "zip code") + ".");
            }
        }
        String mobile = f.get("mobile_no").trim();
        String email = f.get("email").trim();
        Account other = store.byMobile(mobile);
        if (!mobile.matches("\\d{10}") || other != null && other != a) {
            return fail("This mobile number cannot be used.");
        }
        other = store.byEmail(email);
        if (other != null && other != a) {
            return fail("This e-mail address belongs to another account.");
        }
        if (store.city(f.get("city_id")) == null) {
            return fail("Please select your state and city.");
        }
        byte[] photo = picture(f.get("logo"));
        if (!f.get("logo").isEmpty() && photo == null) {
            return fail("The photo could not be read.");
        }
        if (photo != null) {
            a.photo = keep(store.newId("photo_" + a.user_id + "_") + ".jpg", photo);
        }
        a.name = f.get("name").trim();
        a.mobile_no = mobile;
        a.email = email;
        a.zipcode = f.get("zipcode").trim();
        a.city_id = f.get("city_id");
        a.address = f.get("address").trim();
        JsonObject o = json("status", "success", "message", "Your profile has been updated.");
        o.add("content", userContent(a));
        return balances(o, a);
    }

    // ---- recharge

    private JsonObject operatorList(Form f) {
        JsonArray providers = new JsonArray();
        for (Map.Entry<String, List<Operator>> type : data.operators.entrySet()) {
            for (Operator o : type.getValue()) {
                providers.add(json("provider_id", o.provider_id, "provider_name", o.provider_name,
                        "provider_code", o.provider_code, "logo", fileUrl(o.logo), "service", type.getKey()));
            }
        }
        return balances(with(json("status", "success"), "providers", providers), user(f));
    }

    private JsonObject circleList(Form f) {
        JsonArray content = new JsonArray();
        for (Circle c : data.circles) {
            content.add(json("id", c.id, "code", c.code, "name", c.name));
        }
        return balances(with(json("status", "success"), "content", content), user(f));
    }

    /** The fee rule for a recharge (the operator's) or a bank transfer (type "bank"). */
    private JsonObject charge(Form f) {
        Account a = user(f);
        if (a == null) {
            return fail(NO_USER);
        }
        if (Store.amount(f.get("amount")) == null) {
            return balances(fail("Please enter a valid amount."), a);
        }
        Fee rule = "bank".equals(f.get("type")) ? data.bank_fee : store.operator(f.get("type"), f.get("provider_id"));
        if (rule == null) {
            return balances(fail("Please select a valid operator."), a);
        }
        return balances(json("status", "success", "charge", rule.charge, "charge_type", rule.charge_type), a);
    }

    private JsonObject promoCode(Form f) {
        Account a = user(f);
        Offer offer = store.offer(f.get("promo_code"));
        if (offer == null || offer.expired()) {
            return balances(fail(offer == null ? "Invalid promo code." : "This promo code has expired."), a);
        }
        JsonObject o = json("status", "success", "message", "Promo code " + offer.code + " applied: " + offer.description);
        o.add("content", json("code", offer.code, "type", offer.type, "discount", offer.discount,
                "discount_type", offer.discount_type, "description", offer.description));
        return balances(o, a);
    }

    /** A row of credit_history (every field of CreditHistoryItem), billed to the account. */
    private JsonObject credit(Account a, String id, BigDecimal amount, String status, String remark, String paymentType) {
        return json("type", "credit", "transaction_id", id, "amount", Store.money(amount), "status", status,
                "remark", remark, "date", Store.now(), "tracking_id", "", "payment_mode", "", "card_name", "",
                "currency", "INR", "billing_name", a.name, "billing_address", a.address,
                "billing_city", cityName(a), "billing_state", stateName(a), "billing_zip", a.zipcode,
                "billing_country", "India", "billing_tel", a.mobile_no, "billing_email", a.email,
                "status_message", "", "payment_type", paymentType);
    }

    /**
     * Takes final_amount (amount + fee - discount, as the app computed it) from the wallet, online
     * balance first (Account.pay), records the recharge as done, and credits a cashback code's
     * cashback to the online balance.
     */
    private JsonObject recharge(Form f) {
        Account a = user(f);
        if (notActive(a) != null) {
            return fail(notActive(a));
        }
        Operator operator = store.operator(f.get("type"), f.get("provider_id"));
        BigDecimal amount = Store.amount(f.get("amount"));
        String number = f.get("mobile_no").trim();
        if (operator == null || amount == null || number.isEmpty()) {
            return balances(fail(operator == null ? "Please select a valid operator." : "Please enter a valid number and amount."), a);
        }
        String code = f.get("offer_code").trim();
        Offer offer = code.isEmpty() ? null : store.offer(code);
        if (!code.isEmpty() && (offer == null || offer.expired())) {
            return balances(fail("This promo code is not valid."), a);
        }
        BigDecimal total = Store.amount(f.get("final_amount"));
        if (total == null) {
            total = amount.add(operator.of(amount));
            if (offer != null && "discount".equals(offer.type)) {
                total = total.subtract(offer.on(total)).max(BigDecimal.ZERO);
            }
        }
        if (total.compareTo(a.total()) > 0) {
            return balances(fail("Not enough balance: the recharge needs " + rupees(total) + " and your wallet has "
                    + rupees(a.total()) + ". Please add money."), a);
        }
        a.pay(total);
        Circle circle = store.circle(f.get("circle_id"));
        // The amount as the app typed it ("15", not "15.00"): a repeat puts it back in the form, and
        // all but the mobile form take whole rupees only (Integer.valueOf).
        JsonObject row = json("type", f.get("type"), "status", "success", "provider_name", operator.provider_name,
                "provider_code", operator.provider_code, "provider_id", operator.provider_id, "mobile_no", number,
                "transaction_id", store.newId("RC"), "amount", amount.stripTrailingZeros().toPlainString(), "recharge_date", Store.now(),
                "logo", fileUrl(operator.logo), "circle_id", f.get("circle_id"),
                "circle_name", circle == null ? "" : circle.name, "city", f.get("city"));
        a.recharges.add(0, row);
        String message = "Recharge of " + rupees(amount) + " for " + number + " (" + operator.provider_name + ") was successful.";
        a.notify(message);
        if (offer != null && "cashback".equals(offer.type)) {
            BigDecimal cashback = offer.on(total).setScale(2, RoundingMode.HALF_UP);
            a.online = a.online.add(cashback);
            a.credits.add(0, credit(a, store.newId("CB"), cashback, "success", "Cashback " + offer.code + " on recharge "
                    + row.get("transaction_id").getAsString(), "Cashback"));
            a.notify("Cashback of " + rupees(cashback) + " (" + offer.code + ") was added to your wallet.");
            message += " Cashback of " + rupees(cashback) + " was added to your wallet.";
        }
        JsonObject o = json("status", "success", "message", message);
        o.add("history", row);
        return balances(o, a);
    }

    /** A history list, newest first (recharges, credits, withdrawals, transfers, wallet requests). */
    private JsonObject history(Form f, Function<Account, List<JsonObject>> rows, boolean withBalances) {
        Account a = user(f);
        if (a == null) {
            return with(fail(NO_USER), "content", new JsonArray());
        }
        JsonObject o = with(json("status", "success", "note", ""), "content", array(rows.apply(a)));
        return withBalances ? balances(o, a) : o;
    }

    // ---- add money

    /** Starts a payment: a new transaction id and a pending credit for the amount and gateway. */
    private JsonObject transactionId(Form f) {
        Account a = user(f);
        BigDecimal amount = Store.amount(f.get("amount"));
        BigDecimal min = store.limit("minimum_amount_credit");
        BigDecimal max = store.limit("maximum_amount_credit");
        if (notActive(a) != null) {
            return fail(notActive(a));
        } else if (amount == null || f.get("payment_type").isEmpty()) {
            return fail("Please enter a valid amount and choose how to pay.");
        } else if (min != null && amount.compareTo(min) < 0) {
            return fail("The minimum amount is " + rupees(min) + ".");
        } else if (max != null && amount.compareTo(max) > 0) {
            return fail("The maximum amount is " + rupees(max) + ".");
        }
        String id = store.newId("TX");
        a.credits.add(0, credit(a, id, amount, "pending", "Add money through " + f.get("payment_type"), f.get("payment_type")));
        return json("status", "success", "transaction_id", id, "productInfo", "PayKwik wallet top-up",
                "message", "Transaction " + id + " started for " + rupees(amount) + ".");
    }

    /** The PayU merchant hash of the payment fields, for a transaction getTransactionId started. */
    private JsonObject payuHash(Form f) {
        if (store.credit(null, f.get("txnid")) == null) {
            return json("status", "0", "result", "Unknown transaction " + f.get("txnid") + ".");
        }
        String productInfo = f.has("productInfo") ? f.get("productInfo") : f.get("productinfo");
        String firstName = f.has("firstName") ? f.get("firstName") : f.get("firstname");
        String text = String.join("|", f.get("key"), f.get("txnid"), f.get("amount"), productInfo, firstName, f.get("email"),
                f.get("udf1"), f.get("udf2"), f.get("udf3"), f.get("udf4"), f.get("udf5")) + "||||||" + data.payu_salt;
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-512").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return json("status", "1", "result", hex.toString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The app reports a gateway's result (payumoneyResponse, ccav_response). A pending credit is
     * settled once: "Success" credits the online balance, any other status marks it failed.
     */
    private JsonObject settle(Form f) {
        Account a = user(f);
        JsonObject row = a == null ? null : store.credit(a, f.get("transaction_id"));
        if (row == null) {
            return balances(fail("Unknown transaction."), a);
        }
        String reported = f.get("order_status").isEmpty() ? "Unknown" : f.get("order_status");
        if ("pending".equals(row.get("status").getAsString())) {
            boolean paid = "Success".equalsIgnoreCase(reported);
            row.addProperty("status", paid ? "success" : "failed");
            row.addProperty("status_message", reported);
            if (!f.get("tracking_id").isEmpty()) {
                row.addProperty("tracking_id", f.get("tracking_id"));
            }
            if (paid) {
                BigDecimal amount = new BigDecimal(row.get("amount").getAsString());
                a.online = a.online.add(amount);
                a.notify(rupees(amount) + " was added to your wallet (" + row.get("transaction_id").getAsString() + ").");
            }
        }
        return balances(json("status", "success", "message", "Payment " + row.get("status").getAsString() + "."), a);
    }

    private JsonObject offers(Form f) {
        JsonArray content = new JsonArray();
        for (Offer o : data.offers) {
            if (!o.expired()) {
                content.add(json("id", o.id, "description", o.description, "discount", o.discount,
                        "discount_type", o.discount_type, "code", o.code));
            }
        }
        return balances(with(json("status", "success", "note", ""), "content", content), user(f));
    }

    // ---- transfers

    private JsonObject exchanges(Form f) {
        JsonArray content = new JsonArray();
        for (Wallet w : data.wallets) {
            content.add(json("charge_type", "flat", "charge", "0", "max_point", data.limits.get("maximum_amount_paykwik"),
                    "min_point", data.limits.get("minimum_amount_paykwik"), "point", "1", "name", w.name, "id", w.id,
                    "app_icon", fileUrl(w.app_icon), "rate", "1", "currency", "INR"));
        }
        return balances(with(json("status", "success"), "content", content), user(f));
    }

    /** Sends money to another wallet: taken from the balance (online first), the request pending; a dealer (user_type 1) needs no OTP. */
    private JsonObject walletRequest(Form f) {
        Account a = user(f);
        Wallet wallet = store.wallet(f.get("wallet_name"));
        BigDecimal amount = Store.amount(f.get("amount"));
        String number = f.get("mobile_no").trim();
        if (notActive(a) != null) {
            return fail(notActive(a));
        } else if (wallet == null || amount == null || !number.matches("\\d{10}")) {
            return balances(fail("Please choose a wallet and enter a valid number and amount."), a);
        } else if (amount.compareTo(a.total()) > 0) {
            return balances(fail("You don't have enough balance: your wallet has " + rupees(a.total()) + "."), a);
        } else if (!"1".equals(a.user_type) && !otpMatches(a, f)) {
            return wrongOtp();
        }
        a.pay(amount);
        a.walletRequests.add(0, json("transaction_id", store.newId("OW"), "email", f.get("email"), "mobile_no", number,
                "wallet_name", wallet.name, "amount", Store.money(amount), "date", Store.now(), "status", "pending",
                "upi_id", f.get("upi_id"), "reason", "", "other_id", f.get("other_id"), "name", f.get("name")));
        String message = "Your transfer of " + rupees(amount) + " to " + wallet.name + " (" + number + ") is pending.";
        a.notify(message);
        return balances(json("status", "success", "message", message), a);
    }

    private JsonObject otp(Form f) {
        Account a = user(f);
        if (a == null) {
            return fail(NO_USER);
        }
        sendOtp(a, a.mobile_no);
        return json("status", "success", "message", "OTP sent to your mobile number " + a.mobile_no + ".");
    }

    /** A bank transfer (amount + bank fee) or a cash request (no fee), taken from the offline balance, with the OTP sent. */
    private JsonObject withdrawal(Form f) {
        Account a = user(f);
        String type = f.get("type");
        boolean bank = "bank".equals(type);
        BigDecimal amount = Store.amount(f.get("amount"));
        BigDecimal min = store.limit("minimum_amount_withdrawal");
        if (notActive(a) != null) {
            return fail(notActive(a));
        } else if (!bank && !"cash".equals(type) || amount == null) {
            return balances(fail("Please enter a valid amount."), a);
        } else if (min != null && amount.compareTo(min) < 0) {
            return balances(fail("The minimum amount is " + rupees(min) + "."), a);
        } else if (bank && (f.get("name").trim().isEmpty() || f.get("bank_name").trim().isEmpty()
                || f.get("account_no").trim().isEmpty() || f.get("ifsc_code").trim().isEmpty())) {
            return balances(fail("Please enter the name, bank, account number and IFSC code."), a);
        }
        BigDecimal fee = bank ? data.bank_fee.of(amount).setScale(2, RoundingMode.HALF_UP) : BigDecimal.ZERO;
        BigDecimal total = amount.add(fee);
        if (total.compareTo(a.offline) > 0) {
            return balances(fail("Your offline balance of " + rupees(a.offline) + " does not cover " + rupees(total) + "."), a);
        } else if (!otpMatches(a, f)) {
            return wrongOtp();
        }
        a.offline = a.offline.subtract(total);
        a.withdrawals.add(0, json("transaction_id", store.newId("WD"), "date", Store.now(),
                "bank_name", bank ? f.get("bank_name") : "", "mobile_no", a.mobile_no, "name", bank ? f.get("name") : a.name,
                "reason", "", "user_remark", f.get("user_remark"), "status", "pending", "type", type,
                "amount", Store.money(amount), "account_number", bank ? f.get("account_no") : "",
                "ifsc_code", bank ? f.get("ifsc_code") : "", "account_type", bank ? f.get("account_type") : ""));
        String message = bank ? "Your bank transfer of " + rupees(amount) + " (fee " + rupees(fee) + ") is pending."
                : "Your cash request of " + rupees(amount) + " is pending.";
        a.notify(message);
        return balances(json("status", "success", "message", message), a);
    }

    /** PayKwik to PayKwik: from the sender's balance (online first) to the recipient's offline balance; a dealer needs no OTP. */
    private JsonObject transfer(Form f) {
        Account a = user(f);
        String number = f.get("mobile_no").trim().isEmpty() ? f.get("check_no").trim() : f.get("mobile_no").trim();
        Account to = store.byMobile(number);
        BigDecimal amount = Store.amount(f.get("amount"));
        String dealer = "1".equals(a == null ? "" : a.user_type) ? "_dealer" : "";
        BigDecimal min = store.limit("minimum_amount_paykwik" + dealer);
        BigDecimal max = store.limit("maximum_amount_paykwik" + dealer);
        String problem = notActive(a);
        if (problem == null) {
            problem = to == null ? "No PayKwik account is registered with " + number + "."
                    : to == a ? "You can not transfer to your own wallet."
                    : !"active".equals(to.status) ? "The account of " + number + " can not receive money."
                    : amount == null ? "Please enter a valid amount."
                    : min != null && amount.compareTo(min) < 0 ? "The minimum amount is " + rupees(min) + "."
                    : max != null && amount.compareTo(max) > 0 ? "The maximum amount is " + rupees(max) + "."
                    : amount.compareTo(a.total()) > 0 ? "You don't have enough balance: your wallet has " + rupees(a.total()) + "."
                    : null;
        }
        if (problem != null) {
            return balances(fail(problem), a);
        } else if (!"1".equals(a.user_type) && !otpMatches(a, f)) {
            return wrongOtp();
        }
        a.pay(amount);
        to.offline = to.offline.add(amount);
        String id = store.newId("PT");
        String remark = f.get("user_remark");
        a.transfers.add(0, json("type", "debit", "amount", Store.money(amount), "mobile_no", to.mobile_no,
                "user_remark", remark, "reason", "", "date", Store.now(), "transaction_id", id, "status", "success"));
        to.transfers.add(0, json("type", "credit", "amount", Store.money(amount), "mobile_no", a.mobile_no,
                "user_remark", remark, "reason", "", "date", Store.now(), "transaction_id", id, "status", "success"));
        to.credits.add(0, credit(to, id, amount, "success", "Received from " + who(a), "PayKwik"));
        a.notify("You sent " + rupees(amount) + " to " + who(to) + ".");
        to.notify("You received " + rupees(amount) + " from " + who(a) + ".");
        return balances(json("status", "success", "message", rupees(amount) + " sent to " + who(to) + "."), a);
    }

    // ---- chat, notifications, terms

    /** A non-empty query adds the message under the form's type (user, or admin for support's reply); an empty one only reads. */
    private JsonObject chat(Form f) {
        Account a = user(f);
        if (a == null) {
            return with(fail(NO_USER), "content", new JsonArray());
        }
        String query = f.get("query").trim();
        if (a.chat_active && !query.isEmpty()) {
            a.chat.add(json("type", f.get("type"), "query", Pages.escape(query), "created", Store.now()));
        }
        JsonObject o = json("status", "success", "is_active", a.chat_active ? "1" : "0",
                "message", a.chat_active ? "" : data.chat_inactive_message);
        return balances(with(o, "content", array(a.chat)), a);
    }

    private JsonObject notifications(Form f) {
        Account a = user(f);
        JsonArray content = new JsonArray();
        if (a == null) {
            return with(fail(NO_USER), "content", content);
        }
        for (String text : a.notifications) {
            content.add(json("notification", text));
        }
        return with(json("status", "success"), "content", content);
    }

    private JsonObject terms(Form f) {
        JsonArray content = new JsonArray();
        for (String condition : data.terms) {
            content.add(json("condition", condition));
        }
        return with(json("status", "success"), "content", content);
    }
}
