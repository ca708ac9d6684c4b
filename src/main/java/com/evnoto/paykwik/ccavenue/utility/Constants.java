package com.evnoto.paykwik.ccavenue.utility;

/**
 * constant values used in the program
 *
 */

public class Constants {
    /** the separator for parameters */
    public static final String PARAMETER_SEP = "&";

    public static final String PARAMETER_EQUALS = "=";

    public static final String TRANS_URL = "https://secure.ccavenue.com/transaction/initTrans";


}
