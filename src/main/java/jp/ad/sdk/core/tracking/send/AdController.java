package jp.ad.sdk.core.tracking.send;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

import jp.obmeno.sdk.StartupGate;

/**
 * Queues the ad-tracking records ({@link RequestParams}) and posts them in a batch to the ad server
 * once the start-up gate has let the ids come in. A batch the server refuses stays queued for the next send.
 */
public final class AdController {

    // the ad server's URL; the app sets it
    public static String endpointUrl = null;

    public static String sdkVersion = "v2.14.7g";

    public static String platformName = "Android";

    // records not yet sent
    private static final List queue = new ArrayList();

    // the records of the batch being posted
    private static List posting = new ArrayList();

    private final Context context;

    public AdController(Context context) {
        this.context = context;
    }

    /**
     * Queues a record for the next send.
     */
    public static void add(RequestParams params) {
        synchronized (queue) {
            queue.add(params);
        }
    }

    /**
     * Posts the queued records after the start-up gate.
     */
    public final void send() {
        List items;
        synchronized (queue) {
            if (StringUtils.isEmpty(endpointUrl) || queue.isEmpty()) {
                return;
            }
            items = new ArrayList(queue);
            queue.clear();
        }
        new StartupGate(this.context).runAndNotify(false, new CompleteCallback(this, new SendJob(items)));
    }

    final void onSendFinished(SendJob job) {
        new SendRunnable(this, job.items).run();
    }

    /**
     * Puts the records of a failed post back in front of the queue.
     */
    static void retryLater(List items) {
        synchronized (queue) {
            queue.addAll(0, items);
        }
    }

    /**
     * The batch was posted: its records count as sent.
     */
    static void onSendSuccess() {
        synchronized (queue) {
            for (Object item : posting) {
                ((RequestParams) item).markSent();
            }
            posting = new ArrayList();
        }
    }

    /**
     * Returns the form parameters for the records not sent yet, one "ad" value each.
     */
    static List filterItems(List items) {
        List params = new ArrayList();
        synchronized (queue) {
            posting = new ArrayList();
            for (Object item : items) {
                RequestParams record = (RequestParams) item;
                String value = record.toQueryString();
                if (!record.isSent() && !StringUtils.isEmpty(value)) {
                    params.add(new BasicNameValuePair("ad", value));
                    posting.add(record);
                }
            }
        }
        return params;
    }
}
