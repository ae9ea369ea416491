package com.prirovan.connector.sdk.model;

/**
 * This interface abstracts access to the local user access to persistence layer on the
 * target device(end). This act as an abstraction for the system specific storage
 * mechanism.
 *
 * @param <K> the Key
 * @param <V> the Value
 */
interface PreferenceStore<K, V> {

    /**
     * Retrieve a value from the user storage depending on the implemeted mechansim in the impl class
     *
     * @param key the item stored
     * @return object the vale that was stored as the value but matching the key
     * @hide
     */
    V get(K key);

    /**
     * Put a value entity with a related key into the user storage depending on the implemeted mechansim
     * in the impl class
     *
     * @param key   the items accessibility key
     * @param value the entity to be stored
     * @hide
     */
    void put(K key, V value);

    /**
     * Removes all storage objects except the key from the given string vararg
     *
     * @param key vararg key set
     * @hide
     */
    void removeExcept(String... key);

    /**
     * Removes all stored entries and tokens
     *
     * @hide
     */
    void clear();
}
