package com.lanretro.lib.queue;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * Stand-in for the module framework's named, bounded queue between modules.
 */
public class BlockingQueueChannel<T> implements Source<T>, Sink<T> {

    private final String name;
    private final BlockingQueue<T> queue;

    public BlockingQueueChannel(String name, int capacity) {
        this.name = name;
        this.queue = new ArrayBlockingQueue<>(capacity);
    }

    @Override
    public T take() throws InterruptedException {
        return queue.take();
    }

    @Override
    public void put(T item) throws InterruptedException {
        queue.put(item);
    }

    public String getName() {
        return name;
    }
}
