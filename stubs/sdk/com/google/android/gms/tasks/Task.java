// Part of the Firebase stand-ins (see FirebaseMessaging): a task that has already succeeded.
package com.google.android.gms.tasks;

public class Task<T> {

    private final T result;

    public Task(T result) {
        this.result = result;
    }

    public boolean isSuccessful() {
        return true;
    }

    public T getResult() {
        return result;
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        // Synchronous here. The real Task posts to the main thread.
        listener.onComplete(this);
        return this;
    }
}
