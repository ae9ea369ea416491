package com.prirovan.connector.sdk.model.entity;

/**
 *
 * Entity class for offer request.
 *
 * @param <T> params
 */
public class OfferEntity<T extends Enum<T>> extends ManagerEntity<T> {

    /**
	 *
	 * The enum Offer represent the possible values
	 * for offer request (referrer, origin, mode, store, device_class, os_type, app_id, owned_offer_ID).
	 *
	 */
    public enum Offer {

        /**
         * OWNED_OFFER_ID keeps the mixed-case key "owned_offer_ID" exactly as written.
         */
        REFERRER("referrer"), ORIGIN("origin"), MODE("mode"), STORE("store"), DEVICE_CLASS("device_class"), OS_TYPE(
                "os_type"), APP_ID("app_id"), OWNED_OFFER_ID("owned_offer_ID");

        private String value;
        private String key;

        Offer(String key) {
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
		 * @return the current object.
		 */
        public final Offer initValue(String value) {
            // Builds a query-style pair from the key. Example: MODE.initValue("full") gives
            // "mode=full". The value is shared by all users of the constant.
            this.value = String.format(key + "=%s", value);
            return this;
        }
    }
}
