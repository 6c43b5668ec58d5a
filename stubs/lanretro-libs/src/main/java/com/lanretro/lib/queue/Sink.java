package com.lanretro.lib.queue;

/**
 * Stand-in for the module framework's queue end a producer puts to.
 */
public interface Sink<T> {

    void put(T item) throws InterruptedException;
}
