package com.lanretro.lib.app;

import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.queue.Sink;

/**
 * Stand-in for the module framework's producer: run(thread) on its own thread puts messages to
 * its sink.
 */
public abstract class ProducerModule extends SimpleModule {

    private final Sink<Message> sink;

    public ProducerModule(Settings settings, Sink<Message> sink) {
        super(settings);
        this.sink = sink;
    }

    protected abstract void run(Thread self) throws InterruptedException;

    protected void put(Message message) throws InterruptedException {
        sink.put(message);
    }

    @Override
    Runnable body() {
        return () -> {
            try {
                run(Thread.currentThread());
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
            }
        };
    }
}
