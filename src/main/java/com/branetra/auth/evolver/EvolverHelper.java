/*
 * Keeps the Evolver login session in private shared preferences for native callers and a WebView
 * page. login posts the credentials through the shared REST client. On HTTP 200 it stores the
 * returned login and the password, then the hash, token, user id and login time. Each store or
 * clear also empties the C1Master entitlement cache. Every accessor first runs validateLogin,
 * which trusts a session younger than 24 hours and otherwise logs in again with the saved
 * credentials, then reads its values back from preferences. JSInterface carries login, check and
 * logout calls from page JavaScript and answers by calling a named window function on the UI
 * thread.
 */
package com.branetra.auth.evolver;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.branetra.auth.c1.C1Master;
import com.branetra.news.Constants;
import com.branetra.news.modules.push.GCMChannelClient;
import com.branetra.news.utils.JWTHelper;
import com.branetra.news.utils.WebViewUtils;
import com.branetra.news.utils.log.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Objects;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class EvolverHelper {
  private static final String TAG = "EvolverHelper";

  /**
   * Milliseconds; a stored login time closer to now than this is accepted by validateLogin without
   * a network call.
   */
  private static final long TWENTY_FOUR_HOURS = 86400000L;
  /**
   * Five days in milliseconds; while a re-login fails with an IOException inside this span since
   * the stored login time, the old session is still reported as valid.
   */
  private static final long ONEHUNDRED_AND_TWENTY_HOURS = 86400000L * 5L;

  private static final String PREFS_NAME = "EvolverHelper";
  /**
   * The login as decoded from the last successful response, and the password as the caller gave
   * it; validateLogin reuses both to log in again.
   */
  private static final String PREFS_KEY_LOGIN = "EvolverHelper_login";
  private static final String PREFS_KEY_PASSWORD = "EvolverHelper_password";

  /**
   * Set to the current time by saveSession; when absent it reads as 0, so the session counts as
   * older than every threshold.
   */
  private static final String PREFS_KEY_LOGIN_TIME = "EvolverHelper_login_time";

  private static final String PREFS_KEY_HASH = "EvolverHelper_hash";
  private static final String PREFS_KEY_TOKEN = "EvolverHelper_token";
  private static final String PREFS_KEY_USER_ID = "EvolverHelper_user_id";


  private final Context context;
  private final SharedPreferences prefs;
  private final EvolverRESTInterface restClient;
  private final String c1_tracking_id;

  public EvolverHelper(Context context, String c1_tracking_id) {
    this.context = context;
    this.c1_tracking_id = c1_tracking_id;
    this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    // Shared REST interface; the first call anywhere builds the client, and later context
    // arguments are ignored.
    this.restClient = EvolverRESTClient.getInstance(context);
  }

  /**
   * Restarts the 24 hour window by stamping the login time now; apply writes to disk later, but
   * reads through the same prefs object see the new values at once.
   */
  private void saveSession(EvolverResponse.Login loginResponse) {
    SharedPreferences.Editor editor = prefs.edit();
    editor.putString(PREFS_KEY_HASH, loginResponse.getHash());
    editor.putString(PREFS_KEY_TOKEN, loginResponse.getToken());
    editor.putString(PREFS_KEY_USER_ID, loginResponse.getUserId());
    editor.putLong(PREFS_KEY_LOGIN_TIME, System.currentTimeMillis());
    editor.apply();

    clearC1EntitlementCache();
  }

  private void clearSession() {
    SharedPreferences.Editor editor = prefs.edit();
    editor.remove(PREFS_KEY_HASH);
    editor.remove(PREFS_KEY_TOKEN);
    editor.remove(PREFS_KEY_USER_ID);
    editor.remove(PREFS_KEY_LOGIN_TIME);
    editor.apply();

    clearC1EntitlementCache();
  }

  private void saveLogin(String login, String password) {
    SharedPreferences.Editor editor = prefs.edit();
    editor.putString(PREFS_KEY_LOGIN, login);
    editor.putString(PREFS_KEY_PASSWORD, password);
    editor.apply();

    clearC1EntitlementCache();
  }

  private void clearLogin() {
    SharedPreferences.Editor editor = prefs.edit();
    editor.remove(PREFS_KEY_LOGIN);
    editor.remove(PREFS_KEY_PASSWORD);
    editor.apply();

    clearC1EntitlementCache();
  }

  private void clearC1EntitlementCache() {
    C1Master c1Master = C1Master.getInstance(context);
    c1Master.clearEntitlementCache();
  }

  /**
   * Results go only through callback: a non-200 status gives an HttpException with a null
   * response, a network failure passes its Throwable, and success passes the body after it is
   * stored.
   */
  private void login(final String login, final String password, final LoginCallback callback) {
    restClient
      .loginAsync(new EvolverRequest.Login(login, password, c1_tracking_id))
      .enqueue(new Callback<EvolverResponse.Login>() {
        @Override
        public void onResponse(Call<EvolverResponse.Login> call, Response<EvolverResponse.Login> response) {
          if (response.code() != 200) {
            callback.callback(new retrofit2.HttpException(response), null);
          } else {
            EvolverResponse.Login loginResponse = Objects.requireNonNull(response.body());
            // The login comes from the response, decoded from base64, not from the argument; both
            // saves run before callback, so anything reading prefs inside it sees the new values.
            saveLogin(loginResponse.getLogin(), password);
            saveSession(loginResponse);

            callback.callback(null, loginResponse);
          }
        }

        @Override
        public void onFailure(Call<EvolverResponse.Login> call, Throwable t) {
          callback.callback(t, null);
        }
      });
  }

  private void broadcastSessionChange() {
    GCMChannelClient gcmChannelClient = GCMChannelClient.getInstance(context);
    gcmChannelClient.activateDefaultCategories();
  }

  //////////////////////////
  // Login Validation //
  //////////////////////////

  private void validateLogin(final ValidateLoginCallback callback) {
    // Reports (success, loginChanged). Example: a login stamped 10 hours ago answers (true, false)
    // at once on the calling thread; one stamped 30 hours ago with saved credentials triggers a
    // network login and answers later from the Retrofit callback.
    final long currentTimeMillis = System.currentTimeMillis();
    final long loginTime = prefs.getLong(PREFS_KEY_LOGIN_TIME, 0L);

    // less than 24h ago?
    if (currentTimeMillis - loginTime < TWENTY_FOUR_HOURS) {
      callback.callback(true, false);
      return;
    }

    // get saved login credentials
    final String login = prefs.getString(PREFS_KEY_LOGIN, null);
    final String password = prefs.getString(PREFS_KEY_PASSWORD, null);

    // no login credentials saved?
    if (login == null || password == null) {
      // With nothing to log in with, the session is dropped, so accessors read null values.
      clearSession();
      callback.callback(false, false);
      return;
    }

    // else try to log in again
    login(login, password, new LoginCallback() {
      @Override
      public void callback(Throwable error, EvolverResponse.Login loginResponse) {
        // Example: last login 30 hours ago and the request times out, giving an IOException with
        // 30 < 120 hours, so (true, false) keeps the old hash. At 130 hours, or on any HTTP error
        // (HttpException is not an IOException), it falls through.
        if (error instanceof IOException && System.currentTimeMillis() - loginTime < ONEHUNDRED_AND_TWENTY_HOURS) {
          // is there an error? like a timeout? resign hash after 120 hours (5 days) again:
          callback.callback(true, false);
          return;
        }

        boolean loggedIn = loginResponse != null;

        if (!loggedIn) {
          // invalid credentials. clear stored session and credentials
          clearLogin();
          clearSession();
          broadcastSessionChange();
        }

        // loginChanged is true only after a fresh successful login.
        callback.callback(loggedIn, loggedIn);

      }
    });
  }

  ///////////////
  // Accessors //
  ///////////////

  public void getHash(final ValueCallback callback) {
    // success is ignored: the hash is read after validation, so it is null once the session has
    // been cleared. The callback may run synchronously or later on Retrofit's callback thread.
    validateLogin(new ValidateLoginCallback() {
      @Override
      public void callback(boolean success, boolean loginChanged) {
        callback.callback(prefs.getString(PREFS_KEY_HASH, null), loginChanged);
      }
    });
  }

  public void getUserId(final ValueCallback callback) {
    validateLogin(new ValidateLoginCallback() {
      @Override
      public void callback(boolean success, boolean loginChanged) {
        callback.callback(prefs.getString(PREFS_KEY_USER_ID, null), loginChanged);
      }
    });
  }

  public void getLoginAndHashAndToken(final GetLoginAndHashAndTokenCallback callback) {
    validateLogin(new ValidateLoginCallback() {
      @Override
      public void callback(boolean success, boolean loginChanged) {
        String login = prefs.getString(PREFS_KEY_LOGIN, null);
        String hash = prefs.getString(PREFS_KEY_HASH, null);
        String token = prefs.getString(PREFS_KEY_TOKEN, null);
        callback.callback(login, hash, token, loginChanged);
      }
    });
  }

  ////////////////
  // Misc stuff //
  ////////////////

  public void signUrlForLogin(final String url, final SignedLoginUrlCallback callback) {
    // Answers null when any of login, hash or token is missing, for example after saved
    // credentials were rejected.
    getLoginAndHashAndToken(new GetLoginAndHashAndTokenCallback() {
      @Override
      public void callback(String login, String hash, String token, boolean loginChanged) {
        if (login == null || hash == null || token == null) {
          callback.callback(null);
          return;
        }

        HashMap<String, String> data = new HashMap<>();
        data.put("hash", hash);
        data.put("token", token);
        data.put("login", login);
        data.put("url", url);

        // Signs the four values as claims with the JWT secret from Constants; the token goes into
        // the t query parameter of the app-cookie URL.
        JWTHelper jwtHelper = new JWTHelper("wb_news_app", Constants.jwtSecret);
        String jwt = jwtHelper.sign(data, 30000L);
        String signedUrl = "https://news.example/_tools/appcookie/appcookie.php?t=" + jwt;

        callback.callback(signedUrl);
      }
    });
  }

  ////////////////////
  // internal stuff //
  ////////////////////

  private EvolverRequest.Logout createLogoutRequest() {
    String login = prefs.getString(PREFS_KEY_LOGIN, null);
    String hash = prefs.getString(PREFS_KEY_HASH, null);
    String token = prefs.getString(PREFS_KEY_TOKEN, null);
    return new EvolverRequest.Logout(login, hash, token, c1_tracking_id);
  }

  /////////////////////////
  // Javascript Bindings //
  /////////////////////////

  public class JSInterface {
    private final WebView webView;
    private final Gson gson = new Gson();

    private JSInterface(WebView webView) {
      this.webView = webView;
    }

    /**
     * Calls window[functionName](error, data) in the page. Example: for the name "onLogin" and a
     * login response it runs window["onLogin"](null, {"hash":...}); Gson quotes the name, so it is
     * used only as a property key.
     */
    private void callback(final String functionName, final Throwable t, final Object data) {
      Runnable runnable = new Runnable() {
        @Override
        public void run() {
          if (t == null) {
            // all good
            final String javascript = String.format("window[%s](null, %s);", gson.toJson(functionName), gson.toJson(data));
            WebViewUtils.evaluateJavascript(webView, javascript);
          } else {

            if (t instanceof retrofit2.HttpException) {
              int httpStatus = ((retrofit2.HttpException) t).code();

              final String statusCodeString = String.format("var e = new Error(%s); e.code = %d", gson.toJson(String.valueOf(t.getMessage())), httpStatus);
              String apiErrorString = "";
              try {
                // Uses the no-argument accessor: the failed call went through this client, so it
                // already exists.
                retrofit2.Converter<ResponseBody, EvolverResponse.Error> converter = EvolverRESTClient.getInstance().errorConverter();
                EvolverResponse.Error apiError = converter.convert(((retrofit2.HttpException) t).response().errorBody());
                // If the body cannot be converted, apiErrorString stays empty and the script holds
                // an empty statement, so e reaches the page without apiError.
                apiErrorString = String.format("var e2 = new Error(%s); e2.code = %s; e.apiError = e2", gson.toJson(String.valueOf(apiError.getMessage())), gson.toJson(String.valueOf(apiError.getCode())));
              } catch (Exception e) {
                Log.e(TAG, "something went wrong?");
              }

              final String javascript = String.format("%s; %s; window[%s](e, null);", statusCodeString, apiErrorString, gson.toJson(functionName));

              WebViewUtils.evaluateJavascript(webView, javascript);
            } else {
              // no HTTP answer at all (offline, timeout): the page is told as well
              final String javascript = String.format("var e = new Error(%s); window[%s](e, null);", gson.toJson(String.valueOf(t.getMessage())), gson.toJson(functionName));
              WebViewUtils.evaluateJavascript(webView, javascript);
            }
          }
        }
      };

      // run the webview stuff on the ui-thread
      if (Looper.myLooper() != Looper.getMainLooper()) {
        // @JavascriptInterface methods run off the UI thread, and validateLogin's short path
        // answers on that same thread, so the script is posted to the main looper; when already on
        // it, the script runs at once.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(runnable);
      } else {
        runnable.run();
      }
    }

    @JavascriptInterface
    public void dispatchLogin(String login, final String password, final String callback) {
      // broadcastSessionChange runs after every attempt, failed or not, before the page is
      // answered.
      EvolverHelper.this.login(login, password, new LoginCallback() {
        @Override
        public void callback(Throwable error, EvolverResponse.Login loginResponse) {
          broadcastSessionChange();
          JSInterface.this.callback(callback, error, loginResponse);
        }
      });
    }

    @JavascriptInterface
    public void dispatchCheckLogin(final String callback) {
      EvolverHelper.this.getHash(new ValueCallback() {
        @Override
        public void callback(String hash, boolean loginChanged) {
          // CheckLogin serialises to {}, so the page gets an empty object when a hash exists and
          // null otherwise; the error argument is always null here.
          Object response = hash != null ? new EvolverResponse.CheckLogin() : null;
          JSInterface.this.callback(callback, null, response);
        }
      });
    }

    @JavascriptInterface
    public void dispatchLogout(final String callback) {
      // Sends the stored values; local state is cleared whatever the outcome, HTTP errors and
      // network failures included, and the page always gets (null, null).
      EvolverHelper.this.restClient
        .logoutAsync(createLogoutRequest())
        .enqueue(new retrofit2.Callback<EvolverResponse.Logout>() {
          private void handle(String callback) {
            EvolverHelper.this.clearSession();
            EvolverHelper.this.clearLogin();

            broadcastSessionChange();

            // return null as error and result to javascript to indicate success:
            JSInterface.this.callback(callback, null, null);
          }

          @Override
          public void onResponse(Call<EvolverResponse.Logout> call, Response<EvolverResponse.Logout> response) {
            handle(callback);
          }

          @Override
          public void onFailure(Call<EvolverResponse.Logout> call, Throwable t) {
            handle(callback);
          }
        });
    }
  }

  /**
   * The JSInterface constructor is private, so a page gets its bridge only through here, bound to
   * this helper's prefs and tracking id.
   */
  public JSInterface createInterface(WebView webView) {
    return new JSInterface(webView);
  }

  /////////////////
  // Interfaces //
  ////////////////

  private interface LoginCallback {
    void callback(Throwable error, EvolverResponse.Login loginResponse);
  }

  private interface ValidateLoginCallback {
    void callback(boolean success, boolean loginChanged);
  }

  public interface ValueCallback {
    void callback(String result, boolean loginChanged);
  }

  public interface GetLoginAndHashAndTokenCallback {
    void callback(String login, String hash, String token, boolean loginChanged);
  }

  public interface SignedLoginUrlCallback {
    void callback(String signedUrl);
  }

}
