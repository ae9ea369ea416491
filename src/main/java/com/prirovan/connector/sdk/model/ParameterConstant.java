/*
 * Holds the string keys shared across the SDK. ModelContext passes them as nested paths to the
 * parser to read fields from server responses, and UserModel uses several of them as
 * SharedPreferences keys for session data. One constant can serve both roles, as TRACKING_ID does,
 * so changing a value changes what is read from responses and what is kept in storage.
 */
package com.prirovan.connector.sdk.model;

/**
 * Common Constant Holder Class for JSON parameters
 * This class primary is a static holder class for
 * the parameter to be sent to the Web backend via the
 * connector API.
 */
public final class ParameterConstant {

    public static final String LOGIN_ALIAS = "login_alias";

    public static final String PASSWORD = "password";

    public static final String ACTIVATION_STATE = "activation_state";

    public static final String USER_ID = "user_id";

    public static final String DEVICE_NAME = "device_name";

    public static final String DEVICE_DISPLAY_NAME = "device_display_name";

    public static final String OS_NAME ="os_name";

    public static final String OS_VERSION = "os_version";

    public static final String OS_TYPE = "os_type";

    public static final String DEVICE_VERSION = "device_version";

    public static final String DEVICE_CLASS = "device_class";

    public static final String DEVICE_ID = "device_id";

    /**
     * Outer object in login-ticket, service-ticket and track-event responses. ModelContext reads
     * every track field as DATA followed by the field key, for example data then tracking_id.
     */
    public static final String DATA = "data";

    public static final String INFO = "info";

    public static final String ID = "id";

    public static final String TYPE = "type";

    /**
     * Used as a preference key and as a response field. ModelContext passes it to removeExcept so
     * the tracking id survives account registration, session termination and account deletion.
     */
    public static final String TRACKING_ID = "tracking_id";

    public static final String TEMPLATE_SET = "template_set";

    public static final String TEMPLATE_ID = "template_id";

    public static final String STATUS = "status";

    public static final String COUNT = "count";

    public static final String MAX_COUNT = "max_count";

    public static final String USER_STATUS = "user_status";

    /**
     * The value found at data then products_ids is handed to the JSONArray constructor. If it
     * cannot be parsed as an array, the product ids stay unset.
     */
    public static final String PRODUCTS = "products_ids";

    public static final String REMEMBER_ME = "remember_me";

    public static final String URL_BASE = "base_url";

    /**
     * Preference key only. Its value comes from session then id in a global session response, so
     * this key text is not read from responses.
     */
    public static final String SESSION_ID = "session_id";

    public static final String SESSION_SERVICE_ID = "session_service_id";

    public static final String SESSION = "session";

    public static final String MODE = "mode";

    public static final String USER_STATE = "state";

    public static final String OPT_IN = "optin_id";

    public static final String PASSWORD_NEW = "new_password";

    public static final String LOGIN_TICKET = "login_ticket";

    public static final String LOGIN = "login";

    public static final String SERVICE_TICKET = "service_ticket";

    public static final String SERVICE_ID = "service_id";

    public static final String STORE_ID = "store_id";

    public static final String MASTER_DATA = "masterdata";

    public static final String USER = "user";

    public static final String STORE = "store";

    public static final String ORIGIN = "origin";

    public static final String OWNED_OFFER_ID = "owned_offer_ID";

    public static final String APP_ID = "app_id";

    public static final String REFERRER = "referrer";

    public static final String LEVEL = "level";

    public static final String WIDTH = "width";

    public static final String HEIGHT = "height";

    public static final String IP = "IP";

    public static final String DPI_X = "dpi_x";

    public static final String DPI_Y = "dpi_y";

    public static final String VALID_FROM = "valid_from";

    public static final String VALID_TO = "valid_to";

    public static final String CAMPAIGN_ID = "campaign_id";

    /**
     * Instantiates a new vacant constructor.
     *
     * @hide
     */
    private ParameterConstant() {
    }
}
