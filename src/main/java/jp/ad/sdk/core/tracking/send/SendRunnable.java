package jp.ad.sdk.core.tracking.send;

import java.util.List;

/**
 * Send the ad data.
 */
final class SendRunnable implements Runnable {

    // AdController
    final AdController outerController;

    // the unsent ad list
    private final List items;

    /**
     * Constructor.
     */
    SendRunnable(AdController _controller, List _items) {
        this.outerController = _controller;
        this.items = _items;
    }

    /**
     * Sends the ad data.
     */
    @Override
    public final void run() {
        new HttpPostTask(this.items, AdController.filterItems(this.items)).execute(new String[]{AdController.endpointUrl});
    }
}
