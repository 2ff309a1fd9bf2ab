/*
 * Builds Retrofit clients for NetApi over one shared OkHttpClient and downloads files into the
 * app's external files directory with a byte Range request. downloadFile gets a NetApi from
 * workOrderOperate and subscribes to the streamed response. It writes the response at the
 * requested offset through a RandomAccessFile and reports progress to the DownloadCallBack. It
 * then stores the final byte count in SPUtils under the URL, so a later call can pass that count
 * back as range.
 */
package com.zalretro.little_elephant.net;

import android.util.Log;

import com.zalretro.little_elephant.app.Constant_xx;
import com.zalretro.little_elephant.app.XXApplication;
import com.zalretro.little_elephant.util.SPUtils;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.CallAdapter;
import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class Network {

    private static Converter.Factory gsonConverterFactory = GsonConverterFactory.create();;

    private static CallAdapter.Factory rxJavaCallAdapterFactory = RxJava2CallAdapterFactory.create();

    /**
     * Shared by every Retrofit built in workOrderOperate, so these timeouts and both interceptors
     * apply to all NetApi calls.
     */
    private static OkHttpClient okHttpClient = new OkHttpClient().newBuilder()

            .connectTimeout(15, TimeUnit.SECONDS)

            .readTimeout(20, TimeUnit.SECONDS)

            .writeTimeout(20, TimeUnit.SECONDS)

//            添加请求拦截器
            .addInterceptor(chain -> {

                Log.d("Retrofit", "Interceptor 进入成功success");

                // Rebuilds the request without changes; this interceptor only logs that it ran and
                // then passes the request on.
                Request.Builder builder = chain.request().newBuilder();

                Request request = builder.build();

                return chain.proceed(request);
            })
            //添加日志拦截器
            .addInterceptor(new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.HEADERS))

            .build();

    /**
     * Creates a new Retrofit on each call; the base URL comes from the system property keyed by
     * Constant_xx.KEY_HTTP_BASE_URL and falls back to Constant_xx.serviceIp.
     */
    public static NetApi workOrderOperate() {
        Retrofit retrofit = new Retrofit.Builder()
                .client(okHttpClient)
                .baseUrl(System.getProperty(Constant_xx.KEY_HTTP_BASE_URL, Constant_xx.serviceIp))
                .addConverterFactory(gsonConverterFactory)
                .addCallAdapterFactory(rxJavaCallAdapterFactory)
                .build();

        return retrofit.create(NetApi.class);
    }

    public static void downloadFile(final long range, final String url, final String fileName, final DownloadCallBack downloadCallback) {
        File file = new File(XXApplication.getInstance().getExternalFilesDir(null), fileName);
        // The Range end is the current size of the local file: with range 500 and a 1000-byte file
        // the header becomes "bytes=500-1000"; with no file it is "bytes=500-", an open-ended
        // range.
        String etag = "-";
        if (file.exists()) {
            etag += file.length();
        }

        Observable<ResponseBody> observable = workOrderOperate().download("bytes=" + Long.toString(range) + etag, url);
        // No schedulers are applied, so the request and the file writing in onNext run on the
        // thread that calls downloadFile.
        observable.subscribe(new Observer<ResponseBody>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(ResponseBody responseBody) {

                InputStream is = null;
                // total starts at the resume offset, so both progress and the saved count measure
                // the whole file rather than only this response.
                long total = range;
                RandomAccessFile randomAccessFile = null;
                try {
                    int progress = 0;
                    int last = 0;
                    byte[] buf = new byte[2048];
                    int len = 0;
                    long total_length = responseBody.contentLength();
                    is = responseBody.byteStream();

                    String file_path = file.getParent();
                    File mFile = new File(file_path, fileName);
                    File path = new File(file_path);
                    if (!path.exists()) {
                        path.mkdirs();
                    }
                    // Mode "rwd" writes the content of each block synchronously to storage.
                    randomAccessFile = new RandomAccessFile(mFile, "rwd");
                    // A fresh download presizes the file to the response's content length, and
                    // that length is the divisor for progress below; a length of -1 (unknown)
                    // makes setLength throw, which ends in onError.
                    if (range == 0) {
                        randomAccessFile.setLength(total_length);
                    }
                    long offset=range;
                    //设置随机从哪读取的起始位置

                    randomAccessFile.seek(offset);

                    while ((len = is.read(buf)) != -1) {
                        randomAccessFile.write(buf, 0, len);
                        total += len;
                        // Example: a 1000-byte file resumed from 400 gives total 500 and progress
                        // 50 after a 100-byte read; onProgress fires only when the percentage is
                        // above zero and differs from the last one.
                        progress = (int) ((total * 100) / randomAccessFile.length());
                        if (progress > 0 && progress != last) {
                            downloadCallback.onProgress(progress);
                        }

                        last = progress;
                    }
                    downloadCallback.onCompleted();
                } catch (Exception e) {
                    Log.d("dev_tester", e.toString());
                    downloadCallback.onError(e.getMessage());
                    e.printStackTrace();

                } finally {
                    try {
                        // Runs after both success and failure, so the bytes written so far are
                        // saved under the URL even when the stream breaks.
                        SPUtils.getInstance().put(url, total);
                        if (randomAccessFile != null) {
                            randomAccessFile.close();
                        }

                        if (is != null) {
                            is.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                // Request failures such as connection errors, timeouts and HTTP error statuses
                // arrive here instead of in onNext.
                downloadCallback.onError(e.toString());
            }

            @Override
            public void onComplete() {

            }
        });

    }
}
