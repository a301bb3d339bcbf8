/*
 * Fetches URLs over HTTP, decodes the bytes with a caller-supplied Decoder, and keeps the results
 * in an LruMap built with cacheCapacity and keyed by toPath. Requests from load run one at a time:
 * a single AsyncTask is current, later requests wait in a FIFO queue, and each task that finishes
 * or is cancelled starts the next one. A finished task hands its Consumer a Lookup that checks the
 * preset map first, then what the task itself loaded, then the shared memory map. The queue and
 * the current task are guarded by locking on the cache instance.
 */
package jp.telravan.cache;

import android.annotation.TargetApi;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.webkit.CookieManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import jp.telravan.Logger;
import jp.telravan.value.LruMap;

public class UrlCache<B> {
    private static final Logger log = new Logger();

    /**
     * Background tasks and lookups share this map, so it is wrapped in a synchronized view.
     */
    private Map<String, B> memory;
    private Decoder<B> decoder;

    /**
     * Optional fixed entries: doInBackground never fetches their paths, and lookup checks them
     * before anything else.
     */
    private Map<String, B> preset;
    /**
     * currentTask is null when the cache is idle; every other request waits here in arrival order.
     */
    private LinkedList<LoadTask> pendingTasks = new LinkedList<LoadTask>();
    private LoadTask currentTask;

    public UrlCache(int cacheCapacity, Decoder<B> decoder,
            Map<String, B> preset) {
        this.memory = Collections
                .synchronizedMap(new LruMap<String, B>(cacheCapacity));
        this.decoder = decoder;
        this.preset = preset;
    }

    public UrlCache(int cacheCapacity, Decoder<B> decoder) {
        this(cacheCapacity, decoder, null);
    }

    /**
     * args and urls are handed back unchanged to handler.deliver. If a task is already running,
     * the new one is queued instead of started.
     */
    public void load(Consumer<B> handler, Object[] args, String... urls) {
        LoadTask task = new LoadTask(handler, args, urls);
        synchronized (this) {
            if (currentTask == null) {
                currentTask = task.start();
            } else {
                pendingTasks.add(task);
            }
        }
    }

    /**
     * Cancels only the running task and leaves queued tasks in place; the cancelled task's
     * onCancelled then starts the next one.
     */
    public void cancel() {
        synchronized (this) {
            if (currentTask != null) {
                currentTask.cancel(true);
                currentTask = null;
            }
        }
    }

    public void clear() {
        memory.clear();
    }

    /**
     * Clearing currentTask first means an empty queue leaves the cache idle, so the next load
     * starts at once.
     */
    private void startNext() {
        synchronized (this) {
            currentTask = null;
            if (!pendingTasks.isEmpty()) {
                currentTask = pendingTasks.removeFirst().start();
            }
        }
    }

    public interface Decoder<B> {
        B decode(String url, byte[] bytes);
    }

    public interface Lookup<B> {
        B lookup(String url);
    }

    public interface Consumer<B> {
        void deliver(Object[] args, String[] urls, Lookup<B> lookup);
    }

    /**
     * One queued request. It also serves as the consumer's Lookup, so the results it gathered stay
     * in loaded even if the memory map no longer holds them.
     */
    private class LoadTask extends AsyncTask<Void, Void, Void> implements
            Lookup<B> {

        private final Consumer<B> handler;
        private final Object[] args;
        private final String[] urls;
        private Map<String, B> loaded = new HashMap<String, B>();

        private LoadTask(Consumer<B> handler, Object[] args, String[] urls) {
            this.handler = handler;
            this.args = args;
            this.urls = urls;
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public LoadTask start() {
            // Uses the thread pool executor where the API level allows it; older releases fall
            // back to execute().
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                execute();
            }
            return this;
        }

        @Override
        protected Void doInBackground(Void... params) {
            for (String url : urls) {
                String path = toPath(url);
                // URLs without a usable path, and paths in the preset map, are skipped; lookup
                // answers them without a fetch.
                if (path == null || preset != null && preset.containsKey(path)) {
                    continue;
                }
                B bytes = memory.get(path);
                if (bytes != null) {
                    // A memory hit is copied into loaded so this task's Lookup still finds it
                    // later.
                    loaded.put(path, bytes);
                } else {
                    byte[] buffer = fetchBytes(url);
                    B object = null;
                    // If the fetch fails or decode returns null, nothing is stored, so lookup
                    // later returns null for that URL.
                    if (buffer != null && (object = decoder.decode(url, buffer)) != null) {
                        loaded.put(path, object);
                        memory.put(path, object);
                    }
                    // Cancellation is checked only after a network fetch; a run of memory hits
                    // always finishes.
                    if (isCancelled()) {
                        return null;
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread once every URL is processed, so the consumer reads the
            // results before the queue moves on.
            handler.deliver(args, urls, this);
            startNext();
        }

        @Override
        protected void onCancelled() {
            synchronized (UrlCache.this) {
                // cancel() sets currentTask to null before this runs. If a newer load has since
                // become current, the check leaves it alone.
                if (currentTask == this || currentTask == null) {
                    startNext();
                }
            }
        }

        @Override
        public B lookup(String url) {
            // Lookup order is preset, then this task's results, then the shared memory map.
            String path = toPath(url);
            if (path == null) {
                return null;
            }
            if (preset != null && preset.containsKey(path)) {
                return preset.get(path);
            }
            if (loaded.containsKey(path)) {
                return loaded.get(path);
            }
            return memory.get(path);
        }
    }

    // cache key: the URL's path plus its encoded query
    protected String toPath(String url) {
        if (url != null) {
            Uri uri = Uri.parse(url);
            StringBuilder path = new StringBuilder(url.length());
            if (uri.getPath() != null) {
                path.append(uri.getPath());
                String query = uri.getEncodedQuery();
                if (query != null) {
                    path.append('?').append(query);
                }
                return path.toString();
            }
        }
        return null;
    }

    /**
     * Returns the response body on success. Returns null after an HTTP error status or an I/O
     * failure. A malformed URL throws an unchecked exception out of the task instead.
     */
    private byte[] fetchBytes(String url) {
        URL urlObj;
        try {
            urlObj = new URL(url);
        } catch (MalformedURLException e) {
            throw new RuntimeException(
                    "LoadVariables: malformed URL: " + url, e);
        }

        HttpURLConnection connection = null;
        InputStream input = null;
        boolean isError = false;
        try {
            connection = (HttpURLConnection) urlObj.openConnection();
            connection.setRequestMethod("GET");
            // Cookies must be added before connect(), because request headers cannot be set after
            // the connection is open.
            addCookies(connection);
            connection.connect();

            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try {
                // getInputStream throws for error statuses, so the error stream is read instead
                // and its body can be logged.
                input = connection.getInputStream();
            } catch (IOException e) {
                input = connection.getErrorStream();
                isError = true;
            }

            BufferedInputStream reader = new BufferedInputStream(input);
            byte[] buffer = new byte[2048];
            int read = 0;
            while ((read = reader.read(buffer, 0, buffer.length)) != -1) {
                output.write(buffer, 0, read);
            }
            
            if (isError) {
                if (log.isEnabled()) {
                    int responseCode = connection.getResponseCode();
                    log.logDebug("getContent failed: URL: " + url
                            + ", response code: " + responseCode
                            + ": response body="
                            + new String(output.toByteArray(), "UTF-8"));
                }
                return null;
            }
            return output.toByteArray();
        } catch (IOException e) {
            if (log.isEnabled()) {
                log.logInfoWithCause(
                        "getContent failed: I/O Exception: URL: " + url, e);
            }
            return null;
        } finally {
            // Only the stream is closed, and a failed close is ignored so it cannot replace the
            // result.
            try {
                if (input != null) {
                    input.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * Copies the cookies CookieManager holds for this URL into the request; nothing is added when
     * there are none.
     */
    private void addCookies(HttpURLConnection c) {
        String cookie = CookieManager.getInstance().getCookie(
                c.getURL().toExternalForm());
        if (cookie != null && cookie.length() > 0) {
            c.setRequestProperty("Cookie", cookie);
        }
    }
}
