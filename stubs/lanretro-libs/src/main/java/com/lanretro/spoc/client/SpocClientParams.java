package com.lanretro.spoc.client;

/**
 * Stand-in for the SPOC client library's connection parameters.
 */
public class SpocClientParams {

    public enum PROXY_CLIENT_AUTH_TYPE { NONE, BASIC, NTLM }

    private String spocHost;
    private String userAgent;
    private String proxyHost;
    private int proxyPort;
    private String proxyUsername;
    private String proxyPassword;
    private PROXY_CLIENT_AUTH_TYPE proxyAuthType = PROXY_CLIENT_AUTH_TYPE.BASIC;
    private String ntlmDomain;
    private String ntlmWorkStation;
    private int longpollDuration;
    private boolean useHttpsForLongPoll;
    private boolean registerClient;

    public String getSpocHost() { return spocHost; }
    public void setSpocHost(String spocHost) { this.spocHost = spocHost; }
    public String getUserAgent() { return userAgent; }
    public void setUserAgent(String userAgent) { this.userAgent = userAgent; }
    public String getProxyHost() { return proxyHost; }
    public void setProxyHost(String proxyHost) { this.proxyHost = proxyHost; }
    public int getProxyPort() { return proxyPort; }
    public void setProxyPort(int proxyPort) { this.proxyPort = proxyPort; }
    public String getProxyUsername() { return proxyUsername; }
    public void setProxyUsername(String proxyUsername) { this.proxyUsername = proxyUsername; }
    public String getProxyPassword() { return proxyPassword; }
    public void setProxyPassword(String proxyPassword) { this.proxyPassword = proxyPassword; }
    public PROXY_CLIENT_AUTH_TYPE getProxyAuthType() { return proxyAuthType; }
    public void setProxyAuthType(PROXY_CLIENT_AUTH_TYPE proxyAuthType) { this.proxyAuthType = proxyAuthType; }
    public String getNtlmDomain() { return ntlmDomain; }
    public void setNtlmDomain(String ntlmDomain) { this.ntlmDomain = ntlmDomain; }
    public String getNtlmWorkStation() { return ntlmWorkStation; }
    public void setNtlmWorkStation(String ntlmWorkStation) { this.ntlmWorkStation = ntlmWorkStation; }
    public int getLongpollDuration() { return longpollDuration; }
    public void setLongpollDuration(int longpollDuration) { this.longpollDuration = longpollDuration; }
    public boolean isUseHttpsForLongPoll() { return useHttpsForLongPoll; }
    public void setUseHttpsForLongPoll(boolean useHttpsForLongPoll) { this.useHttpsForLongPoll = useHttpsForLongPoll; }
    public boolean isRegisterClient() { return registerClient; }
    public void setRegisterClient(boolean registerClient) { this.registerClient = registerClient; }
}
