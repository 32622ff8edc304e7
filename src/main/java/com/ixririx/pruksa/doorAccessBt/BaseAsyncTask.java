package com.ixririx.pruksa.doorAccessBt;

import android.content.Context;
import android.os.AsyncTask;

import com.quanetia.android.pullsdk.PullSession;

/**
 * Base of the door tasks: keeps the context and the device the task works on. The handle is the
 * one of the open pull session, read when the task asks for it.
 */
public abstract class BaseAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    private Context context;
    private ZKBluetoothDevice device;

    public BaseAsyncTask(Context context, ZKBluetoothDevice device) {
        this.context = context;
        this.device = device;
    }

    public Context getContext() {
        return context;
    }

    public String getString(int resId) {
        return context.getString(resId);
    }

    public long getHandle() {
        return PullSession.getPullHandle();
    }
}
