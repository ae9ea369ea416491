/*
 * Runs one Collector's prepared request on an AsyncTask worker thread, fills the collector with
 * the body, parsed JSON, response or error message, and hands it to the stored Callback on the
 * main thread. perform must be called once per instance, as an AsyncTask executes only once, which
 * is why a new instance is made for each request.
 */
package com.prirovan.connector.sdk.web;

import android.os.AsyncTask;

import com.prirovan.connector.sdk.util.Debug;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for providing background request to connected client.
 */
public class HttpAsyncRequest extends AsyncTask<Collector, Collector, Collector> implements Request
{

  // ---------------------------------------------------------------------------------------------
  // Internal data members
  // ---------------------------------------------------------------------------------------------

  // Callback responsible for concrete moment when request task is done.
  private Request.Callback callback;

  // ---------------------------------------------------------------------------------------------
  // Implemented: com.prirovan.connector.sdk.web.Request
  // ---------------------------------------------------------------------------------------------

  /**
   * {@inheritDoc}
   */
  @Override
  public void perform(final Collector collector, final Request.Callback callback)
  {
    // Stored before execute so onPostExecute finds it when the task completes.
    this.callback = callback;

    execute(collector);
  }

  // ---------------------------------------------------------------------------------------------
  // Overridden: android.os.AsyncTask<Collector, Collector, Collector>
  // ---------------------------------------------------------------------------------------------

  @Override
  protected Collector doInBackground(final Collector... params)
  {
    // Only the first collector is used; perform always passes exactly one.
    final Collector collector = params[0];
    try
    {
      // A fresh client per request, so no connection state is shared between tasks.
      final HttpClient httpClient = new DefaultHttpClient();
      final HttpResponse httpResponse = httpClient.execute(collector.getHttpRequestBase());
      // A response without an entity, such as 204 No Content, reads as an empty body.
      final String responseString = httpResponse.getEntity() == null ? "" : EntityUtils.toString(httpResponse.getEntity());

      try
      {
        // Bodies that are not a JSON object, including an empty body or a top-level array, throw
        // here; the collector then holds an error message yet still gets the response below, so
        // isSuccess can be true alongside it.
        final JSONObject jsonObject = new JSONObject(responseString);
        collector.setJsonObject(jsonObject);
      }
      catch (JSONException e)
      {
        collector.setErrorMessage(e.getMessage());
        Debug.error("Parsing json error.", e);
      }

      collector.setResponseString(responseString);
      collector.setHttpResponse(httpResponse);


    }
    catch (IOException e)
    {
      // Response and body stay null, so getStatusCode reports 0 and isError is true.
      collector.setErrorMessage(e.getMessage());
      Debug.error("Http response issues.", e);
    }
    return collector;
  }

  @Override
  protected void onPostExecute(final Collector collector)
  {
    // Runs on the main thread with the collector returned by doInBackground.
    super.onPostExecute(collector);
    if (callback != null)
    {
      callback.finished(collector);
    }
  }

  // ---------------------------------------------------------------------------------------------
  // Overridden: java.lang.Object
  // ---------------------------------------------------------------------------------------------

  @Override
  public String toString()
  {
    return "HttpAsyncRequest{" +
      "mCallback=" + callback +
      '}';
  }
}
