/*
 * Runs form-encoded POSTs off the main thread and delivers each outcome back on it. Callers build
 * a URL with getTargetV3URL, then call httpPost on the single instance from me(); the shared pool
 * runs the request, and the shared main-looper Handler queues one of the two HttpCallback methods
 * for it. Any HTTP status, error codes included, goes to onResponse; only thrown exceptions go to
 * onException.
 */
package com.taltanix.daijia.consumer.client365.connector;

import android.os.Handler;
import android.os.Looper;

import com.taltanix.daijia.consumer.client365.Application;
import com.taltanix.daijia.consumer.client365.R;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Posts form requests to the server on a worker thread and calls back on the main thread.
 */
@SuppressWarnings("deprecation")
public class HttpSender {

    /**
     * Used both for opening the connection and for each wait on the socket, so a stalled read
     * fails after 10 s instead of holding the worker.
     */
    private static final int TIMEOUT_MS = 10 * 1000;

    private static HttpSender instance;

    /**
     * Threads are made on demand and reused while idle, so concurrent posts do not wait on one
     * another; daemon threads do not keep the VM alive.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "HttpSender");
            t.setDaemon(true);
            return t;
        }
    });

    /**
     * Bound to the main looper when the instance is built, so callbacks land on the UI thread
     * whichever thread called httpPost.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface HttpCallback {
        void onResponse(HttpResponse response);

        void onException(Exception e);
    }

    private HttpSender() {
    }

    /**
     * Created lazily on first use; the lock keeps two threads from building two separate pools.
     */
    public static synchronized HttpSender me() {
        if (instance == null) {
            instance = new HttpSender();
        }
        return instance;
    }

    /**
     * The server's address (the system property "server.url" if set, else the server_url
     * resource) followed by the endpoint name.
     */
    public static String getTargetV3URL(String name) {
        String base = System.getProperty("server.url");
        if (base == null || base.length() == 0) {
            base = Application.getContext().getString(R.string.server_url);
        }
        // The separator is added only when missing: base "base" and name "x" give "base/x", and
        // "base/" gives the same.
        if (!base.endsWith("/")) {
            base = base + "/";
        }
        return base + name;
    }

    /**
     * Posts the pairs form-encoded in UTF-8. The body is read in full before the callback runs,
     * so the callback can read it on the main thread; any failure reaches onException.
     */
    public void httpPost(final String url, final List<? extends NameValuePair> params, final HttpCallback cb) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                DefaultHttpClient client = null;
                try {
                    HttpParams httpParams = new BasicHttpParams();
                    HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT_MS);
                    HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT_MS);
                    // A fresh client per request, shut down in the finally block, so no connection
                    // state carries from one post to the next.
                    client = new DefaultHttpClient(httpParams);
                    HttpPost post = new HttpPost(url);
                    post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
                    final HttpResponse response = client.execute(post);
                    HttpEntity entity = response.getEntity();
                    if (entity != null) {
                        // The finally block shuts the connection manager down before the queued
                        // callback runs, so the body is copied into memory here; otherwise the
                        // callback would read a released stream.
                        response.setEntity(new BufferedHttpEntity(entity));
                    }
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            cb.onResponse(response);
                        }
                    });
                } catch (final Exception e) {
                    // Failures from building the entity, connecting, timing out or buffering all
                    // end here, and onResponse is then not called.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            cb.onException(e);
                        }
                    });
                } finally {
                    if (client != null) {
                        client.getConnectionManager().shutdown();
                    }
                }
            }
        });
    }
}
