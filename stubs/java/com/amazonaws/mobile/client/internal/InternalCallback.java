// Stand-in for the AWS Mobile Client SDK's internal callback (Cognito sign-in): runs a client task on
// its own thread (async) or on the caller's thread, waiting for its answer (await).
package com.amazonaws.mobile.client.internal;

import com.amazonaws.mobile.client.Callback;

import java.util.concurrent.CountDownLatch;

public class InternalCallback<R> implements Callback<R> {
    private final Callback<R> callback;
    private final CountDownLatch answered = new CountDownLatch(1);
    private R result;
    private Exception error;

    public InternalCallback(Callback<R> callback) {
        this.callback = callback;
    }

    @Override
    public void onResult(R result) {
        this.result = result;
        answered.countDown();
        if (callback != null) {
            callback.onResult(result);
        }
    }

    @Override
    public void onError(Exception e) {
        this.error = e;
        answered.countDown();
        if (callback != null) {
            callback.onError(e);
        }
    }

    public void async(Runnable task) {
        new Thread(task).start();
    }

    public R await(Runnable task) throws Exception {
        task.run();
        answered.await();
        if (error != null) {
            throw error;
        }
        return result;
    }
}
