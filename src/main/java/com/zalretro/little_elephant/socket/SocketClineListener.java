/*
 * Request callback; BleInfoUpdateHelper calls only clineFaile, with -1, when MAC or token is
 * empty.
 */
package com.zalretro.little_elephant.socket;

public interface SocketClineListener {

    void clineSuccess(int msgType,String response);

    void clineFaile(int msgType,String response);

    void requestTimeOut(String txnNo);
}
