/*
 * Serves one GET endpoint that returns a JSON description of the LDAP user a bearer token belongs
 * to, built only from fields of the token rather than from a directory query. Checks run in a
 * fixed order: LDAP must be enabled (500), an Authorization header must be present (401), and the
 * token is then validated. Finally, the last path segment of the token's URI must match the
 * requested id, ignoring case (403).
 */
package com.lanretro.platform.identity.ldap;

import com.lanretro.platform.r3.commons.log.AccessLogging;
import com.lanretro.platform.identity.IDBaseController;
import com.lanretro.platform.identity.config.IdentityConfig;
import com.lanretro.platform.identity.constants.AuthStatusCode;
import com.lanretro.platform.identity.tokens.Token;
import com.lanretro.platform.identity.tokens.TokenException;
import com.lanretro.platform.identity.util.DateTools;
import com.lanretro.platform.servicelib.URITools;

import java.net.URISyntaxException;
import java.util.Objects;

import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = {"/v1/ldapusers"})
public class LdapUserController extends IDBaseController {
    @Autowired
    public LdapUserController(final IdentityConfig identityConfig) {
        super(Objects.requireNonNull(identityConfig, "identityConfig"));
    }

    // The ".+" pattern keeps Spring from treating a dot in the id as a file extension and cutting
    // it off, so an id such as "j.doe" arrives whole.
    @RequestMapping(method = RequestMethod.GET, value = "/{id:.+}", produces = "application/json")
    @ResponseBody
    @AccessLogging(accessTokens = "authHeader")
    public String getLdapUser(@RequestHeader(value = "Authorization", required = false) final String authHeader,
                              @RequestHeader(value = "x-epmp-session-id", required = false) final String sessionId,
                              @PathVariable("id") final String ldapUserId)
            throws TokenException, URISyntaxException {
        if (!identityConfig.isLdapEnabled()) {
            throw new TokenException("LDAP Identity Provider is not enabled",
                    500, AuthStatusCode.CODE_CONFIGURATION_ERROR.value(), "LDAP IdP must be enabled before use");
        }

        if (authHeader == null) {
            throw new TokenException(AuthStatusCode.CODE_OAUTH2_INVALID_TOKEN.getReason(),
                    401, AuthStatusCode.CODE_NO_TOKEN.value(),
                    "No token supplied in Authorization header for getting LDAP user");
        }
        final Token token = new Token(authHeader);
        token.validate();

        // For a token URI of "/v1/ldapusers/jdoe" this gives "jdoe", and a path id of "JDoe" still
        // passes the check below. The response then carries "jdoe", the token's value, not the
        // path's.
        final String id = URITools.getLastPathComponent(token.getURI());

        if (!id.equalsIgnoreCase(ldapUserId)) {
            throw new TokenException("UserId in URI does not match Token",
                    403, AuthStatusCode.CODE_OAUTH2_INSUFFICIENT_SCOPE.value(),
                    "Token is not authorized to access this LDAP record");
        }

        final JSONObject user = new JSONObject();
        user.put("id", id);
        user.put("customer_id", token.getCustomerId());
        user.put("domain_id", token.getDomainId());
        user.put("uri", token.getURI());

        // Both timestamps come from the token's creation date, so "created" and "modified" are
        // always equal in this response.
        user.put("created", DateTools.dateToJSONValue(token.getCreateDate()));
        user.put("modified", DateTools.dateToJSONValue(token.getCreateDate()));

        return user.toString();
    }
}
