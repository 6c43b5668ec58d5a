/*
 * Serves builtin user records from the users JSON file over GET /v1/idusers/{id} and gives
 * BuiltinIdentityProvider the same lookup. A request must carry a valid token whose URI ends in
 * the requested id. The record is then found by id or username and returned as JSON, extended with
 * customer_id, domain_id and a uri built from the username. The file is reread on every lookup
 * through a synchronized method, and any read failure yields no users.
 */
package com.lanretro.platform.identity.builtin;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.lanretro.platform.r3.commons.log.AccessLogging;
import com.lanretro.platform.identity.IDBaseController;
import com.lanretro.platform.identity.config.IdentityConfig;
import com.lanretro.platform.identity.constants.AuthStatusCode;
import com.lanretro.platform.identity.tokens.Token;
import com.lanretro.platform.identity.tokens.TokenException;
import com.lanretro.platform.servicelib.URITools;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/v1/idusers")
public class BuiltinUserController extends IDBaseController {
    private static final ObjectMapper objectMapper = new ObjectMapper();
    private static final TypeReference<List<BuiltinUser>> usersTypeReference = new TypeReference<List<BuiltinUser>>() {
    };

    static {
        // Dates in the returned JSON are written as text rather than numeric timestamps.
        objectMapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
    }

    @Autowired
    public BuiltinUserController(final IdentityConfig identityConfig) {
        super(Objects.requireNonNull(identityConfig, "identityConfig"));
    }

    /**
     * The .+ pattern keeps ids that contain dots whole, instead of letting Spring treat the last
     * part as a file extension.
     */
    @RequestMapping(method = RequestMethod.GET, value = "/{id:.+}", produces = "application/json")
    @ResponseBody
    @AccessLogging(accessTokens = "authHeader")
    public String getBuiltinUserController(
            @RequestHeader(value = "Authorization", required = false) final String authHeader,
            @RequestHeader(value = "x-epmp-session-id", required = false) final String sessionId,
            @PathVariable(value = "id") final String builtinUserId)
            throws TokenException, URISyntaxException, JsonProcessingException {

        // A disabled IdP is reported as a configuration error with status 500 and is checked
        // before any token is parsed.
        if (!identityConfig.isBuiltinEnabled()) {
            throw new TokenException("Builtin Identity Provider is not enabled", 500, AuthStatusCode.CODE_CONFIGURATION_ERROR.value(),
                    "Builtin IdP must be enabled before use");
        } else if (authHeader == null) {
            throw new TokenException(AuthStatusCode.CODE_OAUTH2_INVALID_TOKEN.getReason(), 401, AuthStatusCode.CODE_NO_TOKEN.value(),
                    "No token supplied in Authorization header for getting Builtin user");
        }

        // Construction and validate may throw; only a token that passes validation reaches the
        // ownership check.
        final Token token = new Token(authHeader);

        token.validate();

        final String id = URITools.getLastPathComponent(token.getURI());

        // A token may read only its own record: the last path component of its URI must equal the
        // requested id, ignoring case.
        if (!id.equalsIgnoreCase(builtinUserId)) {
            throw new TokenException("UserId in URI does not match Token", 401, AuthStatusCode.CODE_INVALID_REQUEST.value(),
                    "Token is not authorized to access this record");
        } else if (!identityConfig.isBuiltinEnabled()) {
            throw new TokenException("Builtin Identity Provider is not enabled", 401, AuthStatusCode.CODE_INVALID_REQUEST.value(),
                    "Builtin IdP must be enabled before use");
        }

        // Customer and domain come from the token, not from the request.
        return getBuiltinUser(token.getCustomerId(), token.getDomainId(), builtinUserId);
    }

    /**
     * synchronized serializes file reads on this controller. IOException covers a missing,
     * unreadable or malformed file, and each of these gives an empty list, so the lookup ends in
     * the not-found exception.
     */
    synchronized List<BuiltinUser> readBuiltinUsers() {
        try {
            return objectMapper.readValue(new File(identityConfig.getBuiltinFile()), usersTypeReference);
        } catch (IOException exception) {
            return Collections.emptyList();
        }
    }

    String getBuiltinUser(final String customerId, final String domainId, final String id)
            throws TokenException, JsonProcessingException {

        final List<BuiltinUser> builtinUsers = readBuiltinUsers();

        for (BuiltinUser user : builtinUsers) {
            // The first match wins; the id is compared exactly and the username ignoring case, so
            // a lookup of alice matches a user named Alice.
            if (id.equals(user.getId()) || id.equalsIgnoreCase(user.getUsername())) {
                final ObjectNode node = objectMapper.valueToTree(user);

                node.put("customer_id", customerId);
                node.put("domain_id", domainId);
                // The uri is built from the stored username, so the provider's later uri-based
                // lookups resolve back to this same user.
                node.put("uri", "/v1/idusers/" + user.getUsername());

                return objectMapper.writeValueAsString(node);
            }
        }

        // Also reached when the list is empty, so a missing file looks like an unknown user.
        throw new TokenException("Builtin User not found", 401, AuthStatusCode.CODE_INVALID_REQUEST.value(),
                "Unknown builtin User");
    }
}
