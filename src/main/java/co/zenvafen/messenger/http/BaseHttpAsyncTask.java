/*
 * Runs one HTTP request as an Android AsyncTask and routes the outcome to overridable callbacks on
 * the main thread. onPreExecute records a start time. doInBackground sends the request through
 * HttpClient and passes the raw stream response to the subclass's convertHttpResponse.
 * onPostExecute reports timing to analytics and picks a callback by status class. A transport
 * failure comes back as a null result and so reaches onNetworkError.
 */
package co.zenvafen.messenger.http;

import android.os.AsyncTask;

import co.zenvafen.messenger.App;
import co.zenvafen.messenger.util.Log;

import java.io.InputStream;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class BaseHttpAsyncTask<T extends HttpResponse> extends AsyncTask<Void, Integer, T> {

    /**
     * Holds at most one worker thread and an unbounded queue, so tasks submitted here run one at a
     * time in order; the idle thread ends after one second.
     */
    public static ExecutorService executor = new ThreadPoolExecutor(
            0, 1, 1, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>());

    private long startTime;
    private HttpRequest request;

    public BaseHttpAsyncTask(HttpRequest request) {
        this.request = request;
    }

    public BaseHttpAsyncTask(String method, String url, Map<String, String> headers, String body) {
        request = new HttpRequest(method, url, headers, body);
    }

    public BaseHttpAsyncTask(String method, String url, Map<String, String> headers, Map<String, String> params) {
        request = new HttpRequest(method, url, headers, params);
    }

    public BaseHttpAsyncTask(String method, String url, Map<String, String> headers) {
        request = new HttpRequest(method, url, headers);
    }

    /**
     * Called on the background thread while the response stream is still open, so any reading of
     * the body has to happen here.
     */
    protected abstract T convertHttpResponse(HttpResponse<InputStream> response);

    public abstract void onSuccess(T response);
    public void onNetworkError() { /* no-op */ }
    public void onClientError(T response) { /* no-op */ }
    public void onServerError(T response) { /* no-op */ }
    public void onUnknownResponse(T response) { /* no-op */ }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Taken on the main thread when execute is called, so the analytics timing includes time
        // spent waiting in the executor as well as the request itself.
        startTime = new Date().getTime();
    }

    @Override
    protected T doInBackground(Void... voids) {
        T response = null;
        try {
            // An HttpException from send is logged and swallowed, leaving the result null.
            response = convertHttpResponse(HttpClient.send(request));
        } catch (HttpException e) {
            Log.d(this, "Http Request failed to " + request.getUrl(), e);
        }
        return response;
    }

    @Override
    protected void onPostExecute(T response) {
        if (response == null) {
            App.sendAnalyticsHTTPTiming(
                    request.getUrl(),
                    request.getMethod(),
                    startTime,
                    true);
            onNetworkError();

        } else {
            if (!response.isSuccess()) {
                Log.e(this, "Error response " + response.getCode() + " for "
                        + HttpLogUtils.anonymizeUrl(request));
            }

            // Integer division picks the status class: 204 gives 2 and onSuccess, 404 gives 4, 503
            // gives 5, and 302 falls to the default branch. Only the 2xx branch reports the timing
            // with the failure flag false.
            switch (response.getCode() / 100) {
                case 2:
                    App.sendAnalyticsHTTPTiming(
                            request.getUrl(),
                            request.getMethod(),
                            startTime,
                            false);
                    onSuccess(response);
                    break;
                case 4:
                    App.sendAnalyticsHTTPTiming(
                            request.getUrl(),
                            request.getMethod(),
                            startTime,
                            true);
                    onClientError(response);
                    break;
                case 5:
                    App.sendAnalyticsHTTPTiming(
                            request.getUrl(),
                            request.getMethod(),
                            startTime,
                            true);
                    onServerError(response);
                    break;
                default:
                    App.sendAnalyticsHTTPTiming(
                            request.getUrl(),
                            request.getMethod(),
                            startTime,
                            true);
                    onUnknownResponse(response);
                    break;
            }
        }
    }
}
