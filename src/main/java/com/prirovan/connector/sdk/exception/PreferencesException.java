package com.prirovan.connector.sdk.exception;

import com.prirovan.connector.sdk.web.UriDirector;

/**
 * Custom Exception class used by the SDK if any occasion occurs that can be revealed from a non-correct call.
 * This class extends the checked {@link Exception}.
 * <p>
 * A call is defined as a single entrypoint of any api interaction that is not fullfilled. Therefore
 * this call is ending up in a state where the call cannot be performed suited with defined parameter -preconditions- when calling such interaction.
 * <p>
 * This exception offers extends on {@link #toString()} the following information:
 * <ul>
 * <li>Endpoint</li>
 * <li>Parameters</li>
 * <li>Custom information (which happens and recommendation)</li>
 * </ul>
 *
 * @hide
 */
public class PreferencesException extends Exception {
    /**
     * Wrong parameter name or none existing.
     *
     * @hide
     */
    private String key;

    /**
     * The parameters value.
     *
     * @hide
     */
    private String value;

    /**
     * The endpoint details.
     *
     * @hide
     */
    private UriDirector director;

    /**
     * Instantiates a new Exception.
     *
     * @param occasion the occasion
     * @hide
     */
    public PreferencesException(Occasion occasion) {
        // Delegates with empty key and value and no director, so toString prints no call part and
        // the value as null.
        this(occasion, "", "", null);
    }

    /**
     * Instantiates a new Exception.
     *
     * @param occasion  the occasion
     * @param key       the parameter key
     * @param value     the parameters value
     * @param director  the endpoint details
     * @hide
     */
    public PreferencesException(Occasion occasion, String key, String value, UriDirector director) {
        // The occasion text becomes the exception message, so getMessage always returns one of the
        // fixed Occasion strings.
        super(occasion.getValue());
        this.key = key;
        this.value = value;
        this.director = director;
    }

    /**
     * @hide Check value if it is filled properly following the rules
     * @return true if the key and the value are not blank
     */
    public static boolean isValid(String key, String value) {
        // A key that is null, empty or only whitespace fails before the value is looked at.
        if (!isNotBlank(key)) {
            return false;
        }
        // Trimming means a value such as "   " counts as missing, the same as null or "".
        return !(value == null || value
                .trim()
                .length() == 0);
    }

    /**
     * @hide Check value if it is filled properly following the rules
     * @return true if the key is not blank and the value is not null
     */
    public static boolean isValidBool(String key, Boolean value) {
        if (!isNotBlank(key)) {
            return false;
        }
        // For booleans only null is rejected; false is a valid value.
        return !(value == null);
    }

    private static boolean isNotBlank(String key) {
        return !(key == null || key
                .trim()
                .length() == 0);
    }

    /**
     * Gets key.
     *
     * @return the key
     * @hide
     */
    public String getKey() {
        return key;
    }

    /**
     * Gets value.
     *
     * @return the value
     * @hide
     */
    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        // The endpoint part is left out entirely when no director was given.
        String call = director == null ? "" :
                " Call: ".concat(director.toString());

        // This overwrites the field, so after the first toString an empty value reads back as null
        // from getValue too.
        value = this.value == null || this.value.length() == 0 ? null : value;

        // Example: MANDATORY with key "password", value "" and no director prints "Please define
        // mandatory values." then a new line and "Key: password, Value: null".
        return getMessage() + call + "\n" +
                "Key: " + key + ", Value: " + value;
    }

    /**
     * This enum encapsulates message occasions that are available in the core level.
     */
    public enum Occasion {
        MANDATORY("Please define mandatory values."),

        URI_PATH("URI path is wrong formatted. Please pass mandatory values."),

        URI_INSPECT("Base URL is mandatory and must be valid e.g. http://sub.domain.com/path/path"),

        SECURITY_API("Enabling security needs a valid API Key and Secret. These values cannot be null or empty."),

        TRACK_EVENT_EMPTY("Track events are empty. Please define at least one track entity."),

        REGISTER_DEVICE_TRACKED("Register device already called. Tracking ID is persisted for the current device.");

        private String message;

        Occasion(String message) {
            this.message = message;
        }

        /**
         * @return Gets message to describe the reason.
         */
        public final String getValue() {
            return message;
        }
    }
}
