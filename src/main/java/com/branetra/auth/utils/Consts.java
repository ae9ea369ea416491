/*
 * Holds shared string keys and numeric codes for the auth code: intent extra keys, global names,
 * plain map keys, purchase error codes, purchase states, URL path fragments, a validity span and
 * pass result codes. All members are public static final compile-time constants, so other classes
 * read them directly and never create an instance.
 */
package com.branetra.auth.utils;

public class Consts {

    /**
     * Each EXTRA_ and GLOBAL_ value is this class's qualified name plus the constant's own name,
     * so every one of these keys is distinct within the class.
     */
    public static final String EXTRA_MESSAGE = "com.branetra.auth.utils.Consts.EXTRA_MESSAGE";
    public static final String EXTRA_COMMAND = "com.branetra.auth.utils.Consts.EXTRA_COMMAND";
    public static final String EXTRA_TOKEN = "com.branetra.auth.utils.Consts.EXTRA_TOKEN";
    public static final String EXTRA_URL = "com.branetra.auth.utils.Consts.EXTRA_URL";
    public static final String EXTRA_PROFILE_NAME = "com.branetra.auth.utils.Consts.EXTRA_PROFILE_NAME";
    public static final String EXTRA_DATA = "com.branetra.auth.utils.Consts.EXTRA_DATA";
    public static final String EXTRA_ARGUMENTS = "com.branetra.auth.utils.Consts.EXTRA_ARGUMENTS";
    public static final String EXTRA_UUID = "com.branetra.auth.utils.Consts.EXTRA_UUID";
    public static final String EXTRA_STATUS = "com.branetra.auth.utils.Consts.EXTRA_STATUS";
    public static final String EXTRA_ACTION = "com.branetra.auth.utils.Consts.EXTRA_ACTION";

    public static final String GLOBAL_AUTH_PASSED = "com.branetra.auth.utils.Consts.GLOBAL_AUTH_PASSED";
    public static final String GLOBAL_AUTH_FAILED = "com.branetra.auth.utils.Consts.GLOBAL_AUTH_FAILED";
    public static final String GLOBAL_AUTH_DENIED = "com.branetra.auth.utils.Consts.GLOBAL_AUTH_DENIED";
    public static final String GLOBAL_CACHE_CLEARED = "com.branetra.auth.utils.Consts.GLOBAL_CACHE_CLEARED";

    public static final String GLOBAL_PURCHASE_FINISHED = "com.branetra.auth.utils.Consts.GLOBAL_PURCHASE_FINISHED";
    public static final String GLOBAL_PASS_SENT_FINISHED = "com.branetra.auth.utils.Consts.GLOBAL_PASS_SENT_FINISHED";

    /**
     * These keys are not prefixed and equal their own constant names, so they can clash with any
     * other key spelled the same way.
     */
    public static final String PRODUCT_KEY = "PRODUCT_KEY";
    public static final String SIGNED_DATA = "SIGNED_DATA";
    public static final String SIGNATURE = "SIGNATURE";
    public static final String ID = "ID";
    public static final String STATUS_CODE = "STATUS_CODE";
    public static final String RESPONSE_BODY = "RESPONSE_BODY";
    public static final String NAV_ITEM = "NAV_ITEM";
    /**
     * Zero is the value for an unknown navigation item.
     */
    public static final int UNKOWN_NAV = 0;
    public static final String SALES_MODULE_VALUE = "androidmp";
    public static final String SALES_MODULE = "SALES_MODULE";

    // Errors linked to purchases
    public static final int ERROR_DENIED = 1;
    /**
     * The error codes run from 1 to 10 with no gaps and no repeats, so 0 is never one of them.
     */
    public static final int ERROR_TIMED_OUT = 2;
    public static final int ERROR_SERVER_ERROR = 3;
    public static final int ERROR_CANCELLED = 4;
    public static final int ERROR_FETCH_FAILED = 5;
    public static final int ERROR_PARSING_XML = 6;
    public static final int ERROR_CIRCULAR_CALLS = 7;
    public static final int ERROR_NO_INTERNET = 8;
    public static final int ERROR_NO_BILLING_SUPPORT = 9;
    public static final int ERROR_PURCHASE_FAILED = 10;

    /**
     * The states 0 to 2 overlap the error codes, so 1 is both PURCHASE_STATE_CANCELED and
     * ERROR_DENIED; never store both kinds of code in one field.
     */
    public static final int PURCHASE_STATE_PURCHASED = 0;
    public static final int PURCHASE_STATE_CANCELED = 1;
    public static final int PURCHASE_STATE_REFUSED = 2;

    public static final String AUTH_TOKEN_URL = "authtoken";
    public static final String UDID_URL = "udid";
    public static final String PRODUCT_KEY_URL = "productkey";
    public static final String RECEIPT_URL = "receipt";
    /**
     * 22*60*60*1000 is 79,200,000, computed in int arithmetic; that is well under 2,147,483,647,
     * so it cannot overflow before it is widened to long.
     */
    public static final long VALID_TIME_SPAN = (22*60*60*1000); // 22 hours in milliseconds
    public static final String SALES_MODULE_URL = "salesmodule";

    // Errors linked to passes
    public static final int PASS_SENT_NOT_SAVED = 400;
    /**
     * These values are the HTTP status numbers 401, 201 and 500, plus 400 on the line above.
     */
    public static final int PASS_SENT_AUTH_TOKEN_TO_OLD = 401;
    public static final int PASS_SENT_SUCCEED = 201;
    public static final int PASS_SENT_SERVER_ERROR = 500;
}
