package com.lanretro.platform.stubs.windows;

import java.security.Provider;

/**
 * Stand-in for the Windows "Windows-ROOT" key store provider (the machine's trusted root
 * certificates), so that {@code KeyStore.getInstance("Windows-ROOT")} and the
 * {@code javax.net.ssl.trustStoreType=Windows-ROOT} setting work off Windows. Registered by the
 * security properties file {@code windows-root.security} beside this module
 * ({@code -Djava.security.properties=...}); the store is {@link WindowsRootKeyStore}.
 */
public final class WindowsRootProvider extends Provider {

    private static final long serialVersionUID = 1L;

    public WindowsRootProvider() {
        super("WindowsRootStandIn", "1.0", "Windows-ROOT key store stand-in: the JDK's trusted certificates plus the stand-ins' own");
        putService(new Service(this, "KeyStore", "Windows-ROOT", WindowsRootKeyStore.class.getName(), null, null));
    }
}
