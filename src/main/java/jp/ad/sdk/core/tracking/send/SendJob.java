package jp.ad.sdk.core.tracking.send;

import java.util.List;

/**
 * One batch of tracking records waiting for the start-up gate before it is posted.
 */
final class SendJob {

    // the records of the batch
    final List items;

    SendJob(List _items) {
        this.items = _items;
    }
}
