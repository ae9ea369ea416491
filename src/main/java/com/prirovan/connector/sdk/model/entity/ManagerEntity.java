package com.prirovan.connector.sdk.model.entity;

import com.prirovan.connector.sdk.exception.PreferencesException;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * User manager entity to transfer data between module and request structure.
 *
 * @param <T> the generic type of enum class.
 */
public class ManagerEntity<T extends Enum<T>> extends Entity<T> {

    /**
     * Possible user states for current user.
     */
    public enum UserState {
        INFO, ACTIVATE, DEACTIVATE, LOCK, UNLOCK
    }

    /**
     * Possible session modes
     */
    public enum SessionState {
        VALIDATE, TERMINATE
    }

    /**
     * Path identifier used by incoding format data
     */
    public enum FormatPath {

        /**
         * Keys are the wire names; values set through init live on the shared constant, not per
         * request.
         */
        USER_ID("user_id"), SERVICE_ID("service_id"), MASTER_KEY("master_key"), SESSION_ID("session_id"), SESSION_SERVICE_ID(
                "session_service_id"), TRACKING_ID("tracking_id");

        private String value;
        private String key;

        FormatPath(String key) {
            this.key = key;
        }

        /**
		 * Initialize the value.
		 *
		 * @param value
		 *            the value
		 * @return the current one.
		 */
        public final FormatPath init(String value) {
            // Overwrites the value for all users of this constant, since enum instances are
            // singletons.
            this.value = value;
            return this;
        }

        /**
		 * Get the key.
		 *
		 * @return this value as String.
		 */
        public final String getKey() {
            return key;
        }

        /**
		 * Get the value.
		 *
		 * @return this value as String.
		 */
        public final String getValue() {
            return value;
        }
    }

    @Override
    public JSONObject getParams(final Class<T> enumClass) throws PreferencesException {

        JSONObject params = new JSONObject();

        for (T key : enumClass.getEnumConstants()) {
            try {
                // Every constant of the given enum is written, even those never appended; unset
                // ones map to null, and org.json's put with a null value removes the key instead
                // of failing.
                params.put(key.toString().toLowerCase(Locale.ROOT), mParamMap.get(key));
            } catch (JSONException e) {
                // Any JSON failure is reported as a missing mandatory field named after the
                // lowercased constant.
                throw new PreferencesException(PreferencesException.Occasion.MANDATORY, key.toString().toLowerCase(Locale.ROOT),
                        null, null);
            }
        }

        return params;
    }
}
