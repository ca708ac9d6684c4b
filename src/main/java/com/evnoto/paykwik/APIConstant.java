/*
 * Builds every endpoint address the app calls by joining one base server address with fixed path
 * segments, and holds the codes that tell recharge kinds and transfer kinds apart. The address
 * fields are static and computed once, in declaration order, when the class initialises. SERVER is
 * read first, and each later value is derived from it or from API_PATH. Assigning SERVER
 * afterwards does not update any address already built.
 */
package com.evnoto.paykwik;

public class APIConstant {

    /**
     * The server, set by the system property paykwik.server (for example http://127.0.0.1:8080);
     * it must be set before this class loads.
     */
    public static String SERVER = System.getProperty("paykwik.server", "https://quickpay.example");

    /**
     * Base for every endpoint built from API_PATH: a server value S gives S + "/api/", so
     * API_LOGIN becomes S + "/api/login".
     */
    public static String API_PATH = SERVER + "/api/";
    /**
     * Sits under the server's pages path rather than under API_PATH, so it does not follow the api
     * prefix.
     */
    public static String API_TERMS_AND_CONDITION = SERVER + "/pages/termandcondition";
    /**
     * Ends in a slash, so a file name can be appended directly to form an image address.
     */
    public static String  IMAGE_PATH= SERVER + "/api/files/";

    public static String API_INIT = API_PATH + "initial";
    public static String API_LOGIN = API_PATH + "login";
    public static String API_LOGIN_VERIFY = API_PATH + "login_verified";
    public static String API_REGISTRATION = API_PATH + "signup";
    public static String API_CHECK_USER = API_PATH + "check_user";
    public static String API_CHECK_USER_VERIFY = API_PATH + "check_user_verified";

    public static String API_T_AND_C = API_PATH + "terms_and_condition";

    public static String API_CHANGE_PASSWORD_OTP = API_PATH + "forgot_password";
    public static String API_RESET_PASSWORD = API_PATH + "reset_password";
    public static String API_OTP_VERIFIED = API_PATH + "otp_verified";

    public static String API_RECHARGE = API_PATH + "recharge";
    public static String API_RECHARGE_HISTORY = API_PATH + "recharge_history";
    public static String API_GET_PROMO_DETAIL = API_PATH + "getPromoCodeDetail";

    public static String API_CHARGES = API_PATH + "charge";

    public static String API_CREDIT_HISTORY = API_PATH + "credit_history";

    public static String API_OFFER = API_PATH + "offer";

    public static String API_OPERATOR = API_PATH + "operator_list";
    public static String API_EXCHANGES = API_PATH + "exchanges";
    public static String API_CIRCLE = API_PATH + "circle_list";

    public static String API_CHAT = API_PATH + "chat";

    public static String API_STATE = API_PATH + "state_list";

    public static String API_CITY = API_PATH + "city_list";

    public static String API_GET_PROFILE = API_PATH + "get_profile";

    public static String API_UPDATE_PROFILE = API_PATH + "update_profile";

    public static String API_GET_OTP = API_PATH + "otp";

    public static String API_SEND_BANK_DETAIL = API_PATH + "bank_withdrawal";

    public static String API_GET_TRANSFER_HISTORY = API_PATH + "bank_withdrawal_history";

    public static String API_GET_PAYKWIK_HISTORY = API_PATH + "paykwik_to_paykwik_history";

    public static String API_OTHER_WALLET_HISTORY = API_PATH + "getOtherWalletTransferHistory";

    public static String API_PAYKWIK_TRANSFER = API_PATH + "paykwik_to_paykwik";

    public static String API_OTHER_TRANSFER = API_PATH + "sendOtherWalletRequest";

    public static String API_GENERATE_TXN_ID = API_PATH + "getTransactionId";

    public static String API_PAY_YOU_MONEY_PAYMENT = API_PATH + "payumoney";

    public static String API_SEND_CC_PAYMENT_DETAIL = API_PATH + "ccav_response";

    public static String API_SEND_PU_PAYMENT_DETAIL = API_PATH + "payumoneyResponse";

    public static String API_NOTIFICATION = API_PATH + "notification";

    /**
     * Integer codes for seven recharge kinds, numbered 0 to 6 with no gaps; each pairs with the
     * string code of the same name below.
     */
    public static final int TYPE_MOBILE_INT = 0;
    public static final int TYPE_POSTPAID_INT = 1;
    public static final int TYPE_DTH_INT = 2;
    public static final int TYPE_DATACARD_INT = 3;
    public static final int TYPE_TELEPHONE_INT = 4;
    public static final int TYPE_ELECTRICITY_INT = 5;
    public static final int TYPE_GAS_INT = 6;

    /**
     * String codes for the same seven kinds. When a kind is added, the integer list and this list
     * have to be kept in step.
     */
    public static final String TYPE_MOBILE = "MOBILE";
    public static final String TYPE_POSTPAID = "POSTPAID";
    public static final String TYPE_DTH = "DTH";
    public static final String TYPE_DATACARD = "DATACARD";
    public static final String TYPE_TELEPHONE = "TELEPHONE";
    public static final String TYPE_ELECTRICITY = "ELECTRICITY";
    public static final String TYPE_GAS = "GAS";

    /**
     * These codes are lower case, unlike the upper-case kind codes above, so a case-sensitive
     * comparison between the two sets never matches.
     */
    public static final String TYPE_PAYKWIK = "paykwik";
    public static final String TYPE_BANK = "bank";
    public static final String TYPE_CASH = "cash";

}
