/*
 * The backend replacement for running and testing the app here, not the real service.
 * Store: the state it keeps in memory, seeded from data.json (accounts, catalogue, limits) and
 * changed by the endpoints in Api. Nothing is written back to the file.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class Store {

    /** The shape of data.json; after loading, the accounts in it are the live accounts. */
    static class Data {
        String min_version_code, update_message, package_name, main_message, country_id, payu_salt;
        String chat_inactive_message;
        Map<String, String> limits;
        Fee bank_fee;
        Map<String, List<Operator>> operators;
        List<Circle> circles;
        List<State> states;
        List<Offer> offers;
        List<Wallet> wallets;
        List<String> terms;
        List<Account> accounts;
    }

    static class Fee {
        String charge, charge_type;

        /** The fee for an amount: charge_type "percentage" takes charge percent, else charge rupees. */
        BigDecimal of(BigDecimal amount) {
            BigDecimal c = new BigDecimal(charge);
            return "percentage".equals(charge_type) ? amount.multiply(c).divide(new BigDecimal(100)) : c;
        }
    }

    static class Operator extends Fee {
        String provider_id, provider_name, provider_code, logo;
    }

    static class Circle {
        String id, code, name;
    }

    static class City {
        String id, name;
    }

    static class State {
        String id, name;
        List<City> cities;
    }

    static class Offer {
        String id, code, type, discount, discount_type, description, expiry;

        boolean expired() {
            return expiry != null && !expiry.isEmpty() && expiry.compareTo(new SimpleDateFormat("yyyy-MM-dd").format(new Date())) < 0;
        }

        /** The discount or cashback this code gives on an amount. */
        BigDecimal on(BigDecimal amount) {
            Fee rule = new Fee();
            rule.charge = discount;
            rule.charge_type = discount_type;
            return rule.of(amount);
        }
    }

    static class Wallet {
        String id, name, app_icon;
    }

    /** An account. The fields named like the JSON keys come from data.json; the rest is run time. */
    static class Account {
        String user_id, mobile_no, password = "", name = "", email = "", city_id = "", zipcode = "", address = "";
        String user_type = "0", status = "active", login_type = "normal";
        boolean kyc, chat_active = true;
        List<String> devices = new ArrayList<>();
        BigDecimal online = BigDecimal.ZERO, offline = BigDecimal.ZERO;

        transient String otp = "", pendingDevice, photo = "";
        transient String[] kycFiles = {"", "", ""};
        transient List<JsonObject> recharges = new ArrayList<>(), credits = new ArrayList<>(), withdrawals = new ArrayList<>();
        transient List<JsonObject> transfers = new ArrayList<>(), walletRequests = new ArrayList<>(), chat = new ArrayList<>();
        transient List<String> notifications = new ArrayList<>();

        BigDecimal total() {
            return online.add(offline);
        }

        boolean kycDone() {
            return !kycFiles[0].isEmpty() && !kycFiles[1].isEmpty() && !kycFiles[2].isEmpty();
        }

        /**
         * Takes a payment from the wallet: from the online balance first, the rest from the offline
         * one. The caller has checked that total() covers it.
         */
        void pay(BigDecimal amount) {
            BigDecimal fromOnline = online.min(amount);
            online = online.subtract(fromOnline);
            offline = offline.subtract(amount.subtract(fromOnline));
        }

        void notify(String text) {
            notifications.add(0, text);
        }
    }

    final Data data;
    /** Served under /api/files/: name to bytes (generated PNGs, uploaded JPEGs). */
    final Map<String, byte[]> files = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int sequence = 100000;

    Store(String path) {
        try (Reader in = new InputStreamReader(Files.newInputStream(Paths.get(path)), StandardCharsets.UTF_8)) {
            data = new Gson().fromJson(in, Data.class);
        } catch (Exception e) {
            throw new IllegalStateException("cannot read the backend data file " + Paths.get(path).toAbsolutePath(), e);
        }
        for (List<Operator> list : data.operators.values()) {
            for (Operator o : list) {
                files.put(o.logo, Images.png(o.logo));
            }
        }
        for (Wallet w : data.wallets) {
            files.put(w.app_icon, Images.png(w.app_icon));
        }
        for (Account a : data.accounts) {
            sequence = Math.max(sequence, Integer.parseInt(a.user_id));
            if (a.kyc) {
                for (int i = 0; i < 3; i++) {
                    a.kycFiles[i] = "kyc_" + a.user_id + "_" + (i + 1) + ".png";
                    files.put(a.kycFiles[i], Images.png(a.kycFiles[i]));
                }
            }
        }
    }

    String newId(String prefix) {
        return prefix + (++sequence);
    }

    String newOtp() {
        return String.format("%06d", random.nextInt(1000000));
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    static String money(BigDecimal value) {
        return value.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    /** A positive amount from a form value ("500", "102.0", "1,000"), or null. */
    static BigDecimal amount(String text) {
        try {
            BigDecimal value = new BigDecimal(text.replace(",", "").trim());
            return value.signum() > 0 ? value.setScale(2, RoundingMode.HALF_UP) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    BigDecimal limit(String name) {
        String value = data.limits.get(name);
        return value == null || value.isEmpty() ? null : new BigDecimal(value);
    }

    Account byId(String userId) {
        return data.accounts.stream().filter(a -> a.user_id.equals(userId)).findFirst().orElse(null);
    }

    Account byMobile(String mobile) {
        return data.accounts.stream().filter(a -> a.mobile_no.equals(mobile)).findFirst().orElse(null);
    }

    Account byEmail(String email) {
        return data.accounts.stream().filter(a -> !email.isEmpty() && a.email.equalsIgnoreCase(email)).findFirst().orElse(null);
    }

    Account newAccount(String mobile) {
        Account a = new Account();
        a.user_id = String.valueOf(++sequence);
        a.mobile_no = mobile;
        a.status = "pending";
        data.accounts.add(a);
        return a;
    }

    Operator operator(String type, String providerId) {
        return data.operators.getOrDefault(type, new ArrayList<>()).stream()
                .filter(o -> o.provider_id.equals(providerId)).findFirst().orElse(null);
    }

    Circle circle(String code) {
        return data.circles.stream().filter(c -> c.code.equals(code)).findFirst().orElse(null);
    }

    City city(String cityId) {
        return data.states.stream().flatMap(s -> s.cities.stream()).filter(c -> c.id.equals(cityId)).findFirst().orElse(null);
    }

    State stateOf(String cityId) {
        return data.states.stream().filter(s -> s.cities.stream().anyMatch(c -> c.id.equals(cityId))).findFirst().orElse(null);
    }

    /** The credit_history row of a transaction id, of the account (or of anyone when null). */
    JsonObject credit(Account owner, String transactionId) {
        return data.accounts.stream().filter(a -> owner == null || a == owner).flatMap(a -> a.credits.stream())
                .filter(row -> row.get("transaction_id").getAsString().equals(transactionId)).findFirst().orElse(null);
    }

    Offer offer(String code) {
        return data.offers.stream().filter(o -> o.code.equalsIgnoreCase(code.trim())).findFirst().orElse(null);
    }

    Wallet wallet(String name) {
        return data.wallets.stream().filter(w -> w.name.equals(name)).findFirst().orElse(null);
    }
}
