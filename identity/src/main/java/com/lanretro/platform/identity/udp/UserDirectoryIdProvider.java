/*
 * Identity provider for principals held in the User Directory: it looks principals up and
 * authenticates them through UDServiceClient, and fetches their privileges through
 * AMServiceClient. authenticate first resolves the principal from the request, then accepts it
 * through impersonation or id_token validation from the superclass, falling back to a password
 * check against the directory. Privilege requests perform a fresh principal lookup before querying
 * AMS, so each call makes at least one directory request. The provider claims every uri under
 * /user-directory/, the same prefix UDServiceClient accepts for uri lookups.
 */
package com.lanretro.platform.identity.udp;

import com.lanretro.platform.identity.config.IdentityConfig;
import com.lanretro.platform.identity.constants.AuthStatusCode;
import com.lanretro.platform.identity.idp.ImpersonatableIdp;
import com.lanretro.platform.identity.tokens.TokenException;
import com.lanretro.platform.servicelib.PrivilegeSet;

import java.util.Objects;

import javax.annotation.PostConstruct;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.stereotype.Component;

@Component
public class UserDirectoryIdProvider extends ImpersonatableIdp {
    private static final Logger LOGGER = LoggerFactory.getLogger(UserDirectoryIdProvider.class);

    private final UDServiceClient udServiceClient;
    /**
     * Supplies privileges for principals this provider resolves; receives the principal JSON built
     * by udServiceClient.
     */
    private final AMServiceClient amServiceClient;

    @Autowired
    public UserDirectoryIdProvider(
            final IdentityConfig identityConfig,
            final UDServiceClient udServiceClient,
            final AMServiceClient amServiceClient
    ) {
        super(identityConfig);
        this.udServiceClient = Objects.requireNonNull(udServiceClient, "udServiceClient");
        this.amServiceClient = Objects.requireNonNull(amServiceClient, "amServiceClient");

    }


    @PostConstruct
    public void initialize() {
        if (identityConfig.isUserDirectoryEnabled()) {
        }
    }

    @Override
    public String getName() {
        return "user-directory";
    }

    @Override
    public boolean handlesUri(String uri) {
        // Prefix match only; a null uri throws NullPointerException.
        return uri.startsWith("/user-directory/");
    }

    @Override
    public JSONObject getStatus() {

        final JSONObject status = new JSONObject();

        // Health is always reported as 1
        status.put("idprovider_id", getName());
        // Health is a constant and does not probe the directory; UDServiceClient.getStatus is not
        // called here.
        status.put("health", 1);

        return status;
    }

    @Override
    public JSONObject lookupSecurityPrincipal(
            final String customerId,
            final String domainId,
            final String sessionId,
            final JSONObject request,final HttpHeaders httpHeaders
    ) throws TokenException {
        LOGGER.debug("UserDirectoryIdProvider lookupSecurityPrincipal");
        // The HTTP headers are not used; lookup depends only on the request JSON keys.
        return udServiceClient.getSecurityPrincipal(customerId, domainId, sessionId, request);
    }

    @Override
    public PrivilegeSet getSecurityPrincipalPrivileges(
            final String customerId,
            final String domainId,
            final String sessionId,
            final JSONObject request,
            final String scope, final HttpHeaders httpHeaders
    ) throws TokenException {
        LOGGER.debug("UserDirectoryIdProvider getSecurityPrincipalPrivileges");
        // The principal is looked up again here, so its "uri" is set for AMS to build the member
        // path; lookup failures stop the call before AMS is contacted.
        final JSONObject principal = this.lookupSecurityPrincipal(customerId, domainId, sessionId, request,httpHeaders);
        return amServiceClient.getPrivilegeSet(customerId, domainId, sessionId, principal, scope);
    }

    @Override
    public JSONObject authenticate(
            final String customerId,
            final String domainId,
            final String sessionId,
            final JSONObject request,final HttpHeaders httpHeaders
    ) throws TokenException {
        // At least one credential-like key is required up front; the principal lookup in the next
        // statement runs only after this check.
        if ( !request.has("password") && !request.has("token") && !request.has("id_token") ) {
            throw new TokenException(
                    AuthStatusCode.CODE_OAUTH2_INVALID_REQUEST.getReason(),
                    400,
                    AuthStatusCode.CODE_OAUTH2_INVALID_REQUEST.value(),
                    "No Security Principal found or credentials do not match");
        }
        // Resolving the principal first means an unknown user fails with the lookup's 401 before
        // any credential is checked.
        return authenticate(customerId, domainId, sessionId, request,
                lookupSecurityPrincipal(customerId, domainId, sessionId, request,httpHeaders),httpHeaders);
    }

    @Override
    public JSONObject authenticate(String customerId, String domainId, String sessionId, JSONObject request,
                                   JSONObject principal,final HttpHeaders httpHeaders )
            throws TokenException {
        // Impersonation is checked before id_token validation; either path returns the looked-up
        // principal without contacting the directory's authenticate endpoint.
        if (impersonationRequestedAndAuthorized(customerId, domainId, sessionId, request, principal)) {
            return principal;
        } else if (principalValidatedByIdToken(request, principal)) {
            return principal;
        }else {
            // If no impersonation required, authenticate using User directory Service
            return udServiceClient.authenticate(customerId, domainId, sessionId, request);
        }
    }
}
