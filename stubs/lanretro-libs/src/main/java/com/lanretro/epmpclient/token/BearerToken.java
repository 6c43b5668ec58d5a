package com.lanretro.epmpclient.token;

/**
 * Stand-in for the EPMP client library's bearer token: an access token, its lifetime in seconds
 * and a refresh token.
 */
public class BearerToken {

    private String accessToken;
    private Long expiresIn;
    private String refreshToken;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public Long getExpiresIn() {
        return expiresIn;
    }

    public void setExpiresIn(Long expiresIn) {
        this.expiresIn = expiresIn;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }
}
