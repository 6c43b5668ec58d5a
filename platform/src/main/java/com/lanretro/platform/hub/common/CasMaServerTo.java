package com.lanretro.platform.hub.common;

/**
 * The CASMA server settings SEPM holds.
 */
public class CasMaServerTo {

    private boolean enable;

    public boolean isEnable() { return enable; }
    public void setEnable(boolean enable) { this.enable = enable; }
}
