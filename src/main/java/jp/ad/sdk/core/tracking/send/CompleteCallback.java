package jp.ad.sdk.core.tracking.send;

import jp.obmeno.sdk.StartupGate;

/**
 * Complete callback class of startup gate.
 */
final class CompleteCallback implements StartupGate.DoneListener {

    // AdController
    final AdController outerController;

    // the job handed back to the controller
    private final SendJob result;

    /**
     * Constructor.
     */
    CompleteCallback(AdController _controller, SendJob res) {
        this.outerController = _controller;
        this.result = res;
    }

    /**
     * Startup gate finished.
     */
    @Override
    public final void onDone() {
        this.outerController.onSendFinished(this.result);
    }
}
