package com.lanretro.lib.app;

import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.queue.Source;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the module framework's consumer: its thread takes from the source and calls
 * consume() for each item until interrupted.
 */
public abstract class ConsumerModule<T> extends SimpleModule {

    private static final Logger logger = LoggerFactory.getLogger(ConsumerModule.class);

    private final Source<T> source;

    public ConsumerModule(Settings settings, Source<T> source) {
        super(settings);
        this.source = source;
    }

    protected abstract void consume(T item) throws InterruptedException;

    @Override
    Runnable body() {
        return () -> loop(source, this::consume);
    }

    interface Consumer<T> {
        void accept(T item) throws InterruptedException;
    }

    static <T> void loop(Source<T> source, Consumer<T> consumer) {
        try {
            while (!Thread.currentThread().isInterrupted()) {
                T item = source.take();
                try {
                    consumer.accept(item);
                } catch (RuntimeException ex) {
                    logger.error("consume failed: {}", ex.toString());
                }
            }
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        }
    }
}
