package com.prirovan.connector.sdk.web;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONObject;

/**
 * Class for collecting/storing response data to/from networking request, can be extended
 * if needed.
 *
 * @see TypeCollector
 */
public class Collector
{
  // ---------------------------------------------------------------------------------------------
  // Internal data members
  // ---------------------------------------------------------------------------------------------

  // Http request that is executed.
  private HttpRequestBase httpRequestBase;

  // Response received from the server.
  private HttpResponse response;

  // Url to where request is send.
  private String url;

  // Raw response as string
  private String responseString;

  /**
   * Stays null unless a failure was recorded; set both on a transport failure and on a body that
   * is not a JSON object.
   */
  private String errorMessage;

  /**
   * Stays null when the body could not be parsed as a JSON object, even if the request itself
   * returned 200.
   */
  private JSONObject jsonObject;


  /**
   * Initialization of Collector.
   *
   * @param httpRequestBase http request responsible for wrapping of response in
   *                        construct.
   */
  public Collector(final HttpRequestBase httpRequestBase)
  {
    this.httpRequestBase = httpRequestBase;
  }


  /**
   * @return requester that was used for the request and response. Can be used as
   * reference against collected data. There is no setter.
   */
  public HttpRequestBase getHttpRequestBase()
  {
    return httpRequestBase;
  }

  /**
   * @return http response from the request, it is used by getting entity, headers
   * etc.
   */
  public HttpResponse getHttpResponse()
  {
    return response;
  }

  /**
   * Set http response.
   *
   * @param response the response from request.
   */
  final void setHttpResponse(final HttpResponse response)
  {
    this.response = response;
  }

  /**
   * @return valid or null-able url as string.
   */
  public String getUrl()
  {
    return url;
  }

  /**
   * Set url where was request send.
   *
   * @param url validate or null-able url.
   */
  final void setUrl(final String url)
  {
    this.url = url;
  }


  /**
   * @return response as string.
   */
  public String getResponseString()
  {
    return responseString;
  }

  /**
   * Set response as string.
   *
   * @param responseString the response.
   */
  final void setResponseString(final String responseString)
  {
    this.responseString = responseString;
  }

  /**
   * @return null if there is no error message, otherwise return error message as string.
   */
  public String getErrorMessage()
  {
    return errorMessage;
  }

  /**
   * Set error message if occurs.
   *
   * @param errorMessage any errorMassage as string.
   */
  public void setErrorMessage(final String errorMessage)
  {
    this.errorMessage = errorMessage;
  }

  /**
   * @return if it's possible valid {@link JSONObject} representation of response string,
   * otherwise null.
   */
  public JSONObject getJsonObject()
  {
    return jsonObject;
  }

  /**
   * Set json object of response if it's was possible parse.
   *
   * @param jsonObject parsed response as json object.
   */
  final void setJsonObject(final JSONObject jsonObject)
  {
    this.jsonObject = jsonObject;
  }

  /**
   * @return status code of the response, or 0 if there is no response.
   */
  public int getStatusCode()
  {
    // A request that failed before any response arrived reports 0, so callers can test the code
    // without a null check.
    return response != null ? response.getStatusLine()
      .getStatusCode() : 0;
  }

  /**
   * @return if a request was successfully resolved from the connected peer, then return
   * true, otherwise false.
   */
  public boolean isSuccess()
  {
    // Only exactly 200 counts as success; other 2xx codes such as 201 or 204 are reported as
    // errors.
    return response != null && getStatusCode() == HttpStatus.SC_OK;
  }

  /**
   * @return negation of {@link #isSuccess()}.
   */
  public boolean isError()
  {
    return !isSuccess();
  }

  /**
   * Prints the whole raw response string, which may be long.
   */
  @Override
  public String toString()
  {
    return "Collector{" +
      "mHttpRequestBase=" + httpRequestBase +
      ", mHttpResponse=" + response +
      ", mUrl='" + url + '\'' +
      ", mResponseString='" + responseString + '\'' +
      ", mErrorMessage='" + errorMessage + '\'' +
      ", mJsonObject=" + jsonObject +
      '}';
  }
}
