package com.jalletec.directlineclient.api;

import android.net.Uri;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonRequest;
import com.android.volley.toolbox.NoCache;
import com.android.volley.toolbox.RequestFuture;
import com.google.gson.JsonParseException;
import com.jalletec.directlineclient.ApiException;
import com.jalletec.directlineclient.JsonUtil;
import com.jalletec.directlineclient.model.Activity;
import com.jalletec.directlineclient.model.ActivitySet;
import com.jalletec.directlineclient.model.Conversation;
import com.jalletec.directlineclient.model.ResourceResponse;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import timber.log.Timber;

/**
 * Client of the conversation calls of the Direct Line 3.0 REST API, over Volley.
 *
 * The blocking calls wait for the answer and must not run on the main thread: Volley delivers
 * every answer through the main looper. An HTTP error status comes out of them as an
 * ApiException with that status; any other failure (no connection, an SSL failure, an answer that
 * is not JSON) as the ExecutionException around Volley's error.
 */
public class ConversationsApi {

    /**
     * Every path is built on this base by appending segments.
     */
    private static final String BASE_URL = "https://directline.botframework.com/v3/directline";

    /**
     * Socket timeout of one request. Requests are never retried: a repeated POST could post the
     * same activity twice.
     */
    private static final int REQUEST_TIMEOUT_MS = 15000;
    /**
     * How long a blocking call waits; longer than the request timeout, so that a request that times
     * out reaches the caller as Volley's error and not as a TimeoutException.
     */
    private static final long BLOCKING_CALL_TIMEOUT_MS = REQUEST_TIMEOUT_MS + 5000;

    /**
     * Shared by all instances; started once and never stopped.
     */
    private static RequestQueue sRequestQueue;

    /**
     * Guarded by its own lock, because addHeader may run on any thread while Volley's network
     * thread reads the headers.
     */
    private final Map<String, String> mHeaders = new HashMap<>();

    /**
     * One queue for every instance, made on first use. There is no Context here, so it is built
     * by hand, without a disk cache.
     */
    private static synchronized RequestQueue getRequestQueue() {
        if (sRequestQueue == null) {
            // NoCache together with setShouldCache(false) means no answer is ever stored.
            sRequestQueue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()));
            sRequestQueue.start();
        }
        return sRequestQueue;
    }

    /**
     * Adds a header that every later request of this instance sends.
     */
    public void addHeader(String name, String value) {
        synchronized (mHeaders) {
            // A second value under the same name replaces the first. Volley reads headers when it
            // sends, so a queued request not yet sent also gets the new value.
            mHeaders.put(name, value);
        }
    }

    /**
     * POST /conversations: starts a new conversation.
     */
    public Conversation conversationsStartConversation()
            throws InterruptedException, ExecutionException, TimeoutException, ApiException {
        RequestFuture<Conversation> future = RequestFuture.newFuture();
        // An empty body, so that the POST carries "Content-Length: 0".
        DirectLineRequest<Conversation> request = new DirectLineRequest<>(Request.Method.POST,
                conversationsUri().build().toString(), "", Conversation.class, future, future);
        // The id and token of the new conversation come back in the answer.
        return execute(request, future);
    }

    /**
     * GET /conversations/{conversationId}?watermark=: a new token and stream URL for a running
     * conversation. The stream replays the activities after the watermark; a null watermark leaves
     * the parameter out.
     */
    public Conversation conversationsReconnectToConversation(String conversationId, String watermark)
            throws InterruptedException, ExecutionException, TimeoutException, ApiException {
        // appendPath percent-encodes the id, so a slash in it stays inside one segment.
        Uri.Builder uri = conversationsUri().appendPath(conversationId);
        appendWatermark(uri, watermark);
        RequestFuture<Conversation> future = RequestFuture.newFuture();
        DirectLineRequest<Conversation> request = new DirectLineRequest<>(Request.Method.GET,
                uri.build().toString(), null, Conversation.class, future, future);
        return execute(request, future);
    }

    /**
     * POST /conversations/{conversationId}/activities, waiting for the answer.
     */
    public ResourceResponse conversationsPostActivity(String conversationId, Activity activity)
            throws InterruptedException, ExecutionException, TimeoutException, ApiException {
        RequestFuture<ResourceResponse> future = RequestFuture.newFuture();
        // Shares the builder with the asynchronous form, so both post to the same URL with the
        // same body.
        return execute(newPostActivityRequest(conversationId, activity, future, future), future);
    }

    /**
     * POST /conversations/{conversationId}/activities; the answer goes to the listeners on the
     * main thread.
     */
    public void conversationsPostActivity(String conversationId, Activity activity,
                                          Response.Listener<ResourceResponse> listener,
                                          Response.ErrorListener errorListener) {
        // Returns at once without waiting, so the main thread may call it.
        getRequestQueue().add(newPostActivityRequest(conversationId, activity, listener, errorListener));
    }

    /**
     * GET /conversations/{conversationId}/activities?watermark=: the activities after the
     * watermark, all of them for a null one; the answer goes to the listeners on the main thread.
     */
    public void conversationsGetActivities(String conversationId, String watermark,
                                           Response.Listener<ActivitySet> listener,
                                           Response.ErrorListener errorListener) {
        Uri.Builder uri = conversationsUri().appendPath(conversationId).appendPath("activities");
        appendWatermark(uri, watermark);
        getRequestQueue().add(new DirectLineRequest<>(Request.Method.GET, uri.build().toString(), null,
                ActivitySet.class, listener, errorListener));
    }

    private DirectLineRequest<ResourceResponse> newPostActivityRequest(String conversationId, Activity activity,
                                                                       Response.Listener<ResourceResponse> listener,
                                                                       Response.ErrorListener errorListener) {
        String url = conversationsUri().appendPath(conversationId).appendPath("activities").build().toString();
        return new DirectLineRequest<>(Request.Method.POST, url, JsonUtil.serialize(activity),
                ResourceResponse.class, listener, errorListener);
    }

    private static Uri.Builder conversationsUri() {
        // For example, appending "abc" and "activities" gives
        // .../v3/directline/conversations/abc/activities.
        return Uri.parse(BASE_URL).buildUpon().appendPath("conversations");
    }

    private static void appendWatermark(Uri.Builder uri, String watermark) {
        if (watermark != null) {
            uri.appendQueryParameter("watermark", watermark);
        }
    }

    /**
     * Queues the request and waits for its answer, turning an HTTP error status into an
     * ApiException.
     */
    private <T> T execute(DirectLineRequest<T> request, RequestFuture<T> future)
            throws InterruptedException, ExecutionException, TimeoutException, ApiException {
        // Lets the future cancel its request when the future is cancelled.
        future.setRequest(request);
        getRequestQueue().add(request);
        try {
            // Waits 20000 ms: the 15000 ms socket timeout plus 5000 ms.
            return future.get(BLOCKING_CALL_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (ExecutionException e) {
            if (e.getCause() instanceof VolleyError) {
                // Set only when an answer arrived. Without one (no connection, a timeout, a
                // ParseError) the ExecutionException goes out unchanged.
                NetworkResponse networkResponse = ((VolleyError) e.getCause()).networkResponse;
                if (networkResponse != null) {
                    Timber.e("Direct Line %s answered HTTP %d", request.getUrl(), networkResponse.statusCode);
                    throw new ApiException(networkResponse.statusCode, getErrorMessage(networkResponse));
                }
            }
            // Rethrown as is, with Volley's error as the cause.
            throw e;
        } catch (InterruptedException | TimeoutException e) {
            // Cancelling keeps Volley from delivering an answer after the caller has stopped
            // waiting.
            request.cancel();
            throw e;
        }
    }

    /**
     * The status and, when there is one, the service's error body.
     */
    private static String getErrorMessage(NetworkResponse networkResponse) {
        String message = "HTTP " + networkResponse.statusCode;
        if (networkResponse.data != null && networkResponse.data.length > 0) {
            try {
                // The charset comes from Content-Type, or UTF-8 when none is named. Example: "HTTP
                // 403: {...}".
                message += ": " + new String(networkResponse.data,
                        HttpHeaderParser.parseCharset(networkResponse.headers, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                // The status alone then
            }
        }
        return message;
    }

    /**
     * A request that sends this instance's headers and a JSON body (none when null), and reads
     * its JSON answer into responseClass with JsonUtil.
     */
    private class DirectLineRequest<T> extends JsonRequest<T> {

        private final Class<T> mResponseClass;

        DirectLineRequest(int method, String url, String requestBody, Class<T> responseClass,
                          Response.Listener<T> listener, Response.ErrorListener errorListener) {
            super(method, url, requestBody, listener, errorListener);
            mResponseClass = responseClass;
            // One attempt of at most 15000 ms. With 0 retries the backoff multiplier has no
            // effect.
            setRetryPolicy(new DefaultRetryPolicy(REQUEST_TIMEOUT_MS, 0, 1f));
            setShouldCache(false);
        }

        @Override
        public Map<String, String> getHeaders() {
            synchronized (mHeaders) {
                // The copy is taken under the lock, so a later addHeader cannot change the map
                // while Volley reads it.
                return new HashMap<>(mHeaders);
            }
        }

        @Override
        protected Response<T> parseNetworkResponse(NetworkResponse response) {
            try {
                // PROTOCOL_CHARSET applies when the answer names no charset.
                String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));
                T result = JsonUtil.deserializeToObject(json, mResponseClass);
                // This only fills a cache entry; with caching off, nothing is stored.
                return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException | JsonParseException e) {
                // A ParseError carries no networkResponse. A 200 answer that is not JSON therefore
                // reaches blocking callers as an ExecutionException.
                return Response.error(new ParseError(e));
            }
        }
    }
}
