package com.lanretro.lib.queue;

/**
 * Stand-in for the module framework's queue end a consumer takes from.
 */
public interface Source<T> {

    T take() throws InterruptedException;
}
