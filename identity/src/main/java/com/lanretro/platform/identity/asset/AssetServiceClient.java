/*
 * Looks up security principals and their privileges in the asset service (MDR), reads its status
 * and updates passwords, all through one Invoker. Every call except getStatus goes through
 * callAssetServiceHandlingTokenErrors. That method forwards two routing headers from the caller
 * and attaches a fresh service token with the customer, domain and session ids. It turns failures
 * into TokenException: not-found and bad-request give 401, anything else gives 500. A not-found
 * reply for a body naming a device or installed product records that principal in
 * AssetBlacklistManager, and while the manager reports it, later calls for it are refused before
 * any request is sent.
 */
package com.lanretro.platform.identity.asset;

import com.lanretro.platform.r3.commons.core.utils.Strings;
import com.lanretro.platform.identity.IdentityServiceToken;
import com.lanretro.platform.identity.InvokeResponseUtils;
import com.lanretro.platform.identity.constants.AuthStatusCode;
import com.lanretro.platform.identity.tokens.BlackListException;
import com.lanretro.platform.identity.tokens.TokenException;
import com.lanretro.platform.invoke.InvokeInvalidRequestException;
import com.lanretro.platform.invoke.InvokeRequest;
import com.lanretro.platform.invoke.InvokeRequestBuilder;
import com.lanretro.platform.invoke.InvokeResponse;
import com.lanretro.platform.invoke.Invoker;
import com.lanretro.platform.servicelib.PrivilegeSet;
import com.lanretro.platform.servicelib.exception.BadRequestException;
import com.lanretro.platform.servicelib.exception.NotFoundException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * A client that connects to the Asset Service (MDR) to get the security
 * principal object for an email or device.
 */
@Component
public class AssetServiceClient {

    private static final Logger LOGGER = LoggerFactory.getLogger(AssetServiceClient.class);

    /**
     * Supplies the service token id that is fetched anew for each asset call.
     */
    private final IdentityServiceToken identityServiceToken;
 
    /**
     * The invoker to Asset Service
     */
    private final Invoker assetServiceClientInvoker;

    /**
     * To store list of security principal those are not present in MDR
     */
    private final AssetBlacklistManager assetBlacklistManager;

	/**
	 * Constructor
	 * 
	 * @param identityServiceToken service token retrieval object
	 */
	public AssetServiceClient(final IdentityServiceToken identityServiceToken,
			final Invoker assetServiceClientInvoker,
			final AssetBlacklistManager assetBlacklistManager) {
		this.identityServiceToken = identityServiceToken;
		this.assetServiceClientInvoker = assetServiceClientInvoker;
		this.assetBlacklistManager = assetBlacklistManager;
	}

	/**
	 * Get the privileges for the given party.
	 * 
	 * @return PrivilegesSet
	 */
	public PrivilegeSet getPrivilegeSet (final String customerId, final String domainId, final String sessionId,
										 final JSONObject principal,
										 final String oauth2Scope,
										 final HttpHeaders httpHeaders) throws TokenException{
		// Rejected with 400 before any key lookup, since principal.has would otherwise fail on
		// null.
		if(principal == null)
		{
			throw new TokenException(
					AuthStatusCode.CODE_OAUTH2_INVALID_REQUEST.getReason(),
					HttpStatus.BAD_REQUEST.value(),
					AuthStatusCode.CODE_OAUTH2_INVALID_REQUEST.value(),
					"Failed to get privileges");
		}

	    PrivilegeSet privilegeSet = null;
	    // With no scope (null or blank) and a "privileges" key, the embedded value is used and no
	    // remote call is made; a JSON null there leaves the result null. Any scope, or a missing
	    // key, fetches "<uri>/privileges" instead.
	    if (Strings.isBlank(oauth2Scope) && principal.has("privileges")) {
	    	if( !principal.isNull("privileges")) {
	    		privilegeSet = new PrivilegeSet(principal.optString("privileges"));
	    	}
	    } else {
			// Only a null scope omits the query, so a blank scope such as "" with no privileges
			// key yields "/v1/mdr/users/7/privileges?scope=" for uri "/v1/mdr/users/7".
			final String serviceUri = getServiceURI(principal, "privileges", oauth2Scope);
			if (serviceUri != null) {
				LOGGER.debug("Executing GET [{}]",serviceUri);
				try {
					// The body is null, so no blacklist check applies here. A TokenException from
					// the call leaves privilegeSet null, so callers see null both for "no
					// privileges" and for a failed lookup.
					final String response = callAssetServiceHandlingTokenErrors(customerId, domainId, sessionId, RequestMethod.GET, serviceUri, null,httpHeaders);
					privilegeSet = new PrivilegeSet( response);
					LOGGER.debug("Result privilegeSet: [{}]", privilegeSet.toString());
				} catch (BlackListException be) {
	// no privilege set is returned
				} catch (TokenException te) {
	// no privilege set is returned
				}
			}
		}
		return privilegeSet;
	}

	/**
	 * Gets targetSP
	 * @return JSON of target SP 
	 */
	public JSONObject getTargetSPWithPrivileges(final String customerId,
												final String domainId,
												final String sessionId,
												final JSONObject request,
												final HttpHeaders httpHeaders)
			throws TokenException {
		String response = null;
		try {
			// Keys are tested in a fixed order: id_token with okta_sub, id_token with email,
			// olp_partner_user_id, account_guid, then the generic keys. An id_token with neither
			// okta_sub nor email makes no call and is rejected at the blank check below.
			if (request.has("id_token")) {
				if (request.has("okta_sub")) {
					// The subject is URL-encoded as the account_guid query value, so "a b" is sent
					// as "a+b"; no request body is sent.
					final String serviceUri = String.format("%s?%s=%s", "/v1/mdr/user_by_idp_account_guid",
							"account_guid", URLEncoder.encode(request.getString("okta_sub"), "UTF-8"));
					response = callAssetServiceHandlingTokenErrors(
							customerId, domainId, sessionId, RequestMethod.GET,
							serviceUri, null, httpHeaders);
				} else if (request.has("email")) {
					// The whole request JSON becomes the body, so a device or installed_product
					// key in it is also subject to the blacklist check.
					response = callAssetServiceHandlingTokenErrors(
							customerId, domainId, sessionId, RequestMethod.GET,
							"/v1/mdr/sp_with_privileges", request, httpHeaders);
				}
			}
			else if (request.has("olp_partner_user_id")) {
				final String serviceUri = String.format("%s?%s=%s", "/v1/mdr/user_by_idp_account_guid", "account_guid", URLEncoder.encode(request.getString("olp_partner_user_id"), "UTF-8"));
				response = callAssetServiceHandlingTokenErrors(customerId, domainId, sessionId, RequestMethod.GET, serviceUri, null, httpHeaders);
			}
			else if (request.has("account_guid")) {
				final String serviceUri = String.format("%s?%s=%s", "/v1/mdr/user_by_idp_account_guid", "account_guid", URLEncoder.encode(request.getString("account_guid"), "UTF-8"));
				response = callAssetServiceHandlingTokenErrors(customerId, domainId, sessionId, RequestMethod.GET, serviceUri, null, httpHeaders);
			}
			else if ( request.has("device") || request.has("user") || request.has("email") ||
					 request.has("olp_account_id") || request.has("installed_product") || request.has("uri")) {
				// Same body-based lookup as the id_token email case; a request matching none of
				// these keys leaves response null.
				response = callAssetServiceHandlingTokenErrors(customerId, domainId, sessionId, RequestMethod.GET, "/v1/mdr/sp_with_privileges", request, httpHeaders);
			}
		} catch (Exception be) {
			// Every failure, including the helper's 500 server error, is rewrapped as 401 access
			// denied, so callers cannot tell an outage from an unknown principal.
			throw new TokenException(
					AuthStatusCode.CODE_OAUTH2_ACCESS_DENIED.getReason(),
					be, HttpStatus.UNAUTHORIZED.value(),
					AuthStatusCode.CODE_OAUTH2_ACCESS_DENIED.value(),
					"No Security Principal found or credentials do not match");
		}
		// Covers both "no key matched" (null) and an empty reply body.
		if (Strings.isBlank(response)) {
			throw new TokenException(
					AuthStatusCode.CODE_OAUTH2_ACCESS_DENIED.getReason(),
					HttpStatus.UNAUTHORIZED.value(),
					AuthStatusCode.CODE_OAUTH2_ACCESS_DENIED.value(),
					"No Security Principal found or credentials do not match");
		}
		// A malformed reply body raises an unchecked JSONException here rather than a
		// TokenException.
		return new JSONObject(response);
	}

	/**
	 * Gets the MDR status 
	 * @return JSON of service status 
	 */
	public JSONObject getStatus() throws TokenException {
        // Declared outside the try so the warning below can log whatever body arrived before
        // verification failed.
        String responseBody = null;
		try {
			// Sent with no service token, empty customer, domain and session ids, and no body.
			InvokeRequest invokeRequest = InvokeRequestBuilder.buildInvokeRequest(null,RequestMethod.GET.name(),"",
					"","","/v1/mdr/status",null);
			final InvokeResponse response = assetServiceClientInvoker.invoke(invokeRequest);
            responseBody = response.getBodyAsString();
            InvokeResponseUtils.verifyResponse(response, responseBody, false);
		} catch (NotFoundException | BadRequestException | InvokeInvalidRequestException e) {
            // These request-side failures map to 400; every other exception becomes 500 in the
            // next handler.
            LOGGER.warn("Invalid status response from MDR! [{}]", responseBody);
            throw new TokenException(
            		AuthStatusCode.CODE_OAUTH2_INVALID_REQUEST.getReason(),
					e,HttpStatus.BAD_REQUEST.value(),
					AuthStatusCode.CODE_OAUTH2_INVALID_REQUEST.value(),
					"Invalid status response from Asset Service");
		} catch (Exception e) {
			LOGGER.error("Error calling MDR! ", e);

			throw new TokenException(
					AuthStatusCode.CODE_OAUTH2_SERVER_ERROR.getReason(),
					e,
					HttpStatus.INTERNAL_SERVER_ERROR.value(),
					AuthStatusCode.CODE_OAUTH2_SERVER_ERROR.value(),
					"Invalid status response from Asset Service");
		}
        return  new JSONObject(responseBody);
	}

	/**
	 * Updates the password for the security principal with the given uri
	 */
	public void updatePassword(final String customerId, final String domainId, final String sessionId, final String serviceUri, final String password,final HttpHeaders httpHeaders)
			throws TokenException {
		// The body has no device or installed_product key, so no blacklist check applies. The
		// reply body is discarded and TokenException propagates to the caller.
		JSONObject json = new JSONObject();
		json.put("password", password);

		callAssetServiceHandlingTokenErrors(customerId, domainId, sessionId,
				RequestMethod.PUT, serviceUri, json, httpHeaders);
	}


   /**
    * Builds "<uri>/<association>", adding a URL-encoded scope query when the scope is non-null.
    * For example, uri "/v1/mdr/users/7", association "privileges" and scope "read write" give
    * "/v1/mdr/users/7/privileges?scope=read+write". A principal without "uri" throws
    * JSONException.
    */
   private String getServiceURI(final JSONObject principal, final String association, final String oauth2Scope) {
        if(oauth2Scope== null) {
            return String.format("%s/%s", principal.getString("uri"),association);
        } else {
            try {
                // UTF-8 support is required of every Java platform, so the catch below does not
                // run in practice.
                return String.format("%s/%s?%s=%s",principal.getString("uri"), association, "scope", URLEncoder.encode(oauth2Scope, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                // should never get here.
                throw new RuntimeException("Panic",e);
            }
        }

    }

	/**
	 * Get the security principal object from Asset service.
	 */
	private String callAssetServiceHandlingTokenErrors(final String customerId, final String domainId, final String sessionId, final RequestMethod requestMethod, final String uri, final JSONObject body,final HttpHeaders httpHeaders)
			throws TokenException {
		String securityPrincipal =null;
		// Only these two routing headers are passed on; every other incoming header is dropped,
		// and each keeps just its first value.
		Map<String,String> additionalHeaders = new HashMap<>();
		if(httpHeaders!=null) {
			Map<String,String> map = httpHeaders.toSingleValueMap();
			if(map.containsKey("x-epmp-use-master")){
				additionalHeaders.put("x-epmp-use-master",map.get("x-epmp-use-master"));
			}
			if(map.containsKey("x-epmp-use-replica")){
				additionalHeaders.put("x-epmp-use-replica",map.get("x-epmp-use-replica"));
			}
		}
		// The principal used for blacklisting is taken from the body: device wins over
		// installed_product, and a body with neither (or no body) skips both the blacklist check
		// and blacklist recording.
		if(body!=null && !body.isEmpty()){
			if ( body.has("device")) {
				securityPrincipal = body.getString("device");
			} else if (body.has("installed_product")){
				securityPrincipal = body.getString("installed_product");
			}
		}
		try {
			// Thrown inside the try, so a refused principal still leaves this method as a
			// TokenException through one of the handlers below.
			if (!Strings.isBlank(securityPrincipal)
					&& assetBlacklistManager.get(securityPrincipal)) {
				throw new BlackListException("Blacklist limit reached on principal " + securityPrincipal);
			}

			String serviceToken = identityServiceToken.getServiceTokenId();
			InvokeRequest invokeRequest;
			// An empty JSON object is treated like no body, so "{}" is never sent.
			if (body  == null || body.isEmpty()) {
				invokeRequest = InvokeRequestBuilder.buildInvokeRequest(serviceToken, requestMethod.name(), customerId, domainId,
										sessionId, uri, null,additionalHeaders);
			} else {
				invokeRequest = InvokeRequestBuilder.buildInvokeRequest(serviceToken, requestMethod.name(), customerId, domainId,
						sessionId, uri, body.toString(),additionalHeaders);
			}
			final InvokeResponse response = assetServiceClientInvoker.invoke(invokeRequest);

			String responseBody = response.getBodyAsString();
			InvokeResponseUtils.verifyResponse(response, responseBody, false);
			return responseBody;
		} catch (final NotFoundException nfe) {
			// Only a not-found reply adds to the blacklist; bad-request and other errors do not.
			if (!Strings.isBlank(securityPrincipal)) {
				LOGGER.warn(
						"NotFoundException : ServiceInvoker call MDR for securityPrincipal [{}] [{}] [{}] [{}]",
						securityPrincipal, requestMethod.name(), uri,
						nfe.getMessage());
				assetBlacklistManager.put(securityPrincipal);
				LOGGER.warn(" Security Principal {} added to Blacklist cache ", securityPrincipal);
			} else {
				LOGGER.warn(
						"NotFoundException : ServiceInvoker call MDR for Empty Security Principal [{}] [{}] [{}]",
						requestMethod.name(), uri, nfe.getMessage());
			}
			throw new TokenException(
					AuthStatusCode.CODE_OAUTH2_INVALID_REQUEST.getReason(),
					nfe, HttpStatus.UNAUTHORIZED.value(),
					AuthStatusCode.CODE_OAUTH2_INVALID_REQUEST.value(),
					"No Security Principal found or credentials do not match");
		} catch (final BadRequestException | InvokeInvalidRequestException e) {
			// Like not-found, this maps to 401 with the same message, keeping the cause for the
			// log and the exception.
			LOGGER.warn(
					"BadRequestException : ServiceInvoker call MDR for [{}] [{}]",
					requestMethod.name(), uri, e);
			throw new TokenException(
					AuthStatusCode.CODE_OAUTH2_INVALID_REQUEST.getReason(), e,
					HttpStatus.UNAUTHORIZED.value(),
					AuthStatusCode.CODE_OAUTH2_INVALID_REQUEST.value(),
					"No Security Principal found or credentials do not match");
		} catch (Exception e) {
			// Any other failure becomes 500, with the exception's text appended to the message.
			LOGGER.error("Error calling MDR for securityPrincipal [{}] [{}] [{}]", securityPrincipal, requestMethod.name(), uri,e );
			throw new TokenException(
					AuthStatusCode.CODE_OAUTH2_SERVER_ERROR.getReason(), e,
					HttpStatus.INTERNAL_SERVER_ERROR.value(),
					AuthStatusCode.CODE_OAUTH2_SERVER_ERROR.value(),
					"Error calling asset service: " + e.toString());
		}

	}
}
