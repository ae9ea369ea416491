package com.prirovan.connector.sdk.web;

/**
 * Interface for specific http request.
 */
public interface Request
{
  /**
   * Responsible for specific perform action.
   *
   * @param collector container for collecting data.
   * @param callback passenger for getting notified when finishes request.
   */
  void perform(final Collector collector, final Callback callback);

  /**
   * Listener notified when a request in progress has finished.
   */
  interface Callback
  {
    /**
     * Listener for finishing specific request.
     *
     * @param collector collector that was performed.
     */
    void finished(final Collector collector);
  }
}
