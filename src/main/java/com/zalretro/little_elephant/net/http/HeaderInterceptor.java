/*
 * Adds four headers to every outgoing request before passing it down the OkHttp chain: a bearer
 * token read from shared preferences at call time, the app version, a language chosen from the SIM
 * card, and a JSON content type.
 */
package com.zalretro.little_elephant.net.http;

import android.util.Log;

import com.zalretro.little_elephant.app.XXApplication;
import com.zalretro.little_elephant.util.AppUtils;
import com.zalretro.little_elephant.util.SPUtils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class HeaderInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Request.Builder builder = request.newBuilder();
        String token = SPUtils.getInstance().getString("sp_key_user_token");
        // Accept-Language is zh-CN when AppUtils reports a China SIM card, otherwise en-US.
        builder.addHeader("Authorization", "Bearer " + token)
                .addHeader("appVersion", "android:" + XXApplication.getInstance().getVersionName())
                .addHeader("Accept-Language", (AppUtils.isChinaSimCard() ? "zh-CN" : "en-US"))
                .addHeader("content-type", "application/json;charset=UTF-8");
        Log.d("Retrofit", "Interceptor 进入成功success");
        return chain.proceed(builder.build());
    }
}
