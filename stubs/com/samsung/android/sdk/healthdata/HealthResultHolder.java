// Stand-in for Samsung Health SDK's HealthResultHolder (not served here): holds a finished result
// and hands it to the listener on the given handler's thread (main looper by default).
package com.samsung.android.sdk.healthdata;

import android.os.Handler;
import android.os.Looper;

public class HealthResultHolder<T> {
    private final T result;
    private final Handler handler;

    public interface ResultListener<T> {
        void onResult(T result);
    }

    HealthResultHolder(T result, Handler handler) {
        this.result = result;
        this.handler = handler != null ? handler : new Handler(Looper.getMainLooper());
    }

    public void setResultListener(final ResultListener<T> listener) {
        handler.post(() -> listener.onResult(result));
    }
}
