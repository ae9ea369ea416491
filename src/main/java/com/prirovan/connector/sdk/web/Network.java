package com.prirovan.connector.sdk.web;

/**
 * <b>Network (UriProtocol)</b>
 * <br>
 * Class for handling http requests like GET, POST etc. from specific source.
 */
public abstract class Network<T>
{

  // ---------------------------------------------------------------------------------------------
  // Internal data members
  // ---------------------------------------------------------------------------------------------

  private NetworkSecurity networkSecurity = new NetworkSecurity();

  // ---------------------------------------------------------------------------------------------
  // Accessors
  // ---------------------------------------------------------------------------------------------

  public NetworkSecurity getNetworkSecurity()
  {
    // One security setting per network instance; enabling it affects every later request from this
    // instance.
    return networkSecurity;
  }

  // ---------------------------------------------------------------------------------------------
  // Types
  // ---------------------------------------------------------------------------------------------

  /**
   * Listener notified with the {@link Collector} when a response is ready.
   */
  public interface Protocol<K extends Collector>
  {
    /**
     * The collector is handed over on the main thread after the request has finished.
     */
    void responseNetwork(K collector);
  }


  /**
   * Enumerator for request types.
   */
  public enum RequestType {SYNC, ASYNC}


  /**
   * Requester factory which is using {@link RequestType} to decide
   * what type of requester should be used.
   *
   * @param requestType type of request.
   * @return concrete request handler; every type currently gets an asynchronous request.
   */
  protected Request requestFactory(final RequestType requestType)
  {
    // Both cases return the same asynchronous request, so choosing SYNC does not block the caller.
    switch (requestType)
    {
      case ASYNC:
        return new HttpAsyncRequest();
        // SYNC falls back to the asynchronous request.
      case SYNC:
      default:
        return new HttpAsyncRequest();
    }
  }

  // ---------------------------------------------------------------------------------------------
  // Abstract
  // ---------------------------------------------------------------------------------------------

  /**
   * Abstract method to overridden that encapsulates performing request.
   *
   * @param request  object that describes the request to perform.
   * @param protocol listen concrete moment when response is ready.
   */
  public abstract void perform(T request, final Protocol protocol);
}
