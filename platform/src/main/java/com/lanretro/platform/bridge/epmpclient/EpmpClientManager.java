/*
 * Static gateway from this hub to the cloud management REST service. It obtains and caches a
 * bearer token from the enrolled product id and decrypted password, reads org units, devices,
 * policies, opstate and domain status, and writes hub properties and policy and location imports.
 * Most public calls take the same path: get the token with
 * getAuthTokenByProductIdAndPassword(false), return null or false if it is unusable, build an
 * EPMPClient with a JSON content type and the enrollment's customer and domain ids, then send it
 * in a short retry loop that forces a new token after a 401. The static token and tokenExpireTime
 * fields are shared by every caller and replaced whenever a token is fetched. setupProxy swaps the
 * process-wide Unirest client, which uploadPolicyDataToCloud calls directly, so it has to run
 * before any request meant to go through that proxy.
 */
package com.lanretro.platform.bridge.epmpclient;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mashape.unirest.http.HttpMethod;
import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.JsonNode;
import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.http.exceptions.UnirestException;
import com.lanretro.epmpclient.EPMPClient;
import com.lanretro.epmpclient.token.BearerToken;
import com.lanretro.platform.bridge.command.domain.ImportSepmPoliciesPayload;
import com.lanretro.platform.bridge.common.EnrollmentUtil;
import com.lanretro.platform.bridge.spoc.consumer.CloudPolicy;
import com.lanretro.platform.common.ServiceManager;
import com.lanretro.platform.hub.common.EpmpCloudEnrollmentTO;
import com.lanretro.platform.hub.common.SepmProxy;
import com.lanretro.platform.hub.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Date;
import java.util.Formatter;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthSchemeProvider;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.config.Lookup;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.impl.auth.BasicSchemeFactory;
import org.apache.http.impl.auth.DigestSchemeFactory;
import org.apache.http.impl.auth.KerberosSchemeFactory;
import org.apache.http.impl.auth.NTLMSchemeFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.ProxyAuthenticationStrategy;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every member is static, so callers never need an instance, and all threads that call in share
 * the token cache fields declared below.
 */
public class EpmpClientManager {
    /**
     * These are the field names read from the opstate response in isHubOpStateAllowDownSync:
     * OPSTATE selects the nested object and UPLOAD_COMPLETION_TIME the number inside it.
     */
    private static final String UPLOAD_COMPLETION_TIME = "upload_completion_time";
    private static final String OPSTATE = "opstate";
    /**
     * isHubOpStateAllowDownSync joins V1_OPSTATES_DEVICES, the enrollment device id and
     * PRODUCT_UUID in that order.
     */
    private static final String V1_OPSTATES_DEVICES = "/v1/opstates/devices/";
    /**
     * PRODUCT_UUID already begins with a slash, so no separator is added between it and the device
     * id.
     */
    private static final String PRODUCT_UUID = "/F6D550FC-5346-4B43-805E-E76F641A66D3/B3A7209E-3C4E-4017-AE20-2248D2E9D634";
    /**
     * This is a base value; the retry loops multiply it by the attempt number plus one.
     */
    private static final int RETRY_SLEEP_MILISECONDS = 15 * 1000;
    /**
     * Value in seconds, subtracted from expires_in when the cached token's expiry is computed.
     */
    private static final long TOKEN_EXPIRE_OFFSET = 60 * 60L;
    /**
     * Some loops run this many attempts, others one fewer (the ones that test against
     * MAXIMUM_RETRY_COUNT - 1).
     */
    private static final int MAXIMUM_RETRY_COUNT = 3;
    public static final int HTTP_200_OK = 200;
    public static final int HTTP_201_CREATED = 201;
    public static final int HTTP_204_NO_CONTENT = 204;
    public static final int HTTP_401_UNAUTHORIZED = 401;
    public static final int HTTP_409_CONFLICT = 409;
    public static final String COMMAND_EXTENSION = "/v1/endpoint-console/commands/";
    /**
     * This is appended to the auth service base URI for the token POST in
     * getAuthTokenByProductIdAndPassword.
     */
    public static final String authServiceUrlExtension = "?response_type=token&refresh=true";
    /**
     * getRootOu uses this to ask for root org units only, filtered on source_info with 'SEP'.
     */
    public static final String OU_ROOT_EXTENSION = "/v1/asset-groups/org_units?where=source_info~'SEP'&root_only=true";
    /**
     * The {} here is not a logging placeholder; getOuInHierarchy swaps it for the root OU id with
     * String.replace.
     */
    public static final String OU_HIERARCHY_EXTENSION = "/v1/asset-groups/{}/groups?resolution_mode=hierarchy";
    /**
     * After String.format, %%3E becomes %3E (URL-encoded '>') and %%60 becomes %60 (a URL-encoded
     * backtick), so the filter reads modified > `startTime`.
     */
    public static final String COMPUTER_EXTENSION = "/v1/assets/devices?include=org_unit&sort=%s&offset=%s&limit=%s&where=(source_info~'SEP')+and+(modified%%3E%%60%s%%60)";
    /**
     * getMachinesUnderCloudDefaultGroup sends this as a fixed query, filtered on the included org
     * unit named 'Default'.
     */
    public static final String MACHINES_UNDER_CLOUD_DEFAULT_GROUP  = "/v1/assets/devices?include=org_unit&where=(included_org_unit.name='Default')";
    /**
     * The enrollment device id is appended to either path: getAssetMaster GETs the devices path
     * and updateHubPropsOnCloud PUTs to the hubs path.
     */
    public static final String ASSET_MASTER_EXTENSION = "/v1/assets/devices/";
    public static final String UPDATE_ASSET_MASTER_EXTENSION = "/v1/assets/hubs/";
    public static final String POLICY_SET_APPLIED_EXTENSION = "/v1/policy/assignments/assetgroups/{ouId}/policies/{policyId}/versions/{version}/setapplied/{applied}";
    public static final String POLICY_BY_FEATURE_EXTENSION = "/v1/policy/managedfeatures/{featureId}/assignments?duration=";
    public static final String MULTIPART_FORMDATA_CONTENT_TYPE = "multipart/form-data";
    /**
     * getComputers falls back to this sort field when sortedBy is null, empty or whitespace.
     */
    private static final String DEFAULT_SORTED_BY = "id";
    /**
     * convertEpmpTimeToDate and convertDateToEpmpTime both use this pattern, with milliseconds and
     * a literal Z, always in UTC.
     */
    private static final String EPMP_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    private static final Logger logger = LoggerFactory.getLogger(EpmpClientManager.class);
    /**
     * This is a shared static cache that every caller reads and replaces.
     */
    private static BearerToken token = null;
    /**
     * This holds epoch seconds after which the cached token is no longer reused. It stays 0 until
     * the first successful fetch, so the first non-forced call always requests a token.
     */
    private static long tokenExpireTime = 0L;
    /**
     * Only uploadPolicyDataToCloud uses this, to serialize its payload to JSON.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    /**
     * Sends an already configured request and hands back the first JSON body it gets. Every caller
     * in this class passes MAXIMUM_RETRY_COUNT and 1, so there are at most three attempts with
     * 1-second pauses. Only UnirestException is caught; an InterruptedException from a sleep goes
     * to the caller.
     */
    private static JsonNode retryAsJson(EPMPClient client, int retryTimes, int sleepTime) throws InterruptedException {
        int failTimes = 0;
        HttpResponse<JsonNode> returnObj = null;

       // The post-increment makes exactly retryTimes attempts; sleepTime is in seconds, so callers
       // passing 1 wait 1000 ms between attempts.
       while( failTimes++ < retryTimes){
            try{
                returnObj = client.asJson();
                if(returnObj == null){
                    logger.debug("retryAsJson>> Response is null.");
                    // A null response only waits and tries again; the token is not refreshed on
                    // this path.
                    Thread.sleep(sleepTime * 1000);
                    continue;
                }
                logger.debug("retryAsJson>> Response Code: {} \n Response Text: {}", returnObj.getStatus(),returnObj.getStatusText());
                JsonNode returnJson = returnObj.getBody();
                logger.debug("retryAsJson>> Return Json: {}",returnJson);


                // The body of the first non-null response is returned whatever its status code, so
                // callers can receive an error body as well as a success body.
                return returnJson;
            }catch(final UnirestException ex){
                try {
                    Thread.sleep(sleepTime * 1000);
                    // After an exception the request is re-sent once with asString only to read its
                    // status; a 401 there forces a new token for the next attempt.
                    HttpResponse<String> failed = client.asString();
                    // failTimes already counts this attempt because the loop test post-increments
                    // it, so the first failure logs 1.
                    logger.debug("retryAsJson>> Fail for {} times >> Response Code: {}; Response Text: {}\n Response Body: {}", failTimes, failed.getStatus(), failed.getStatusText(), failed.getBody());

                    if(failed.getStatus() == HTTP_401_UNAUTHORIZED){
                        client.setAuthToken(getAuthTokenByProductIdAndPassword(true));
                    }
                } catch (UnirestException seriousEx){
                    // If the status probe also throws, the loop still moves to the next attempt
                    // with the token unchanged.
                    logger.debug("retryAsJson>> Error, could not get status code. Exception: " + seriousEx.getMessage());
                }
            }
        }
        // Null means every attempt either produced no response or threw.
        return null;
    }

    /**
     * Fetches the root org units. It returns null when no usable token is available or when
     * retryAsJson gets no response at all.
     */
    public static JsonNode getRootOu() throws InterruptedException{
        EPMPClient client = new EPMPClient(HttpMethod.GET, ServiceManager.get().getMicroServicesServerUri() + OU_ROOT_EXTENSION);

        final BearerToken token = getAuthTokenByProductIdAndPassword(false);
        if (isTokenNullOrInvalid(token)){
            logger.error("getRootOu>> Bearer token is empty.");
            return null;
        }
        client.setAuthToken(token);
        client.setContentType("application/json;charset=utf-8");
        EpmpCloudEnrollmentTO enroll = EnrollmentUtil.getEnrollmentInfo();
        // Enrollment info is dereferenced without a null check, so it has to be available before
        // this runs.
        client.setCustomerId(enroll.getEpmpCustomerId());
        client.setDomainId(enroll.getEpmpDomainId());

        return retryAsJson(client, MAXIMUM_RETRY_COUNT, 1);
    }

    /**
     * Fetches the groups under one org unit with hierarchy resolution, using the same token check,
     * headers and retry as getRootOu.
     */
    public static JsonNode getOuInHierarchy(String rootOuId) throws InterruptedException{
        // A null rootOuId makes String.replace throw NullPointerException before any request is
        // made.
        EPMPClient client = new EPMPClient(HttpMethod.GET, ServiceManager.get().getMicroServicesServerUri() + OU_HIERARCHY_EXTENSION.replace("{}", rootOuId));

        BearerToken token = getAuthTokenByProductIdAndPassword(false);
        if (isTokenNullOrInvalid(token)){
            logger.error("getOuInHierarchy>> Bearer token is null or invalid.");
            return null;
        }
        client.setAuthToken(token);
        client.setContentType("application/json;charset=utf-8");
        EpmpCloudEnrollmentTO enroll = EnrollmentUtil.getEnrollmentInfo();
        client.setCustomerId(enroll.getEpmpCustomerId());
        client.setDomainId(enroll.getEpmpDomainId());

        return retryAsJson(client, MAXIMUM_RETRY_COUNT, 1);
    }

    /**
     * Fetches one page of devices. offset and limit pick the page, and only devices modified after
     * startTime are included.
     */
    public static JsonNode getComputers(String sortedBy, int offset, int limit, String startTime) throws InterruptedException{
        if(StringUtils.isBlank(sortedBy)){
            sortedBy = DEFAULT_SORTED_BY;
            logger.warn("getComputers>> sortedBy is null, use default sortedBy: {}", sortedBy);
        }
        // For example, sortedBy "id", offset 0 and limit 100 yield
        // "...sort=id&offset=0&limit=100&...". A null startTime is formatted as the text "null".
        String urlExtension = String.format(COMPUTER_EXTENSION, sortedBy, String.valueOf(offset), String.valueOf(limit), String.valueOf(startTime));

        // The client is built before the token check; when the token is unusable it is simply
        // dropped and null is returned.
        EPMPClient client = new EPMPClient(HttpMethod.GET, ServiceManager.get().getMicroServicesServerUri() + urlExtension);
        BearerToken token = getAuthTokenByProductIdAndPassword(false);
        if (isTokenNullOrInvalid(token)){
            logger.error("getComputers>> Bearer token is null or invalid.");
            return null;
        }
        client.setAuthToken(token);
        client.setContentType("application/json;charset=utf-8");
        EpmpCloudEnrollmentTO enroll = EnrollmentUtil.getEnrollmentInfo();
        client.setCustomerId(enroll.getEpmpCustomerId());
        client.setDomainId(enroll.getEpmpDomainId());

        return retryAsJson(client, MAXIMUM_RETRY_COUNT, 1);
    }

    /**
     * Fetches the devices whose org unit is named 'Default', with the same token check, headers
     * and retry as the other GETs.
     */
    public static JsonNode getMachinesUnderCloudDefaultGroup() throws InterruptedException{
        EPMPClient client = new EPMPClient(HttpMethod.GET, ServiceManager.get().getMicroServicesServerUri() + MACHINES_UNDER_CLOUD_DEFAULT_GROUP);

        BearerToken token = getAuthTokenByProductIdAndPassword(false);
        if (isTokenNullOrInvalid(token)){
            logger.error("getMachinesUnderCloudDefaultGroup>> Bearer token is null or invalid.");
            return null;
        }
        client.setAuthToken(token);
        client.setContentType("application/json;charset=utf-8");
        EpmpCloudEnrollmentTO enroll = EnrollmentUtil.getEnrollmentInfo();
        client.setCustomerId(enroll.getEpmpCustomerId());
        client.setDomainId(enroll.getEpmpDomainId());

        return retryAsJson(client, MAXIMUM_RETRY_COUNT, 1);
    }

    /**
     * Builds a new Apache HttpClient routed through the given proxy, with credentials chosen by
     * proxy.getAuth(), and installs it as the Unirest client. UnknownHostException can come only
     * from the local host lookup in the NTLM branch.
     */
    public static void setupProxy(SepmProxy proxy) throws UnknownHostException {
        // A null proxy leaves the current Unirest client untouched.
        if(proxy == null){
            return;           
        }
        HttpClientBuilder clientBuilder = HttpClientBuilder.create();
        CredentialsProvider provider = new BasicCredentialsProvider();
        Credentials credential = null;
        AuthScope scope = null;
        String userName = proxy.getUsername();
        if(proxy.getAuth() == SepmProxy.AuthSchema.NTLM){
            logger.debug("NTLM authentication. userName:{}; password:*****; hostname:{}; domain:{}", new Object[]{userName.substring(userName.indexOf("\\") +1), InetAddress.getLocalHost().getHostName(),
                    userName.substring(0, Math.max(userName.indexOf("\\"), 0))});
            credential = new NTCredentials(userName.substring(userName.indexOf("\\") +1), proxy.getPassword(), InetAddress.getLocalHost().getHostName(), userName.substring(0, Math.max(userName.indexOf("\\"), 0)));
            // The scope is limited to the proxy host, port and the ntlm scheme, so these
            // credentials are offered only to that proxy's NTLM challenge.
            scope = new AuthScope(proxy.getHost(), proxy.getPort(), AuthScope.ANY_REALM, "ntlm");
        } else if (proxy.getAuth() == SepmProxy.AuthSchema.BASIC){
            logger.debug("Basic authentication. userName:{}", userName );
            // For Basic, the full user name is sent as it stands, backslash and domain included.
            credential = new UsernamePasswordCredentials(userName, proxy.getPassword());
            scope = new AuthScope(proxy.getHost(), proxy.getPort(), AuthScope.ANY_REALM, "basic");
        } else{
            logger.debug("No authentication");
            // With no proxy authentication, empty credentials are registered for any scope.
            scope = AuthScope.ANY;
            credential = new UsernamePasswordCredentials("","");
        }
        // Exactly one scope and credential pair is registered, so only one authentication mode is
        // active per installed client.
        provider.setCredentials(scope, credential);

        // System proxy properties are read first; the explicit setProxy below then sets the proxy
        // host for this client.
        clientBuilder.useSystemProperties();
        clientBuilder.setProxy(new HttpHost(proxy.getHost(), proxy.getPort()));
        clientBuilder.setDefaultCredentialsProvider(provider);
        // ProxyAuthenticationStrategy makes the client answer proxy authentication challenges
        // (407) with the provider's credentials.
        clientBuilder.setProxyAuthenticationStrategy(new ProxyAuthenticationStrategy());
        // All four schemes are registered so the client can negotiate whichever one the proxy
        // offers; the scope set above decides which challenge actually gets credentials.
        Lookup<AuthSchemeProvider> authProviders = RegistryBuilder.<AuthSchemeProvider>create()
                .register("Kerberos", new KerberosSchemeFactory())
                .register("NTLM", new NTLMSchemeFactory())
                .register("Digest", new DigestSchemeFactory())
                .register("Basic", new BasicSchemeFactory())
                .build();
        clientBuilder.setDefaultAuthSchemeRegistry(authProviders);
        // This replaces the process-wide Unirest HTTP client, so every later Unirest request in
        // this JVM goes through this proxy configuration.
        Unirest.setHttpClient(clientBuilder.build());
    }

    /**
     * Returns the cached token, or fetches a new one by POSTing the enrolled product id and
     * decrypted password to the auth service. It makes up to MAXIMUM_RETRY_COUNT attempts.
     */
    public static BearerToken getAuthTokenByProductIdAndPassword(boolean force){

        // The token and its expiry are static, so every caller shares one cached token; a
        // non-forced call reuses it until tokenExpireTime passes, while force=true always fetches
        // a new one.
        if(!force && tokenExpireTime > Instant.now().getEpochSecond() && token != null){
            return token;
        }

        // If all three attempts fail, the sleeps add up to 30 + 45 + 60 = 135 s before the method
        // returns, because the sleep also runs after the last failure.
        int retry = 0;

        do{
            logger.debug("getAuthTokenByProductIdAndPassword>> getting a new Token");
            // A new client is built and enrollment is read again on each attempt, so enrollment
            // that becomes available between attempts is picked up.
            EPMPClient client = new EPMPClient(HttpMethod.POST, ServiceManager.get().getAuthService() + authServiceUrlExtension);

            EpmpCloudEnrollmentTO enroll = EnrollmentUtil.getEnrollmentInfo();
            // A missing enrollment does not end the loop early; it only counts as a failed
            // attempt.
            if (enroll == null) {
                logger.warn("getAuthTokenByProductIdAndPassword>> Unable to get enrollment info.");
            } else {
                String customerId  = enroll.getEpmpCustomerId();
                String domainId = enroll.getEpmpDomainId();
                String productId = enroll.getProductId();
                String encryptedPassword = enroll.getEncryptedPassword();

                // Enrollment with any of the four ids null counts as a failed attempt and still
                // takes the backoff sleep.
                if (customerId!= null && domainId != null && productId != null && encryptedPassword != null) {
                    try {
                        client.setCustomerId(customerId);
                        client.setDomainId(domainId);
                        // The decrypted password goes into the request body as plain JSON, for
                        // example {"installed_product": productId, "password": ...}.
                        client.body(getAuthTokenRequestJson(enroll.getProductId(), StringUtil.decryptPassword(enroll.getEncryptedPassword())));

                        // Only a 200 is accepted. Any other status, a UnirestException or a
                        // GeneralSecurityException from password decryption falls through to the
                        // backoff.
                        HttpResponse<JsonNode> httpResponse = client.asJson();
                        if (httpResponse.getStatus() == HTTP_200_OK) {
                            // The static cache is overwritten here, so every caller after this
                            // point, including ones already in a retry loop, gets the new token
                            // object.
                            token = new BearerToken();

                            JSONObject responseJson = httpResponse.getBody().getObject();
                            String accessToken = responseJson.getString("access_token");
                            token.setAccessToken(accessToken);
                            // getInt throws JSONException if expires_in is missing; that exception
                            // is not caught here.
                            Long expireIn = (long) responseJson.getInt("expires_in");
                            token.setExpiresIn(expireIn);
                            // Expiry is pulled forward by TOKEN_EXPIRE_OFFSET (3600 s): with
                            // expires_in 7200 the token is reused for about 3600 s. With
                            // expires_in of 3600 or less, tokenExpireTime is already past, so
                            // every non-forced call fetches a new token.
                            tokenExpireTime = expireIn + Instant.now().getEpochSecond() - TOKEN_EXPIRE_OFFSET;
                            String refreshToken = responseJson.getString("refresh_token");
                            token.setRefreshToken(refreshToken);
                            // break leaves the loop before the retry increment and the backoff
                            // sleep.
                            break;
                        } else {
                            logger.warn("getAuthTokenByProductIdAndPassword>> Unable to get EPMP Access Token. Retry for {} times", retry);
                        }
                    } catch (UnirestException | GeneralSecurityException ex) {
                        logger.warn("getAuthTokenByProductIdAndPassword>> Exception during getting access token: {}", ex.getMessage());
                    }
                } else {
                    logger.warn("getAuthTokenByProductIdAndPassword>> Enrollment info contains invalid value.");
                }
            }
            retry++;
            try {
                // Backoff grows with the attempt: after attempts 1, 2 and 3 it sleeps 15000 *
                // (retry + 1) ms, i.e. 30 s, 45 s and 60 s. A successful attempt breaks out before
                // reaching this sleep.
                Thread.sleep(RETRY_SLEEP_MILISECONDS * (retry + 1L));
            } catch (InterruptedException exception) {
                logger.warn("getAuthTokenByProductIdAndPassword>> Interrupted while sleep and do next retry.");
                // An interrupt ends the retries at once, and the method returns whatever token is
                // cached at that moment.
                break;
            }
        } while (retry < MAXIMUM_RETRY_COUNT);
        // On failure this returns whatever token was cached before, which may be null or past its
        // expiry, so callers check it with isTokenNullOrInvalid.
        return token;
    }

    /**
     * Reads the customer and domain ids from local enrollment only; no request is sent.
     */
    public static Pair<String, String> getCustomerDomainId() {
        Pair<String, String> customerDomainId = null;
        EpmpCloudEnrollmentTO enroll = EnrollmentUtil.getEnrollmentInfo();
        if (enroll == null) {
            logger.warn("getCustomerDomainId>> Unable to get enrollment info.");
        } else {
            String customerId = enroll.getEpmpCustomerId();
            String domainId = enroll.getEpmpDomainId();

            if (customerId != null && domainId != null) {
                // Null is returned when enrollment info is missing or either id is null.
                customerDomainId = (Pair<String, String>) new ImmutablePair(customerId, domainId);
            } else {
                logger.warn("getCustomerDomainId>> Enrollment info's customerId or domainId si null.");
            }
        }
        return customerDomainId;
    }

    /**
     * GETs an absolute uri as text and returns the last status code together with the body. The
     * loop makes MAXIMUM_RETRY_COUNT - 1, i.e. 2, attempts with no pause between them.
     */
    public static Pair<Integer, String> getPolicy(String uri){
        String json = null;
        int resCode = 0;
        
        logger.info("getPolicy>> uri: {}", uri);
        BearerToken token = getAuthTokenByProductIdAndPassword(false);
        logger.debug("getPolicy>> Bearer token retrieved.");
        if (isTokenNullOrInvalid(token)){
            logger.error("getPolicy>> Bearer token is null or invalid.");
            return (Pair<Integer, String>) new ImmutablePair(resCode, json);
        }
        
        // Unlike the other GETs, no customer or domain id headers are set here; the uri must carry
        // everything needed.
        EPMPClient client = new EPMPClient(HttpMethod.GET, uri);
        client.setAuthToken(token);

        client.setContentType("application/json;charset=utf-8");

        // retryCount is pre-incremented in the loop test: after the first attempt it is 1 < 2, so
        // the loop runs again; after the second it is 2, so the loop stops.
        int retryCount = 0;
        do {
            try {
                HttpResponse<String> httpResponse = client.asString();
                resCode = httpResponse.getStatus();
                // A 200 with a blank body is retried like a failure. If both attempts see that,
                // the pair returned is (200, null).
                if (resCode == HTTP_200_OK && StringUtils.isNotBlank(httpResponse.getBody())) {
                    json = httpResponse.getBody();
                    logger.debug("getPolicy>> uri: {} \n json: {}", uri, json );
                    break;
                } else {
                    logger.debug("getPolicy>> uri: {} \n return code: {}, statusText: {}", uri, resCode, httpResponse.getStatusText());
                    if (httpResponse.getStatus() == HTTP_401_UNAUTHORIZED) {
                        token = getAuthTokenByProductIdAndPassword(true);
                        client.setAuthToken(token);
                    }
                }
            } catch (UnirestException ex) {
                // asString threw before resCode was assigned, so resCode keeps the previous
                // attempt's status, or 0 on the first attempt.
                logger.error("getPolicy>> Error while accessing uri: {} \n Exception: {}", uri, ex.getMessage());
                token = getAuthTokenByProductIdAndPassword(true);
                client.setAuthToken(token);
            }
        } while (++retryCount < MAXIMUM_RETRY_COUNT - 1);

        // resCode is 0 when no token could be obtained; json is non-null only for a 200 with a
        // non-blank body.
        return (Pair<Integer, String>) new ImmutablePair(resCode, json);
    }



    /**
     * Fetches this hub's own device record by the enrollment device id. It returns null when no
     * usable token is available or no response arrives.
     */
    public static JsonNode getAssetMaster() throws InterruptedException{
        BearerToken token = getAuthTokenByProductIdAndPassword(false);

        if (isTokenNullOrInvalid(token)){
            logger.error("getAssetMaster>> Bearer token is null or invalid.");
            return null;
        }

        // A null enrollment here throws NullPointerException, since it is read only after the
        // token check.
        EpmpCloudEnrollmentTO enroll = EnrollmentUtil.getEnrollmentInfo();
        // The enrollment deviceId is appended to the asset path, for example "/v1/assets/devices/"
        // + deviceId.
        String deviceId = enroll.getDeviceId();
        EPMPClient client = new EPMPClient(HttpMethod.GET, ServiceManager.get().getMicroServicesServerUri() + ASSET_MASTER_EXTENSION + deviceId);
        client.setAuthToken(token);
        client.setContentType("application/json;charset=utf-8");
        client.setCustomerId(enroll.getEpmpCustomerId());
        client.setDomainId(enroll.getEpmpDomainId());
        
        return retryAsJson(client, MAXIMUM_RETRY_COUNT, 1);
    }

    /**
     * Posts the policy XML bytes and the serialized payload as one multipart request and returns
     * true only on a 200. It makes 2 attempts. retryCount is incremented before the sleep, so the
     * pauses are 30 s after the first failure and 45 s after the second, and that second pause
     * comes before the method returns false.
     */
    public static boolean uploadPolicyDataToCloud(final ImportSepmPoliciesPayload payload, final byte[] policyXmlDataFile) throws InterruptedException {
        logger.debug("Starting uploadPolicyDataToCloud");

        EpmpCloudEnrollmentTO enroll = EnrollmentUtil.getEnrollmentInfo();
        BearerToken token = getAuthTokenByProductIdAndPassword(false);
        if (isTokenNullOrInvalid(token)){
            logger.error("uploadPolicyDataToCloud>> Bearer token is null or invalid.");
            return false;
        }
        int retryCount = 0;
        do{
            try{
            // The payload is serialized again and a new ByteArrayInputStream is wrapped around the
            // same bytes on each attempt, so every retry sends the whole file. A serialization
            // failure goes to the catch below like a network error.
            final String jsonBody = mapper.writeValueAsString(payload);
            // This calls Unirest directly, so the proxy client installed by setupProxy applies.
            // Passing an InputStream field makes the request multipart/form-data.
            final HttpResponse<JsonNode> response =  Unirest.post(ServiceManager.get().getMicroServicesServerUri() + "/saep/v1/upgrade/policy/import/sepm")
                    .header("x-epmp-customer-id", enroll.getEpmpCustomerId())
                    .header("x-epmp-domain-id", enroll.getEpmpDomainId())
                    .header("Authorization","Bearer " + token.getAccessToken())
                    .field("file", new ByteArrayInputStream(policyXmlDataFile), "file")
                    .field("payload", jsonBody)
                    .asJson();

            // The response body is logged before the status is checked, so error bodies appear in
            // the debug log as well.
            logger.debug("uploadPolicyDataToCloud >> Response body : " + response.getBody().toString());
            logger.debug("uploadPolicyDataToCloud >> Response code : " + response.getStatus());
            // Only 200 counts as success; a 401 refreshes the token for the next attempt, and any
            // exception also forces a refresh.
            if (response.getStatus() == HTTP_200_OK) {
                return true;
            }
            if(response.getStatus() == HTTP_401_UNAUTHORIZED){
                token = getAuthTokenByProductIdAndPassword(true);
            }
            } catch (final Exception ex) {
                logger.error("uploadPolicyDataToCloud >> Exception : ", ex);
                // Any exception, not only UnirestException, forces a token refresh before the next
                // attempt.
                token = getAuthTokenByProductIdAndPassword(true);
            }
            retryCount++;

            try {
                Thread.sleep(RETRY_SLEEP_MILISECONDS * (retryCount + 1L));
            } catch (InterruptedException exception) {
                logger.warn("uploadPolicyDataToCloud>> Interrupted while sleep and do next retry.");
                // The interrupt flag is restored before leaving the loop, so the caller can still
                // see the interruption; the method then returns false.
                Thread.currentThread().interrupt();
                break;
            }
        }while(retryCount < MAXIMUM_RETRY_COUNT - 1);

        return false;
    }

    /**
     * Marks policy sync as enabled on this hub's cloud record through a PUT, and returns without
     * reporting whether it worked.
     */
    public static void enablePolicySyncFlagOnCloud(){
        EpmpCloudEnrollmentTO enroll = EnrollmentUtil.getEnrollmentInfo();
        // Getting the enrollment info must succeed here; a null result throws NullPointerException
        // at getDeviceId.
        String deviceId = enroll.getDeviceId();
        // The device id serves twice: as the id inside the body, and as the path segment appended
        // in updateHubPropsOnCloud.
        String requestBody = getRequestBodyToEnablePolicySync(deviceId);
        updateHubPropsOnCloud(requestBody,enroll);
    }

    /**
     * Writes the hub version and the version details to the hub record. sepmVersionDetails is
     * nested as a JSON object, not as a string. Enrollment info has to be non-null, the same as in
     * enablePolicySyncFlagOnCloud.
     */
    public static void addOrUpdateSepmAndHubVersionOnCloud(String hubVersion, JSONObject sepmVersionDetails){
        EpmpCloudEnrollmentTO enroll = EnrollmentUtil.getEnrollmentInfo();
        String deviceId = enroll.getDeviceId();
        String requestBody = getRequestBodyToUpdateOrAddVersion(deviceId,hubVersion,sepmVersionDetails);
        updateHubPropsOnCloud(requestBody,enroll);
    }

    /**
     * PUTs requestBody to the hub record with up to MAXIMUM_RETRY_COUNT attempts. A success breaks
     * out at once. Failures sleep 30, 45 and 60 s in turn, the last one before the loop ends. The
     * method returns void, so callers cannot tell the outcome.
     */
    private static void updateHubPropsOnCloud(String requestBody, EpmpCloudEnrollmentTO enroll) {
        BearerToken token = getAuthTokenByProductIdAndPassword(false);
        if (isTokenNullOrInvalid(token)) {
            logger.error("updateHubPropsOnCloud>> Bearer token is null or invalid.");
            return;
        }
        String deviceId = enroll.getDeviceId();
        // The device id is read again from enroll, not from the body, so both callers rely on
        // enrollment giving the same id they placed in requestBody.
        EPMPClient client = new EPMPClient(HttpMethod.PUT, ServiceManager.get().getMicroServicesServerUri() + UPDATE_ASSET_MASTER_EXTENSION + deviceId);
        client.setAuthToken(token);
        client.setContentType("application/json;charset=utf-8");
        client.setCustomerId(enroll.getEpmpCustomerId());
        client.setDomainId(enroll.getEpmpDomainId());
        client.body(requestBody);
        int retry = 0;
        do {
            try {
                HttpResponse<JsonNode> httpResponse = client.asJson();
                // Only 204 counts as success. A 401 refreshes the token for the next attempt.
                if (httpResponse.getStatus() == HTTP_204_NO_CONTENT) {
                    logger.info("updateHubPropsOnCloud>> Success...");
                    break;
                } else {
                    logger.warn("updateHubPropsOnCloud>> Unable to get EPMP Access Token. Retry for {} times", retry);
                    if (httpResponse.getStatus() == HTTP_401_UNAUTHORIZED) {
                        token = getAuthTokenByProductIdAndPassword(true);
                        client.setAuthToken(token);
                    }
                }
            } catch (UnirestException ex) {
                // An exception does not refresh the token; the same request with the same token is
                // sent on the next attempt.
                logger.warn("updateHubPropsOnCloud>> Exception during updating hub details {}", ex.getMessage());
            }
            retry++;
            try {
                Thread.sleep(RETRY_SLEEP_MILISECONDS * (retry + 1L));
            } catch (InterruptedException exception) {
                logger.warn("updateHubPropsOnCloud>> Interrupted while sleep and do next retry.");
                break;
            }
        } while (retry < MAXIMUM_RETRY_COUNT);
    }

    /**
     * Reads this hub's opstate from the cloud and returns true only when upload_completion_time is
     * positive and not earlier than the enrollment timestamp. A response that is not JSON, or an
     * opstate without that field, throws JSONException to the caller. A null response or a missing
     * opstate key gives false.
     */
    public static boolean isHubOpStateAllowDownSync() throws UnirestException, JSONException{
        EpmpCloudEnrollmentTO enroll = EnrollmentUtil.getEnrollmentInfo();
        if(enroll != null){
            String deviceId = enroll.getDeviceId();
            // For device id D this gives "/v1/opstates/devices/D" followed by PRODUCT_UUID.
            String hubOpStateUri = V1_OPSTATES_DEVICES + deviceId + PRODUCT_UUID;
            String uri = ServiceManager.get().getMicroServicesServerUri() + hubOpStateUri;
            // getRequest takes the domain id before the customer id, which is the order used in
            // this call.
            final String response = getRequest(uri, enroll.getEpmpDomainId(), enroll.getEpmpCustomerId());
            logger.debug("isHubOpStateAllowDownSync>> Response is: {}", response);
            if(response != null){
                JSONObject jsonObject = new JSONObject(response);
                if(jsonObject != null && jsonObject.has(OPSTATE)){
                    jsonObject = jsonObject.getJSONObject(OPSTATE);
                    logger.debug("isHubOpStateAllowDownSync>> Opstate text: {}", jsonObject.toString());
                    // A missing upload_completion_time makes getLong throw JSONException, which
                    // propagates to the caller.
                    long uploadCompletionTime = jsonObject.getLong(UPLOAD_COMPLETION_TIME);
                    // The enrollment timestamp is stored as text, so it is parsed here; see
                    // convertStringToLong for the fallback to 0.
                    long enrollmentTimestamp = convertStringToLong(enroll.getEnrollmentTimestamp());
                    // A blank or non-numeric enrollment timestamp converts to 0, which is treated
                    // as "not allowed".
                    if(enrollmentTimestamp == 0 ){
                        logger.debug("isHubOpStateAllowDownSync>> enrollmentTimestamp: {}", enrollmentTimestamp);
                        return false;
                    }

                    logger.debug("isHubOpStateAllowDownSync>> uploadCompletionTime: {} enrollmentTimestamp: {}", uploadCompletionTime, enrollmentTimestamp );

                    // Both values are compared as raw longs, so they must use the same unit. For
                    // example, upload 1500 and enrollment 1200 give true, while upload 1000 gives
                    // false.
                    if(uploadCompletionTime > 0 && uploadCompletionTime >= enrollmentTimestamp){
                        return true;
                    }
                }
            }
        } else {
            logger.error("isHubOpStateAllowDownSync>> EpmpCloudEnrollment object is null.");
        }

        return false;
    }

    /**
     * Returns 0 for a blank or unparsable value instead of throwing.
     */
    private static long convertStringToLong(String strValue) {
        // For example, "1500" gives 1500, while "abc" and " 1500" (leading space, which parseLong
        // rejects) both give 0. A real value of "0" also gives 0 and cannot be told apart from a
        // failure.
        Long longTimestamp = null;
        if (!StringUtils.isBlank(strValue)) {
            try {
                longTimestamp = Long.parseLong(strValue);
            } catch (NumberFormatException ex) {
                logger.debug("convertLongToString>> Error while parsing value: {} to long. Error: {}", strValue,ex.getMessage());
            }
        }

        return longTimestamp == null ? 0L : longTimestamp;
    }

    /**
     * GETs a text body and sends the domain and customer headers only when given. It makes 2
     * attempts with no pause and returns the body of the first 200 that has a non-blank body,
     * otherwise null.
     */
    public static String getRequest(final String uri, String epmpDomain, String epmpCustomerId) {
        // A blank uri is rejected before any token is requested.
        if (StringUtils.isBlank(uri)) {
                logger.error("getRequest>> Given URI is empty or null for epmpCustomerId: " + epmpCustomerId);
                throw new IllegalArgumentException("URI is empty for epmpCustomerId: " + epmpCustomerId);
        }
        String json = null;
        logger.info("getRequest>> URI: {}", uri);
        // A blank uri has already thrown above, so only a valid uri can reach the token fetch and
        // its possible backoff sleeps.
        BearerToken token = getAuthTokenByProductIdAndPassword(false);
        if (isTokenNullOrInvalid(token)){
            logger.error("getRequest>> Bearer token is empty for epmpCustomerId: " + epmpCustomerId);
            return json;
        }

        logger.debug("getRequest>> Bearer token retrieved.");
        EPMPClient client = new EPMPClient(HttpMethod.GET, uri);
        client.setAuthToken(token);
        client.setContentType("application/json;charset=utf-8");
        // Domain and customer headers are sent only when non-blank.
        if (!StringUtils.isBlank(epmpDomain)) {
            client.setDomainId(epmpDomain);
        }
        if (!StringUtils.isBlank(epmpCustomerId)) {
            client.setCustomerId(epmpCustomerId);
        }
        // The loop condition is the same as in getPolicy: MAXIMUM_RETRY_COUNT - 1 gives two
        // attempts.
        int retryCount = 0;
        do {
            try {
                HttpResponse<String> httpResponse = client.asString();
                if (httpResponse.getStatus() == HTTP_200_OK && StringUtils.isNotBlank(httpResponse.getBody())) {
                    json = httpResponse.getBody();
                    logger.debug("getRequest>> Request URI: {} \n Response JSON: {}", uri, json);
                    return json;
                } else {
                    if (httpResponse.getStatus() == HTTP_401_UNAUTHORIZED) {
                        token = getAuthTokenByProductIdAndPassword(true);
                        client.setAuthToken(token);
                    }
                    logger.debug("getRequest>> Error: Request URI: {} \n Responsec StatusText: {}", uri, httpResponse.getStatusText());
                }
            } catch (UnirestException ex) {
                logger.error("getRequest>> Error {} for URI: {}", ex.getMessage(), uri);
                token = getAuthTokenByProductIdAndPassword(true);
                client.setAuthToken(token);
            }
        } while (++retryCount < MAXIMUM_RETRY_COUNT - 1);
        // null here means both attempts failed, or a 200 came back with a blank body twice.
        return json;
    }

    /**
     * POSTs requestBody, which is sent only when non-blank, and returns the body of the first 200.
     * Any other status, 201 or 204 included, counts as a failure and the POST is sent again, up to
     * 2 attempts with no pause. It returns null when no token is available or both attempts fail.
     */
    public static String postRequest(final String uri, final String epmpDomain, final String epmpCustomerId,
                                     final String requestBody, final String contentType) {
        if (StringUtils.isBlank(uri)) {
            throw new IllegalArgumentException("URI is empty for epmpCustomerId: " + epmpCustomerId);
        }
        String json = null;
        int retryCount = 0;
        logger.info("postRequest>> URI: {}", uri);
        BearerToken token = getAuthTokenByProductIdAndPassword(false);
        if (isTokenNullOrInvalid(token)) {
            logger.error("postRequest>> Bearer token is empty for epmpCustomerId: " + epmpCustomerId);
            return json;
        }
        logger.debug("postRequest>> Bearer token retrieved for epmpCustomerId: " + epmpCustomerId);
        // The body, headers and content type set below stay on this one client, so a retry resends
        // them exactly as they are, with only the token replaced.
        EPMPClient client = new EPMPClient(HttpMethod.POST, uri);
        client.setAuthToken(token);
        client.setContentType("application/json;charset=utf-8");

        if (!StringUtils.isBlank(epmpDomain)) {
            client.setDomainId(epmpDomain);
        }
        if (!StringUtils.isBlank(epmpCustomerId)) {
            client.setCustomerId(epmpCustomerId);
        }
        if (!StringUtils.isBlank(requestBody)) {
            client.body(requestBody);
        }
        // This must come after the default content type is set so that it overrides it.
        if (!StringUtils.isBlank(contentType)) {
            client.setContentType(contentType);
        }

        do {
            try {
                HttpResponse<String> httpResponse = client.asString();
                if (httpResponse.getStatus() == HTTP_200_OK) {
                    // A 200 with a blank body is returned as it came (blank), so the POST is not
                    // sent again.
                    json = httpResponse.getBody();
                    logger.debug("postRequest>> Request URI: {} \n Response JSON: {}", uri, json);
                    return json;
                } else {
                    logger.error("postRequest>> Error: Request URI: {} \n Responsec StatusText: {}", uri, httpResponse.getStatusText());
                    if (httpResponse.getStatus() == HTTP_401_UNAUTHORIZED) {
                        token = getAuthTokenByProductIdAndPassword(true);
                        client.setAuthToken(token);
                    }
                }
            } catch (UnirestException ex) {
                logger.error("postRequest>> Error: Request URI: {} \n Exception: {}", uri, ex.getMessage());
                // An exception forces a token refresh even though the cause may not be
                // authentication, so each failed attempt can run the token fetch with its own
                // backoff.
                token = getAuthTokenByProductIdAndPassword(true);
                client.setAuthToken(token);
            }
        } while (++retryCount < MAXIMUM_RETRY_COUNT - 1);
        return json;
    }

    /**
     * The password arrives here already decrypted, so the string this returns holds it in clear
     * text; it goes straight into the token request body.
     */
    private static String getAuthTokenRequestJson(String productId, String password){
        JSONObject json = new JSONObject();
        json.put("installed_product", productId);
        json.put("password", password);
        return json.toString();
    }

    /**
     * Produces {"id": hubId, "name": "SEPHUB", "props": {"policySyncEnabled": true}}.
     */
    private static String getRequestBodyToEnablePolicySync(String hubId){
        // Produces {"id": hubId, "name": "SEPHUB", "props": {"policySyncEnabled": true}}, which
        // updateHubPropsOnCloud PUTs to the hub record.
        JSONObject json = new JSONObject();
        json.put("id", hubId);
        json.put("name","SEPHUB");

        JSONObject propJson = new JSONObject();
        propJson.put("policySyncEnabled", true);

        json.put("props", propJson);
        return json.toString();
    }

    /**
     * Same shape as the policy-sync body, with sepmVersionDetails and hubVersion under props.
     */
    private static String getRequestBodyToUpdateOrAddVersion(String hubId, String hubVersion, JSONObject sepmVersionDetails){
        // props carries sepmVersionDetails as a nested object next to the hubVersion string.
        JSONObject json = new JSONObject();
        json.put("id", hubId);
        json.put("name","SEPHUB");

        JSONObject propJson = new JSONObject();
        propJson.put("sepmVersionDetails", sepmVersionDetails);
        propJson.put("hubVersion", hubVersion);

        json.put("props", propJson);
        return json.toString();
    }

    /**
     * Lists devices whose agent status equals productStatus for either product id in CloudPolicy
     * and whose status changed after statusChangedTime. A blank status defaults to ENROLLING. It
     * returns null when no usable token is available or no response arrives.
     */
    public static JsonNode getComputersByAgentStatus(String productStatus, String statusChangedTime) throws InterruptedException{
        if(StringUtils.isBlank(productStatus)) {
            productStatus = EpmpClientConstant.PRODUCT_STATUS.ENROLLING.toString();
        }

        // With a blank input the default becomes "1970-01-01T00:00:00.000Z", the formatted value
        // of Date(0).
        if(StringUtils.isBlank(statusChangedTime)){
            // A blank time falls back to Date(0), so the filter matches every status change.
            statusChangedTime = convertDateToEpmpTime(new Date(0));
        }

        // The Formatter writes into sbuf, so sbuf still holds the text after fmt.close().
        StringBuilder sbuf = new StringBuilder();
        Formatter fmt = new Formatter(sbuf);
        // %%5B and %%5D format to %5B and %5D (URL-encoded '[' and ']'), and %%3E formats to %3E
        // ('>'), building an "in [..]" list and a "greater than" test.
        fmt.format("/v1/assets/devices?include=installed_products&where=(included_installed_products.agent_status='%s'+and+"
             + "included_installed_products.product_uuid+in+%%5B'%s','%s'%%5D+and+included_installed_products.agent_status_modified%%3E'%s')",
             productStatus,
             CloudPolicy.SEP_PRODUCT_ID,
             CloudPolicy.SEPA_PRODUCT_ID,
             statusChangedTime);
        fmt.close();


        String urlExtension = sbuf.toString();

        logger.debug("getComputersByAgentStatus>> urlextension: " + urlExtension);
        // Unlike getComputers, nothing in this URL is encoded apart from the brackets and the >
        // sign; productStatus and statusChangedTime go in as given.
        EPMPClient client = new EPMPClient(HttpMethod.GET, ServiceManager.get().getMicroServicesServerUri() + urlExtension);
        BearerToken token = getAuthTokenByProductIdAndPassword(false);
        if (isTokenNullOrInvalid(token)){
            logger.error("getComputersByAgentStatus>> Bearer token is null or invalid.");
            return null;
        }
        client.setAuthToken(token);
        client.setContentType("application/json;charset=utf-8");
        EpmpCloudEnrollmentTO enroll = EnrollmentUtil.getEnrollmentInfo();
        client.setCustomerId(enroll.getEpmpCustomerId());
        client.setDomainId(enroll.getEpmpDomainId());

        return retryAsJson(client, MAXIMUM_RETRY_COUNT, 1);
    }

    /**
     * Inverse of convertDateToEpmpTime: "1970-01-01T00:00:01.500Z" parses to new Date(1500). The
     * timestamp has to be in UTC with millisecond precision to match the pattern.
     */
    public static Date convertEpmpTimeToDate(String timestamp){
        // A new SimpleDateFormat is built on each call because the class is not thread-safe.
        SimpleDateFormat dateFormatter = new SimpleDateFormat(EPMP_TIME_FORMAT);
        dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));

        // Parsing with a ParsePosition returns null on a malformed timestamp instead of throwing
        // ParseException.
        return dateFormatter.parse(timestamp, new ParsePosition(0));
    }

    /**
     * For example, new Date(1500) formats to "1970-01-01T00:00:01.500Z" whatever the JVM's default
     * time zone is.
     */
    public static String convertDateToEpmpTime(Date date){
        SimpleDateFormat dateFormatter = new SimpleDateFormat(EPMP_TIME_FORMAT);
        dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));

        // The output is always UTC; the trailing 'Z' is a literal character in the pattern.
        return dateFormatter.format(date);
    }

    /**
     * Only whether the access token is present is checked here; tokenExpireTime is not consulted,
     * so an expired token passes and its rejection shows up later as a 401 in the request loops.
     */
    private static boolean isTokenNullOrInvalid(BearerToken token){
        // A token counts as invalid when its access token is null, empty or whitespace.
        return token == null || StringUtils.isBlank(token.getAccessToken());
    }

    /**
     * Uses the stored enrollment and skips the comparison of hubSourceId with the SEPM domain id.
     */
    public static String getDomainEnrollmentStatus() throws InterruptedException{
        EpmpCloudEnrollmentTO enrollmentTo = EnrollmentUtil.getEnrollmentInfo();
        return getDomainEnrollmentStatus(enrollmentTo, false);
    }

    /**
     * Asks the cloud for the enrolled domain's status and returns the domainStatus text. When
     * verifySepDomainId is true, the response's hubSourceId also has to match the enrollment's
     * SEPM domain id. Every failure returns null, so a null result does not say which check
     * failed.
     */
    public static String getDomainEnrollmentStatus(final EpmpCloudEnrollmentTO enrollmentTo, boolean verifySepDomainId) throws InterruptedException {
        // enrollmentTo must be non-null; the one-argument overload passes whatever
        // getEnrollmentInfo returns.
        final String epmpDomainId = enrollmentTo.getEpmpDomainId();
        final String epmpCustomerId = enrollmentTo.getEpmpCustomerId();
        final String requestUri = ServiceManager.get().getMicroServicesServerUri() + "/saep/v1/adminapp/aepcustomer/domains/" + epmpDomainId;

        EPMPClient client = new EPMPClient(HttpMethod.GET, requestUri);
        final BearerToken token = getAuthTokenByProductIdAndPassword(false);
        if (isTokenNullOrInvalid(token)) {
            logger.error("getDomainEnrollmentStatus>> Bearer token is null or invalid. epmpCustomerId: " + epmpCustomerId);
            return null;
        }
        client.setAuthToken(token);
        client.setContentType("application/json;charset=utf-8");
        client.setCustomerId(epmpCustomerId);
        client.setDomainId(epmpDomainId);

        // retryAsJson returns the first body whatever its status, so an error body without
        // domainStatus is caught by the isNull check below.
        JsonNode responseJson = retryAsJson(client, MAXIMUM_RETRY_COUNT, 1);
        if (responseJson == null) {
            logger.error("getDomainEnrollmentStatus>> No response received for epmpCustomerId: " + epmpCustomerId);
            return null;
        }
        JSONObject jsonObject = responseJson.getObject();

        // isNull is true both for a missing key and for a JSON null.
        if (jsonObject.isNull("domainStatus")) {
           logger.error("getDomainEnrollmentStatus>> Domain Enrollment Status cannot be found in response for epmpCustomerId: " + epmpCustomerId);
           return null;
        }

        logger.debug("getDomainEnrollmentStatus>> Domain Enrollment Status jsonObject: " + jsonObject);

        final String domainStatus = jsonObject.getString("domainStatus");
        logger.debug("getDomainEnrollmentStatus>> Domain Enrollment Status: {}", domainStatus);

        // When verification is off, hubSourceId is never read, so a response without it still
        // returns the status.
        if(verifySepDomainId){
           if (jsonObject.isNull("hubSourceId")) {
               logger.error("getDomainEnrollmentStatus>> Domain Enrollment Hub Source Id(SEPM domain Id) cannot be found in response for epmpCustomerId: " + epmpCustomerId);
               return null;
           }

           final String hubSourceId = jsonObject.getString("hubSourceId");
           final String sepmDomainId = enrollmentTo.getSepmDomainId();

           if(StringUtil.isEmpty(hubSourceId) || StringUtil.isEmpty(sepmDomainId)){
               logger.error("getDomainEnrollmentStatus>> Domain Enrollment Status jsonObject has no: {} OR SEPM enrollment has no SEPM dmainId: {}. \n jsonObject: {}", "hubSourceId", sepmDomainId, jsonObject);
               return null;
           }

           // Both ids are trimmed and compared ignoring case. Any mismatch or missing id returns
           // null, the same value as a request failure.
           if(!hubSourceId.trim().equalsIgnoreCase(sepmDomainId.trim())){
               logger.error("getDomainEnrollmentStatus>> Domain Enrollment Status Hub Source Id: {} is not same as SEPM domain Id: {} \n jsonObject: {}", hubSourceId, sepmDomainId, jsonObject);
               return null;
           }

           logger.debug("getDomainEnrollmentStatus>> Domain Enrollment Status Hub Source Id is same as SEPM domain Id.");
        }

        return domainStatus;
    }

    /**
     * Sends location details through postRequest and returns false right away for a blank payload,
     * missing enrollment, or a blank domain or customer id.
     */
    public static boolean postLocationDetails(String payload){
        if(StringUtils.isBlank(payload)){
            logger.error("postLocationDetails>> payload is blank.");
            return false;
        }
        EpmpCloudEnrollmentTO enrollTo = EnrollmentUtil.getEnrollmentInfo();
        if(enrollTo == null){
            logger.error("postLocationDetails>> Enrollment info is null.");
            return false;
        }
        String domainId = enrollTo.getEpmpDomainId();
        String customerId = enrollTo.getEpmpCustomerId();
        if(StringUtils.isBlank(domainId) || StringUtils.isBlank(customerId)) {
            logger.error("postLocationDetails>>Enrollment info is invalid.");
            return false;
        }
        // The location import path is appended to the base URI with no separator added, so it
        // starts with its own slash.
        String uri = ServiceManager.get().getMicroServicesServerUri();
        uri += "/saep/v1/upgrade/location/import/sepm";
        // "application/json" replaces the default charset content type set in postRequest.
        String responseBody = postRequest(uri, domainId, customerId, payload, "application/json");
        logger.debug("postLocationDetails>>Response received:{}", responseBody);
        // Success means only a non-blank response body; the status code is not passed back from
        // postRequest.
        return StringUtils.isNotBlank(responseBody);
    }
}
