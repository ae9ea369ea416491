/*
 * Adds one value of a caller-chosen type to a Collector, kept beside the request and response data
 * and set after construction.
 */
package com.prirovan.connector.sdk.web;

import org.apache.http.client.methods.HttpRequestBase;

/**
 * Extended {@link Collector} that additionally carries a typed value.
 *
 * @param <T> type of the carried value.
 */
public class TypeCollector<T> extends Collector
{
  // ---------------------------------------------------------------------------------------------
  // Internal data members
  // ---------------------------------------------------------------------------------------------

  private T type;

  // ---------------------------------------------------------------------------------------------
  // Constructors
  // ---------------------------------------------------------------------------------------------

  public TypeCollector(final HttpRequestBase httpRequestBase)
  {
    // The typed value starts null; only the request is passed on.
    super(httpRequestBase);
  }


  // ---------------------------------------------------------------------------------------------
  // Accessors
  // ---------------------------------------------------------------------------------------------

  public T getType()
  {
    return type;
  }

  /**
   * ConductorNetwork builds a TypeCollector<Object> and leaves this value null.
   */
  public void setType(final T type)
  {
    this.type = type;
  }

  // ---------------------------------------------------------------------------------------------
  // Overridden: java.lang.Object
  // ---------------------------------------------------------------------------------------------

  @Override
  public String toString()
  {
    // Prints only the typed value; the request, response and other inherited fields are not
    // included.
    return "TypeCollector{" +
      "mType=" + type +
      '}';
  }
}
