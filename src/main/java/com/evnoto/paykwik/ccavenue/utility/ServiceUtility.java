/*
 * Helpers that turn null values into something safe to build the request string from.
 */
package com.evnoto.paykwik.ccavenue.utility;

public class ServiceUtility {

    public static Object chkNull(Object value) {
        return value == null ? "" : value;
    }

    /**
     * Answers "key=value&", or "" for a null value.
     */
    public static String addToPostParams(String key, String value) {
        // Skipping the pair keeps "key=null" out of the string, and leaves no separator behind it.
        if (value == null) {
            return "";
        }
        return key + Constants.PARAMETER_EQUALS + value + Constants.PARAMETER_SEP;
    }
}
