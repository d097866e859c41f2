package org.mivitec.client;

/**
 * Callback for named events. The event name is the only data passed.
 */
public interface MivitecEventListener {
    /**
     * Handle a named event.
     * @param eventName the event name
     */
    public void handleEvent(String eventName);
}
