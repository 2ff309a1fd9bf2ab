/*
 * A thread that runs a given Runnable and can be paused cooperatively. onPause sets a flag under a
 * shared lock, but nothing stops on its own: the running code must call pauseThread, which blocks
 * on that lock until onResume clears the flag and wakes every waiter.
 */
package com.zalretro.little_elephant.thread;

public class SendCMDThread extends Thread {
    private Object mPauseLock = new Object();
    private boolean mPauseFlag = false;

    public SendCMDThread(Runnable run) {
        super(run);
    }

    public void onPause() {
        synchronized (mPauseLock) {
            mPauseFlag = true;
        }
    }

    public void onResume() {
        synchronized (mPauseLock) {
            mPauseFlag = false;
            mPauseLock.notifyAll();
        }
    }

    public boolean isPause() {
        return mPauseFlag;
    }

    public void pauseThread() {
        synchronized (mPauseLock) {
            if (mPauseFlag) {
                try {
                    mPauseLock.wait();
                } catch (InterruptedException e) {
                    // Restores the interrupt status so the caller can still see it; the thread
                    // then carries on as if resumed.
                    Thread.currentThread().interrupt();
                }
            }
        }
    }
}
