// Stand-in for the qrcodecamera library's OnRxScanerListener (library not served): the result of
// one ActivityScanerCode scan, delivered on the main thread. type names where the picture came
// from ("Camera").
package com.libs.qrcodecamera.interfaces;

import com.google.zxing.Result;

public interface OnRxScanerListener {

    void onSuccess(String type, Result result);

    void onFail(String type, String message);
}
