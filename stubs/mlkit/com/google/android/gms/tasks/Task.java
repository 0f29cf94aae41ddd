// Stand-in for Play services' Task (not served by Maven Central): the members DeviceQrScanActivity chains.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

/** The result of background work; listeners run on the main thread, also when added after it finished. */
public final class Task<T> {
    public interface OnSuccessListener<T> { void onSuccess(T result); }
    public interface OnFailureListener { void onFailure(Exception failure); }
    public interface OnCompleteListener<T> { void onComplete(Task<T> task); }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private final List<Runnable> waiting = new ArrayList<>();
    private boolean complete;
    private T result;
    private Exception failure;

    /** Runs the work on the executor and completes the task with its result or failure. */
    public static <T> Task<T> call(Executor executor, Callable<T> work) {
        Task<T> task = new Task<>();
        executor.execute(() -> {
            try {
                task.finish(work.call(), null);
            } catch (Exception error) {
                task.finish(null, error);
            }
        });
        return task;
    }

    private void finish(T value, Exception error) {
        List<Runnable> ready;
        synchronized (this) {
            result = value;
            failure = error;
            complete = true;
            ready = new ArrayList<>(waiting);
            waiting.clear();
        }
        for (Runnable listener : ready) MAIN.post(listener);
    }

    private Task<T> whenDone(Runnable listener) {
        synchronized (this) {
            if (!complete) {
                waiting.add(listener);
                return this;
            }
        }
        MAIN.post(listener);
        return this;
    }

    public synchronized boolean isSuccessful() {
        return complete && failure == null;
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        return whenDone(() -> { if (failure == null) listener.onSuccess(result); });
    }

    public Task<T> addOnFailureListener(OnFailureListener listener) {
        return whenDone(() -> { if (failure != null) listener.onFailure(failure); });
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        return whenDone(() -> listener.onComplete(this));
    }
}
