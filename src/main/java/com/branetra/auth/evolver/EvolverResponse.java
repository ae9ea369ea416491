/*
 * Classes that Gson fills from Evolver replies, matching JSON keys to field names such as user_id
 * and error_text.
 */
package com.branetra.auth.evolver;

class EvolverResponse {
  public static class Error {
    private String error;
    private String error_text;

    public Error(String error, String error_text) {
      this.error = error;
      this.error_text = error_text;
    }

    public String getCode() {
      return this.error;
    }

    public String getMessage() {
      return this.error_text;
    }
  }
  /**
   * Has no fields, so it serialises to {}; dispatchCheckLogin sends it to the page as a plain
   * success marker.
   */
  public static class CheckLogin {
    // empty body
  }
  public static class Logout {
    // empty body
  }
  public static class Login {
    private String hash;
    private String token;
    private String user_id;
    private String login;
    private String c1_tracking_id;

    public String getHash() {
      return this.hash;
    }

    public String getToken() {
      return this.token;
    }

    public String getUserId() { return this.user_id; }

    /**
     * Reverses the base64 the service uses for logins, so saveLogin stores readable text.
     */
    public String getLogin() {
      return CryptoHelper.decode64(this.login);
    }

    public String getC1TrackingId() {
      return this.c1_tracking_id;
    }
  }
}
