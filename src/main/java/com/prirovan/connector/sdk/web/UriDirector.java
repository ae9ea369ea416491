package com.prirovan.connector.sdk.web;

import com.prirovan.connector.sdk.exception.PreferencesException;
import com.prirovan.connector.sdk.model.entity.ManagerEntity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for creating full URL using {@link ManagerEntity.FormatPath}, parameters and machine paths.
 */
public enum UriDirector
{
  /**
   * Type which represents request for register device inside /tracking.
   */
  REGISTER_DEVICE("/tracking/service/%s/stream", Method.POST),
  /**
   * Without placeholders, so formatPath should be given an empty array.
   */
  GENERATE_TRACKING_ID("/tracking/stream", Method.POST),

  /**
   * Type which represents request for register account.
   */
  REGISTER_ACCOUNT("/user", Method.POST),
  LOGIN_NAME_INFO("/user/%s/login", Method.GET),
  LOGIN_NAME_CHANGE("/user/%s/login", Method.PUT),
  LOGIN_ALIAS_CHANGE("/user/%s/login_alias", Method.PUT),
  PASSWORD_CHANGE("/user/%s/password", Method.PUT),

  /**
   * Type which represents request and provide authentication - login ticket.
   */
  AUTH_LOGIN_TICKET("/auth/loginticket", Method.POST),
  AUTH_SESSION_GLOBAL("/auth/session", Method.POST),
  AUTH_SESSION_GLOBAL_VALIDATE("/auth/session/%s", Method.GET),
  AUTH_SESSION_GLOBAL_TERMINATE("/auth/session/%s", Method.DELETE),

  /**
   * Type which represents request for authentication of the service.
   */
  AUTH_SERVICE_TICKET("/auth/serviceticket", Method.POST),


  /**
   * Type which represents request and provide authentication - service session.
   */
  AUTH_SERVICE_SESSION("/auth/servicesession", Method.POST),
  AUTH_SERVICE_SESSION_VALIDATE("/auth/service/%s/session/%s", Method.GET),
  AUTH_SERVICE_SESSION_TERMINATE("/auth/service/%s/session/%s", Method.DELETE),

  /**
   * The query is part of the template; appendPath then joins with "&" because a "?" is already
   * present.
   */
  USER_INFO("/user/%s/info?service_id=%s", Method.GET),
  USER_ACCOUNT_STATE("/user/%s/state", Method.GET),
  USER_ACCOUNT_STATE_ACTIVATE("/user/%s/state/activate", Method.POST),
  USER_ACCOUNT_STATE_DEACTIVATE("/user/%s/state/deactivate", Method.POST),
  USER_ACCOUNT_STATE_LOCK("/user/%s/state/lock", Method.POST),
  USER_ACCOUNT_STATE_UNLOCK("/user/%s/state/unlock", Method.POST),
  USER_ACCOUNT_SERVICE_STATE("/user/%s/service/%s/state", Method.GET),
  USER_ACCOUNT_SERVICE_STATE_ACTIVATE("/user/%s/service/%s/state/activate", Method.POST),
  USER_ACCOUNT_SERVICE_STATE_DEACTIVATE("/user/%s/service/%s/state/deactivate", Method.POST),
  USER_ACCOUNT_SERVICE_STATE_LOCK("/user/%s/service/%s/state/lock", Method.POST),
  USER_ACCOUNT_SERVICE_STATE_UNLOCK("/user/%s/service/%s/state/unlock", Method.POST),
  USER_ACCOUNT_DELETE("/user/%s", Method.DELETE),
  USER_MASTER_DATA("/user/%s/masterdata", Method.GET),
  USER_MASTER_DATA_KEY_INFO("/user/%s/masterdata/%s", Method.GET),

  USER_MASTER_DATA_KEY("/user/%s/masterdata", Method.PATCH),
  USER_MASTER_DATA_DELETE("/user/%s/masterdata/%s", Method.DELETE),

  OPT_IN_MODIFY("/user/%s/optins", Method.POST),
  OPT_IN_RETRIEVE("/user/%s/optins", Method.GET),

  /**
   * Three placeholders, filled in order: service, tracking id, user id.
   */
  OFFER_INFO("/service/%s/offers?tracking_id=%s&user_id=%s", Method.GET),

  /**
   * Type that contains request for tracking events like screen, tab, stories etc.
   */
  TRACK_EVENTS("/tracking/service/%s/stream/%s", Method.POST),

  /**
   * Type that contains request for entitlements of a user.
   */
  ENTITLEMENT_USER("/user/%s/entitlements", Method.GET);


  // ---------------------------------------------------------------------------------------------
  // Types
  // ---------------------------------------------------------------------------------------------

  /**
   * <b>Collecting http methods types for type director.</b>
   */
  public enum Method {GET, POST, PUT, DELETE, PATCH}


  // ---------------------------------------------------------------------------------------------
  // Internal data members
  // ---------------------------------------------------------------------------------------------

  // Base url of the requests.
  private String baseUrl;


  // Immutable string template (this value can be reset, but final url is not mutable).
  private String pathTemplate;


  //Final string that is composed of valid path segment. Can be formatted, appended etc.
  //but ultimately is composed in one final non mutable url.
  private String path;


  // Current request method of current type.
  private Method method;


  // Request body parameters.
  private JSONObject params;
  /**
   * Sent only when the object params are empty; object params always take precedence.
   */
  private JSONArray arrayParams;

  // ---------------------------------------------------------------------------------------------
  // Constructor
  // ---------------------------------------------------------------------------------------------

  /**
   * Initial constructor of template URL path, request method.
   *
   * @param pathTemplate string path template.
   * @param method       request method of this type.
   */
  private UriDirector(final String pathTemplate, final Method method)
  {
    // Enum constants are singletons, so this state is shared by every caller; resetValues must run
    // between uses.
    this.pathTemplate = pathTemplate;
    this.method = method;
    // Starts each constant with the raw template as its path and with empty params.
    resetValues();
  }


  // ---------------------------------------------------------------------------------------------
  // Accessors
  // ---------------------------------------------------------------------------------------------

  /**
   * @return url composed of base url and the current path.
   */
  public final String getUrl()
  {
    // Gives "null" plus the path when setBaseUrl was never called.
    return baseUrl + path;
  }


  /**
   * Set root scheme path of the requests.
   *
   * @param baseUrl non null root path.
   * @throws PreferencesException if the base url is not valid.
   */
  public final void setBaseUrl(final String baseUrl) throws PreferencesException
  {
    validateParam("base_url", baseUrl, PreferencesException.Occasion.URI_INSPECT);
    this.baseUrl = baseUrl;
  }

  /**
   * @return request method of this type.
   */
  public final Method getMethod()
  {
    return method;
  }
  // ---------------------------------------------------------------------------------------------
  // Formatting
  // ---------------------------------------------------------------------------------------------

  /**
   * <b>Array variant.</b>
   * <br>Format should be processed in one step (not multiple).
   *
   * @param formatPaths format values that are already settled.
   * @return current instance for (eventually) chaining.
   */
  public final UriDirector formatPath(final ManagerEntity.FormatPath[] formatPaths) throws PreferencesException
  {
    // Values substituted into the path template.
    final List<String> cache = new ArrayList<String>();
    // Values fill the %s slots in array order; too few values make String.format throw, while
    // extra values are ignored.
    for (ManagerEntity.FormatPath formatPath : formatPaths)
    {
      validateParam(formatPath.getKey(), formatPath.getValue(), PreferencesException.Occasion.URI_PATH);
      cache.add(formatPath.getValue());
    }

    // Always formats from the template, so calling it again replaces the earlier result instead of
    // formatting twice.
    this.path = String.format(pathTemplate, cache.toArray());
    return this;
  }

  // ---------------------------------------------------------------------------------------------
  // Appending
  // ---------------------------------------------------------------------------------------------

  /**
   * Appends a value to the path as query part.
   *
   * @param key   key used for validation.
   * @param value value appended to the path.
   * @throws PreferencesException if the value is not valid.
   */
  public final void appendPath(final String key, final String value) throws PreferencesException
  {
    // Only the value is appended; the key is used just for validation, so the value must already
    // hold "name=value".
    validateParam(key, value, PreferencesException.Occasion.MANDATORY);
    final StringBuilder addition = new StringBuilder();
    // Uses "?" for the first query part and "&" after that, e.g. "/a" then "/a?x=1" then
    // "/a?x=1&y=2".
    addition.append(path.contains("?") ? "&" : "?")
      .append(value);
    path += addition;
  }

  /**
   * Appending parameter like String value.
   *
   * @param key   parameter key.
   * @param value parameter value.
   */
  public final UriDirector appendParam(final String key, final String value) throws PreferencesException
  {
    validateParam(key, value, PreferencesException.Occasion.MANDATORY);
    try
    {
      params.put(key, value);
      return this;
    }
    catch (JSONException e)
    {
      throw new PreferencesException(PreferencesException.Occasion.MANDATORY, key, value, this);
    }
  }

  /**
   * Appending parameter like Boolean value.
   *
   * @param key   parameter key.
   * @param value parameter value.
   */
  public final UriDirector appendParamBool(final String key, final Boolean value) throws PreferencesException
  {
    final PreferencesException.Occasion occasion = PreferencesException.Occasion.MANDATORY;
    // A null value would make the toString below throw a NullPointerException instead of the
    // checked exception.
    if (!PreferencesException.isValidBool(key, value))
    {
      throw new PreferencesException(occasion, key, value.toString(), this);
    }
    try
    {
      params.put(key, value);
      return this;
    }
    catch (JSONException e)
    {
      throw new PreferencesException(PreferencesException.Occasion.MANDATORY, key, value.toString(), this);
    }
  }

  final String serializeParams()
  {
    // An empty string tells the sender to attach no body.
    String params = "";
    if (this.params.length() == 0)
    {
      if (arrayParams.length() != 0)
      {
        params = arrayParams.toString();
      }
    }
    else
    {
      params = this.params.toString();
    }
    return params;
  }

  // ---------------------------------------------------------------------------------------------
  // Set general info (data)
  // ---------------------------------------------------------------------------------------------

  /**
   * Provide parameters to the request.
   *
   * @param params json object representation of parameters.
   * @throws PreferencesException if any parameter is not valid.
   */
  public final void setParams(final JSONObject params) throws PreferencesException
  {
    final PreferencesException.Occasion occasion = PreferencesException.Occasion.MANDATORY;

    // Every value is checked as a string, so numbers and nested values are validated by their
    // string form.
    final Iterator<String> iterator = params.keys();
    while (iterator.hasNext())
    {
      final String key = iterator.next();
      String paramValue = null;
      try
      {
        paramValue = params.getString(key);
        validateParam(key, paramValue, occasion);
      }
      catch (JSONException e)
      {
        throw new PreferencesException(PreferencesException.Occasion.MANDATORY, key, paramValue, this);
      }
    }
    // Replaces any params added earlier with appendParam; the object is kept as given, not copied.
    this.params = params;
  }


  /**
   * Provide parameters to the request.
   *
   * @param arrayParams array of parameters represented as json array.
   * @throws PreferencesException if the array is null.
   */
  public final void setParams(final JSONArray arrayParams) throws PreferencesException
  {
    if (arrayParams == null)
    {
      throw new PreferencesException(PreferencesException.Occasion.MANDATORY);
    }

    // Replaces the array only; non-empty object params still win at serialization.
    this.arrayParams = arrayParams;
  }

  // ---------------------------------------------------------------------------------------------
  // Flush - reset values
  // ---------------------------------------------------------------------------------------------

  public final UriDirector resetValues()
  {
    // Clears path, body and array back to the initial state; no base url is cleared.
    path = pathTemplate;
    params = new JSONObject();
    arrayParams = new JSONArray();
    return this;
  }


  // ---------------------------------------------------------------------------------------------
  // Validation (only route)
  // ---------------------------------------------------------------------------------------------

  private void validateParam(final String key, final String value, final PreferencesException.Occasion occasion) throws PreferencesException
  {
    // One failed check stops the whole call and leaves earlier changes in place.
    if (!PreferencesException.isValid(key, value))
    {
      throw new PreferencesException(occasion, key, value, this);
    }
  }
}
