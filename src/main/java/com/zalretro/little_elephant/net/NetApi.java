/*
 * Retrofit service definitions returning RxJava Observables: a streamed ranged download from an
 * absolute URL, and two JSON POSTs resolved against the base URL.
 */
package com.zalretro.little_elephant.net;

import io.reactivex.Observable;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface NetApi {

    @Streaming
    @GET
    Observable<ResponseBody> download(@Header("Range") String range, @Url() String url);

    /**
     * 参数修改记录上传 (UpDeviceInfoHelper.upDeviceInfo)
     */
    @POST("submitCmdInfo")
    Observable<ApiResponseBean> submitCmdInfo(@Body RequestBody body);

    /**
     * 实时信息上传 (UpDeviceInfoHelper.upBaseInfo)
     */
    @POST("realInfo")
    Observable<ApiResponseBean> realInfo(@Body RequestBody body);
}
