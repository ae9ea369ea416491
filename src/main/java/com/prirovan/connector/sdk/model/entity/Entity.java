package com.prirovan.connector.sdk.model.entity;

import com.prirovan.connector.sdk.exception.PreferencesException;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 *
 * Common used entity to transfer data between module and request structure.
 *
 * @param <T> the generic type of enum class
 */
public abstract class Entity<T> {

    /**
     * Keyed by enum constant; appending the same key twice keeps only the last value.
     */
    protected Map<T, String> mParamMap;

    /**
	 * Default constructor
	 */
    public Entity() {
        // HashMap gives no ordering, so toString output order is not stable across runs.
        mParamMap = new HashMap<T, String>();
    }

    /**
	 * Append a new param to item in the entity.
	 *
	 * @param event
	 *            type
	 * @param data
	 *            event as string
	 * @return this entity
	 */
    public Entity appendParam(T event, String data) {
        // A null data value is stored as is and later becomes a missing or null JSON entry.
        mParamMap.put(event, data);
        return this;
    }

    /**
	 * Abstract getter to build param for request.
	 *
	 * @param enumClass
	 *            parameter
	 * @return json object
	 */
    public abstract JSONObject getParams(final Class<T> enumClass) throws PreferencesException;

    @Override
    public String toString() {
        return "Entity{" + "mParamMap=" + mParamMap + '}';
    }
}
