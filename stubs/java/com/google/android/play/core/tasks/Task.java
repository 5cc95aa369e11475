// Stand-in for Play Core's Task (com.google.android.play:core): a result or a failure, with listeners that run on
// the main thread once the task is complete.
package com.google.android.play.core.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Play Core's Task also has isComplete, getException and addOnFailureListener, which this stub
 * lacks, so a failure shows here only through isSuccessful, getResult or a complete listener.
 */
public class Task<ResultT> {
    private final List<Runnable> pending = new ArrayList<>();
    private boolean complete;
    private ResultT result;
    private RuntimeExecutionException failure;

    public static <R> Task<R> forResult(R result) {
        Task<R> task = new Task<>();
        task.setResult(result);
        return task;
    }

    public static <R> Task<R> forFailure(RuntimeExecutionException failure) {
        Task<R> task = new Task<>();
        task.setFailure(failure);
        return task;
    }

    public synchronized void setResult(ResultT result) {
        this.result = result;
        finish();
    }

    public synchronized void setFailure(RuntimeExecutionException failure) {
        this.failure = failure;
        finish();
    }

    private void finish() {
        complete = true;
        for (Runnable runnable : pending) {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
        pending.clear();
    }

    private synchronized void whenComplete(Runnable runnable) {
        if (complete) {
            new Handler(Looper.getMainLooper()).post(runnable);
        } else {
            pending.add(runnable);
        }
    }

    public synchronized boolean isSuccessful() {
        return complete && failure == null;
    }

    public synchronized ResultT getResult() {
        if (!complete) {
            throw new IllegalStateException("Task is not yet complete");
        }
        if (failure != null) {
            throw failure;
        }
        return result;
    }

    public Task<ResultT> addOnCompleteListener(OnCompleteListener<ResultT> listener) {
        whenComplete(() -> listener.onComplete(this));
        return this;
    }

    public Task<ResultT> addOnSuccessListener(OnSuccessListener<? super ResultT> listener) {
        whenComplete(() -> {
            if (isSuccessful()) {
                listener.onSuccess(result);
            }
        });
        return this;
    }
}
