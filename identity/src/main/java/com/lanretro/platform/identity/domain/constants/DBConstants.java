/*
 * Collects shared constants: the short type tags that entity constructors store in a document's
 * "type" field, a colon string, and the Bad Gateway HTTP status.
 */
package com.lanretro.platform.identity.domain.constants;

import org.springframework.http.HttpStatus;

/**
 * This class specifies several important constants for database operations
 */
public final class DBConstants {
    
    private DBConstants() {
        
    }
    
    public static final String COLON = ":";
    public static final String TOKENSTYPE = "Toks";
    public static final String CERTSTYPE = "Crts";
    public static final String AUTHORIZATIONSTYPE = "Athz";
    public static final String CLIENTSTYPE = "Clnt";
    public static final HttpStatus DBHTTPSTATUSCODE = HttpStatus.BAD_GATEWAY;
    
}
