package com.ralnovan.vezuzerno.goods.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.ralnovan.vezuzerno.goods.GoodsApi;
import com.ralnovan.vezuzerno.listing.StartListener;
import com.ralnovan.vezuzerno.notification.ResultCallback;
import com.ralnovan.vezuzerno.request.RequestData;

/**
 * Sends a goods request in the background and passes the reply to the callback.
 */
public class GoodsLoadTask extends AsyncTask<Void, Void, String> {

    public ResultCallback<String> callback = null;
    public StartListener progressListener = null;
    private Context context = null;
    private String query;
    private RequestData request = null;

    public GoodsLoadTask(Context context, String query, ResultCallback<String> callback, StartListener listener, RequestData request) {
        this.context = context;
        this.query = query;
        this.callback = callback;
        this.request = request;
        this.progressListener = listener;
    }


    /**
     * Runs off the main thread. The reply is "" on success or the error text; an exception gives
     * its message, or its own text when it has none.
     */
    protected String sendRequest(Void... params) {

        try {

            GoodsApi goodsApi = new GoodsApi(this.context);

            return goodsApi.sendRequest(
                    request, this.query);
        }catch (Exception e) {
            return e.getMessage() != null ? e.getMessage() : e.toString();
        }
    }

    /**
     * Runs on the main thread; callback must be non-null.
     */
    protected void onLoaded(String reply) {
        super.onPostExecute(reply);
        callback.onResult(reply);
    }

    @Override
    protected String doInBackground(Void... params) {
        return this.sendRequest(params);
    }

    @Override
    protected void onPostExecute(String result) {
        this.onLoaded(result);
    }

    /**
     * progressListener must be non-null; it is called on the main thread before the request
     * starts.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        this.progressListener.onStart();
    }
}
