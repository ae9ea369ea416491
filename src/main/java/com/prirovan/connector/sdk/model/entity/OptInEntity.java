package com.prirovan.connector.sdk.model.entity;

/**
 *
 * Entity class for opt in data request.
 *
 * @param <T> params
 */
public class OptInEntity<T extends Enum<T>> extends ManagerEntity<T> {

	/**
	 *
	 * The enum Modify represent the possible values
	 * for opt in modification (service_id, optin_id, valid_from, valid_to).
	 *
	 */
	public enum Modify {
		/**
		 * SERVICE_ID and OPT_IN_ID both carry the key "optin_id", so getKey cannot tell them
		 * apart.
		 */
		SERVICE_ID("optin_id"),
		OPT_IN_ID("optin_id"),
		VALID_FROM("valid_from"),
		VALID_TO("valid_to");

		private String value;
		private String key;
		
		Modify(String key) {
			this.key = key;
		}

		public final String getKey() {
			return key;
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
		 * @param value, the value
		 * @return this value as Modify.
		 */
		public final Modify initValue(long value) {
			// Converts the number to its decimal text. Example: 1700 becomes "1700".
			return initValue(""+value);
		}
		
		/**
		 * Initialize the value by key.
		 *
		 * @param value, the value
		 * @return this value as Modify.
		 */
		public final Modify initValue(String value) {
			// Stores the raw value with no "key=" prefix, unlike Retrieve.initValue below.
			this.value = value;
			return this;
		}
	}
	
    /**
	 *
	 * The enum Retrieve represent the possible values
	 * for opt in retrieval (level, service_id, optin_id, activation_state).
	 *
	 */
    public enum Retrieve {

        LEVEL("level"), SERVICE_ID("service_id"), OPT_IN_ID("optin_id"), ACTIVATION_STATE("activation_state");

        private String value;
        private String key;

        Retrieve(String key) {
            this.key = key;
        }

        public final String getKey() {
        	return key;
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
            // Produces "key=value". Example: LEVEL.initValue("2") gives "level=2". The value is
            // shared across all users of the constant.
            this.value = String.format(key + "=%s", value);
            return this;
        }
    }
}
