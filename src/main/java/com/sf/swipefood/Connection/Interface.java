package com.sf.swipefood.Connection;

import com.sf.swipefood.Connection.Model.CommonResponse;

import q.b;
import q.s.c;
import q.s.e;
import q.s.o_2;
import q.s.s;

public interface Interface {

    /**
     * Both path values are substituted into the two segments, so one method reaches any endpoint
     * given its two parts; every other method has a fixed path.
     */
    @o_2("{unt}/{kiu}")
    @e
    b<CommonResponse> reqApia(@s("unt") String unt, @s("kiu") String kiu, @c("data") String params);

    /**
     * Method letters do not follow path letters: reqApib targets "serviceb/apib" but reqApic
     * targets "serviceb/apia". Match a caller to a path by the annotation, not the name.
     */
    @o_2("serviceb/apib")
    @e
    b<CommonResponse> reqApib(@c("data") String params);

    @o_2("serviceb/apia")
    @e
    b<CommonResponse> reqApic(@c("data") String params);

    /**
     * Each fixed path appears exactly once in this interface. A new method should not reuse one
     * unless both are meant to reach the same endpoint.
     */
    @o_2("serviceb/apic")
    @e
    b<CommonResponse> reqApid(@c("data") String params);

    @o_2("servicea/apia")
    @e
    b<CommonResponse> reqApie(@c("data") String params);

    @o_2("serviced/apia")
    @e
    b<CommonResponse> reqApif(@c("data") String params);

    @o_2("servicee/apia")
    @e
    b<CommonResponse> reqApig(@c("data") String params);

    @o_2("serviceh/apia")
    @e
    b<CommonResponse> reqApih(@c("data") String params);

    @o_2("servicea/apib")
    @e
    b<CommonResponse> reqApii(@c("data") String params);

    @o_2("servicee/apif")
    @e
    b<CommonResponse> reqApij(@c("data") String params);

    @o_2("servicec/apia")
    @e
    b<CommonResponse> reqApik(@c("data") String params);

    @o_2("servicef/apia")
    @e
    b<CommonResponse> reqApil(@c("data") String params);

    @o_2("servicef/apib")
    @e
    b<CommonResponse> reqApim(@c("data") String params);

    @o_2("serviceg/apia")
    @e
    b<CommonResponse> reqApin(@c("data") String params);

    @o_2("serviced/apib")
    @e
    b<CommonResponse> reqApio(@c("data") String params);

    @o_2("servicea/apid")
    @e
    b<CommonResponse> reqApip(@c("data") String params);

    @o_2("servicea/apic")
    @e
    b<CommonResponse> reqApiq(@c("data") String params);

    @o_2("servicee/apic")
    @e
    b<CommonResponse> reqApir(@c("data") String params);

    @o_2("servicei/apib")
    @e
    b<CommonResponse> reqApis(@c("data") String params);

    @o_2("servicei/apia")
    @e
    b<CommonResponse> reqApit(@c("data") String params);

    @o_2("serviceg/apib")
    @e
    b<CommonResponse> reqApiu(@c("data") String params);

    @o_2("serviceh/apid")
    @e
    b<CommonResponse> reqApiv(@c("data") String params);

    @o_2("serviceh/apic")
    @e
    b<CommonResponse> reqApiw(@c("data") String params);

    @o_2("serviceh/apib")
    @e
    b<CommonResponse> reqApix(@c("data") String params);

    @o_2("servicee/apie")
    @e
    b<CommonResponse> reqApiy(@c("data") String params);

}
