/*
 * Callback interface reporting a download's progress percentage, completion, or an error message.
 */
package com.zalretro.little_elephant.net;

public interface DownloadCallBack {
    void onProgress(int progress);

    void onCompleted();

    void onError(String errormsg);
}
