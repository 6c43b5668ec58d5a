package com.lanretro.platform.identity.idp;

import com.lanretro.platform.identity.tokens.TokenException;
import com.lanretro.platform.servicelib.PrivilegeSet;

import org.json.JSONObject;
import org.springframework.http.HttpHeaders;

/**
 * Contract for each provider and for the IdProviders chain. A null return from lookup, privileges
 * or authenticate means "not handled, try the next provider"; whether a throw ends the chain is
 * decided by isAuthoritativeForRequest.
 */
public interface IdentityProvider {

	/**
	 * Displayable name for the identity provider
	 */
	String getName();
	
	/**
	 * Whether the identity provider should always be used when supplied in "idp_list" without waiting 
	 * for it to indicate it can handle the request via handlesUri
	 * 
	 * This is typically used for IDPs that require an extra step ahead of time (e.g. validation)
	 */
	default boolean isFilterIdp(){
	  // By default a provider is consulted only when idprovider_id or uri selects it, or when the
	  // request has neither.
	  return false;
	}

	/**
	 * Whether this IDP will definitely process the request exclusively or not. This requires that a specific
	 * indicator exists indicating the IDP handles the request. This is used to determine whether an exception
	 * returned from the IDP should propagate out of the IDP stack, or whether it should continue to run the next
	 * IDP (for idp_list type requests).
	 */
	default boolean isAuthoritativeForRequest(final JSONObject request){
        // The request must be non-null. A filter provider is always authoritative, so its
        // exceptions always propagate.
        if (isFilterIdp()) return true;

        // Checked in order: a uri this provider handles, then an idprovider_id equal to the name,
        // then a token.
        final String uri = request.optString("uri", null);
        if (uri != null && handlesUri(uri)){
            return true;
        }

        // Exact, case-sensitive match, whereas IdProviders routes on a case-insensitive one. An id
        // differing only in case reaches this provider without making it authoritative.
        final String idp = request.optString("idprovider_id", null);
        if (idp != null && idp.equals(getName())){
            return true;
        }

        // Any request carrying a token makes the provider authoritative, so its exception ends the
        // chain.
        return request.has("token");
    }

	/**
	 * Whether the URI is handled by the identity provider specifically (e.g. data://<uri>)
	 */
	boolean handlesUri(String uri);
	
	/**
	 *  Status information about the identity provider
	 */
	JSONObject getStatus();
	
	/**
	 * Indicates whether the security principal is valid.
	 *
     * Responsible for:
     *   - Looking up the security principal and returning it's "privileges_uri"
     *   - returning null if no matching security principal can be found
	 *
	 * @param customerId Tenant ID
	 * @param domainId Domain ID
	 * @param sessionId Service session ID
	 * @param request Input security principal to lookup and information about the request intent
	 * @return security principal information
	 * @throws TokenException Failure to load the security principal; if doing validation or password setting, this should always be a failure
	 */
	JSONObject lookupSecurityPrincipal(String customerId, String domainId, String sessionId, JSONObject request, HttpHeaders httpHeaders) throws TokenException;
	
	/**
	 * Retrieves the privileges of a validated security principal in the form of
	 * a PrivilegeSet object relaying the tenant, domain and stringified scope.
	 * Each identity provider may support lookup of privileges via the "privileges_uri" from the security
	 * principal JSON that it returned from loading or authentication.
	 * 
	 */
	PrivilegeSet getSecurityPrincipalPrivileges(String customerId, String domainId, String sessionId, JSONObject securityPrincipal, String scope, HttpHeaders httpHeaders) throws TokenException;

	/**
	 * Verifies the identity of the security principal, typically by one or more of:
	 *
	 *   - creating a Token based on a valid existing id_token or token supplied with the request
	 *   - applying logic to determine the validity of a security principal (such as verifying a password
	 *   or looking up in a LDAP/AD store)
	 *   - providing a secondary check (such as OTP) to verify it's really the end user who is claimed
	 *
	 * @param customerId Tenant ID
	 * @param domainId Domain ID
	 * @param sessionId Service session ID
	 * @param request Validation data
	 * @return On successful authentication, returns the security principal information from <code>lookupSecurityPrincipal</code>
	 * @throws TokenException Error if identity provider decides the security principal isn't valid
	 */
	JSONObject authenticate(String customerId, String domainId, String sessionId, JSONObject request, HttpHeaders httpHeaders) throws TokenException;
	
	/**
     * Verifies the identity of the security principal, typically by one or more of:
     *
     *   - creating a Token based on a valid existing id_token or token supplied with the request
     *   - applying logic to determine the validity of a security principal (such as verifying a password
     *   or looking up in a LDAP/AD store)
     *   - providing a secondary check (such as OTP) to verify it's really the end user who is claimed
     *   - checking a secondary sub-aspect of a supplied security principal
	 *
	 * @param customerId Tenant ID
	 * @param domainId Domain ID
	 * @param sessionId Service session ID
	 * @param request Validation data
	 * @param securityPrincipal Security principle information returned via earlier <code>lookupSecurityPrincipal</code> or <code>authenticate</code> call
	 * @return On successful authentication, returns the security principal information from <code>lookupSecurityPrincipal</code>
	 * @throws TokenException Error if identity provider decides the security principal isn't valid
	 */
	JSONObject authenticate(String customerId, String domainId, String sessionId, JSONObject request, JSONObject securityPrincipal, HttpHeaders httpHeaders) throws TokenException;
}
