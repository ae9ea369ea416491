package com.branetra.auth.evolver;

/**
 * Field names are the JSON keys Gson writes, so renaming one changes the request.
 */
class EvolverRequest {
  public static class CheckLogin {
    private String hash;
    private String token;

    public CheckLogin(String hash, String token) {
      this.hash = hash;
      this.token = token;
    }
  }
  public static class Logout {
    private String login;
    private String hash;
    private String token;
    /**
     * The fixed value "1" is sent with every logout.
     */
    private String logout_against_c1 = "1";
    private String c1_tracking_id;

    public Logout(String login, String hash, String token, String c1_tracking_id) {
      // The "login" has to be a Base64-encoded UTF8 string, when return via the login-API method:
      this.login = CryptoHelper.encode64(login);

      // The "hash" returned by the login-API method.
      this.hash = hash;

      // The "token" returned by the login-API method.
      this.token = token;

      this.c1_tracking_id = c1_tracking_id;
    }
  }
  public static class Login {
    private String login_or_email;
    private String password;
    /**
     * The fixed value "1" is sent with every login.
     */
    private String login_against_c1 = "1";
    private String c1_tracking_id;

    public Login(String login_or_email, String password, String c1_tracking_id) {
      // The "login_or_email" has to be a Base64-encoded UTF8 string:
      this.login_or_email = CryptoHelper.encode64(login_or_email);

      // The "password" has to be a Base64-encoded UTF8 string:
      this.password = CryptoHelper.encode64(password);

      this.c1_tracking_id = c1_tracking_id;
    }
  }
}
