/*
 * Provides one shared OkHttp logging interceptor that writes through IdsLog under the xzx_http
 * tag.
 */
package com.zalretro.little_elephant.net

import com.zalretro.little_elephant.util.IdsLog
import okhttp3.logging.HttpLoggingInterceptor

private val logInterceptor: HttpLoggingInterceptor =
    HttpLoggingInterceptor(HttpLoggingInterceptor.Logger { message ->
        IdsLog.d("xzx_http", message)
    }).setLevel(
        if (IdsLog.DEBUG_SAVE) {
            HttpLoggingInterceptor.Level.BODY
        } else {
            HttpLoggingInterceptor.Level.BASIC
        })

fun getLogInterceptor() = logInterceptor
