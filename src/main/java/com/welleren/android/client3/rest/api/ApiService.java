/*
 * Declares the backend's REST endpoints as a Retrofit interface; Retrofit builds the
 * implementation. Each method returns an RxJava Observable whose subscription performs the HTTP
 * call and delivers the converted response body. Arguments marked @Body are serialized as the
 * request payload, and @Query arguments are appended to the URL. Calls that need a signed-in user
 * take the Authorization header value as an argument and send it exactly as given, so the caller
 * must pass the complete header value. Calls without that argument send no such header. Every
 * method except isSignUpAllowed2 fixes the Content-Type header to application/json.
 */
package com.welleren.android.client3.rest.api;

import com.welleren.android.client3.rest.model.SignInRequest;
import com.welleren.android.client3.rest.model.SignInResponse;
import com.welleren.android.client3.rest.model.SignUpAllowedResponse;
import com.welleren.android.client3.rest.model.SignUpRequest;
import com.welleren.android.client3.rest.model.SignUpResponse;
import com.welleren.android.client3.rest.model.VoidRequest;
import com.welleren.android.client3.rest.model.request_bodies.AddFavoriteChannelRequestBody;
import com.welleren.android.client3.rest.model.request_bodies.ChangePasswordRequestBody;
import com.welleren.android.client3.rest.model.request_bodies.ChangeUserInfoRequestBody;
import com.welleren.android.client3.rest.model.request_bodies.ChannelPlayNotAllowed;
import com.welleren.android.client3.rest.model.request_bodies.ChannelPlayStartedRequestBody;
import com.welleren.android.client3.rest.model.request_bodies.ChannelPlayStoppedRequestBody;
import com.welleren.android.client3.rest.model.request_bodies.ChannelViewSec;
import com.welleren.android.client3.rest.model.request_bodies.ClearAllUserSession;
import com.welleren.android.client3.rest.model.request_bodies.ContactUsRequestBody;
import com.welleren.android.client3.rest.model.request_bodies.CreditCardRequestBody;
import com.welleren.android.client3.rest.model.request_bodies.EpgRefreshedRequestBody;
import com.welleren.android.client3.rest.model.request_bodies.FacebookSsoRequest;
import com.welleren.android.client3.rest.model.request_bodies.FavouriteChannelRequestBody;
import com.welleren.android.client3.rest.model.request_bodies.FilterAddRemovedRequestBody;
import com.welleren.android.client3.rest.model.request_bodies.FilterClearedRequestBody;
import com.welleren.android.client3.rest.model.request_bodies.ForgotPasswordRequestBody;
import com.welleren.android.client3.rest.model.request_bodies.GoogleSsoRequest;
import com.welleren.android.client3.rest.model.request_bodies.LanguageChangedRequestBody;
import com.welleren.android.client3.rest.model.request_bodies.ProcessInAppPurchase;
import com.welleren.android.client3.rest.model.request_bodies.RemoveFavoriteChannelRequestBody;
import com.welleren.android.client3.rest.model.request_bodies.ResendVerificationRequestBody;
import com.welleren.android.client3.rest.model.request_bodies.ResetPasswordRequestBody;
import com.welleren.android.client3.rest.model.request_bodies.ResetUserSession;
import com.welleren.android.client3.rest.model.request_bodies.SendVODposRequest;
import com.welleren.android.client3.rest.model.request_bodies.SubscriptionUpgradeBody;
import com.welleren.android.client3.rest.model.request_bodies.TwitterSsoRequest;
import com.welleren.android.client3.rest.model.request_bodies.UserPreferencesLanguageRequestBody;
import com.welleren.android.client3.rest.model.request_bodies.VerifyMobilePinRequestCode;
import com.welleren.android.client3.rest.model.response_bodies.AdsResponseBody;
import com.welleren.android.client3.rest.model.response_bodies.ChannelsListResponseBody;
import com.welleren.android.client3.rest.model.response_bodies.GetFavoriteChannelsResponse;
import com.welleren.android.client3.rest.model.response_bodies.InAppPlan;
import com.welleren.android.client3.rest.model.response_bodies.LineUpResponseBody;
import com.welleren.android.client3.rest.model.response_bodies.NameCodePairResponseBody;
import com.welleren.android.client3.rest.model.response_bodies.RefreshTokenResponse;
import com.welleren.android.client3.rest.model.response_bodies.RouteResponseBody;
import com.welleren.android.client3.rest.model.response_bodies.SsoReponse;
import com.welleren.android.client3.rest.model.response_bodies.TagsResponseBody;
import com.welleren.android.client3.rest.model.response_bodies.UserPreferencesResponseBody;
import com.welleren.android.client3.rest.model.response_bodies.UserProfileResponseBody;
import com.welleren.android.client3.rest.model.response_bodies.VODposition;
import com.welleren.android.client3.rest.model.response_bodies.VodResponse;

import rx.Observable;

import java.util.List;

import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Headers;
import retrofit.http.POST;
import retrofit.http.Query;

public interface ApiService {

    /**
     * Sign-in and sign-up post their request objects as the body and take no Authorization
     * argument, so they can be called before any session exists.
     */
    @Headers("Content-Type: application/json")
    @POST("/api/sign-in")
    Observable<SignInResponse> signIn(@Body SignInRequest body);

    @Headers("Content-Type: application/json")
    @POST("/api/sign-up")
    Observable<SignUpResponse> signUp(@Body SignUpRequest body);

    /**
     * The only method without the fixed Content-Type header. Email and type travel as URL query
     * parameters rather than in a body, so callers pass them as plain strings.
     */
    @GET("/api/is-sign-up-allowed")
    Observable<SignUpAllowedResponse> isSignUpAllowed2(@Query("email") String email,@Query("type") String type);

    @Headers("Content-Type: application/json")
    @POST("/api/contact-us")
    Observable<Object> contactUs(@Body ContactUsRequestBody body);

    /**
     * The three single-sign-on calls post to separate paths but share the SsoReponse result type,
     * so callers can read each provider's reply the same way.
     */
    @Headers("Content-Type: application/json")
    @POST("/api/sso-facebook-mobile")
    Observable<SsoReponse> sendFacebookSSO(@Body FacebookSsoRequest ssoReq);

    @Headers("Content-Type: application/json")
    @POST("/api/sso-google-mobile")
    Observable<SsoReponse> sendGoogleSSO(@Body GoogleSsoRequest ssoReq);

    @Headers("Content-Type: application/json")
    @POST("/api/sso-twitter-mobile")
    Observable<SsoReponse> sendTwitterSSO(@Body TwitterSsoRequest ssoReq);

    /**
     * Returns a RefreshTokenResponse, the same type clearUserSessions yields, while
     * changeCreditCard and changeUserInfo below return untyped Object results.
     */
    @Headers("Content-Type: application/json")
    @POST("/api/change-password")
    Observable<RefreshTokenResponse> changePassword(@Header("Authorization") String u, @Body ChangePasswordRequestBody body);

    @Headers("Content-Type: application/json")
    @POST("/api/change-credit-card")
    Observable<Object> changeCreditCard(@Header("Authorization") String u, @Body CreditCardRequestBody body);


    @Headers("Content-Type: application/json")
    @POST("/api/update-user-info")
    Observable<Object> changeUserInfo(@Header("Authorization") String u, @Body ChangeUserInfoRequestBody body);

    @Headers("Content-Type: application/json")
    @GET("/api/get-preferences")
    Observable<UserPreferencesResponseBody> getUserPreferences(@Header("Authorization") String bearerToken);

    /**
     * The channel id and the hours value are both passed as strings in the query, and the reply is
     * converted into a List of LineUpResponseBody.
     */
    @Headers("Content-Type: application/json")
    @GET("/api/get-epg")
    Observable<List<LineUpResponseBody>> getLineUpForChannelAll(@Header("Authorization") String bearerToken, @Query("id") String channelId, @Query("hours") String hoursAhead);


    @Headers("Content-Type: application/json")
    @POST("/api/update-preferences")
    Observable<Object> updateUserPreferences(@Header("Authorization") String bearerToken, @Body UserPreferencesLanguageRequestBody body);

    /**
     * Adding and removing a favourite use separate paths and body types and are declared as
     * Observable<Void>, so the caller gets no response payload from either.
     */
    @Headers("Content-Type: application/json")
    @POST("/api/add-favorite-channel")
    Observable<Void> addFavoriteChannel(@Header("Authorization") String bearerToken, @Body AddFavoriteChannelRequestBody body);

    @Headers("Content-Type: application/json")
    @POST("/api/remove-favorite-channel")
    Observable<Void> removeFavoriteChannel(@Header("Authorization") String bearerToken, @Body RemoveFavoriteChannelRequestBody body);


    @Headers("Content-Type: application/json")
    @GET("/api/get-vods")
    Observable<List<VodResponse>> getVod(@Header("Authorization") String bearerToken);

    /**
     * Returns a List of VODposition, the same element type sendVODpos declares for its reply after
     * posting a SendVODposRequest.
     */
    @Headers("Content-Type: application/json")
    @GET("/api/get-vod-positions")
    Observable<List<VODposition>> getVodposition(@Header("Authorization") String bearerToken);


    @Headers("Content-Type: application/json")
    @POST("/api/save-vod-position")
    Observable<List<VODposition>> sendVODpos(@Header("Authorization") String bearerToken, @Body SendVODposRequest vodPos);

    /**
     * The last_modification argument is sent unchanged as a query parameter next to the
     * Authorization header.
     */
    @Headers("Content-Type: application/json")
    @GET("/api/get-user-channels")
    Observable<ChannelsListResponseBody> getListOfChannels(@Header("Authorization") String bearerToken, @Query("last_modification") String last_modification);

    @Headers("Content-Type: application/json")
    @GET("/api/get-promos")
    Observable<AdsResponseBody> getAdsList(@Header("Authorization") String bearerToken);

    /**
     * The countries and US states lists need no Authorization argument and both return
     * NameCodePairResponseBody elements.
     */
    @Headers("Content-Type: application/json")
    @GET("/api/get-countries")
    Observable<List<NameCodePairResponseBody>> getCountriesList();

    /**
     * The merchant argument goes into the query string alongside the Authorization header, and the
     * reply is a List of InAppPlan.
     */
    @Headers("Content-Type: application/json")
    @GET("/api/get-in-app-plans")
    Observable<List<InAppPlan>> getInAppPlans(@Header("Authorization") String bearerToken, @Query("merchant") String merchant);


    /**
     * Posts a ProcessInAppPurchase and declares the same type as the result, so the reply is read
     * into an object of the request's shape.
     */
    @Headers("Content-Type: application/json")
    @POST("/api/process-in-app-subscription")
    Observable<ProcessInAppPurchase> processInAppPurchase(@Header("Authorization") String bearerToken, @Body ProcessInAppPurchase request);

    /**
     * The body parameter is declared as Object, so whatever the caller passes is serialized as the
     * request body.
     */
    @Headers("Content-Type: application/json")
    @POST("/api/cancel-subscription")
    Observable<Object> cancelSubscription(@Header("Authorization") String bearerToken, @Body Object nullBody);


    /**
     * Reuses CreditCardRequestBody, the same body type changeCreditCard posts, for this request.
     */
    @Headers("Content-Type: application/json")
    @POST("/api/upgrade-subscription")
    Observable<Object> upgradeSubscription(@Header("Authorization") String bearerToken, @Body CreditCardRequestBody initialCharge);


    /**
     * Password recovery, verification resend and PIN verification below all take no Authorization
     * argument and are declared as Observable<Void>.
     */
    @Headers("Content-Type: application/json")
    @POST("/api/forgot-password")
    Observable<Void> forgotPassword(@Body ForgotPasswordRequestBody initialCharge);

    @Headers("Content-Type: application/json")
    @POST("/api/reset-password")
    Observable<Void> resetPassword(@Body ResetPasswordRequestBody initialCharge);

    @Headers("Content-Type: application/json")
    @POST("/api/resend-verification")
    Observable<Void> resendVerification(@Body ResendVerificationRequestBody initialCharge);


    @Headers("Content-Type: application/json")
    @POST("/api/verify-account")
    Observable<Void> verifyMobilePin(@Body VerifyMobilePinRequestCode verifyMobilePinRequestCode);

    /**
     * clearUserSessions and signOut each take the Authorization header plus a body object. Of the
     * two, only clearUserSessions returns a RefreshTokenResponse.
     */
    @Headers("Content-Type: application/json")
    @POST("/api/clear-user-sessions")
    Observable<RefreshTokenResponse> clearUserSessions(@Header("Authorization") String bearerToken, @Body ClearAllUserSession initialCharge);

    @Headers("Content-Type: application/json")
    @POST("/api/sign-out")
    Observable<Object> signOut(@Header("Authorization") String bearerToken, @Body ResetUserSession initialCharge);

    @Headers("Content-Type: application/json")
    @GET("/api/get-user-profile")
    Observable<UserProfileResponseBody> getUserProfile(@Header("Authorization") String bearerToken);


    @Headers("Content-Type: application/json")
    @GET("/api/get-states")
    Observable<List<NameCodePairResponseBody>> getUsStatesList();

    @Headers("Content-Type: application/json")
    @GET("/api/get-channel-categories")
    Observable<TagsResponseBody> getListOfTags(@Header("Authorization") String bearerToken);

    /**
     * All the analytics calls post to the same path, so the request body alone distinguishes one
     * event from another. This first one declares no body parameter at all.
     */
    @Headers("Content-Type: application/json")
    @POST("/api/send-analytics")
    Observable<Void> sendAnalyticsApplicationStarted();


    @Headers("Content-Type: application/json")
    @POST("/api/send-analytics")
    Observable<Void> sendAnalyticsChannelPlayStarted(@Body ChannelPlayStartedRequestBody request);

    @Headers("Content-Type: application/json")
    @POST("/api/send-analytics")
    Observable<Void> sendAnalyticsChannelPlayStopped(@Body ChannelPlayStoppedRequestBody request);


    @Headers("Content-Type: application/json")
    @POST("/api/send-analytics")
    Observable<Void> sendAnalyticsChannelPlayNotAllowed(@Body ChannelPlayNotAllowed request);

    @Headers("Content-Type: application/json")
    @POST("/api/send-analytics")
    Observable<Void> sendAnalyticsAddedFavourite(@Body FavouriteChannelRequestBody request);


    @Headers("Content-Type: application/json")
    @POST("/api/send-analytics")
    Observable<Void> sendAnalyticsUpgradeFailed(@Body SubscriptionUpgradeBody request);

    @Headers("Content-Type: application/json")
    @POST("/api/send-analytics")
    Observable<Void> sendAnalyticsFilterCleared(@Body FilterClearedRequestBody request);

    /**
     * FilterAdded and FilterRemoved post the same body type to the same path, so the two requests
     * differ only in the values the caller puts into FilterAddRemovedRequestBody.
     */
    @Headers("Content-Type: application/json")
    @POST("/api/send-analytics")
    Observable<Void> sendAnalyticsFilterAdded(@Body FilterAddRemovedRequestBody request);

    @Headers("Content-Type: application/json")
    @POST("/api/send-analytics")
    Observable<Void> sendAnalyticsFilterRemoved(@Body FilterAddRemovedRequestBody request);

    @Headers("Content-Type: application/json")
    @POST("/api/send-analytics")
    Observable<Void> sendAnalyticsLanguageChanged(@Body LanguageChangedRequestBody request);

    @Headers("Content-Type: application/json")
    @POST("/api/send-analytics")
    Observable<Void> sendAnalyticsEpgRefreshed(@Body EpgRefreshedRequestBody request);


    /**
     * Takes a VoidRequest body alongside the Authorization header and is declared with no result
     * payload.
     */
    @Headers("Content-Type: application/json")
    @POST("/api/clear-login-action")
    Observable<Void> clearLoginAction(@Header("Authorization") String bearerToken, @Body VoidRequest voidRequest);


    /**
     * Posts a ChannelViewSec and declares the same type as the server's reply.
     */
    @Headers("Content-Type: application/json")
    @POST("/api/update-free-seconds-consumed")
    Observable<ChannelViewSec> updateChannelViewedSec(@Header("Authorization") String bearerToken, @Body ChannelViewSec channelViewSec);


    /**
     * Both playback-URL lookups send every argument except the Authorization value as a query
     * parameter, playToken included, and return a RouteResponseBody.
     */
    @Headers("Content-Type: application/json")
    @GET("/api/get-vod-url")
    Observable<RouteResponseBody> getVodChannelUrl(@Header("Authorization") String bearerToken, @Query("vodId") String vodId, @Query("mediaId") String mediaId, @Query("mediaFile") String mediaFile, @Query("playToken") String playToken);


    @Headers("Content-Type: application/json")
    @GET("/api/get-channel-url")
    Observable<RouteResponseBody> getChannelUrl(@Header("Authorization") String bearerToken, @Query("channelId") String channelId, @Query("playToken") String playToken, @Query("channelType") String channelType);




    /**
     * Returns a single GetFavoriteChannelsResponse object, not a List.
     */
    @Headers("Content-Type: application/json")
    @GET("/api/get-favorite-channels")
    Observable<GetFavoriteChannelsResponse> getFavoriteChannels(@Header("Authorization") String bearerToken);


}
