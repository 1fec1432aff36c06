package com.netease.ntunisdk.base.protocol;

/**
 * Shows the protocol view on the UI thread for the version the display task runs with.
 */
final class ProtocolViewShowTask implements Runnable {
    private final ProtocolDisplayTask task;

    ProtocolViewShowTask(ProtocolDisplayTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        if (!task.protocolManager.isFinished()) {
            task.protocolManager.protocolView.show(task.protocolVersion);
        }
    }
}
