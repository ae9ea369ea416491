package com.prirovan.connector.sdk.model.entity;

/**
 *
 * User master data entity  to transfer data between module and request structure.
 *
 * @param <T> the generic type of enum class.
 */
public class UserMasterEntity<T extends Enum<T>> extends ManagerEntity<T> {

	/**
	 * The enum Data represent the possible user master data fields.
	 */
	public enum Data {

		/**
		 * Values live on the shared enum constants, so one initValue call affects every caller.
		 */
		TITLE, FIRST_NAME, LAST_NAME, COMPANY, GENDER, NICKNAME, BIRTH_DATE, LANGUAGE;

		private String value;

		/**
		 * Nested in Data, so its full name is Data.State.
		 */
		public enum State {
			GET, DELETE
		}

		/**
		 * Initialize the value by key.
		 *
		 * @param value
		 *            the value
		 * @return the current obejct.
		 */
		public final Data initValue(String value) {
			this.value = value;
			return this;
		}

		/**
		 * Get the value
		 *
		 * @return this value as String.
		 */
		public final String getValue() {
			return this.value;
		}
	}

}
