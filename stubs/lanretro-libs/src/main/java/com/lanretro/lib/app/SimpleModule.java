package com.lanretro.lib.app;

import com.lanretro.lib.msg.Settings;

/**
 * Stand-in for the module framework's base module: built with its settings, then init(), and
 * shutdown() at exit.
 */
public class SimpleModule {

    private final Settings settings;

    public SimpleModule(Settings settings) {
        this.settings = settings;
    }

    public void init() throws Exception {
    }

    public void shutdown() {
    }

    /** The body of this module's thread; a plain module has none. */
    Runnable body() {
        return null;
    }

    protected Settings settings() {
        return settings;
    }
}
