/*
 * A cancel flag that one thread sets and another polls; volatile makes each write visible to every
 * reader.
 */
package com.mivorio.dev781143.app1025427;

public class TaskMonitor implements CancelToken {
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
