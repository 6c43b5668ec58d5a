package com.lanretro.platform.identity.domain.entity;

/**
 *  Used to filter what fields are displayed when a token is fetched.
 */
public enum TokenFields {
    /**
     * Each constant selects one key in TokenEntity.toJSON(Set); declaration order has no effect on
     * the output.
     */
    ID,
    CREATED,
    MODIFIED,
    VER,
    DOMAINID,
    SECURITYPRINCIPAL,
    AUTHDOC,
    REFRESHTOKEN,
    AUTHORIZATIONCODE,
    TOKEN,
    KEYID,
    CUSTOMERID,
    TYPE,
    ACCESSTTL,
    REFRESHTTL,
    JTI;
}
