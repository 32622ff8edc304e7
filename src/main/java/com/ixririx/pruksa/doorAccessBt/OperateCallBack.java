/*
 * Single callback that reports whether an asynchronous connect or door operation succeeded.
 */
package com.ixririx.pruksa.doorAccessBt;

public interface OperateCallBack {
    void onResult(boolean isSuccess);
}
