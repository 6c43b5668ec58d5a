package com.lanretro.spoc.client.endpoint;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the SPOC client library's runner: once started, a thread long-polls every
 * registered entity in turn and tells its callback of each new revision or error. end() stops
 * the loop without waiting for it, so a callback may call it.
 */
public class SpocRunner {

    /** Told of each bump and each error. */
    public interface ISpocCallback {
        void onNotification(SpocEntity spocEntity, int responseCode);

        void onError(SpocEntity spocEntity, SpocEndpointException e1);
    }

    private final ISpocEndpointClient client;
    private final Map<SpocEntity, ISpocCallback> callbacks = new LinkedHashMap<>();
    private volatile boolean ended;
    private Thread thread;

    public SpocRunner(ISpocEndpointClient client) {
        this.client = client;
    }

    public synchronized void registerCallback(SpocEntity entity, ISpocCallback callback) throws SpocEndpointException {
        if (entity == null || entity.getEntityID() == null || entity.getEntityID().isEmpty() || callback == null) {
            throw new SpocEndpointException(SpocEndpointException.StatusCode.INVALID_ENTITY, "Entity and callback are required");
        }
        callbacks.put(entity, callback);
    }

    /** Starts the polling thread; later calls while it runs do nothing. */
    public synchronized void start() {
        if (thread != null) {
            return;
        }
        ended = false;
        thread = new Thread(this::loop, "SpocRunner");
        thread.setDaemon(true);
        thread.start();
    }

    public void end() {
        ended = true;
        Thread running = thread;
        if (running != null && running != Thread.currentThread()) {
            running.interrupt();
        }
    }

    private void loop() {
        while (!ended) {
            Map<SpocEntity, ISpocCallback> current;
            synchronized (this) {
                current = new LinkedHashMap<>(callbacks);
            }
            for (Map.Entry<SpocEntity, ISpocCallback> entry : current.entrySet()) {
                if (ended) {
                    return;
                }
                SpocEntity entity = entry.getKey();
                try {
                    SpocEntity bumped = client.poll(entity);
                    if (bumped != null && !ended) {
                        synchronized (this) {
                            callbacks.remove(entity);
                            callbacks.put(bumped, entry.getValue());
                        }
                        entry.getValue().onNotification(bumped, 200);
                    }
                } catch (SpocEndpointException ex) {
                    if (!ended) {
                        entry.getValue().onError(entity, ex);
                    }
                }
            }
        }
    }
}
