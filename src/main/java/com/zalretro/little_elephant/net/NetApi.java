package com.zalretro.little_elephant.net;

import io.reactivex.Observable;

import okhttp3.ResponseBody;

import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface NetApi {

    @Streaming
    @GET
    Observable<ResponseBody> download(@Header("Range") String range, @Url() String url);
}
