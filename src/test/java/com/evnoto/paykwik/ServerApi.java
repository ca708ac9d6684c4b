package com.evnoto.paykwik;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

import backend.BackendServer;

/**
 * What happens to an account away from this phone (another device, the web, support), done
 * through the backend replacement's own API.
 */
public final class ServerApi {

    private ServerApi() {
    }

    /** POSTs the form to /api/ENDPOINT and answers the JSON reply. */
    public static JSONObject post(String endpoint, String... keysAndValues) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(URLEncoder.encode(keysAndValues[i], "UTF-8"))
                    .append('=').append(URLEncoder.encode(keysAndValues[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = open("/api/" + endpoint);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        connection.getOutputStream().write(form.toString().getBytes("UTF-8"));
        return new JSONObject(read(connection.getInputStream()));
    }

    /** GETs a full URL of the server: "content type\nbody". */
    public static String get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        return connection.getContentType() + "\n" + read(connection.getInputStream());
    }

    /**
     * Signs up a new number with no history, named Asha Nair, e-mail MOBILE@example.com (signup,
     * then otp_verified), and answers its user id.
     */
    public static String newAccount(String mobile, String password, String deviceId) throws Exception {
        post("signup", "mobile_no", mobile, "password", password, "imei_no", deviceId);
        return post("otp_verified", "otp", BackendServer.shared().otp(mobile), "mobile_no", mobile, "password", password, "login_type", "normal", "name", "Asha Nair",
                "email", mobile + "@example.com", "imei_no", deviceId).getJSONObject("content").getString("user_id");
    }

    private static HttpURLConnection open(String path) throws Exception {
        return (HttpURLConnection) new URL(BackendServer.shared().url() + path).openConnection();
    }

    private static String read(InputStream in) {
        try (Scanner scanner = new Scanner(in, "UTF-8")) {
            return scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
        }
    }
}
