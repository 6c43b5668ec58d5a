package com.lanretro.lib.app;

import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.queue.Sink;
import com.lanretro.lib.queue.Source;

/**
 * Stand-in for the module framework's transformer: its thread takes from the source, calls
 * consume() for each item, and consume() puts results to the sink.
 */
public abstract class TransformerModule<I, O> extends SimpleModule {

    private final Source<I> source;
    private final Sink<O> sink;

    public TransformerModule(Settings settings, Source<I> source, Sink<O> sink) {
        super(settings);
        this.source = source;
        this.sink = sink;
    }

    protected abstract void consume(I item) throws InterruptedException;

    protected void put(O item) throws InterruptedException {
        sink.put(item);
    }

    @Override
    Runnable body() {
        return () -> ConsumerModule.loop(source, this::consume);
    }
}
