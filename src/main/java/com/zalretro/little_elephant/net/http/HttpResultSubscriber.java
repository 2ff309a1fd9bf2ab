/*
 * Base subscriber for Flowable API calls that wrap their payload in ResultData; subclasses
 * implement onSuccess and receive only the data of code-200 results. Other codes show the server
 * message as a toast. An HTTP error opens the login screen on 401; otherwise the error body's
 * message is toasted and the body is posted on EventBus.
 */
package com.zalretro.little_elephant.net.http;

import android.content.Intent;

import com.zalretro.little_elephant.eventbus.EventBusMsg;
import com.zalretro.little_elephant.ui.activity.LoginActivity;
import com.zalretro.little_elephant.util.BaseUtils;
import com.zalretro.little_elephant.util.IdsLog;
import com.zalretro.little_elephant.util.ToastUtils;

import io.reactivex.FlowableSubscriber;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.reactivestreams.Subscription;

import retrofit2.HttpException;
import retrofit2.Response;

public abstract class HttpResultSubscriber<T> implements FlowableSubscriber<ResultData<T>> {
    private Subscription subscription;

    @Override
    public void onSubscribe(Subscription s) {
        IdsLog.d("xzx", "onSubscribe");
        this.subscription = s;
        // Requests Integer.MAX_VALUE items at once, so a single-response call is delivered with no
        // further requests.
        s.request(Integer.MAX_VALUE);
    }

    @Override
    public void onNext(ResultData<T> data) {
        // This is the body's code, not the HTTP status: a 200-status reply whose body code is 500
        // ends here as a toast, not in onError.
        if (data.code == 200) {
            onSuccess(data.data);
        } else {
            ToastUtils.getInstance().showDefault(BaseUtils.getContext(), data.message);
        }
    }

    /**
     * @param throwable 异常
     */
    @Override
    public void onError(Throwable throwable) {
        if (throwable instanceof HttpException) {
            HttpException httpException = (HttpException) throwable;
            int code = httpException.code();
            if (code == 401) {
                IdsLog.d("xzx", "token disable goto login");
                Intent loginIntent = new Intent(BaseUtils.getContext(), LoginActivity.class);
                loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                BaseUtils.getContext().startActivity(loginIntent);
            } else {
                try {
                    // The error body is parsed as JSON; if it is not JSON, parsing throws and the
                    // error is only printed, so no toast or event is sent.
                    Response<?> errRes = httpException.response();
                    if (errRes.errorBody() != null) {
                        String errString = errRes.errorBody().string();
                        JSONObject jsonObject = new JSONObject(errString);
                        if (jsonObject.has("message")) {
                            ToastUtils.getInstance().showDefault(BaseUtils.getContext(), jsonObject.getString("message"));
                        }
                        // Sent with id 4006 and the raw error body whenever an error body exists,
                        // even if it has no message key.
                        EventBus.getDefault().post(new EventBusMsg(4006, errString, "{}", null));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        IdsLog.d("xzx", "接口异常: " + throwable.toString());
    }

    @Override
    public void onComplete() {
        IdsLog.d("xzx", "onComplete");
    }

    public abstract void onSuccess(T t);
}
