/*
 * Retrofit service for three POST endpoints relative to the client's base URL, each sending its
 * request object as a JSON body and reading the reply into the matching EvolverResponse class.
 */
package com.branetra.auth.evolver;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

interface EvolverRESTInterface {
  // check-login
  @POST("check-login")
  Call<EvolverResponse.CheckLogin> checkLoginAsync(@Body EvolverRequest.CheckLogin body);

  // login
  @POST("login")
  Call<EvolverResponse.Login> loginAsync(@Body EvolverRequest.Login body);

  // logout
  @POST("logout")
  Call<EvolverResponse.Logout> logoutAsync(@Body EvolverRequest.Logout body);
}
