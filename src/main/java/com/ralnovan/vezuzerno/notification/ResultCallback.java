package com.ralnovan.vezuzerno.notification;

/**
 * Receives the result of a background task.
 */
public interface ResultCallback<T> {
    /**
     * Both tasks call this from onPostExecute, so it runs on the main thread.
     */
    void onResult(T result);
}
