/*
 * Each public method returns without doing anything unless IdentityConfig enables audit logging.
 * Otherwise it fills per-thread SLF4J MDC keys, writes one info line under the login or logout
 * marker, and removes the same keys before returning. The keys hold user, client and impersonator
 * details and a status of "1" or "2". Because the MDC belongs to the current thread, the fill, log
 * and clear steps must stay together in one call, or the keys would attach to unrelated later log
 * lines on that thread.
 */
package com.lanretro.platform.identity.audit;

import com.lanretro.platform.identity.config.IdentityConfig;
import com.lanretro.platform.identity.tokens.Token;
import com.lanretro.platform.servicelib.URITools;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;
import org.springframework.stereotype.Component;

/**
 * Writes login and logout audit events, with the token details placed in the MDC.
 */
@Component
public class AuditLogger {

    private static final String STATUS_ID = "status_id";
    private static final String  STATUS_SUCCESS = "1";
    private static final String STATUS_FAILURE = "2";
    private static final String USER_ID = "user_id";
    private static final String USER_URI = "user_uri";
    private final static Logger logger = LoggerFactory.getLogger(AuditLogger.class);

    private final static Marker loginMarker = MarkerFactory.getMarker("audit/login");
    private final static Marker logoutMarker =  MarkerFactory.getMarker("audit/logout");
    private final IdentityConfig identityConfig;

    public AuditLogger(final IdentityConfig identityConfig) {
        // A null config fails at construction instead of on the first audit call.
        this.identityConfig = Objects.requireNonNull(identityConfig, "identityConfig");
    }

    /**
     * @param token token.
     */
    public void loginSuccess(final Token token) {
        if(identityConfig.isAuditLoggingEnabled()) {
            setAuditContextFromToken(token, STATUS_SUCCESS);
            // The user id is read back from the MDC, so if filling the context failed before
            // USER_ID was set, the line shows null.
            logger.info(loginMarker, "Successful login of {}", MDC.get(USER_ID));
            clearAuditContext();
        }
    }

    /**
     * @param userId userID
     */
    public void loginFailure(final String userId) {
        if(identityConfig.isAuditLoggingEnabled()) {
            // No token is available here, so only the user id and failure status are set.
            MDC.put(USER_ID, userId);
            MDC.put(STATUS_ID, STATUS_FAILURE);
            logger.info(loginMarker, "Failed login of {}", userId);
            // Clearing also removes keys this path never set, which is harmless.
            clearAuditContext();
        }
    }

    /**
     * @param token The logged out token.
     * @param msg Message logged before the user id.
     */
    public void logoutSuccess(final Token token, final String msg) {
        if(identityConfig.isAuditLoggingEnabled()) {
            setAuditContextFromToken(token, STATUS_SUCCESS);
            logger.info(logoutMarker, "{} {}", msg, MDC.get(USER_ID));
            clearAuditContext();
        }
    }

    /**
     * @param token The logged out token.
     * @param msg Message logged before the user id.
     */
    public void logoutFailure(final Token token, final String msg) {
        if(identityConfig.isAuditLoggingEnabled()) {
            setAuditContextFromToken(token, STATUS_FAILURE);
            logger.info(logoutMarker, "{} {}", msg, MDC.get(USER_ID));
            clearAuditContext();
        }
    }

    /**
     * With an owner URI, the token URI supplies client_id and the owner URI supplies the user.
     * Without one, the token URI itself is treated as the user and client_id is not set.
     */
    private void setAuditContextFromToken(final Token token, final String statusId) {
        try {
            if (token.getOwnerURI() != null) {
                MDC.put("client_id", URITools.getLastPathComponent(token.getURI()));
                MDC.put(USER_URI, token.getOwnerURI());
                MDC.put(USER_ID, URITools.getLastPathComponent(token.getOwnerURI()));
            } else {
                MDC.put(USER_URI, token.getURI());
                MDC.put(USER_ID, URITools.getLastPathComponent(token.getURI()));
            }
            // Impersonator keys are set only for impersonated tokens.
            if( token.getImpersonatorUri() != null ){
                MDC.put("imp_cid", token.getImpersonatorCustomerId() );
                MDC.put("imp_did", token.getImpersonatorDomainId() );
                MDC.put("imp_uri", token.getImpersonatorUri() );
            }
            // Set last, so an exception in an earlier step, such as a null token, skips the
            // status. That exception is swallowed, and the caller still writes its log line.
            MDC.put(STATUS_ID, statusId);
        } catch (final Exception e) {
            // The audit context is best effort; failures are ignored.
        }
    }

    /**
     * Removes every key either branch of setAuditContextFromToken or loginFailure can set, so one
     * call cleans up after any public method.
     */
    private void clearAuditContext() {
        MDC.remove("client_id");
        MDC.remove(USER_URI);
        MDC.remove(USER_ID);
        MDC.remove("imp_cid" );
        MDC.remove("imp_did" );
        MDC.remove("imp_uri" );
        MDC.remove(STATUS_ID);
    }
}
