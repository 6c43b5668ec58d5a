package com.lanretro.platform.bridge.sepmclient;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanretro.platform.bridge.command.domain.SepmLocationDetails;
import com.lanretro.platform.bridge.common.EnrollmentUtil;
import com.lanretro.platform.bridge.common.HttpUtil;
import com.lanretro.platform.bridge.common.OAuthUtil;
import com.lanretro.platform.bridge.common.TlsUtil;
import com.lanretro.platform.bridge.common.admin.EnrollmentStatus;
import com.lanretro.platform.bridge.common.admin.SepmServer;
import com.lanretro.platform.bridge.common.domain.Page;
import com.lanretro.platform.bridge.license.domain.LicenseDetails;
import com.lanretro.platform.bridge.license.domain.LicenseSummary;
import com.lanretro.platform.bridge.policy.domain.PolicySummary;
import com.lanretro.platform.bridge.policy.domain.SepmGroup;
import com.lanretro.platform.bridge.tasks.BridgeConfigModule;
import com.lanretro.platform.hub.common.EpmpClientRegistrationTO;
import com.lanretro.platform.hub.common.EpmpCloudEnrollmentDAOImpl;
import com.lanretro.platform.hub.common.EpmpCloudEnrollmentTO;
import com.lanretro.platform.hub.util.StringUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.net.ssl.SSLContext;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.concurrent.FutureCallback;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustSelfSignedStrategy;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.impl.nio.client.HttpAsyncClients;
import org.apache.http.impl.nio.conn.PoolingNHttpClientConnectionManager;
import org.apache.http.impl.nio.reactor.DefaultConnectingIOReactor;
import org.apache.http.impl.nio.reactor.IOReactorConfig;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.nio.conn.NoopIOSessionStrategy;
import org.apache.http.nio.conn.SchemeIOSessionStrategy;
import org.apache.http.nio.conn.ssl.SSLIOSessionStrategy;
import org.apache.http.nio.reactor.ConnectingIOReactor;
import org.apache.http.nio.reactor.IOReactorException;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Instance methods share the two clients created once in the private constructor and keep no other
 * per-call state outside their locals; the static methods either use a client passed in by the
 * caller or reach the singleton's through getInstance.
 */
public class SepmClientManager {

	/**
	 * The literal {} is swapped for the group id with String.replace in getLocations; it is not a
	 * logger placeholder. For group id G1 the path becomes /sepm/api/v1/groups/G1/locations/.
	 */
	private static final String SEPM_LOCATION_PATH = "/sepm/api/v1/groups/{}/locations/";

	
	private static final String EXCEPTIONS = "exceptions";
	/**
	 * Filled with String.format, first the group id, then the location id: (G1, L2) gives
	 * /sepm/api/v1/groups/G1/locations/L2/xml. getLocationDetails still parses the reply from this
	 * path as JSON.
	 */
	private static final String SEPM_LOCATION_XML_PATH = "/sepm/api/v1/groups/%s/locations/%s/xml";
	/**
	 * The three delete paths end in a slash and deletePolicy appends the policy id to one of them,
	 * so type hid with id P1 gives /sepm/api/v1/policies/hid/P1.
	 */
	private static final String HID_POLICY_PATH = "/sepm/api/v1/policies/hid/";
	private static final String MEM_POLICY_PATH = "/sepm/api/v1/policies/mem/";
	private static final String EXCEPTION_POLICY_PATH = "/sepm/api/v1/policies/exceptions/";
	private static final String SEPM_GROUP_PATH = "/sepm/api/v1/groups/";
	/**
	 * getShouldHubRun swaps {server_id} for the server id, which goes into the query string
	 * without URL encoding, so the id must not hold characters that need escaping.
	 */
	public static final String SEPM_SHOULD_HUB_RUN = "/sepm/api/v1/cloud/epmp/shouldHubRunByServerId?serverId={server_id}";

	/**
	 * Instance methods reach the synchronous client through this getter or the field directly;
	 * both give the same object built in the constructor.
	 */
	public CloseableHttpClient getSepmHttpClient() {
		return sepmHttpClient;
	}
	/**
	 * asyncExecute reads the async client through getInstance and this getter, so async requests
	 * go through the singleton's reactor and pool.
	 */
	public CloseableHttpAsyncClient getSepmHttpAsyncClient() {
		return sepmHttpAsyncClient;
	}


	/**
	 * Ends in a slash; assignPolicytoLocation fills {group_id} and then appends the location id,
	 * /policies/ and the policy type.
	 */
	public static final String SEPM_ASSIGN_POLICY_TO_LOCATION = "/sepm/api/v1/groups/{group_id}/locations/";
	/**
	 * Its trailing slash matters to callers: assignPolicyToGroup and getCloudReplicatedPolicies
	 * send it as filled, while unTargetPolicyToGroup appends a sub type straight after the slash,
	 * giving a path that ends without one.
	 */
	public static final String CLOUD_URI_GROUP_GROUPID_POLICY_POLICYTYPE = "/sepm/api/v1/ext/groups/{group_id}/policies/{policy_type}/";

	public static final String CLOUD_URI_GROUP_GROUPID_POLICY_POLICYTYPE_POLICYSUBTYPE = "/sepm/api/v1/ext/groups/{group_id}/policies/{policy_type}/{sub_type}/";

	/**
	 * Used only for the location-independent types lucontent and customips in
	 * getLocationIndependentPolicies; it has no /ext segment, unlike the two group templates
	 * above.
	 */
	public static final String CLOUD_URI_GROUP_GROUPID_LOCATION_INDEPEDENT_POLICY = "/sepm/api/v1/groups/{group_id}/policies/{policy_type}/";

	/**
	 * Has no trailing slash because SEPM_EXTERNAL_COMMUNICATION_EXT, which starts with one, is
	 * appended to it for both the PUT and the DELETE of external communication settings.
	 */
	public static final String SEPM_ASSIGN_EXTERNAL_COMMUNICATION_POLICY_TO_GROUP = "/sepm/api/v1/ext/groups/{group_id}/policies";
	/**
	 * The location and quarantine templates differ only in one segment; getPolicyForGroupLocation
	 * fills both the same way, so any template passed there needs the same three placeholders.
	 */
	public static final String SEPM_GROUP_GROUPID_LOCATIONS_LOCATIONID_POLICY_POLICYTYPE = "/sepm/api/v1/groups/{group_id}/locations/{location_id}/policies/{policy_type}";
	public static final String SEPM_GROUP_GROUPID_LOCATIONS_LOCATIONID_QUARANTINE_POLICYTYPE = "/sepm/api/v1/groups/{group_id}/locations/{location_id}/quarantine/{policy_type}";	
	private static final String SEPM_EXTERNAL_COMMUNICATION_EXT = "/external-communication";
	private static final String SEPM_MACHINE_PATH_DELETE = "/sepm/api/v1/computers/delete";
	private final static String SEPM_CLOUD_MODE = "/sepm/api/v1/command-queue/cloudmanaged";
	private final static String SEPM_ENABLE_POLICY_SYNC = "/sepm/api/v1/cloud/epmp/enableAutoPolicySync";
	
	private static final String SEPM_TARGET_PROTOCOL = "https";
	private static final String SEPM_TARGET_SERVER = "localhost";
	public static final String SEPM_TARGET = "https://localhost:";
	public static final String SEPM_ACCESS_TOKEN = "Authorization";
	public static final String SEPM_ACCESS_TOKEN_PRE_FIX = "Bearer ";
	public static final String SEPM_HEADER_ACCEPT = "accept";
	public static final String SEPM_HEADER_ACCEPT_JSON = "application/json;charset=utf-8";
	public static final String SEPM_UTF8_CHARSET = "utf-8";
	public static final String SEPM_HEADER_CHARSET = "charset";
	public static final String SEPM_HEADER_CONTENT_TYPE = "Content-Type";
	public static final String SEPM_CONTENT_TYPE_APPLICATION_JSON = "application/json";
	public static final String SEPM_GET_POLICY_SUMMARY = "/sepm/api/v1/policies/summary/";
	private static final String SEPM_APPLIED_LICENSE_SUMMARY_PATH = "/sepm/api/v1/licenses/summary";
	private static final String SEPM_GET_ALL_LICENSES_PATH = "/sepm/api/v1/licenses";
	private static final String SEPM_GET_POLICY_XML = "/sepm/api/v1/policies/raw/{policy_type}/{policy_id}";

	// Socket timeout for synchronous requests to SEPM.
	private final CloseableHttpClient sepmHttpClient;
	/**
	 * 240 * 1000 = 240,000 ms, four minutes of socket inactivity before a synchronous read fails
	 * with an IOException; the constructor applies it through the client's default RequestConfig.
	 */
	private static final int TIMEOUT_MILLISECOND = 240 * 1000;

	// Socket timeout for asynchronous requests to SEPM.
	private static final int ASYNC_CALLBACK_TIMEOUT_MILLISECOND = 120 * 60 * 1000;
	/**
	 * Its I/O reactor uses ASYNC_CALLBACK_TIMEOUT_MILLISECOND, 120 * 60 * 1000 = 7,200,000 ms or
	 * two hours, and asyncExecute keeps polling ten seconds longer than that.
	 */
	private final CloseableHttpAsyncClient sepmHttpAsyncClient;
	/**
	 * Written only inside the class-level lock in getInstance; it stays null when construction
	 * fails, so each later call tries to build it again.
	 */
	private static SepmClientManager instance; 
	private static final Logger logger = LoggerFactory.getLogger(SepmClientManager.class);

	/**
	 * The null check and the construction both run under the class lock, so concurrent first calls
	 * create a single instance. A construction failure is logged and null is returned, so callers
	 * that chain a getter on the result must be prepared for that null.
	 */
	public static final SepmClientManager getInstance()
	{			
		try {
			synchronized (SepmClientManager.class)
			{
				if (instance == null)
				{
					instance = new SepmClientManager();
				}
			}
		} catch (KeyManagementException | NoSuchAlgorithmException
				| KeyStoreException | IOReactorException exe) {
			logger.error("getInstance>> Create instance failed. Exception: {} \n Error: ", exe.getMessage() , StringUtil.getFullStackTrace(exe));
		}
		return instance;
	}

	/**
	 * Fetches one group by its EPMP id. A null id returns null without a request; a missing
	 * response, a final status other than 200 or a blank body also return null. Otherwise the body
	 * maps onto SepmGroup with a default ObjectMapper, which rejects unknown properties, so an
	 * extra field in the reply throws JsonMappingException. IOException and SQLException are not
	 * caught here.
	 */
	public SepmGroup getSepmGroup(String epmpGroupId) throws JsonParseException, JsonMappingException, IOException, SQLException{
		if (epmpGroupId == null)
			return null;

		//The Bridge access token will be set as Authroization header.
		String token = OAuthUtil.getInstance().getBridgeAccessToken(false);
		HttpGet request = new HttpGet(SepmClientManager.SEPM_TARGET + BridgeConfigModule.getBridgeConfigModule().getSepmRmmPort() + "/sepm/api/v1/ext/saep/groups/" + epmpGroupId);        

		HttpUtil.setRequestHeaders(request, token);
		CloseableHttpResponse httpResponse = getSepmHttpClient().execute(request,HttpClientContext.create() );
		try{
			if (httpResponse == null) {
				logger.error("getSepmGroup>> Invalid Response: httpResponse is null.");
				return null;
			}
			// Only one retry: the stale response is closed first so its pooled connection is
			// released, the same request gets fresh headers from a forced token refresh, and a
			// second 401 falls to the status check below and yields null.
			if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED)
			{
				logger.warn("getSepmGroup>> UnAuthroized. Will get a new token and retry...");
				token = OAuthUtil.getInstance().getBridgeAccessToken(true);	
				HttpUtil.setRequestHeaders(request, token);
				httpResponse.close();
				httpResponse = getSepmHttpClient().execute(request,HttpClientContext.create() );
			}

			if(httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				logger.warn("getSepmGroup>> Invalid response: {}", httpResponse.getStatusLine().getReasonPhrase());
				return null;
			}

			HttpEntity entity = httpResponse.getEntity();
			String responseString = EntityUtils.toString(entity, "UTF-8");
			logger.debug("getSepmGroup>> responseString: {}", responseString);

			if (StringUtils.isBlank(responseString)) {
				logger.warn("getSepmGroup>> Cannot find group for epmpGroupId: {}", epmpGroupId);
				return null;
			}
			return new ObjectMapper().readValue(responseString, SepmGroup.class);
		}
		finally{
			if (httpResponse != null)
				httpResponse.close();
		}

	}


	/**
	 * Static so it can run with any client, not only the singleton's. Same fetch, retry and status
	 * path as getSepmGroup, but the body is parsed with org.json; a non-JSON body raises the
	 * unchecked JSONException, which passes through the finally block to the caller.
	 */
	public static JSONObject getSepmVersion(CloseableHttpClient sepmHttpClient) throws JsonParseException, JsonMappingException, IOException, SQLException{

		//The Bridge access token will be set as Authroization header.
		String token = OAuthUtil.getInstance().getBridgeAccessToken(false);
		HttpGet request = new HttpGet(SepmClientManager.SEPM_TARGET + BridgeConfigModule.getBridgeConfigModule().getSepmRmmPort() + "/sepm/api/v1/version");     

		HttpUtil.setRequestHeaders(request, token);
		CloseableHttpResponse httpResponse = sepmHttpClient.execute(request,HttpClientContext.create() );
		try{
			if (httpResponse == null) {
				logger.error("GetSepmVersion>> Invalid Response: httpResponse is null.");
				return null;
			}
			if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED)
			{
				logger.warn("GetSepmVersion>> UnAuthroized. Will get a new token and retry...");
				token = OAuthUtil.getInstance().getBridgeAccessToken(true);	
				HttpUtil.setRequestHeaders(request, token);
				httpResponse.close();
				httpResponse = sepmHttpClient.execute(request,HttpClientContext.create() );
			}

			if(httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				logger.warn("GetSepmVersion>> Invalid response: {}", httpResponse.getStatusLine().getReasonPhrase());
				return null;
			}

			HttpEntity entity = httpResponse.getEntity();
			String responseString = EntityUtils.toString(entity, "UTF-8");
			if (StringUtils.isBlank(responseString)) {
				logger.warn("GetSepmVersion>> Cannot find SEPM version details: {}");
				return null;
			}
			JSONObject responseJson = new JSONObject(responseString);
			logger.debug("GetSepmVersion>> responseJSON: {}", responseJson);
			return responseJson;
		}
		finally{
			if (httpResponse != null)
				httpResponse.close();
		}
	}

	/**
	 * Same flow as getSepmGroup for the fixed mycompany group, so there is no argument to validate
	 * and any non-200 status or blank body gives null.
	 */
	public SepmGroup getSepmGroupForMyCompany() throws JsonParseException, JsonMappingException, IOException, SQLException{
		//The Bridge access token will be set as Authroization header.
		String token = OAuthUtil.getInstance().getBridgeAccessToken(false);
		HttpGet request = new HttpGet(SepmClientManager.SEPM_TARGET + BridgeConfigModule.getBridgeConfigModule().getSepmRmmPort() + "/sepm/api/v1/ext/saep/groups/mycompany");
		HttpUtil.setRequestHeaders(request, token);
		CloseableHttpResponse httpResponse = getSepmHttpClient().execute(request,HttpClientContext.create() );
		try{
			if (httpResponse == null) {
				logger.error("getSepmGroupForMyCompany>> Invalid Response: httpResponse is null.");
				return null;
			}

			if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED)
			{
				logger.warn("getSepmGroupForMyCompany>> UnAuthroized. Will get a new token and retry...");
				token = OAuthUtil.getInstance().getBridgeAccessToken(true);	
				HttpUtil.setRequestHeaders(request, token);
				httpResponse.close();
				httpResponse = getSepmHttpClient().execute(request,HttpClientContext.create() );
			}

			if(httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				logger.warn("getSepmGroupForMyCompany>> Invalid response: {}", httpResponse.getStatusLine().getReasonPhrase());
				return null;
			}

			HttpEntity entity = httpResponse.getEntity();
			String responseString = EntityUtils.toString(entity, "UTF-8");
			logger.debug("getSepmGroupForMyCompany>> Http entity responseString: {}", responseString);

			if (StringUtils.isBlank(responseString)) {
				logger.warn("getSepmGroupForMyCompany>> Cannot find group for My company.");
				return null;
			}
			return new ObjectMapper().readValue(responseString, SepmGroup.class);
		}
		finally{
			if (httpResponse != null)
				httpResponse.close();
		}
	}

	/**
	 * Returns the location ids of a group as a string array read straight from the response
	 * stream, or null for a null id, a missing response or any final status other than 200; that
	 * last case is returned without a log entry.
	 */
	public String[] getLocations(String sepmGroupId) throws JsonParseException, JsonMappingException, IOException, SQLException{
		if (sepmGroupId == null)
			return null;

		//The Bridge access token will be set as Authroization header.
		String token = OAuthUtil.getInstance().getBridgeAccessToken(false);
		String locationUrl = SEPM_LOCATION_PATH.replace("{}", sepmGroupId);
		HttpGet request = new HttpGet(SepmClientManager.SEPM_TARGET + BridgeConfigModule.getBridgeConfigModule().getSepmRmmPort() + locationUrl);        

		HttpUtil.setRequestHeaders(request, token);
		CloseableHttpResponse httpResponse = getSepmHttpClient().execute(request,HttpClientContext.create());
		try {
			if (httpResponse == null) {
				logger.error("getLocations>> Invalid Response: httpResponse is null.");
				return null;
			}
			if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED)
			{
				logger.warn("getLocations>> UnAuthroized. Will get a new token and retry...");
				token = OAuthUtil.getInstance().getBridgeAccessToken(true);	
				HttpUtil.setRequestHeaders(request, token);
				httpResponse.close();
				httpResponse = getSepmHttpClient().execute(request,HttpClientContext.create() );
			}

			if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK){
				return null;
			}
			return new ObjectMapper().readValue(httpResponse.getEntity().getContent(), String[].class);
		}
		finally{
			if (httpResponse != null) 
				httpResponse.close();
		}
	}

	/**
	 * Both ids are required; either null returns null before any token is fetched. Any final
	 * status other than 200 returns null, and on 200 the body maps onto SepmLocationDetails with
	 * default Jackson settings, so unknown fields throw to the caller.
	 */
	public SepmLocationDetails getLocationDetails(String sepmGroupId, String sepmLocationId) throws IOException, SQLException {
		if (sepmGroupId == null || sepmLocationId == null) {
			return null;
		}

		//The Bridge access token will be set as Authroization header.
		String token = OAuthUtil.getInstance().getBridgeAccessToken(false);
		String locationUrl = String.format(SEPM_LOCATION_XML_PATH, sepmGroupId, sepmLocationId);
		HttpGet request = new HttpGet(SepmClientManager.SEPM_TARGET + BridgeConfigModule.getBridgeConfigModule().getSepmRmmPort() + locationUrl);        

		HttpUtil.setRequestHeaders(request, token);
		CloseableHttpResponse httpResponse = getSepmHttpClient().execute(request,HttpClientContext.create() );
		try {
			if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED)
			{
				logger.warn("SepmLocationDetails>> UnAuthroized. Will get a new token and retry...");
				token = OAuthUtil.getInstance().getBridgeAccessToken(true);	
				HttpUtil.setRequestHeaders(request, token);
				httpResponse.close();
				httpResponse = getSepmHttpClient().execute(request,HttpClientContext.create() );
			}

			if (httpResponse == null || httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				logger.error("SepmLocationDetails>> Invalid Response: httpResponse is null.");
				return null;
			}
			return new ObjectMapper().readValue(httpResponse.getEntity().getContent(), SepmLocationDetails.class);
		} finally {
			if (httpResponse != null)
				httpResponse.close();
		}
	}
	
	
	/**
	 * Construct a SEPM REST API call to turn off group policy  inheritance
	 * for a given group.
	 */
	public boolean turnOffGroupInheritance(String sepmGroupId) {
		// Has no 401 retry, unlike the getters above, so a rejected token ends as false. A blank
		// id returns false before a token is fetched, and IOException or SQLException from the
		// token or the request are logged and also give false.
		try {
			if (StringUtils.isBlank(sepmGroupId)) {
				logger.error("turnOffGroupInheritance>> GroupId cannot be null.");
				return false;
			}

			//The Bridge access token will be set as Authroization header.
			String token = OAuthUtil.getInstance().getBridgeAccessToken(false);
			HttpPatch request = new HttpPatch(SepmClientManager.SEPM_TARGET + BridgeConfigModule.getBridgeConfigModule().getSepmRmmPort() + "/sepm/api/v1/groups/" + sepmGroupId );

			HttpUtil.setRequestHeaders(request, token);
			// The inherits value is the quoted string false rather than a JSON boolean; only a 200
			// reply counts as success.
			request.setEntity(new StringEntity("{\"inherits\":\"false\"}", ContentType.APPLICATION_JSON));
			
			// try-with-resources closes the response on every return path, including the early
			// null and failure returns.
			try (CloseableHttpResponse httpResponse = getSepmHttpClient().execute(request, HttpClientContext.create())){
				if (httpResponse == null) {
					logger.error("turnOffGroupInheritance>> Invalid Response. HttpResponse is null.");
					return false;
				}
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
					return true;
				else {
					logger.error("turnOffGroupInheritance>> Invalid Response: {}", httpResponse.getStatusLine().getReasonPhrase());
					return false;
				}
			}

		} catch (IOException | SQLException ex) {
			logger.error("turnOffGroupInheritance>> Turn off group inheritance failed. Exception: {} \n Error: {}"
					, ex.getMessage() ,  StringUtil.getFullStackTrace(ex));
			return false;
		}
	}

	/**
	 * Assigns one policy to one location of a group by PUT and, like turnOffGroupInheritance, has
	 * no 401 retry. Group, location and policy ids must be non-blank; policyType is not checked
	 * and is concatenated as given. For G1, L2, P3 and type av the path is
	 * /sepm/api/v1/groups/G1/locations/L2/policies/av with body {"id":"P3","name":""}.
	 */
	public boolean assignPolicytoLocation(String sepmGroupId, String sepmLocationId, String sepmPolicyId, String policyType ) {
		try {

			if (StringUtils.isBlank(sepmGroupId) || StringUtils.isBlank(sepmLocationId) || StringUtils.isBlank(sepmPolicyId)){
				logger.error("assignPolicytoLocation>> Arguments cannot be null.");
				return false;
			}
			String locationUrl = SEPM_ASSIGN_POLICY_TO_LOCATION.replace("{group_id}", sepmGroupId) + sepmLocationId + "/policies/" + policyType ;

			//The Bridge access token will be set as Authroization header.
			String token = OAuthUtil.getInstance().getBridgeAccessToken(false);
			HttpPut request = new HttpPut(SepmClientManager.SEPM_TARGET + BridgeConfigModule.getBridgeConfigModule().getSepmRmmPort() + locationUrl);


			HttpUtil.setRequestHeaders(request, token);
			request.setEntity(new StringEntity("{\"id\":\"" + sepmPolicyId + "\",\"name\":\"\"}", ContentType.APPLICATION_JSON));
			
			try (CloseableHttpResponse httpResponse = getSepmHttpClient().execute(request, HttpClientContext.create())){
				if (httpResponse == null) {
					logger.error("assignPolicytoLocation>> Invalid Response. HttpResponse is null.");
					return false;
				}
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
					return true;
				else {
					logger.error("assignPolicytoLocation>> Invalid Response: {}", httpResponse.getStatusLine().getReasonPhrase());
					return false;
				}
			}
		} catch (IOException | SQLException ex) {
			logger.error("assignPolicytoLocation>> Assign policy to location failed. Exception: {} \n Error: " , ex.getMessage() ,  StringUtil.getFullStackTrace(ex));
			return false;
		}
	}


	/**
	 * Picks the template by sub type: blank selects
	 * /ext/groups/{group_id}/policies/{policy_type}/, otherwise the sub-type form. For G1, P3,
	 * exceptions and wl the PUT goes to /sepm/api/v1/ext/groups/G1/policies/exceptions/wl/ with
	 * body {"id":"P3","name":""}. A blank group or policy id returns false, and IOException or
	 * SQLException are logged and return false.
	 */
	public boolean assignPolicyToGroup(String sepmGroupId , String sepmPolicyId , String policyType , String policySubType ){
		try {

			logger.debug("assignPolicyToGroup>> sepmGroupId: " + sepmGroupId + ", sepmPolicyId: " + sepmPolicyId + " policyType: " + policyType);

			if (StringUtils.isBlank(sepmGroupId) || StringUtils.isBlank(sepmPolicyId)){
				logger.error("assignPolicyToGroup>> Arguments cannot be null.");
				return false;
			}

			String groupPoliciesUrl =  CLOUD_URI_GROUP_GROUPID_POLICY_POLICYTYPE ;
			if (!StringUtils.isBlank(policySubType))
				groupPoliciesUrl =  CLOUD_URI_GROUP_GROUPID_POLICY_POLICYTYPE_POLICYSUBTYPE;

			groupPoliciesUrl = groupPoliciesUrl.replace("{group_id}", "" + sepmGroupId);
			groupPoliciesUrl = groupPoliciesUrl.replace("{policy_type}", policyType);
			if (!StringUtils.isBlank(policySubType))
				groupPoliciesUrl = groupPoliciesUrl.replace("{sub_type}", policySubType);

			//The Bridge access token will be set as Authroization header.
			String token = OAuthUtil.getInstance().getBridgeAccessToken(false);
			HttpPut request = new HttpPut(SepmClientManager.SEPM_TARGET + BridgeConfigModule.getBridgeConfigModule().getSepmRmmPort() + groupPoliciesUrl);

			HttpUtil.setRequestHeaders(request, token);
			request.setEntity(new StringEntity("{\"id\":\"" + sepmPolicyId + "\",\"name\":\"\"}", ContentType.APPLICATION_JSON));

			CloseableHttpResponse httpResponse = getSepmHttpClient().execute(request,HttpClientContext.create() );
			try {
				if (httpResponse == null) {
					logger.error("assignPolicyToGroup>> Invalid Response. HttpResponse is null.");
					return false;
				}
				if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED)
				{
					logger.warn("assignPolicyToGroup>> UnAuthroized. Will get a new token and retry...");
					token = OAuthUtil.getInstance().getBridgeAccessToken(true);	
					HttpUtil.setRequestHeaders(request, token);
					// The body is set again alongside the new headers so the retried PUT carries
					// the same payload as the first one.
					request.setEntity(new StringEntity("{\"id\":\"" + sepmPolicyId + "\",\"name\":\"\"}", ContentType.APPLICATION_JSON));
					httpResponse.close();
					httpResponse = getSepmHttpClient().execute(request,HttpClientContext.create() );
				}

				if(httpResponse == null || httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
					return true;
				else{
					logger.error("assignPolicyToGroup>> Invalid Response: {}", httpResponse.getStatusLine().getReasonPhrase());
					return false;
				}
			} finally {
				if (httpResponse != null)
					httpResponse.close();
			}
		} catch (IOException | SQLException ex) {
			logger.error("assignPolicyToGroup>> Assign policy to group failed. Exception: {} \n Error: " , ex.getMessage() ,  StringUtil.getFullStackTrace(ex));
			return false;
		}

	}

	/**
	 * sepmUrl is a server-relative path, not a full URL; /external-communication is appended and
	 * the payload string is sent unchanged as the JSON body. Through
	 * assignExternalCommunicationSettingsToGroup with G1 the PUT goes to
	 * /sepm/api/v1/ext/groups/G1/policies/external-communication. Only 200 returns true; null
	 * arguments, other statuses and caught exceptions all return false.
	 */
	public boolean assignExternalCommunicationSettings(String sepmUrl , String payload){
		if (sepmUrl == null || payload == null) {
			return false;
		}
		try {
			logger.debug("assignExternalCommunicationSettings>> Assigning: {} to group or location: {} " , payload , sepmUrl);
			
			String url= sepmUrl + SEPM_EXTERNAL_COMMUNICATION_EXT;

			//The Bridge access token will be set as Authroization header.
			String token = OAuthUtil.getInstance().getBridgeAccessToken(false);
			HttpPut request = new HttpPut(SepmClientManager.SEPM_TARGET + BridgeConfigModule.getBridgeConfigModule().getSepmRmmPort() + url);


			HttpUtil.setRequestHeaders(request, token);
			request.setEntity(new StringEntity(payload, ContentType.APPLICATION_JSON));

			CloseableHttpResponse httpResponse = getSepmHttpClient().execute(request,HttpClientContext.create());
			try{				
				if (httpResponse == null) {
					logger.error("assignExternalCommunicationSettings>> Invalid Response: httpResponse is null.");
					return false;
				}
				if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED)
				{
					logger.warn("assignExternalCommunicationSettings>> UnAuthroized. Will get a new token and retry...");
					token = OAuthUtil.getInstance().getBridgeAccessToken(true);	
					HttpUtil.setRequestHeaders(request, token);
					request.setEntity(new StringEntity(payload, ContentType.APPLICATION_JSON));
					httpResponse.close();
					httpResponse = getSepmHttpClient().execute(request,HttpClientContext.create());
				}

				if ( httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					return true;
				}else{
					logger.warn("assignExternalCommunicationSettings>> Invalid response: {}", httpResponse.getStatusLine().getReasonPhrase());
				}
			} finally{
				if (httpResponse != null)
					httpResponse.close();
			}
			return false;
		} catch (IOException | SQLException ex) {
			logger.error("assignExternalCommunicationSettings>> Assign extrenal communication settings failed. Exception: {} \n Error: " , ex.getMessage() ,  StringUtil.getFullStackTrace(ex));
		}
		return false;
	}
	
	/**
	 * Removes a group's external communication settings with a DELETE on the same path the PUT
	 * above uses. Unlike the assign calls, only 204 counts as success, so a 200 reply returns
	 * false.
	 */
	public boolean unTargetSettingsToGroup(String sepmGroupId ){
		try {

			logger.debug("unTargetSettingsToGroup>> sepmGroupId: " + sepmGroupId);

			if (StringUtils.isBlank(sepmGroupId)){
				logger.error("unTargetSettingsToGroup>> sepmGroupId cannot be null.");
				return false;
			}
			String groupPoliciesUrl = SEPM_ASSIGN_EXTERNAL_COMMUNICATION_POLICY_TO_GROUP.replace("{group_id}", "" + sepmGroupId );
			

			//The Bridge access token will be set as Authroization header.
			String token = OAuthUtil.getInstance().getBridgeAccessToken(false);
			
			HttpDelete request = new HttpDelete(SepmClientManager.SEPM_TARGET + BridgeConfigModule.getBridgeConfigModule().getSepmRmmPort() + groupPoliciesUrl 
					+ SEPM_EXTERNAL_COMMUNICATION_EXT);
			HttpUtil.setRequestHeaders(request, token);

			CloseableHttpResponse httpResponse =  getSepmHttpClient().execute(request,HttpClientContext.create()) ;
			try {
				if (httpResponse == null) {
					logger.error("unTargetSettingsToGroup>> Invalid Response. HttpResponse is null.");
					return false;
				}
				if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED)
				{
					logger.warn("unTargetSettingsToGroup>> UnAuthroized. Will get a new token and retry...");
					token = OAuthUtil.getInstance().getBridgeAccessToken(true);	
					HttpUtil.setRequestHeaders(request, token);
					httpResponse.close();
					httpResponse = getSepmHttpClient().execute(request,HttpClientContext.create() );
				}

				if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_NO_CONTENT)
					return true;
				else{
					logger.error("unTargetSettingsToGroup>> Invalid Response: {}", httpResponse.getStatusLine().getReasonPhrase());
					return false;
				}
			} finally {
				if (httpResponse != null)
					httpResponse.close();
			}
		} catch (IOException | SQLException ex) {
			logger.error("unTargetSettingsToGroup>> Untarget settings to group failed. Exception: {} \n Error: " , ex.getMessage() ,  StringUtil.getFullStackTrace(ex));
			return false;
		}

	}
	

	/**
	 * Only builds the group path and delegates. The id is not checked here: a null id makes
	 * String.replace throw NullPointerException before the callee's null check is reached.
	 */
	public boolean assignExternalCommunicationSettingsToGroup(String sepmGroupId , String payload){
		logger.debug("assignExternalCommunicationSettingsToGroup>> Assigning: {} to group: {}" , payload , sepmGroupId);
		String groupPoliciesUrl =  SEPM_ASSIGN_EXTERNAL_COMMUNICATION_POLICY_TO_GROUP.replace("{group_id}", sepmGroupId );
		return assignExternalCommunicationSettings(groupPoliciesUrl , payload);
	}
	
	/**
	 * Fetches policy summaries through asyncExecute. Outcomes differ by case: an empty token gives
	 * an empty list, a missing response or a final non-200 gives null, and a caught IOException or
	 * SQLException gives the list as it stood, normally the empty one. InterruptedException and
	 * ExecutionException from asyncExecute propagate to the caller.
	 */
	public List<PolicySummary> getPolicySummary() throws InterruptedException, ExecutionException {
		
		HttpResponse httpResponse = null;
		List<PolicySummary> policyInfo = new ArrayList<>();
		try {      	
	        String token = OAuthUtil.getInstance().getBridgeAccessToken(false);
	        if (StringUtils.isEmpty(token))
	        	return policyInfo;
			HttpGet request = new HttpGet(SepmClientManager.SEPM_TARGET + BridgeConfigModule.getBridgeConfigModule().getSepmRmmPort() + SepmClientManager.SEPM_GET_POLICY_SUMMARY);			
			HttpUtil.setRequestHeaders(request, token);
			// true selects the polling mode, in which the null callback argument is not used.
			httpResponse = asyncExecute(request, true, null);
			if (httpResponse == null) {
				logger.error("getPolicySummary>> Invalid Response: httpResponse is null.");
				return null;
			}
			if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED)
			{
				logger.warn("getPolicySummary>> UnAuthroized. Will get a new token and retry...");
				token = OAuthUtil.getInstance().getBridgeAccessToken(true);	
				HttpUtil.setRequestHeaders(request, token);
				// The response is typed as the plain HttpResponse interface, so closeQuietly is
				// used; it closes the response when it is Closeable and ignores I/O errors.
				HttpClientUtils.closeQuietly(httpResponse);
				httpResponse = asyncExecute(request, true, null);	
			}
	        if( httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				ObjectMapper objectMapper = new ObjectMapper();
				// Unknown properties are ignored only in this method, so the summary page can
				// carry fields PolicySummary does not declare without failing the parse.
				objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
				// The reply is a Page wrapper; only its content list is returned to the caller.
				Page<PolicySummary> page = objectMapper.readValue(httpResponse.getEntity().getContent(), new TypeReference<Page<PolicySummary>>() {});
				policyInfo = page.getContent();
			}
			else {
				logger.error("getPolicySummary>> REST-API call to SEPM failed. Invalid Response: {}" , httpResponse.getStatusLine().getReasonPhrase());
				return null;
			}
		} catch(IOException | SQLException ex) {
			logger.error("getPolicySummary>> Get policy summary failed. Exception: {} \n Error: " , ex.getMessage() ,  StringUtil.getFullStackTrace(ex));
		}
		finally {      	 	
	         	try {
	 				if(httpResponse != null) {
	 					// Reads out any remaining entity content before closing so the connection
	 					// can be reused; this runs on every exit, including the early null
	 					// returns.
	 					EntityUtils.consume(httpResponse.getEntity());
	 					HttpClientUtils.closeQuietly(httpResponse);				
	 				}
				} catch (IOException ex) {
					logger.error("getPolicySummary>> Get policy summary consuming entity failed. Exception: {} \n Error: " , ex.getMessage() ,  StringUtil.getFullStackTrace(ex));
				}
		}
		return policyInfo;
	}

	/**
	 * Both public lookups share getPolicyForGroupLocation and differ only in the template they
	 * pass, policies or quarantine under the location.
	 */
	public Map<String, String> getPolicyForGroupLocations(String sepmGroupId, List<String> policyType, String locationId){
		String groupPoliciesUrl =  SEPM_GROUP_GROUPID_LOCATIONS_LOCATIONID_POLICY_POLICYTYPE;
		return getPolicyForGroupLocation(sepmGroupId, policyType, locationId, groupPoliciesUrl);
		
	}
		

	public Map<String, String> getQuarantinePolicyForGroupLocations(String sepmGroupId, List<String> policyType, String locationId){
		String groupPoliciesUrl =  SEPM_GROUP_GROUPID_LOCATIONS_LOCATIONID_QUARANTINE_POLICYTYPE ;		
		return getPolicyForGroupLocation(sepmGroupId, policyType, locationId, groupPoliciesUrl);
		
	}
	
	
	/**
	 * Calls getPolicyIdsForGroup once per type and maps each returned id to the type it came from.
	 * With types av and fw, where av yields p1,p2 and fw yields p3, the result is {p1=av, p2=av,
	 * p3=fw}. An id returned under two types keeps the later type. Blank ids or an empty type list
	 * give null, but if every lookup fails the result is an empty map, not null.
	 */
	private Map<String, String> getPolicyForGroupLocation(String sepmGroupId, List<String> policyType, String locationId,
				String groupPoliciesUrl) {
		logger.debug("getPolicyForGroupLocations>> sepmGroupId: " + sepmGroupId + " policyType: " + policyType + " LocationId: " + locationId);

		if (StringUtils.isBlank(sepmGroupId) || StringUtils.isBlank(locationId) ){
			logger.error("getPolicyForGroupLocations>> Arguments cannot be null.");
			return null;
		}

		if (policyType == null || policyType.size() == 0){
			logger.error("getPolicyForGroupLocations>> No Policy Type specified.");
			return null;
		}

		Map<String, String> policyData = new HashMap<String, String>();  

		
		// A null from getPolicyIdsForGroup, meaning that lookup failed, only skips that type; the
		// remaining types are still queried.
		for (String subtype : policyType) {
			logger.debug("getPolicyForGroupLocations>> Policy Type: " + subtype);
			String url = groupPoliciesUrl.replace("{group_id}", "" + sepmGroupId);
			url = url.replace("{policy_type}", subtype);
			url = url.replace("{location_id}", "" + locationId);
			logger.debug("URL for collecting the policy assignment for location is :" + url);
			List<String> policyIdList = getPolicyIdsForGroup(url);	
			if (policyIdList!=null ){
				for (String policyId : policyIdList) {
					if (policyId != null)
						policyData.put(policyId, subtype);	
				}	

			}
		}

		return policyData;

	}
	
	
	
	/**
	 * Only lucontent and customips are queried; other types are logged and skipped. Null comes
	 * back both for bad arguments and when nothing was found, so callers cannot tell those apart
	 * from the return value. For G1 and customips the GET goes to
	 * /sepm/api/v1/groups/G1/policies/customips/.
	 */
	public Map<String, String> getLocationIndependentPolicies(String sepmGroupId, List<String> policyTypes){
		logger.debug("getLocationIndependentPolicies>> sepmGroupId: " + sepmGroupId + " policyType: ");

		if (StringUtils.isBlank(sepmGroupId) ){
			logger.error("getLocationIndependentPolicies>> Arguments cannot be null.");
			return null;
		}

		if (policyTypes == null || policyTypes.size() == 0){
			logger.error("getLocationIndependentPolicies>> No Policy Type specified.");
			return null;
		}
		List<String> validPolicyTypes = 
				Arrays.asList("lucontent", "customips");
		Map<String, String> policyData = new HashMap<String, String>();  

		for (String subtype : policyTypes) {
			if (validPolicyTypes.contains(subtype)){
				logger.debug("getLocationIndependentPolicies>> Valid Policy Type: " + subtype);
				String url = CLOUD_URI_GROUP_GROUPID_LOCATION_INDEPEDENT_POLICY ;
				url = url.replace("{group_id}", sepmGroupId);
				url = url.replace("{policy_type}", subtype);
				logger.debug("getLocationIndependentPolicies>> URL for collecting the cloud created policy is :" + url);			
				List<String> policyIdList = getPolicyIdsForGroup(url);	
				if (policyIdList!=null ){
					for (String policyId : policyIdList) {
						if (policyId != null)
							policyData.put(policyId, subtype);	
					}	
				}
			}else{
				logger.debug("getLocationIndependentPolicies>> Invalid Policy Type: " + subtype);
			}
		}

		return policyData.isEmpty() ? null :policyData;

	}


	/**
	 * Like getLocationIndependentPolicies, but for mem, wl, bl, hid and tdad under the /ext group
	 * path. bl and wl are sub types of exceptions: G1 with wl queries
	 * /sepm/api/v1/ext/groups/G1/policies/exceptions/wl/, while mem queries
	 * /sepm/api/v1/ext/groups/G1/policies/mem/. The map keeps wl or bl as the value, which
	 * getPolicyXML maps back to exceptions.
	 */
	public Map<String, String> getCloudReplicatedPolicies(String sepmGroupId, List<String> policyTypes){
		logger.debug("getCloudReplicatedPolicies>> sepmGroupId: " + sepmGroupId + " policyType: ");

		if (StringUtils.isBlank(sepmGroupId) ){
			logger.error("getCloudReplicatedPolicies>> Arguments cannot be null.");
			return null;
		}

		if (policyTypes == null || policyTypes.size() == 0){
			logger.error("getCloudReplicatedPolicies>> No Policy Type specified.");
			return null;
		}
		List<String> validPolicyTypes = 
				Arrays.asList("mem", "wl", "bl", "hid", "tdad");
		Map<String, String> policyData = new HashMap<String, String>();  

		for (String subtype : policyTypes) {
			if (validPolicyTypes.contains(subtype)){
				logger.debug("getCloudReplicatedPolicies>> Valid Policy Type: " + subtype);
				String url = CLOUD_URI_GROUP_GROUPID_POLICY_POLICYTYPE ;
				if (subtype.equals("bl")  || subtype.equals("wl")){
					url = CLOUD_URI_GROUP_GROUPID_POLICY_POLICYTYPE_POLICYSUBTYPE;
					url = url.replace("{group_id}", sepmGroupId);
					url = url.replace("{policy_type}", EXCEPTIONS);
					url = url.replace("{sub_type}", subtype);
				}else{
					url = CLOUD_URI_GROUP_GROUPID_POLICY_POLICYTYPE ;
					url = url.replace("{group_id}", sepmGroupId);
					url = url.replace("{policy_type}", subtype);
				}

				logger.debug("getCloudReplicatedPolicies>> URL for collecting the cloud created policy is :" + url);			
				List<String> policyIdList = getPolicyIdsForGroup(url);	
				if (policyIdList!=null ){
					for (String policyId : policyIdList) {
						if (policyId != null)
							policyData.put(policyId, subtype);	
					}	
				}
			}else{
				logger.debug("getCloudReplicatedPolicies>> Invalid Policy Type: " + subtype);
			}
		}

		return policyData.isEmpty() ? null :policyData;

	}

	

	/**
	 * Reads a plain-text, comma-separated list of policy ids. Returns null for a blank token, a
	 * missing response, a final status other than 200 or a caught exception; on 200 it always
	 * returns a list. The token check comes before the request, so a blank token sends nothing.
	 */
	private List<String> getPolicyIdsForGroup(String groupPoliciesUrl) {
		CloseableHttpResponse httpResponse = null;
		try{
			String token = OAuthUtil.getInstance().getBridgeAccessToken(false);

			if (StringUtils.isNotBlank(token)) {
				logger.debug("getPolicyIdsForGroup>> Invoking the policy id for given group");

				HttpGet request = new HttpGet(SepmClientManager.SEPM_TARGET + BridgeConfigModule.getBridgeConfigModule().getSepmRmmPort() + groupPoliciesUrl);
				HttpUtil.setRequestHeaders(request, token);
				httpResponse = getSepmHttpClient().execute(request,HttpClientContext.create());

				if (httpResponse == null) {
					logger.error("getPolicyIdsForGroup>> Invalid Response: httpResponse is null.");
					return null;
				}

				int statusCode = httpResponse.getStatusLine().getStatusCode();
				if (statusCode == HttpStatus.SC_UNAUTHORIZED) {
					logger.warn("getPolicyIdsForGroup>> UnAuthroized. Will get a new token and retry...");
					token = OAuthUtil.getInstance().getBridgeAccessToken(true);	
					HttpUtil.setRequestHeaders(request, token);
					httpResponse.close();
					httpResponse = getSepmHttpClient().execute(request,HttpClientContext.create() );
					statusCode = httpResponse.getStatusLine().getStatusCode();
				}

				String policyId = null;
				if (statusCode == HttpStatus.SC_OK) {
					policyId = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
					List<String> policyIdList = new ArrayList<String>(); 					
					// Splits only when a comma appears after the first character: p1,p2 gives [p1,
					// p2] as a fixed-size list, p1 gives [p1], an empty body gives one empty id,
					// and a body starting with a comma stays one element. Parts are not trimmed,
					// so p1, p2 yields a second id starting with a space.
					if (policyId.indexOf(',') > 0) {
						String[] policyIdArray = policyId.split(",");
						policyIdList = Arrays.asList(policyIdArray);
					}else 
						policyIdList.add(policyId);
					return policyIdList; 
				}else {
					logger.error("getPolicyIdsForGroup >> Unexpected Http Status : " + statusCode + ", Reason : " + httpResponse.getStatusLine().getReasonPhrase());	
				}
			}
		} catch(IOException | SQLException ex) {
			logger.error("getPolicyIdsForGroup>> Get policy id failed for a given group: {} \n Error: " , ex.getMessage() ,  StringUtil.getFullStackTrace(ex));
		} finally {
			try {
				if (httpResponse != null)
					httpResponse.close();
			} catch (IOException ioException) {
				logger.error("getPolicyIdsForGroup>> Get policy id failed for a given group: {} \n Error: " , ioException.getMessage() ,  StringUtil.getFullStackTrace(ioException));
			}
		}
		return null;

	}

	/**
	 * Returns the text of the policy_xml field from the raw-policy JSON reply. bl and wl become
	 * exceptions before the path is built, so P9 with wl requests
	 * /sepm/api/v1/policies/raw/exceptions/P9. Blank arguments, a blank token, a final non-200 and
	 * caught exceptions all give null.
	 */
	public String getPolicyXML(String policyId, String policyType) {
		if (StringUtils.isBlank(policyId)  || StringUtils.isBlank(policyType)){
			logger.warn("getSepmGroup>> Arguments can not be null");
			return null;
		}
		String policyXMLUrl = SEPM_GET_POLICY_XML;
		policyXMLUrl = policyXMLUrl.replace("{policy_id}", policyId);
		if (policyType.equals("bl") || policyType.equals("wl")){
			policyType = EXCEPTIONS;
		}
		policyXMLUrl = policyXMLUrl.replace("{policy_type}", policyType);

		CloseableHttpResponse httpResponse = null;
		try{
			String token = OAuthUtil.getInstance().getBridgeAccessToken(false);
			if (StringUtils.isNotBlank(token)) {
				logger.debug("getPolicyXML>> Invoking the policy  xml information API for policy id" + policyId + "of type" + policyType);
				HttpGet request = new HttpGet(SepmClientManager.SEPM_TARGET + BridgeConfigModule.getBridgeConfigModule().getSepmRmmPort() + policyXMLUrl);
				HttpUtil.setRequestHeaders(request, token);
				httpResponse = getSepmHttpClient().execute(request,HttpClientContext.create());

				if (httpResponse == null) {
					logger.error("getPolicyXML>> Invalid Response: httpResponse is null.");
					return null;
				}

				int statusCode = httpResponse.getStatusLine().getStatusCode();
				if (statusCode == HttpStatus.SC_UNAUTHORIZED) {
					logger.warn("getPolicyXML>> UnAuthroized. Will get a new token and retry...");
					token = OAuthUtil.getInstance().getBridgeAccessToken(true);	
					HttpUtil.setRequestHeaders(request, token);
					httpResponse.close();
					httpResponse = getSepmHttpClient().execute(request,HttpClientContext.create() );
					statusCode = httpResponse.getStatusLine().getStatusCode();
				}
				if (statusCode == HttpStatus.SC_OK) {
					String policyXML = null;
					String policyXMLJSON = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
					JsonNode jsonObj = new ObjectMapper().readTree(policyXMLJSON);	
					policyXML = jsonObj.get("policy_xml").asText();	
					return policyXML; 
				}else {
					logger.error("getPolicyXML >> Unexpected Http Status : " + statusCode + ", Reason : " + httpResponse.getStatusLine().getReasonPhrase());	
				}
			}
		} catch(IOException | SQLException ex) {
			logger.error("getPolicyXML>> Get policy xml failed for a given type and policy id: {} \n Error: " , ex.getMessage() ,  StringUtil.getFullStackTrace(ex));
		} finally {
			try {
				if (httpResponse != null)
					httpResponse.close();
			} catch (IOException ioException) {
				logger.error("getPolicyXML>> Get policy xml failed for a given type and policy id: {} \n Error: " , ioException.getMessage() ,  StringUtil.getFullStackTrace(ioException));
			}
		}
		return null;

	}

	/**
	 * Deletes one policy by type; only hid, mem and exceptions are accepted, so callers holding wl
	 * or bl must pass exceptions. Any other type is logged and nothing is sent. There is no 401
	 * retry, a status other than 204 is only logged, and nothing is returned, so callers cannot
	 * learn whether the delete happened.
	 */
	public void deletePolicy(String policyId, String policyType) {

		
		CloseableHttpResponse httpResponse = null;  	 	

		logger.debug("deletePolicy>> policyId: " + policyId + ", policyType: " + policyType);

		String url = null;
		if (policyType.equals("hid")) {					
			url = HID_POLICY_PATH + policyId;
		} else if (policyType.equals("mem")) {			
			url = MEM_POLICY_PATH + policyId;					
		} else if (policyType.equals(EXCEPTIONS)) {			
			url = EXCEPTION_POLICY_PATH + policyId;					
		}  else {
			logger.error("deletePolicy> Invalid policyType. policyType: " + policyType + ", policyId: " + policyId);
			return;
		}    	

		try {
			String token = OAuthUtil.getInstance().getBridgeAccessToken(false);
			if (!StringUtils.isEmpty(token)) {
				HttpDelete request = new HttpDelete(SepmClientManager.SEPM_TARGET + BridgeConfigModule.getBridgeConfigModule().getSepmRmmPort() + url);
	        	HttpUtil.setRequestHeaders(request, token);
	        	// The client comes from getInstance rather than the field; when this object is the
	        	// singleton both are the same synchronous client.
	        	httpResponse = SepmClientManager.getInstance().getSepmHttpClient().execute(request,HttpClientContext.create() ); 
				if ( httpResponse != null) {      					
					if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_NO_CONTENT)
						logger.error("deletePolicy>> REST-API call to SEPM failed. Invalid Response: {}" , httpResponse.getStatusLine().getReasonPhrase());
				} 				      	
			}      	
		} catch (IOException | SQLException ex) {
			logger.error("deletePolicy>> Delete policy failed. Exception: {} \n Error: " , ex.getMessage() ,  StringUtil.getFullStackTrace(ex));
		} finally {      	 	
	        	try {
					if(httpResponse != null) {
						EntityUtils.consume(httpResponse.getEntity());
						httpResponse.close();
					}
				} catch (IOException ex) {
				logger.error("deletePolicy>> Delete policy failed. Exception: {} \n Error: " , ex.getMessage() ,  StringUtil.getFullStackTrace(ex));
				}
		}
	}

	/**
	 * Removes a policy type, or one sub type, from a group. The sub type is appended after the
	 * template's trailing slash with none after it: G1, exceptions and wl give
	 * /sepm/api/v1/ext/groups/G1/policies/exceptions/wl, while a blank sub type leaves
	 * /sepm/api/v1/ext/groups/G1/policies/exceptions/. Only 204 counts as success.
	 */
	public boolean unTargetPolicyToGroup(String sepmGroupId , String plcyType , String plcySubType){
		try {
			logger.debug("unTargetPolicyToGroup>> sepmGroupId: " + sepmGroupId + ", policyType: " + plcyType + " policySubType: " + plcySubType);

			if (StringUtils.isBlank(sepmGroupId)){
				logger.error("unTargetPolicyToGroup>> sepmGroupId cannot be null.");
				return false;
			}
			
			String groupPoliciesUrl =  CLOUD_URI_GROUP_GROUPID_POLICY_POLICYTYPE ;
			groupPoliciesUrl = groupPoliciesUrl.replace("{group_id}", "" + sepmGroupId );
			groupPoliciesUrl = groupPoliciesUrl.replace("{policy_type}", plcyType);
			
			if (!StringUtils.isBlank(plcySubType))
				groupPoliciesUrl = groupPoliciesUrl  + plcySubType;

			//The Bridge access token will be set as Authroization header.
			String token = OAuthUtil.getInstance().getBridgeAccessToken(false);
			
			HttpDelete request = new HttpDelete(SepmClientManager.SEPM_TARGET + BridgeConfigModule.getBridgeConfigModule().getSepmRmmPort() + groupPoliciesUrl);
			HttpUtil.setRequestHeaders(request, token);

			CloseableHttpResponse httpResponse =  getSepmHttpClient().execute(request,HttpClientContext.create()) ;
			try {
				if (httpResponse == null){
					logger.error("unTargetPolicyToGroup>> Invalid Response. HttpResponse is null.");
					return false;
				}
				if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED)
				{
					logger.warn("unTargetPolicyToGroup>> UnAuthroized. Will get a new token and retry...");
					token = OAuthUtil.getInstance().getBridgeAccessToken(true);	
					HttpUtil.setRequestHeaders(request, token);
					httpResponse.close();
					httpResponse = getSepmHttpClient().execute(request,HttpClientContext.create() );
				}

				if(httpResponse == null || httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_NO_CONTENT)
					return true;
				else{
					logger.error("unTargetPolicyToGroup>> Invalid Response: {}", httpResponse.getStatusLine().getReasonPhrase());
					return false;
				}
			} finally {
				if (httpResponse != null)
					httpResponse.close();
			}
		} catch (IOException | SQLException ex) {
			logger.error(">> unTargetPolicyToGroupUntarget policy to group failed. Exception: {} \n Error: " , ex.getMessage() ,  StringUtil.getFullStackTrace(ex));
			return false;
		}

	}
	
	/**
	 * Asks SEPM whether the hub should run for this server and returns true only when the body
	 * reads as true. Getting a token is retried before any request; the HTTP call itself gets the
	 * usual single 401 retry. IOException and SQLException from the request are logged and
	 * rethrown, while a blank id, an interrupt during the wait, an exhausted token wait or a
	 * non-200 reply return false.
	 */
	public boolean getShouldHubRun(String serverId) throws IOException, SQLException { 
		
		try {
			if (StringUtils.isBlank(serverId)) {
				logger.error("getShouldHubRun>> Server Id cannot be null.");
				return false;
			}
			logger.info("getShouldHubRun>> Checking serverId: " + serverId);
			
			int retry = 0;
			String uri = SEPM_SHOULD_HUB_RUN.replace("{server_id}", serverId);
			String token = null;
			// Up to 12 attempts with a 15,000 ms sleep after each failure, so about 180 seconds at
			// most before giving up. A blank token is turned into an IOException so the same catch
			// handles it, and break leaves the loop as soon as a usable token arrives.
			while (retry < 12) {
				try {
					token = OAuthUtil.getInstance().getBridgeAccessToken(false);
					if (!StringUtils.isNotBlank(token))
						throw new IOException("Bridge access token is null or empty for serverId: " + serverId);
					break;
				} catch (IOException | SQLException ex) {
					logger.warn("getShouldHubRun>> getBridgeAccessToken failed (retry: {}). Exception: {}", retry, ex.getMessage());
					try {
						retry++;
						Thread.sleep(15 * 1000);
					} catch (InterruptedException ex2) {
						return false;
					}
				}
			}
			
			// A token still blank after 12 failures means no request is sent and the method falls
			// through to return false.
			if (StringUtils.isNotBlank(token)) {
				HttpGet request = new HttpGet(SepmClientManager.SEPM_TARGET + BridgeConfigModule.getBridgeConfigModule().getSepmRmmPort() + uri);
				HttpUtil.setRequestHeaders(request, token);
				CloseableHttpResponse httpResp = getSepmHttpClient().execute(request, HttpClientContext.create());
				try {
					if (httpResp != null && httpResp.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
						logger.warn("getShouldHubRun>> UnAuthroized. Will get a new token and retry...");
						token = OAuthUtil.getInstance().getBridgeAccessToken(true);	
						HttpUtil.setRequestHeaders(request, token);
						httpResp.close();
						httpResp = getSepmHttpClient().execute(request, HttpClientContext.create());
					}
					if (httpResp == null)
						return false;
					
					if (httpResp.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
						logger.error("getShouldHubRun>> REST-API call to SEPM failed. Invalid Response: {}" , httpResp.getStatusLine().getReasonPhrase());
						return false;
					}
					HttpEntity entity = httpResp.getEntity();
					String responseString = EntityUtils.toString(entity, "UTF-8");
					logger.info("getShouldHubRun>> Is it ok to run ? " + responseString);	
					// Boolean.valueOf is true only for the text true in any letter case; yes, 1,
					// or a body with surrounding whitespace or quotes all give false.
					return Boolean.valueOf(responseString);	
				}
				finally {
					if (httpResp != null)
						httpResp.close();
				}
			}
		
		} catch (IOException | SQLException e1) {
			logger.error("getShouldHubRun>> REST-API call to SEPM failed due to IOException or SQLException. Exception: {}", e1.getMessage());
			throw e1;
		}
		return false;
	}


	// Private constructor to disable the application from calling the constructor directly for a singleton pattern
	private SepmClientManager() throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException, IOReactorException{		
		// Trust self-signed certificates so that we can talk to the local SEPM over https
		SSLContext sslcontext = org.apache.http.ssl.SSLContexts.custom().loadTrustMaterial(null, new TrustSelfSignedStrategy()).build();
		// One SSL context and one LocalHostnameVerifier from TlsUtil serve both the synchronous
		// and the async client, so both accept the same certificates and host names.
		SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(
				sslcontext,
				new TlsUtil.LocalHostnameVerifier());

		Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory>create()
				.register("http", new PlainConnectionSocketFactory())
				.register("https", sslsf)
				.build();

		// Every URL in this class targets the same scheme, host and port, which is a single route,
		// so the per-route cap of 20 is the working limit on concurrent connections to SEPM
		// through this pool.
		PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager(registry);
		// Increase max total connection to 200.
		connectionManager.setMaxTotal(200);
		connectionManager.setDefaultMaxPerRoute(20);

		// Set request specific configuration, especially the socket time out.
		RequestConfig rc = RequestConfig.custom().setSocketTimeout(TIMEOUT_MILLISECOND).build();

		// The connection manager carries the registry with sslsf, so https connections from this
		// client use the custom context and verifier.
		sepmHttpClient = HttpClients.custom()
				.setSSLSocketFactory(sslsf)
				.setConnectionManager(connectionManager)
				.setDefaultRequestConfig(rc)
				.build();
		
		// The async side needs its own scheme registry of session strategies: plain http
		// connections get no session setup, https ones the same context and verifier as the
		// synchronous client.
		Registry<SchemeIOSessionStrategy> sessionStrategyRegistry = RegistryBuilder.<SchemeIOSessionStrategy>create()
				.register("http", NoopIOSessionStrategy.INSTANCE)
				.register("https", new SSLIOSessionStrategy(
						sslcontext,
						new TlsUtil.LocalHostnameVerifier()))
				.build();
		
		// The reactor's socket timeout is the two-hour async value, far longer than the
		// four-minute synchronous one; getPolicySummary is the async caller in this class.
		ConnectingIOReactor ioReactor = new DefaultConnectingIOReactor(
				IOReactorConfig.custom()
				.setSoTimeout(ASYNC_CALLBACK_TIMEOUT_MILLISECOND).build());
		
		PoolingNHttpClientConnectionManager connectionAsyncManager = new PoolingNHttpClientConnectionManager(ioReactor, sessionStrategyRegistry);
		// Increase max total connection to 200.
		connectionAsyncManager.setMaxTotal(200);
		connectionAsyncManager.setDefaultMaxPerRoute(20);
		// The async client is built but not started here; asyncExecute calls start on it before
		// sending each request.
		sepmHttpAsyncClient = HttpAsyncClients.custom()
				.setConnectionManager(connectionAsyncManager)
				.build();
	}

	/**
	 * Returns false when the summary cannot be fetched, so a failed lookup reads the same as a
	 * license that has not ended.
	 */
	public boolean isSepmLicenseEnded() {

		LicenseSummary summary = getSepmLicenseSummary();
		if(summary != null && summary.isEnded()) {
			return true;
			}
		return false;
		}

	/**
	 * A null token is replaced by a forced refresh before the first send, in addition to the 401
	 * retry. Returns null for a missing response, a final non-200, an empty body or a caught
	 * exception; Jackson parse failures are IOException subclasses and land in the second catch.
	 */
	public LicenseSummary getSepmLicenseSummary() {
		String token = null;
		try {
			token =  OAuthUtil.getInstance().getBridgeAccessToken(false);
			if (token == null) {
				token =  OAuthUtil.getInstance().getBridgeAccessToken(true);
			}
			logger.debug("getSepmLicenseSummary>> Auth token retrieved.");
			HttpGet request = new HttpGet(SepmClientManager.SEPM_TARGET + BridgeConfigModule.getBridgeConfigModule().getSepmRmmPort() + SepmClientManager.SEPM_APPLIED_LICENSE_SUMMARY_PATH);
			HttpUtil.setRequestHeaders(request, token);
			
			CloseableHttpResponse httpResponse = this.sepmHttpClient.execute(request,HttpClientContext.create() );

			try {			
				if (httpResponse == null) {
					logger.error("getSepmLicenseSummary>> Invalid Response. HttpResponse is null.");
					return null;
				}
				if(httpResponse.getStatusLine().getStatusCode() == 401)
				{
					logger.debug("getSepmLicenseSummary>> UnAuthroized. Will get a new token and retry...");
					token = OAuthUtil.getInstance().getBridgeAccessToken(true);
					HttpUtil.setRequestHeaders(request, token);	
					httpResponse.close();
					httpResponse = this.sepmHttpClient.execute(request,HttpClientContext.create() );
				}

				if(httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					logger.error("getSepmLicenseSummary>> Invalid Response: {}" , httpResponse.getStatusLine().getReasonPhrase());
					return null;
				}

				HttpEntity entity = httpResponse.getEntity();
				String licenseSummaryResponse = EntityUtils.toString(entity, "UTF-8");

				if (StringUtils.isEmpty(licenseSummaryResponse)) {
					logger.error("getSepmLicenseSummary>> Empty response...");
					return null;
				}
				return  new ObjectMapper().readValue( licenseSummaryResponse,  LicenseSummary.class);
			}
			finally {
				if (httpResponse != null)
					httpResponse.close();
			}
		} catch(JSONException ex){
			logger.error("getSepmLicenseSummary>> Error while processing LicenseSummary JSON response. Exception: {}" , ex.getMessage());
		} catch( IOException | SQLException ex ){
			logger.error("getSepmLicenseSummary>> Exception: {}" , ex.getMessage());
		}
		return null;
	}
	
	
	/**
	 * Same token and retry handling as getSepmLicenseSummary, except that the null-response check
	 * follows the 401 branch. The body is read as a JSON array of LicenseDetails; failures give
	 * null, and an empty array gives an empty list.
	 */
	public List<LicenseDetails> getAllSepmLicenses() {
		String token = null;
		try {
			token =  OAuthUtil.getInstance().getBridgeAccessToken(false);
			if (token == null) {
				token =  OAuthUtil.getInstance().getBridgeAccessToken(true);
			}
			logger.debug("getAllSepmLicenses>> Auth token retrieved.");
			HttpGet request = new HttpGet(SepmClientManager.SEPM_TARGET + BridgeConfigModule.getBridgeConfigModule().getSepmRmmPort() + SepmClientManager.SEPM_GET_ALL_LICENSES_PATH);
			HttpUtil.setRequestHeaders(request, token);
			
			CloseableHttpResponse httpResponse = this.sepmHttpClient.execute(request,HttpClientContext.create() );

			try {						
				if(httpResponse != null && httpResponse.getStatusLine().getStatusCode() == 401)
				{
					logger.debug("getAllSepmLicenses>> UnAuthroized. Will get a new token and retry...");
					token = OAuthUtil.getInstance().getBridgeAccessToken(true);
					HttpUtil.setRequestHeaders(request, token);	
					httpResponse.close();
					httpResponse = this.sepmHttpClient.execute(request,HttpClientContext.create() );
				}
				if(httpResponse == null) {
					logger.error("getAllSepmLicenses>> Invalid Response. HttpResponse is null.");
					return null;	
				}

				if(httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					logger.error("getAllSepmLicenses>> Invalid Response: {}" , httpResponse.getStatusLine().getReasonPhrase());
					return null;
				}
				
				List<LicenseDetails> data = new ObjectMapper().readValue(httpResponse.getEntity().getContent(),
	                    new TypeReference<List<LicenseDetails>>() {
	                    });
				return data;			
			}
			finally {
				if (httpResponse != null)
					httpResponse.close();
			}
		} catch(JSONException ex){
			logger.error("getAllSepmLicenses>> Error while processing getAllLicenses JSON response. Exception: {}" , ex.getMessage());
		} catch( IOException | SQLException ex ){
			logger.error("getAllSepmLicenses>> Exception: {}" , ex.getMessage());
		}
		return null;
	}
	
	/**
	 * Asks the local SEPM to un-enroll the hub. While the local SEPM server
	 * refuses connections, the call is retried every minute for up to five
	 * minutes.
	 */
	public boolean unenrollHub(){
		logger.warn("unenrollHub>> Un-enrolling hub...");
		final long sleepInterval = 60 * 1000L; //Retry after every one minute
		final long maximumWaitPeriod = sleepInterval * 5; // Wait for five minutes for SEPM to come back online
		long totalWaitPeriod = 0;
		boolean retryConnectToLocalServer = false;
		// Trace of the retry: each refused attempt adds 60,000 ms and sleeps; after the fifth the
		// total is 300,000, still within the limit, so a sixth attempt runs, and its failure
		// raises the total to 360,000 and ends the loop after one more sleep. That is at most six
		// attempts and six minutes of sleep.
		do
		{
			// Reset on every pass so only an exception from this attempt can ask for another; a
			// non-204 reply or a SQLException ends the loop at once.
			retryConnectToLocalServer = false;
			try {
				
				//The Bridge access token will be set as Authroization header.
				String token = OAuthUtil.getInstance().getBridgeAccessToken(false);
				if (token == null) {
					logger.warn("unenrollHub>> Bridge auth token is null, getting a new token.");
					token = OAuthUtil.getInstance().getBridgeAccessToken(true);
				}
				logger.warn("unenrollHub>> Bridge auth token retrieved. Is token null? " + (token == null) + 
						" Starting Hub Un-enrollment process... Check semapisrv_logxxx.log file for more details.");
				
				// The domain id comes from the stored enrollment record and goes into the query
				// string of the DELETE.
				HttpDelete request = new HttpDelete(SepmClientManager.SEPM_TARGET + BridgeConfigModule.getBridgeConfigModule().getSepmRmmPort() + "/sepm/api/v1/cloud/epmp/enroll?" + "domainid=" + EnrollmentUtil.getEnrollmentInfo().getSepmDomainId());
				HttpUtil.setRequestHeaders(request, token);

				CloseableHttpResponse httpResponse = null;			
				if (sepmHttpClient == null)
					httpResponse = SepmClientManager.getInstance().getSepmHttpClient().execute(request,HttpClientContext.create()); 
				else
					httpResponse = sepmHttpClient.execute(request,HttpClientContext.create());

				if (httpResponse == null) {
					logger.error("unenrollHub>> Hub Un-enrollment failed. Http response is null.");
				} else {
					try {
						if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED)
						{
							logger.warn("unenrollHub>> UnAuthoroized. Will get a new token and retry...");
							token = OAuthUtil.getInstance().getBridgeAccessToken(true);	
							HttpUtil.setRequestHeaders(request, token);
							httpResponse.close();
							httpResponse = sepmHttpClient.execute(request,HttpClientContext.create() );
							if (httpResponse == null)
								logger.error("unenrollHub>> Hub Un-enrollment failed. Http response is still null.");
						}

						if (httpResponse != null) {
							int statusCode = httpResponse.getStatusLine().getStatusCode();
							logger.warn("unenrollHub>> Http response statusCode: {}", statusCode);
							// Only 204 is success; any other status is logged and, with no
							// exception raised, the loop ends and false is returned.
							if (statusCode == HttpStatus.SC_NO_CONTENT) {
								logger.warn("unenrollHub>> Hub Un-enrollment completed successfully.");
								return true;
							} else {
								logger.error("unenrollHub>> Hub Un-enrollment failed. Invalid Response, reason phrase: {}", httpResponse.getStatusLine().getReasonPhrase());
							}
						} 
					}
					finally {		
						if (httpResponse != null) 
							httpResponse.close();				    
					}
				}
			} catch (IOException ex) {
				String exceptionMessage = ex.getMessage();
				logger.error("unenrollHub>> Hub Un-enrollment failed. IOException: {} \n Error:" , exceptionMessage , StringUtil.getFullStackTrace(ex));
				if (!StringUtils.isEmpty(exceptionMessage)) {
					String connectionRefused = "Connection refused";
					// Retries only when the message names both Connection refused and localhost,
					// meaning the local server did not accept the connection; other I/O failures
					// end the loop at once.
					retryConnectToLocalServer = exceptionMessage.contains(connectionRefused) && exceptionMessage.contains("localhost");
				}
			} catch (SQLException ex) {
				logger.error("unenrollHub>> Hub Un-enrollment failed. SQLException: {} \n Error:" , ex.getMessage() , StringUtil.getFullStackTrace(ex));
			} finally {
				try {
					if (retryConnectToLocalServer) {
						totalWaitPeriod+= sleepInterval;
						logger.warn("unenrollHub>> Hub Un-enrollment failed. SEPM server is not reachable. Server might be busy, will retry after " + totalWaitPeriod + " milli seconds.");
						Thread.sleep(sleepInterval);
					}
				} catch (InterruptedException e) {}
			}
		}
		while (retryConnectToLocalServer && totalWaitPeriod <= maximumWaitPeriod);
		logger.warn("unenrollHub>> Un-enrolling hub failed. Returing 'false'.");
		return false;	
	}
	
	/**
	 * Three outcomes: the parsed list on 200, null on another final status, and an empty list when
	 * the response is missing or an exception is caught, so null and empty mean different things
	 * here.
	 */
	public List<SepmServer> getServers() {
		List<SepmServer> servers = new ArrayList<>();
		try {
			String token = OAuthUtil.getInstance().getBridgeAccessToken(false);
			if (token == null) {
				token =  OAuthUtil.getInstance().getBridgeAccessToken(true);
			}
			logger.debug("getServers>> Auth token retrieved.");
			HttpGet request = new HttpGet(SepmClientManager.SEPM_TARGET 
					+ BridgeConfigModule.getBridgeConfigModule().getSepmRmmPort() + "/sepm/api/v1/admin/servers/");
			HttpUtil.setRequestHeaders(request, token);
			CloseableHttpResponse httpResponse = SepmClientManager.getInstance().getSepmHttpClient().execute(request,HttpClientContext.create());
			try {
				if(httpResponse != null && httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
					logger.warn("getServers>> UnAuthroized. Will get a new token and retry...");
					token =  OAuthUtil.getInstance().getBridgeAccessToken(true);
					HttpUtil.setRequestHeaders(request, token);
					httpResponse.close();
					httpResponse = this.sepmHttpClient.execute(request,HttpClientContext.create());
				}
				if(httpResponse != null ) {
					if(httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
						logger.error("getServers>> Invalid Response: {}" , httpResponse.getStatusLine().getReasonPhrase());
						return null;					
					}
					servers = new ObjectMapper().readValue(httpResponse.getEntity().getContent(),
							new TypeReference<List<SepmServer>>() {
							});		
				}
			} finally {
				if (httpResponse != null)
					httpResponse.close();
			}        	  			
		} catch (IOException | SQLException ex) {
			logger.error("getServers>> Failed. Exception: {} \n Error: " , ex.getMessage() ,  StringUtil.getFullStackTrace(ex));
		} 
		return servers;
	}
	
	/**
	 * Sends the whole server object, serialized by Jackson, as the PATCH body to the path holding
	 * its id. Only a final 200 returns true; other statuses, a missing response and caught
	 * exceptions return false.
	 */
	public boolean updateServer(SepmServer server) {
		try {
			String token = OAuthUtil.getInstance().getBridgeAccessToken(false);
			if (token == null) {
				token =  OAuthUtil.getInstance().getBridgeAccessToken(true);
			}
			logger.debug("updateServer>> Auth token retrieved.");
			HttpPatch request = new HttpPatch(SepmClientManager.SEPM_TARGET 
					+ BridgeConfigModule.getBridgeConfigModule().getSepmRmmPort() 
					+ "/sepm/api/v1/admin/servers/" + server.getId());       
	        HttpUtil.setRequestHeaders(request, token);
	        request.setEntity(new StringEntity( new ObjectMapper().writeValueAsString(server) , ContentType.APPLICATION_JSON));
			CloseableHttpResponse httpResponse = SepmClientManager.getInstance().getSepmHttpClient().execute(request,HttpClientContext.create());
			try {
				if (httpResponse != null && httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
					logger.warn("updateServer>> UnAuthroized. Will get a new token and retry...");	
					token = OAuthUtil.getInstance().getBridgeAccessToken(true);
					HttpUtil.setRequestHeaders(request, token);
					httpResponse.close();
					httpResponse = this.sepmHttpClient.execute(request,HttpClientContext.create());
				}
				if(httpResponse != null) {
	        		if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK ) {
		                  logger.info("updateServer>> Updating server succeeded. ServerId: " + server.getId());
		                  return true;
		            } else {
		                  logger.error("updateServer>> Invalid response. Failed to update server(Id): "  + server.getId());
		            }
	        	}
			} finally {
				if (httpResponse != null)
					httpResponse.close();
			}
		} catch (IOException | SQLException pe) {
			logger.error("updateServer>> Updating server failed. Exception: {} \n Error: " , pe.getMessage() ,  StringUtil.getFullStackTrace(pe));
		} 
		return false;
	}
    
    /**
     * This function deletes the array of computers from SEPM's database. The
     * paramater is a JSONArray of computers, contains the following entries
     * "domainId", "computerId", "hardwareKey". The return value is "true" if
     * SEPM answers with a multi-status response (clients it could not delete
     * are logged), "false" otherwise.
     *
     * @param computerArray - JSONArray of computers.
     *
     * @param sepmHttpClient - HttpClient instance used to connect to SEPM.
     */
    public static boolean deleteSepmComputers(JSONArray computerArray, CloseableHttpClient sepmHttpClient) {
    	try {
			if (computerArray == null) {
				logger.error("deleteSepmComputers>> Computer array is null.");
				return false;
			}
        	
			String token = null;
        	token = OAuthUtil.getInstance().getBridgeAccessToken(false);
        	// Only a null token stops here; no refresh is attempted and there is no 401 retry in
        	// this method, so an expired token ends in the unexpected-status branch.
        	if (token == null) {
        		logger.error("deleteSepmComputers>> Bridge access token is invalid.");
        		return false;
        	}
    		// The URL comes from static constants and the configured port while the client is the
    		// caller's, so this method works without the singleton.
    		String requestUrl = SepmClientManager.SEPM_TARGET + BridgeConfigModule.getBridgeConfigModule().getSepmRmmPort() + SepmClientManager.SEPM_MACHINE_PATH_DELETE; 
        	HttpPost request = new HttpPost(requestUrl);
	        HttpUtil.setRequestHeaders(request, token);
	        request.setEntity(new StringEntity(computerArray.toString() , ContentType.APPLICATION_JSON));
        	
            HttpResponse sepmResponse = null;
            CloseableHttpResponse response = sepmHttpClient.execute(request);
            if (response == null) {
            	logger.error("deleteSepmComputers>> Error while getting response from SEPM REST API.");
            	return false;	
            }
            int statusCode = response.getStatusLine().getStatusCode();
            logger.debug("deleteSepmComputers>> Response status: {}" , statusCode);
               				            
            // The body is read before the status is checked so it is logged for any status.
            String responseText = EntityUtils.toString(response.getEntity(), "UTF-8");
            logger.debug("deleteSepmComputers>> Response text: {}" , responseText);
                
            if (statusCode == HttpStatus.SC_MULTI_STATUS) {
                com.mashape.unirest.http.JsonNode machineReturn = new com.mashape.unirest.http.JsonNode(responseText);
                JSONArray returnArray = machineReturn.getArray();
                // Results are matched to inputs by position: the i-th entry of the reply array is
                // reported with the hardwareKey of the i-th computer sent, so both arrays are
                // taken to be in the same order. Entries without responseCode, or with 204, are
                // not reported.
                for (int i = 0; i < returnArray.length(); i++) {
                    JSONObject object = returnArray.getJSONObject(i);
                    if (object.has("responseCode") && object.getInt("responseCode") != HttpStatus.SC_NO_CONTENT) {
                        logger.error("deleteSepmComputers>> SEPM can not process the client: {}", computerArray.getJSONObject(i).getString("hardwareKey"));
                    }
                }
                                
                return true;
            } else {
                logger.error("deleteSepmComputers>> Unexpected return status code: " + statusCode);
            }
            
		} catch (IOException | SQLException exc) {
			logger.error("deleteSepmComputers>> Exception: " + exc.getMessage());
		}

        return false;
    }
    

	/**
	 * Runs a GET on the singleton's async client in one of two modes. With waitForresult false it
	 * hands over the caller's callback and blocks on Future.get with no time limit, so
	 * ExecutionException and InterruptedException reach the caller. With true it ignores the
	 * passed callback, uses an AsyncRequestCallBackHandler and polls it every 100 ms until the
	 * handler reports a return or the limit passes, then returns what the handler holds, which can
	 * be null.
	 */
	public HttpResponse asyncExecute(HttpGet request, boolean waitForresult, FutureCallback<HttpResponse> callBackHandler) throws InterruptedException, ExecutionException
	{	
		HttpResponse httpResponse = null;
		CloseableHttpAsyncClient httpAsyncclient = SepmClientManager.getInstance().getSepmHttpAsyncClient();
		httpAsyncclient.start();
		logger.debug("asyncExecute>> uri: " + request.getURI() + ",  waitForresult: " + waitForresult);

		// Wait for the task complete
		long time = System.currentTimeMillis();
		// 7,200,000 + 10,000 = 7,210,000 ms, so polling outlasts the reactor's own socket timeout
		// by ten seconds.
		final long asyncCallTimeout = ASYNC_CALLBACK_TIMEOUT_MILLISECOND + 10 * 1000L;
		if (!waitForresult)
		{
			Future<HttpResponse> response = httpAsyncclient.execute(request, callBackHandler);
			httpResponse = response.get();
		}
		else{
			AsyncRequestCallBackHandler defaultCallBackHandler = new AsyncRequestCallBackHandler();
			httpAsyncclient.execute(request, defaultCallBackHandler);
			time = System.currentTimeMillis();
			while (!defaultCallBackHandler.isRequestReturned() && 
					(System.currentTimeMillis() - time < asyncCallTimeout ))
			{
				try {
					Thread.sleep(100);
				} catch (InterruptedException exc) {
					// An interrupt restores the thread's interrupt status and stops polling, so
					// whatever the handler holds is returned.
					Thread.currentThread().interrupt();
					break;
				} 
			}
			httpResponse = defaultCallBackHandler.getResponse();

		}
		logger.debug("asyncExecute>> uri: " + request.getURI() + ",  timeTaken: " + (System.currentTimeMillis() - time)
				+ ", is httpResponse null ?: " + (httpResponse != null));

		return httpResponse;
	}
	
	
	/**
	 * Queues a quarantine command for devices and groups, each given as a comma-separated list in
	 * a form-encoded POST. Only both lists blank is rejected, so either one may be empty. On 200
	 * the reply is read as a map of command ids to values, logged, and true is returned;
	 * IOException and SQLException reach the caller.
	 */
	public boolean quarantineClients(List<String> hardwareKeys , List<String> groupIdList  ) throws JsonParseException, JsonMappingException, IOException, SQLException{

		String groupIds = StringUtil.getCSV(groupIdList);
		String hardwareIds = StringUtil.getCSV(hardwareKeys);
		
		
		if (StringUtils.isBlank(groupIds) && StringUtils.isBlank(hardwareIds))
		{
			logger.error("quarantineClients>> No OUs or devices found in the target command data.");
			return false;
		}
		
		//The Bridge access token will be set as Authroization header.
		String token = OAuthUtil.getInstance().getBridgeAccessToken(false);
		HttpPost request = new HttpPost(SepmClientManager.SEPM_TARGET + BridgeConfigModule.getBridgeConfigModule().getSepmRmmPort() + "/sepm/api/v1/command-queue/quarantine");

		List<NameValuePair> nameValue = new ArrayList<NameValuePair>();
		nameValue.add(new BasicNameValuePair("hardware_ids", hardwareIds));
		nameValue.add(new BasicNameValuePair("group_ids", groupIds));
		

		HttpUtil.setRequestHeaders(request, token);
		// setHeader replaces any Content-Type that HttpUtil.setRequestHeaders set, so the form
		// type is what goes out; the retry below repeats this after setting the headers again.
		request.setHeader("Content-Type", "application/x-www-form-urlencoded");
		request.setEntity(new UrlEncodedFormEntity(nameValue, StandardCharsets.UTF_8.toString() ));


		CloseableHttpResponse httpResponse = this.sepmHttpClient.execute(request,HttpClientContext.create() );
		try {			
			if (httpResponse == null)
			{
				logger.error("quarantineClients>> Error while getting response from SEPM rest api. HttpResponse is null.");
				return false;
			}

			if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED)
			{
				logger.warn("quarantineClients>> UnAuthroized. Will get a new token and retry...");
				token = OAuthUtil.getInstance().getBridgeAccessToken(true);
				HttpUtil.setRequestHeaders(request, token);	
				request.setHeader("Content-Type", "application/x-www-form-urlencoded");
				request.setEntity(new UrlEncodedFormEntity(nameValue,StandardCharsets.UTF_8.toString() ));

				httpResponse.close();
				httpResponse = this.sepmHttpClient.execute(request,HttpClientContext.create() );
			}

			if(httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				logger.error("quarantineClients>> Invalid response: {}" , httpResponse.getStatusLine().getReasonPhrase());
				return false;
			}

			// The reply is read as a flat map of strings; a nested value makes Jackson throw,
			// which reaches the caller as an IOException subclass.
			Map<String, String> returnJson = new ObjectMapper().readValue(httpResponse.getEntity().getContent(), new TypeReference<Map<String, String>>() {});
			if (returnJson != null)
			{
				for (Map.Entry<String, String> resultRow : returnJson.entrySet())
				{
					logger.debug("quarantineClients>> Key (command Id): {} value: {}" , resultRow.getKey() , resultRow.getValue() );
				}
			}
			logger.info("quarantineClients>> Processing Quarantine command done!");
			return true;
		}
		finally{
			if (httpResponse != null)
				httpResponse.close();
		}

	}
	
	/**
	 * Queues an analyze command for one file on the listed devices. The hash and source are
	 * upper-cased before sending while the path goes as given, so a null hash or source throws
	 * NullPointerException before any request. No devices, a missing response or a final non-200
	 * return false.
	 */
	public boolean analyzeClientFilesCasMa(List<String> hardwareKeys, String filePath, String sha256, String fileSource) throws IOException, SQLException {	
		  String hwkeysCsv = StringUtil.getCSV(hardwareKeys);
		  if (StringUtils.isBlank(hwkeysCsv)) {
			  logger.error("analyzeClientFilesCasMa>> No devices found in the target command data.");
			  return false;
		  }
		  HttpPost request = new HttpPost(SepmClientManager.SEPM_TARGET + BridgeConfigModule.getBridgeConfigModule().getSepmRmmPort() + "/sepm/api/v1/command-queue/analyze");
	        //The Bridge access token will be set as Authroization header.
		  String token = OAuthUtil.getInstance().getBridgeAccessToken(false);      
		  HttpUtil.setRequestHeaders(request, token);
		  request.setHeader("Content-Type", "application/x-www-form-urlencoded");
		  List<NameValuePair> nameValue = new ArrayList<NameValuePair>();
		  nameValue.add(new BasicNameValuePair("hardware_ids", hwkeysCsv));
		  nameValue.add(new BasicNameValuePair("file_path", filePath));
		  nameValue.add(new BasicNameValuePair("sha256", sha256.toUpperCase()));
		  nameValue.add(new BasicNameValuePair("source", fileSource.toUpperCase()));
		  request.setEntity(new UrlEncodedFormEntity(nameValue, StandardCharsets.UTF_8.toString() ));
		  
		  CloseableHttpResponse httpResponse = this.sepmHttpClient.execute(request,HttpClientContext.create() );
		  try {
			  if (httpResponse == null) {
				  logger.error("analyzeClientFilesCasMa>> No response from SEPM API. HttpResponse is null.");
				  return false;
			  }
			  if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
			      logger.warn("analyzeClientFilesCasMa>> UnAuthroized. Will get a new token and retry...");
			      token = OAuthUtil.getInstance().getBridgeAccessToken(true);
			      HttpUtil.setRequestHeaders(request, token);
				  request.setHeader("Content-Type", "application/x-www-form-urlencoded");
				  request.setEntity(new UrlEncodedFormEntity(nameValue, StandardCharsets.UTF_8.toString()));
			      
			      httpResponse.close();
			      httpResponse = this.sepmHttpClient.execute(request, HttpClientContext.create());
		      }
	          // With debug logging on this reads the entity to log it, consuming the body; nothing
	          // later needs it, since only the status is checked.
	          if (logger.isDebugEnabled()) {
	            logger.debug("analyzeClientFilesCasMa>> Response body: {}",EntityUtils.toString(httpResponse.getEntity()));
			  }
	         if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
		            logger.error("analyzeClientFilesCasMa>> Invalid response: {} {}" ,httpResponse.getStatusLine().getStatusCode(), httpResponse.getStatusLine().getReasonPhrase());
		            return false;
	         }
	         logger.info("analyzeClientFilesCasMa>> Analyze command created.");
	         return true;
		  } finally {
		        if (httpResponse != null) {
		          httpResponse.close();
		        }
		   }
	}
	
	/**
	 * Three outcomes: the parsed status on 200, null on another final status, and a new empty
	 * EnrollmentStatus when the response is missing or an exception is caught. The domain id in
	 * the query comes from the stored enrollment record.
	 */
	public EnrollmentStatus getEnrollmentStatus() {
		EnrollmentStatus status = new EnrollmentStatus();
		try{						

			String token = OAuthUtil.getInstance().getBridgeAccessToken(false);
			if (token == null) {
				token =  OAuthUtil.getInstance().getBridgeAccessToken(true);
			}
			logger.debug("getEnrollmentStatus>> Auth token retrieved.");
			EpmpCloudEnrollmentTO enroll = EnrollmentUtil.getEnrollmentInfo();
			HttpGet request = new HttpGet(SepmClientManager.SEPM_TARGET 
					+ BridgeConfigModule.getBridgeConfigModule().getSepmRmmPort() 
					+ "/sepm/api/v1/cloud/epmp/enroll?" 
					+ "domainid=" + enroll.getSepmDomainId());       
	        HttpUtil.setRequestHeaders(request, token);
	        
			CloseableHttpResponse httpResponse = SepmClientManager.getInstance().getSepmHttpClient().execute(request,HttpClientContext.create());
			try {
				if(httpResponse != null && httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED)
				{
					logger.warn("getEnrollmentStatus>> UnAuthroized. Will get a new token and retry...");
					token = OAuthUtil.getInstance().getBridgeAccessToken(true);
					HttpUtil.setRequestHeaders(request, token);	
					httpResponse.close();
					httpResponse = this.sepmHttpClient.execute(request,HttpClientContext.create() );
				}
				if(httpResponse != null ) {				
					if(httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
						logger.error("getEnrollmentStatus>> Invalid Response: {}" , httpResponse.getStatusLine().getReasonPhrase());
						return null;					
					}
					status = new ObjectMapper().readValue(httpResponse.getEntity().getContent(),
							new TypeReference<EnrollmentStatus>() {
							});				
				}      		        		
			} finally {
				if (httpResponse != null) 
					httpResponse.close();
			}  	  			
		} catch (IOException | SQLException ex) {
			logger.error("getEnrollmentStatus>> Failed. Error: {} \n Exception StackTrace: " , ex.getMessage() ,  StringUtil.getFullStackTrace(ex));
		} 
		return status;
	}
	
	/**
	 * Asks the local SEPM for the cloud enrollment status, identifying the hub with its stored
	 * EPMP customer, domain, client id and client secret in custom headers plus the bridge token.
	 * Returns the raw body from callEnrollmentStatusSepmAPI, or null when the enrollment record, a
	 * registration, the decrypted credentials or the token is missing.
	 */
	public static String getCloudEnrollmentStatus() {
		
		EpmpCloudEnrollmentTO enrollTo = EnrollmentUtil.getEnrollmentInfo();
		if (enrollTo == null) {
			logger.error("getCloudEnrollmentStatus >> Hub's Unenrollment Information cannot be found.");
			return null;
		} 
		else {
			EpmpCloudEnrollmentDAOImpl dao = new EpmpCloudEnrollmentDAOImpl();
			List<EpmpClientRegistrationTO> clientRegistrations = dao.getEpmpClientRegistrations();	
			int clientRegistrationsCount = clientRegistrations.size();
			int selectedIndex = 0;
			// The last registration in the list is used: three registrations give index 2, one
			// gives index 0, and none returns null.
			if (clientRegistrationsCount > 1) {
				// Use the last registration of the list.
				selectedIndex=clientRegistrationsCount - 1;
			}
			else if (clientRegistrationsCount == 0) {
				logger.error("getCloudEnrollmentStatus >> No valid client registrations found in database.");
				return null;
			}
			
			// The selected index is the last index of the list.
			EpmpClientRegistrationTO epmpClientRegistrationTo = clientRegistrations.get(selectedIndex);			
			if (epmpClientRegistrationTo == null) {
				logger.error("getCloudEnrollmentStatus >> Selected EPMP Client Registration is Invalid");
				return null;
			}


			String clientSecretEncrypted = epmpClientRegistrationTo.getEncryptedClientSecret();
			String clientIdEncrypted = epmpClientRegistrationTo.getEncryptedClientId();
			String clientSecret = null, clientId = null;
			// If decryption throws, clientId is still null, so the combined check below returns
			// null instead of sending the request.
			try {
				clientSecret = StringUtil.decryptPassword(clientSecretEncrypted);
				clientId = StringUtil.decryptPassword(clientIdEncrypted);
				if (clientId == null) {
					logger.error("getCloudEnrollmentStatus >> clientId is NULL");
				}
				else if (clientSecret == null) {
					logger.error("getCloudEnrollmentStatus >> clientSecret is NULL");
				}
			} catch (GeneralSecurityException ex) {
				logger.error("getCloudEnrollmentStatus >> Unable to decrypt clientId/secret");
				ex.printStackTrace();
			}
			
			String customerId = enrollTo.getEpmpCustomerId();
			String domainId = enrollTo.getEpmpDomainId();
			String token = null;
			try{
				token = OAuthUtil.getInstance().getBridgeAccessToken(false);
				if (token == null) {
					token = OAuthUtil.getInstance().getBridgeAccessToken(true);
				}
			} catch(IOException | SQLException ex) {
				logger.error("getCloudEnrollmentStatus >> Unable to get Bridge accessToken ");
				ex.printStackTrace();
			}
			if (token == null) {
				logger.error("getCloudEnrollmentStatus >> BridgeToken is NULL. Un-enrollment cannot proceed.");
			}
			// All three values go into the request headers; a missing one stops here rather than
			// sending an incomplete request.
			if (token == null || clientId == null || clientSecret == null) {
				logger.error("getCloudEnrollmentStatus >> Invalid Enrollment information. Cannot call Cloud Enrollment status API.");
				return null;
			}
			
			String requestUri = SepmClientManager.SEPM_TARGET + BridgeConfigModule.getBridgeConfigModule().getSepmRmmPort() + "/sepm/api/v1/cloud/epmp/cloud_enrollment";
			logger.debug("getCloudEnrollmentStatus >> requestUri : " + requestUri);
			HttpGet request = new HttpGet(requestUri); 
			// Headers are set directly rather than through HttpUtil; the Authorization value built
			// here is the one callEnrollmentStatusSepmAPI replaces on a 401.
			request.setHeader("Content-Type", "application/json");
			request.setHeader("x-epmp-customer-id", customerId);
			request.setHeader("x-epmp-domain-id", domainId);
			request.setHeader("x-epmp-client-id", clientId);
			request.setHeader("x-epmp-client-secret", clientSecret);
			request.setHeader("Authorization", "Bearer " + token);
			return callEnrollmentStatusSepmAPI(request);
		} 
	}

	/**
	 * Posts the given JSON to the cloud-managed command queue. Null input returns false without a
	 * request. On 200 the reply map is only logged and true is returned; a missing response,
	 * another final status or a caught exception returns false.
	 */
	public boolean postCloudMode(JsonNode jsonNode) {
		if (jsonNode==null) {
			return false;
		}
		CloseableHttpResponse httpResponse = null;
		try{  	
			String token =  OAuthUtil.getInstance().getBridgeAccessToken(false);			
			HttpPost request = new HttpPost(SepmClientManager.SEPM_TARGET + BridgeConfigModule.getBridgeConfigModule().getSepmRmmPort() + SepmClientManager.SEPM_CLOUD_MODE); 		
			HttpUtil.setRequestHeaders(request, token);		
			request.setEntity(new StringEntity( jsonNode.toString() , ContentType.APPLICATION_JSON));			
			httpResponse = this.sepmHttpClient.execute(request,HttpClientContext.create());

			if (httpResponse == null)
			{
				logger.error("postCloudMode>> Error while getting response from SEPM rest api. HttpResponse is null.");
				return false;
			}

			if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED)
			{
				logger.warn("postCloudMode>> UnAuthroized. Will get a new token and retry...");
				token = OAuthUtil.getInstance().getBridgeAccessToken(true);
				HttpUtil.setRequestHeaders(request, token);	
				request.setEntity(new StringEntity( jsonNode.toString() , ContentType.APPLICATION_JSON));
				httpResponse.close();
				httpResponse = this.sepmHttpClient.execute(request,HttpClientContext.create() );
			}

			if(httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				logger.error("postCloudMode>> Invalid response: {}" , httpResponse.getStatusLine().getReasonPhrase());
				return false;
			}

			// Same flat-map reading as quarantineClients, but here a parse failure is caught below
			// and returns false.
			Map<String, String> returnJson = new ObjectMapper().readValue(httpResponse.getEntity().getContent(), new TypeReference<Map<String, String>>() {});
			if (returnJson != null)
			{
				for (Map.Entry<String, String> resultRow : returnJson.entrySet())
				{
					logger.debug("postCloudMode>> Key (command Id): {} value: {}" , resultRow.getKey() , resultRow.getValue() );
				}
			}
			logger.info("postCloudMode>> Processing CloudMode command done!");
			return true;



		} catch(IOException | SQLException e){
			e.printStackTrace();
			logger.error("postCloudMode-meet exception, return false");
			return false;
		}finally{
			if (httpResponse != null)
				try {
					httpResponse.close();
				} catch (IOException e) {
					e.printStackTrace();
					logger.error("postCloudMode-meet IOException when close the httpResponse");
				}
		}   	
	}
	/**
	 * Executes the prepared request, replacing only the Authorization header on a 401 so the EPMP
	 * headers stay in place. Returns the body as a string on a final 200, otherwise null; a
	 * missing response, I/O errors and token errors all end as null.
	 */
	private static String callEnrollmentStatusSepmAPI(HttpGet request) {
		CloseableHttpResponse httpResponse = null;
		try{
			httpResponse = SepmClientManager.getInstance().getSepmHttpClient().execute(request,HttpClientContext.create());
			if (httpResponse != null) // Successful response must be non-empty
			{
				int statusCode = httpResponse.getStatusLine().getStatusCode();
				String reasonPhrase = httpResponse.getStatusLine().getReasonPhrase();
				logger.debug("getCloudEnrollmentStatus >> statusCode from API : " + statusCode + ", reasonPhrase : " + reasonPhrase);
				if (statusCode == HttpStatus.SC_UNAUTHORIZED) {
					logger.error("getCloudEnrollmentStatus >> Invalid bridge-token., Retrying with new token.");
					String token = OAuthUtil.getInstance().getBridgeAccessToken(true);
					// Remove the previous header and add the new token to it --
					request.removeHeaders("Authorization");
					request.setHeader("Authorization", "Bearer " + token);
					httpResponse.close();
					httpResponse = SepmClientManager.getInstance().getSepmHttpClient().execute(request,HttpClientContext.create() );
					statusCode = httpResponse.getStatusLine().getStatusCode();
					reasonPhrase = httpResponse.getStatusLine().getReasonPhrase();
				}
				if (statusCode == HttpStatus.SC_OK) {
					// Successful
					HttpEntity httpEntity = httpResponse.getEntity();
					String enrollmentStatus = EntityUtils.toString(httpEntity, "UTF-8");
					logger.debug("getCloudEnrollmentStatus >> enrollment-status : " + enrollmentStatus);
					return enrollmentStatus;
				}
				else {
					logger.error("getCloudEnrollmentStatus >> Unexpected Http Status : " + statusCode + ", Reason : " + reasonPhrase);
				}
			}
			else {
				logger.error("getCloudEnrollmentStatus >> httpResponse Object is null or empty");
			}
		} catch(IOException ex) {
			logger.error("getCloudEnrollmentStatus >> Unable to get Response from URI");
			ex.printStackTrace();
		} catch (SQLException e) {
			logger.error("getCloudEnrollmentStatus >> Error generating new bridge token");
			e.printStackTrace();
		}
		finally
		{
			if (httpResponse != null) {
				try {
					httpResponse.close();
				} catch (IOException e) {
					logger.error("getCloudEnrollmentStatus >> Error when trying to close the connection");
					e.printStackTrace();
				}
				httpResponse = null;
			}
		}
		return null;
	}
	
	/**
	 * Asks SEPM to turn on automatic policy sync with an empty JSON body. Nothing is returned:
	 * failures and non-200 replies are only logged, so callers cannot tell whether the flag was
	 * set.
	 */
	public static void enablePolicySync(CloseableHttpClient sepmHttpClient) {
		CloseableHttpResponse httpResponse = null;
		try{  	
			String token =  OAuthUtil.getInstance().getBridgeAccessToken(false);			
			HttpPost request = new HttpPost(SepmClientManager.SEPM_TARGET + BridgeConfigModule.getBridgeConfigModule().getSepmRmmPort() + SepmClientManager.SEPM_ENABLE_POLICY_SYNC); 		
			HttpUtil.setRequestHeaders(request, token);		
			request.setEntity(new StringEntity( "", ContentType.APPLICATION_JSON));			
			httpResponse = sepmHttpClient.execute(request,HttpClientContext.create());
			if (httpResponse == null)
			{
				logger.error("enablePolicySync>> Error while getting response from SEPM rest api. HttpResponse is null.");
				return;
			}
			if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED)
			{
				logger.warn("enablePolicySync>> UnAuthroized. Will get a new token and retry...");
				token = OAuthUtil.getInstance().getBridgeAccessToken(true);
				HttpUtil.setRequestHeaders(request, token);	
				request.setEntity(new StringEntity( "", ContentType.APPLICATION_JSON));
				httpResponse.close();
				httpResponse = sepmHttpClient.execute(request,HttpClientContext.create() );
			}

			if(httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				logger.error("enablePolicySync>> Invalid response: {}" , httpResponse.getStatusLine().getReasonPhrase());
				return;
			}
			logger.info("enablePolicySync>> Enabled flag in SEPM DB!");
		} catch(IOException | SQLException e){
			e.printStackTrace();
			logger.error("enablePolicySync-meet exception, return false");
			return;
		}finally{
			if (httpResponse != null)
				try {
					httpResponse.close();
				} catch (IOException e) {
					e.printStackTrace();
					logger.error("enablePolicySync-meet IOException when close the httpResponse");
				}
		}  
		return;
	}
	
	/**
	 * Reads the flag from the stored enrollment record through EnrollmentUtil and sends no
	 * request; a missing record gives false.
	 */
	public static boolean isPolicySyncEnableInSepmDb( ) {
		EpmpCloudEnrollmentTO enrollTo = EnrollmentUtil.getEnrollmentInfo();
		if (enrollTo == null) {
			logger.error("isPolicySyncEnableInSepmDb >> Hub's Unenrollment Information cannot be found.");
			return false;
		}
		return enrollTo.isPolicySyncEnabled();
	}
}
