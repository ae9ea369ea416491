package com.prirovan.connector.sdk.parser;

/**
 * T is the raw form of the JSON input; JsonParser uses String.
 */
public interface Parser<T> {

	/**
	 * Parse parameter of json data structure
	 * @param rootObject
	 * @param param
	 */
	public String parse(final T rootObject, final String param);
	
	/**
	 * Parse parameter of json data structure
	 * @param rootObject
	 * @param path
	 * @param param
	 */
	public String parse(final T rootObject, final String path, final String param);
	
	/**
	 * Parse parameter of json data structure
	 * @param rootObject
	 * @param path
	 * @param param
	 */
	public Long parseLong(final T rootObject, final String path, final String param);
}
