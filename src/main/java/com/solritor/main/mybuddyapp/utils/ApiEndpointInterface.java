/*
 * Declares the remote web API as a Retrofit service: each method maps to one HTTP request relative
 * to the base URL of the Retrofit instance that creates it, and returns a Call<JsonObject> that is
 * sent only when the caller executes or enqueues it. Most methods take a token that Retrofit
 * places, unchanged, as the Authorization header value.
 */
package com.solritor.main.mybuddyapp.utils;

import com.google.gson.JsonObject;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface ApiEndpointInterface {

    @GET("authentification")
    Call<JsonObject> getToken(@Query("userName") String proUser, @Query("password") String proPassword);

    @GET("report/user_connect_v3")
    Call<JsonObject> userConnect(@Header("Authorization") String token, @Query(value = "criteria", encoded = false) String criteria);

    @GET("report/robot_list_v3")
    Call<JsonObject> getDevices(@Header("Authorization") String token, @Query(value = "criteria", encoded = false) String criteria);

    @GET("report/tablet_check_v3")
    Call<JsonObject> checkTablet(@Header("Authorization") String token, @Query(value = "criteria", encoded = false) String criteria);

    @GET("gettoken")
    Call<JsonObject> getAgoraTokens(@Query("id") String id, @Query("appID") String appID, @Query("appCertificate") String appCertificate, @Query("tokenExpireTime") Long tokenExpireTime );

    @POST("form/Device")
    Call<JsonObject> addTablet(@Header("Authorization") String token, @Body RequestBody jsonBody);

    @PATCH("report/tablet_update_v3/{ID}")
    Call<JsonObject> updateTablet(@Header("Authorization") String token, @Path("ID") String id, @Body RequestBody jsonBody);

    @POST("form/Comptes_Agora_Io")
    Call<JsonObject> createAgoraAccount(@Header("Authorization") String token, @Body RequestBody jsonBody);

    @PATCH("report/user_update_agora_v3/{ID}")
    Call<JsonObject> updateAgoraAccount(@Header("Authorization") String token, @Path("ID") String id, @Body RequestBody jsonBody);

    @POST("insertLog")
    Call<JsonObject> postLogs(@Body RequestBody jsonBody, @Header("Authorization") String token);


    @POST("getAccessToken")
    Call<JsonObject> getAccessToken(@Query("refresh_token") String refreshToken, @Query("client_id") String clientId, @Query("client_secret") String clientSecret, @Query("grant_type") String grantType);
}
