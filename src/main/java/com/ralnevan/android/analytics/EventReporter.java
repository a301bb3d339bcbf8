/*
 * Queues analytics events for upload. report turns an event into JSON on the caller's thread.
 * Then, on one background thread, it runs the JSON through the processor chain and appends the
 * resulting string to a batch sender. initialize must run first; until then report only logs a
 * warning and the event is dropped. flush pushes out whatever the batch currently holds.
 */
package com.ralnevan.android.analytics;

import android.content.Context;

import com.ralnevan.android.network.util.RequestQueue;
import com.ralnevan.android.utils.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class EventReporter {
    
    /**
     * The Singleton instance of EventReporter.
     */
    private static EventReporter instance = null;

    /**
     * The Executor used for processing events, backed by a single thread.
     */
    private ExecutorService executor = null;
    private RequestQueue sender = null;
    SimpleBatchSender batchSender = null;
    
    ArrayList<EventProcessor> processors  = null;

    private EventReporter(Context context, String analyticsUrl) {
        // A single thread means events are processed and batched in the same order that report was
        // called.
        this.executor = Executors.newFixedThreadPool(1);
        this.sender = new RequestQueue(context);
        this.sender.consolidateInBackground("analytics");
        this.batchSender = new SimpleBatchSender(new SimpleNgPipesSender(analyticsUrl));
        
        processors  = new ArrayList<EventProcessor>();
        // Order matters: EventIdFilter strips non-alphanumerics from evid before FieldNormalizer
        // upper-cases the listed fields, evid among them.
        processors.add(new EventIdFilter());
        processors.add(new FieldNormalizer());
        
    }
    
    public static EventReporter initialize(Context context, String analyticsUrl) {
        // Each call replaces the singleton with a fresh reporter. Tasks already queued still use
        // the old reporter they captured, together with its batch sender.
        EventReporter.instance = new EventReporter(context, analyticsUrl);
        return EventReporter.instance;
    }
    
    public static boolean isInitialized() {
        return EventReporter.instance != null;
    }

    /**
     * Get the Singleton instance
     * @return The Singleton instance
     */
    public static EventReporter getInstance() {
        if (EventReporter.instance == null) {
            // This only logs the warning with a stack trace; the caller still receives null.
            Logger.warn("EventReporter", "EventReporter's instance is not created yet.", new IllegalStateException());
        }
        return EventReporter.instance;
    }

    /**
     * Sends an event.
     * This operation is asynchronous and will not block
     * @param event an instance of Event
     */
    public static void report(final EventBase event) {

        if(EventReporter.isInitialized()) {
            final EventReporter reporter = getInstance();
            // toJson runs here on the calling thread, so the timestamp and field values reflect
            // when the event was reported, not when it was processed.
            final JSONObject object = event.toJson();
            
            Runnable runnable = new Runnable() {
                @Override
                public final void run() {
                    try {
                        for (final Iterator<EventProcessor> iterator = reporter.processors.iterator(); iterator.hasNext();) {
                            final EventProcessor processor = iterator.next();
                            processor.process(object);
                        }
                        String serialized = object.toString();

                        if (reporter.batchSender != null) {
                            reporter.batchSender.add(serialized);
                        }
                    } catch(Exception e) {
                        Logger.error("EventReporter", "Exception sending event:", e);
                    }
                }
            };
            reporter.executor.submit(runnable);
        }
        else {
            Logger.warn("EventReporter", "EventReporter's instance is not created. Please initialize Ralnevan.");
        }
    }

    public final void flush() {
        if (this.batchSender != null) {
            this.batchSender.flush();
        }
    }
}
