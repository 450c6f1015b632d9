/*
 * Declares the HTTP endpoints the app calls through Retrofit, one method per endpoint. Every
 * method posts a form-encoded body whose only field is data, so callers pack all arguments into
 * that one string. Each method returns an unstarted Call whose body is read as a CommonResponse.
 * Paths are relative and resolve against the base URL the Retrofit instance was built with. A Call
 * runs only on execute or enqueue and can be used once, so clone it to repeat a request.
 */
package com.sf.swipefood.Connection;

import com.sf.swipefood.Connection.Model.CommonResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface Interface {

    /**
     * This is the only endpoint with a variable path: unt and kiu fill the two segments, so unt
     * "x" and kiu "y" post to x/y. Retrofit URL-encodes each value, so a slash inside one is sent
     * escaped instead of adding a segment. A null value makes Retrofit throw
     * IllegalArgumentException.
     */
    @POST("{unt}/{kiu}")
    @FormUrlEncoded
    Call<CommonResponse> reqApia(@Path("unt") String unt, @Path("kiu") String kiu, @Field("data") String params);

    @POST("serviceb/apib")
    @FormUrlEncoded
    Call<CommonResponse> reqApib(@Field("data") String params);

    /**
     * Method names do not track the path letters: reqApic posts to serviceb/apia and reqApib posts
     * to serviceb/apib. Match a server endpoint by its path, not by the method name.
     */
    @POST("serviceb/apia")
    @FormUrlEncoded
    Call<CommonResponse> reqApic(@Field("data") String params);

    @POST("serviceb/apic")
    @FormUrlEncoded
    Call<CommonResponse> register(@Field("data") String params);

    @POST("servicea/apia")
    @FormUrlEncoded
    Call<CommonResponse> fetchHome(@Field("data") String params);

    @POST("serviced/apia")
    @FormUrlEncoded
    Call<CommonResponse> fetchCategories(@Field("data") String params);

    @POST("servicee/apia")
    @FormUrlEncoded
    Call<CommonResponse> reportItemEvent(@Field("data") String params);

    @POST("serviceh/apia")
    @FormUrlEncoded
    Call<CommonResponse> fetchCart(@Field("data") String params);

    @POST("servicea/apib")
    @FormUrlEncoded
    Call<CommonResponse> fetchItemPage(@Field("data") String params);

    @POST("servicee/apif")
    @FormUrlEncoded
    Call<CommonResponse> reportNotificationEvent(@Field("data") String params);

    @POST("servicec/apia")
    @FormUrlEncoded
    Call<CommonResponse> fetchNotifications(@Field("data") String params);

    @POST("servicef/apia")
    @FormUrlEncoded
    Call<CommonResponse> fetchSuggestions(@Field("data") String params);

    @POST("servicef/apib")
    @FormUrlEncoded
    Call<CommonResponse> search(@Field("data") String params);

    @POST("serviceg/apia")
    @FormUrlEncoded
    Call<CommonResponse> fetchPrices(@Field("data") String params);

    @POST("serviced/apib")
    @FormUrlEncoded
    Call<CommonResponse> fetchCategoryItems(@Field("data") String params);

    @POST("servicea/apid")
    @FormUrlEncoded
    Call<CommonResponse> reqApip(@Field("data") String params);

    @POST("servicea/apic")
    @FormUrlEncoded
    Call<CommonResponse> reqApiq(@Field("data") String params);

    @POST("servicee/apic")
    @FormUrlEncoded
    Call<CommonResponse> manageAddresses(@Field("data") String params);

    @POST("servicei/apib")
    @FormUrlEncoded
    Call<CommonResponse> fetchHelpPage(@Field("data") String params);

    @POST("servicei/apia")
    @FormUrlEncoded
    Call<CommonResponse> sendHelpMessage(@Field("data") String params);

    @POST("serviceg/apib")
    @FormUrlEncoded
    Call<CommonResponse> fetchOffers(@Field("data") String params);

    @POST("serviceh/apid")
    @FormUrlEncoded
    Call<CommonResponse> fetchOrders(@Field("data") String params);

    @POST("serviceh/apic")
    @FormUrlEncoded
    Call<CommonResponse> checkCoupon(@Field("data") String params);

    @POST("serviceh/apib")
    @FormUrlEncoded
    Call<CommonResponse> order(@Field("data") String params);

    @POST("servicee/apie")
    @FormUrlEncoded
    Call<CommonResponse> rateItem(@Field("data") String params);

}
