package com.sf.swipefood.Connection;

import com.sf.swipefood.Connection.Model.CommonResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface Interface {

    /**
     * Both path values are substituted into the two segments, so one method reaches any endpoint
     * given its two parts; every other method has a fixed path.
     */
    @POST("{unt}/{kiu}")
    @FormUrlEncoded
    Call<CommonResponse> reqApia(@Path("unt") String unt, @Path("kiu") String kiu, @Field("data") String params);

    /**
     * Method letters do not follow path letters: reqApib targets "serviceb/apib" but reqApic
     * targets "serviceb/apia". Match a caller to a path by the annotation, not the name.
     */
    @POST("serviceb/apib")
    @FormUrlEncoded
    Call<CommonResponse> reqApib(@Field("data") String params);

    @POST("serviceb/apia")
    @FormUrlEncoded
    Call<CommonResponse> reqApic(@Field("data") String params);

    /**
     * Each fixed path appears exactly once in this interface. A new method should not reuse one
     * unless both are meant to reach the same endpoint.
     */
    @POST("serviceb/apic")
    @FormUrlEncoded
    Call<CommonResponse> reqApid(@Field("data") String params);

    @POST("servicea/apia")
    @FormUrlEncoded
    Call<CommonResponse> reqApie(@Field("data") String params);

    @POST("serviced/apia")
    @FormUrlEncoded
    Call<CommonResponse> reqApif(@Field("data") String params);

    @POST("servicee/apia")
    @FormUrlEncoded
    Call<CommonResponse> reqApig(@Field("data") String params);

    @POST("serviceh/apia")
    @FormUrlEncoded
    Call<CommonResponse> reqApih(@Field("data") String params);

    @POST("servicea/apib")
    @FormUrlEncoded
    Call<CommonResponse> reqApii(@Field("data") String params);

    @POST("servicee/apif")
    @FormUrlEncoded
    Call<CommonResponse> reqApij(@Field("data") String params);

    @POST("servicec/apia")
    @FormUrlEncoded
    Call<CommonResponse> reqApik(@Field("data") String params);

    @POST("servicef/apia")
    @FormUrlEncoded
    Call<CommonResponse> reqApil(@Field("data") String params);

    @POST("servicef/apib")
    @FormUrlEncoded
    Call<CommonResponse> reqApim(@Field("data") String params);

    @POST("serviceg/apia")
    @FormUrlEncoded
    Call<CommonResponse> reqApin(@Field("data") String params);

    @POST("serviced/apib")
    @FormUrlEncoded
    Call<CommonResponse> reqApio(@Field("data") String params);

    @POST("servicea/apid")
    @FormUrlEncoded
    Call<CommonResponse> reqApip(@Field("data") String params);

    @POST("servicea/apic")
    @FormUrlEncoded
    Call<CommonResponse> reqApiq(@Field("data") String params);

    @POST("servicee/apic")
    @FormUrlEncoded
    Call<CommonResponse> reqApir(@Field("data") String params);

    @POST("servicei/apib")
    @FormUrlEncoded
    Call<CommonResponse> reqApis(@Field("data") String params);

    @POST("servicei/apia")
    @FormUrlEncoded
    Call<CommonResponse> reqApit(@Field("data") String params);

    @POST("serviceg/apib")
    @FormUrlEncoded
    Call<CommonResponse> reqApiu(@Field("data") String params);

    @POST("serviceh/apid")
    @FormUrlEncoded
    Call<CommonResponse> reqApiv(@Field("data") String params);

    @POST("serviceh/apic")
    @FormUrlEncoded
    Call<CommonResponse> reqApiw(@Field("data") String params);

    @POST("serviceh/apib")
    @FormUrlEncoded
    Call<CommonResponse> reqApix(@Field("data") String params);

    @POST("servicee/apie")
    @FormUrlEncoded
    Call<CommonResponse> reqApiy(@Field("data") String params);

}
