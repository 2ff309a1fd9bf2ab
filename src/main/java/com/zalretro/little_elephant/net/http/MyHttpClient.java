/*
 * Provides the app's single Retrofit client. The overrides hand the interceptor list and base
 * address to AbstractHttpClient, and mApi is the XxApi proxy created from the inherited retrofit
 * instance.
 */
package com.zalretro.little_elephant.net.http;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Interceptor;
import okhttp3.logging.HttpLoggingInterceptor;

public class MyHttpClient extends AbstractHttpClient {
    public static final String TAG = "MyHttpClient";
    private static volatile MyHttpClient myHttpClient;
    /**
     * Runs after the parent constructor, so the inherited retrofit must already exist when the
     * singleton is first built.
     */
    public XxApi mApi = retrofit.create(XxApi.class);

    public static MyHttpClient getInstance() {
        if (myHttpClient == null) {
            synchronized (MyHttpClient.class) {
                if (myHttpClient == null) {
                    myHttpClient = new MyHttpClient();
                }
            }
        }
        return myHttpClient;
    }

    private MyHttpClient() {
    }

    @Override
    public List<Interceptor> getApplicationInterceptors() {
        List<Interceptor> interceptors = new ArrayList<>();
        // Order matters: the header interceptor runs first.
        interceptors.add(new HeaderInterceptor());
        // BASIC level writes only request and response lines with timing and size to logcat under
        // MyHttpClient, not headers or bodies.
        interceptors.add(new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
            @Override
            public void log(String message) {
                Log.d(TAG, message);
            }
        }).setLevel(HttpLoggingInterceptor.Level.BASIC));
        return interceptors;
    }

    @Override
    public String getBaseUrl() {
        return "https://cloud.vendor.example/";
    }
}
