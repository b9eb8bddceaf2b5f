/*
 * Runs one request submission off the main thread. onPreExecute tells the start listener on the UI
 * thread, doInBackground hands the request data and key to CarService.addRequest, and
 * onPostExecute passes the returned string, or an exception's text, to the callback. Neither the
 * listener nor the callback is null-checked, so both must be set before execute.
 */
package com.ralnovan.vezuzerno.cars.sending;

import android.content.Context;
import android.os.AsyncTask;

import com.ralnovan.vezuzerno.cars.CarService;
import com.ralnovan.vezuzerno.listing.StartListener;
import com.ralnovan.vezuzerno.notification.ResultCallback;
import com.ralnovan.vezuzerno.request.RequestData;

public class SendRequestTask extends AsyncTask<Void, Void, String> {

    private Context context;

    private String apiKey;
    public ResultCallback<String> callback = null;
    public StartListener preExecuteListener = null;

    private RequestData request;

    public SendRequestTask(Context context, String apiKey, ResultCallback<String> callback, StartListener preExecuteListener, RequestData data) {
        this.context = context;
        this.apiKey = apiKey;
        this.callback = callback;
        this.request = data;
        this.preExecuteListener = preExecuteListener;
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            // A new CarService is built from the stored context on each run, and its string return
            // becomes the task result.
            return new CarService(context).addRequest(request, apiKey);
        } catch (Exception e) {
            // On any exception its message, or its text when it has none, is delivered as the
            // result, so callers get failures through the same onResult path.
            return e.getMessage() != null ? e.getMessage() : e.toString();
        }
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // Runs on the UI thread, so the callback may touch views directly.
        callback.onResult(result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        preExecuteListener.onStart();
    }
}
