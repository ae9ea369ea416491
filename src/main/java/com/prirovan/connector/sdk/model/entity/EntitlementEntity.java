package com.prirovan.connector.sdk.model.entity;

/**
 *
 * Entity class for entitlement request.
 *
 * @param <T> params
 */
public class EntitlementEntity<T extends Enum<T>> extends ManagerEntity<T> {

    /**
	 *
	 * The enum Retrieve represent the possible values
	 * for entitlement request (store_id).
	 *
	 */
    public enum Retrieve {

        /**
         * The numeric id is accepted by the constructor but never stored, so only the key reaches
         * the request string.
         */
        STORE_ID(0, "store_id");

        private String value;
        private String key;

        Retrieve(int id, String key) {
            this.key = key;
        }

        /**
		 * Get the value
		 *
		 * @return this value as String.
		 */
        public final String getValue() {
            return value;
        }

        /**
		 * Initialize the value by key.
		 *
		 * @param value
		 *            the value
		 * @return the current obejct.
		 */
        public final Retrieve initValue(String value) {
            // Enum constants are shared singletons, so this value is global state: a later call
            // overwrites it for every caller. Example: initValue("abc") yields "store_id=abc".
            this.value = String.format(key + "=%s", value);
            return this;
        }
    }
}
