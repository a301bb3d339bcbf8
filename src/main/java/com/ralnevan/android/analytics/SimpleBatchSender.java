/*
 * Gathers serialized events into one CRLF-separated string and passes it to the pipe sender on
 * flush, or once the buffer reaches 32768 characters. add, flush and drainBuffer share one lock,
 * so adds from the executor thread and outside flushes never interleave.
 */
package com.ralnevan.android.analytics;

import com.ralnevan.android.utils.Logger;

public final class SimpleBatchSender {
    private StringBuffer buffer = new StringBuffer();
    private SimpleNgPipesSender target = null;
    
    public SimpleBatchSender(SimpleNgPipesSender target) {
        this.target = target;
    }

    synchronized public final void add(String string) {
        this.buffer.append(string).append("\r\n");
        if (this.buffer.length() >= 32 * 1024) {
            Logger.debug("SimpleBatchSender", "Sending batch because we reach max size.");
            this.flush();
        }
    }

    synchronized public final void flush() {
        if (this.buffer.length() > 0) {
            this.target.send(this.drainBuffer());
            Logger.debug("SimpleBatchSender", "Sending batch...");
        }
    }

    synchronized private String drainBuffer() {
        final String toSend = this.buffer.toString();
        // The buffer is emptied under the same lock that read it, so no event is sent twice or
        // lost between the read and the reset.
        this.buffer.setLength(0);
        return toSend;
    }
}
