package com.lanretro.platform.hub.common;

/**
 * One client registration SEPM holds for the EPMP cloud: the encrypted client id and secret, and
 * the PowerS auth token.
 */
public class EpmpClientRegistrationTO {

    private String powerSAuthToken;
    private String encryptedClientId;
    private String encryptedClientSecret;

    public String getPowerSAuthToken() { return powerSAuthToken; }
    public void setPowerSAuthToken(String powerSAuthToken) { this.powerSAuthToken = powerSAuthToken; }
    public String getEncryptedClientId() { return encryptedClientId; }
    public void setEncryptedClientId(String encryptedClientId) { this.encryptedClientId = encryptedClientId; }
    public String getEncryptedClientSecret() { return encryptedClientSecret; }
    public void setEncryptedClientSecret(String encryptedClientSecret) { this.encryptedClientSecret = encryptedClientSecret; }
}
