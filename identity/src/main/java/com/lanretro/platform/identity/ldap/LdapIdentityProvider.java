package com.lanretro.platform.identity.ldap;

import com.sun.jndi.ldap.LdapCtxFactory;
import com.lanretro.platform.r3.commons.core.utils.Identifiers;
import com.lanretro.platform.identity.config.IdentityConfig;
import com.lanretro.platform.identity.idp.ImpersonatableIdp;
import com.lanretro.platform.identity.oauth2.OAuth2Tools;
import com.lanretro.platform.identity.tokens.TokenException;
import com.lanretro.platform.identity.util.DateTools;
import com.lanretro.platform.servicelib.PrivilegeSet;
import com.lanretro.platform.servicelib.URITools;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.stereotype.Component;

@Component
public class LdapIdentityProvider extends ImpersonatableIdp {
    private static final Logger LOGGER = LoggerFactory.getLogger(LdapIdentityProvider.class);

    @Autowired
    public LdapIdentityProvider(final IdentityConfig identityConfig) {
        super(identityConfig);
    }

    @PostConstruct
    public void initialize() {
        if (identityConfig.isLdapEnabled()) {
            DirContext ctx = null;
            try {
                ctx = bindToLdap(null, null);
                LOGGER.info("Successful connection to LDAP server [{}] using Bind User [{}]",
                        identityConfig.getLdapUrl(), identityConfig.getLdapUsername());

                try {
                    final Attributes attrs = ctx.getAttributes("", new String[]{"supportedSASLMechanisms"});
                    LOGGER.info("LDAP Server supports the following SASL mechanisms: [{}]", attrs);
                } catch (final Exception ignored) {
                    // ignored
                }
            } catch (Exception e) {
                LOGGER.error("Failed to authenticate Bind User [{}] err=[{}]",
                        identityConfig.getLdapUsername(),
                        detailedExceptionMessage(e));
            } finally {
                closeLdapContext(ctx);
            }
        }
    }

    @Override
    public String getName() {
        return "ldap";
    }

    @Override
    public boolean handlesUri(final String uri) {
        return uri.startsWith("/v1/ldapusers");
    }

    @Override
    public JSONObject getStatus() {
        final JSONObject status = new JSONObject();
        status.put("idprovider_id", getName());
        status.put("url", identityConfig.getLdapUrl());
        status.put("username", identityConfig.getLdapUsername());

        DirContext ctx = null;
        try {
            ctx = bindToLdap(null, null);
            status.put("authenticated", true);
            status.put("name", ctx.getNameInNamespace());
            status.put("health", 1);
        } catch (final Exception e) {
            status.put("authenticated", false);
            status.put("error", detailedExceptionMessage(e));
            status.put("health", 0);
        } finally {
            closeLdapContext(ctx);
        }
        return status;
    }

    @Override
    public JSONObject lookupSecurityPrincipal(final String customerId, final String domainId, final String sessionId,
                                             final JSONObject request, final HttpHeaders httpHeaders) throws TokenException {
        String username;
        try {
            if (request.has("uri")) {
                username = URITools.getLastPathComponent(request.optString("uri"));
            } else if (request.has("email")) {
                username = request.optString("email");
            } else {
                return null;
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (final Exception e) {
            return null;
        }

        DirContext ctx = null;
        try {
            ctx = bindToLdap(null, null);
            final JSONObject principal = lookupLdapUser(ctx, username);
            searchGroupsForPrivileges(ctx, principal);
            return principal;
        } catch (final Exception e) {
            LOGGER.info("LDAP User Lookup failed for username=[{}] [{}]", username, detailedExceptionMessage(e));
            return null;
        } finally {
            closeLdapContext(ctx);
        }
    }

    @Override
    public PrivilegeSet getSecurityPrincipalPrivileges(final String customerId, final String domainId, final String sessionId,
                                                       JSONObject principal,
                                                       final String scope, final HttpHeaders httpHeaders) throws TokenException {
        if (principal == null) {
            return null;
        }

        if (!principal.has("dn") || !principal.has("privileges")) {
            if (!principal.has("uri") || !handlesUri(principal.getString("uri"))) {
                return null;
            }

            try {
                principal = lookupSecurityPrincipal(customerId, domainId, sessionId, principal, httpHeaders);
                if (principal == null) {
                    return null;
                }
            } catch (final Exception e) {
                return null;
            }
        }

        if (scope != null && !scope.trim().isEmpty()) {
            final PrivilegeSet fullPrivilegeSet =
                    new PrivilegeSet(principal.optString("privileges"));
            final PrivilegeSet scopedPrivilegeSet = new PrivilegeSet();

            for (final String requestedPrivilege : OAuth2Tools.splitWords(scope)) {
                if (fullPrivilegeSet.containsPrivilege(requestedPrivilege)) {
                    scopedPrivilegeSet.addPrivilege(requestedPrivilege);
                }
            }

            principal.put("privileges", scopedPrivilegeSet.getPrivileges());

            return scopedPrivilegeSet;
        } else {
            return new PrivilegeSet(principal.optString("privileges"));
        }
    }

    @Override
    public JSONObject authenticate(final String customerId, final String domainId, final String sessionId,
                                  final JSONObject request, final HttpHeaders httpHeaders) throws TokenException {
        return authenticate(customerId, domainId, sessionId, request,
                lookupSecurityPrincipal(customerId, domainId, sessionId, request, httpHeaders), httpHeaders);
    }

    @Override
    public JSONObject authenticate(final String customerId, final String domainId, final String sessionId,
                                  final JSONObject request, final JSONObject principal,
                                  final HttpHeaders httpHeaders) throws TokenException {
        if (impersonationRequestedAndAuthorized(customerId, domainId, sessionId, request, principal)) {
            return principal;
        }

        if (principalValidatedByIdToken(request, principal)) {
            return principal;
        }

        if (principal == null || !principal.has("dn") || !request.has("password") || request.optString("password").isEmpty()) {
            return null;
        }

        DirContext ctx = null;
        try {
            /*
             * Unless the LDAP security authentication mechanism is "simple", first try to bind using the
             * user ID attribute.
             */
            if (!"simple".equalsIgnoreCase(identityConfig.getLdapSecurityAuthentication())) {
                try {
                    ctx = bindToLdap(principal.optString("user_id"), request.optString("password"));
                    return principal;
                } catch (final Exception ignored) {
                    // fall back to a bind using the DN
                }
            }

            ctx = bindToLdap(principal.optString("dn"), request.optString("password"));
            return principal;
        } catch (final Exception e) {
            LOGGER.info("LDAP Authentication failed for DN=[{}] [{}]",
                    principal.optString("dn"), detailedExceptionMessage(e));
            return null;
        } finally {
            closeLdapContext(ctx);
        }
    }


    private DirContext bindToLdap(final String username, final String password) throws Exception {
        final Properties props = new Properties();
        props.put(Context.INITIAL_CONTEXT_FACTORY, LdapCtxFactory.class.getName());
        props.put(Context.PROVIDER_URL, identityConfig.getLdapUrl());
        if (identityConfig.isLdapInsecure()) {
            // If an 'insecure' connection is specified, we disable SSL verification.
            props.put("java.naming.ldap.factory.socket",
                    NonVerifyingSSLSocketFactory.class.getName());
        }

        // Connect and read timeouts default to 14 secs.
        props.put("com.sun.jndi.ldap.connect.timeout",
                System.getProperty("com.sun.jndi.ldap.connect.timeout", "14000"));
        props.put("com.sun.jndi.ldap.read.timeout",
                System.getProperty("com.sun.jndi.ldap.read.timeout", "14000"));

        final String authProp = identityConfig.getLdapSecurityAuthentication();
        if (!authProp.isEmpty()) {
            props.put(Context.SECURITY_AUTHENTICATION, authProp);
        }

        props.put("java.naming.ldap.attributes.binary", "objectGUID");

        props.put(Context.SECURITY_PRINCIPAL, username == null ? identityConfig.getLdapUsername() : username);

        final String pw = (password == null ? identityConfig.getLdapPassword() : password);
        if (pw.isEmpty()) {
            throw new AuthenticationException("Password is empty and LDAP users must authenticate with a password");
        }
        props.put(Context.SECURITY_CREDENTIALS, pw);

        return new InitialDirContext(props);
    }

    private void closeLdapContext(final Context ctx) {
        try {
            if (ctx != null) {
                ctx.close();
            }
        } catch (Exception ignored) {
            // ignored
        }
    }

    private void closeNamingEnumeration(final NamingEnumeration<?> results) {
        try {
            if (results != null) {
                results.close();
            }
        } catch (Exception ignored) {
            // ignored
        }
    }

    // Escapes the characters that are special in an LDAP search filter value.
    private static String escapeLdapFilterValue(final String value) {
        if (value == null) {
            return null;
        }
        final StringBuilder sb = new StringBuilder();
        for (final char c : value.toCharArray()) {
            switch (c) {
                case '\\':
                    sb.append("\\5c");
                    break;
                case '*':
                    sb.append("\\2a");
                    break;
                case '(':
                    sb.append("\\28");
                    break;
                case ')':
                    sb.append("\\29");
                    break;
                case '\u0000':
                    sb.append("\\00");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    private JSONObject lookupLdapUser(final DirContext ctx, final String username) {
        try {
            final SearchControls searchCtls = new SearchControls();
            final String[] requestedAttrs = {
                    identityConfig.getLdapGroupPrimaryIdAttribute(),
                    identityConfig.getLdapUserNameAttribute(),
                    identityConfig.getLdapUserNameRDNAttribute(),
                    identityConfig.getLdapUserFirstNameAttribute(),
                    identityConfig.getLdapUserLastNameAttribute(),
                    identityConfig.getLdapUserDisplayNameAttribute(),
                    identityConfig.getLdapUserEmailAttribute(),
                    identityConfig.getLdapUserUniqueIdAttribute(),
                    identityConfig.getLdapUserMembershipAttribute()};
            searchCtls.setReturningAttributes(requestedAttrs);

            final String searchFilter = "(&" + identityConfig.getLdapUserObjectFilter()
                    + "(" + identityConfig.getLdapUserNameAttribute() + "=" + escapeLdapFilterValue(username) + "))";
            searchCtls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            String userBaseDn = identityConfig.getLdapBaseDN();
            if (!identityConfig.getLdapAdditionalUserDN().isEmpty()) {
                userBaseDn = identityConfig.getLdapAdditionalUserDN() + "," + userBaseDn;
            }
            final NamingEnumeration<SearchResult> results = ctx.search(userBaseDn, searchFilter, searchCtls);
            final SearchResult searchResult;
            try {
                if (!results.hasMoreElements()) {
                    return null;
                }
                searchResult = results.next();
                if (results.hasMoreElements()) {
                    LOGGER.warn("Returned more matches from LDAP search than expected for [{}]", searchFilter);
                }
            } finally {
                closeNamingEnumeration(results);
            }
            LOGGER.info("LDAP user lookup success for DN=[{}]", searchResult.getNameInNamespace());

            final Attributes attrs = searchResult.getAttributes();
            LOGGER.debug("LDAP attributes [{}]", attrs);

            PrivilegeSet privilegeSet = null;

            final JSONObject principal = new JSONObject();
            principal.put("dn", searchResult.getNameInNamespace());

            for (final String attributeName : requestedAttrs) {
                final Attribute attr = attrs.get(attributeName);
                if (attr == null) {
                    continue;
                }

                try {
                    if (identityConfig.getLdapUserMembershipAttribute().equalsIgnoreCase(attributeName)) {
                        final Set<String> groups = new HashSet<>();
                        final NamingEnumeration<?> groupAttributes = attr.getAll();
                        while (groupAttributes.hasMoreElements()) {
                            final String groupDN = groupAttributes.next().toString();
                            groups.add(groupDN);
                        }

                        if (privilegeSet == null) {
                            privilegeSet = new PrivilegeSet();
                        }
                        updatePrivilegesFromGroups(privilegeSet, groups);
                    } else if (identityConfig.getLdapUserUniqueIdAttribute().equalsIgnoreCase(attributeName)) {
                        String id;

                        if (attr.get() instanceof String) {
                            id = attr.get().toString();
                        } else if (attr.get() instanceof byte[]) {
                            id = convertToDashedString((byte[]) attr.get());
                        } else {
                            id = Identifiers.newUrlSafeBase64Id();
                            LOGGER.warn("LDAP attribute [{}] returned unknown value [{}]; generating local GUID instead",
                                    attributeName, attr.get());
                        }

                        // Normalize id.
                        id = id.replaceAll("[\\W]", "");

                        principal.put("id", id);
                    } else if (identityConfig.getLdapUserFirstNameAttribute().equalsIgnoreCase(attributeName)) {
                        principal.put("given_name", attr.get().toString());
                    } else if (identityConfig.getLdapUserLastNameAttribute().equalsIgnoreCase(attributeName)) {
                        principal.put("surname", attr.get().toString());
                    } else if (identityConfig.getLdapUserDisplayNameAttribute().equalsIgnoreCase(attributeName)) {
                        principal.put("name", attr.get().toString());
                    } else if (identityConfig.getLdapUserEmailAttribute().equalsIgnoreCase(attributeName)) {
                        principal.put("email", attr.get().toString());
                    } else if (identityConfig.getLdapUserNameAttribute().equalsIgnoreCase(attributeName)) {
                        principal.put("user_id", attr.get().toString());
                    } else if (identityConfig.getLdapGroupPrimaryIdAttribute().equalsIgnoreCase(attributeName)) {
                        final String primaryGroupId = attr.get().toString();

                        principal.put("primary_group_id", primaryGroupId);

                        // check for AD's well-known groups like "Domain Admins"
                        String globalGroup = null;
                        switch (primaryGroupId) {
                            case "512":
                                globalGroup = "CN=Domain Admins";
                                break;
                            case "513":
                                globalGroup = "CN=Domain Users";
                                break;
                            case "519":
                                globalGroup = "CN=Enterprise Admins";
                                break;
                            default:
                        }

                        if (globalGroup != null) {

                            if (privilegeSet == null) {
                                privilegeSet = new PrivilegeSet();
                            }
                            updatePrivilegesFromGroups(privilegeSet, Collections.singleton(globalGroup));
                        }
                    }
                } catch (RuntimeException e) {
                    throw e;
                } catch (final Exception ignored) {
                    // ignored
                }
            }

            if (!principal.has("id")) {
                principal.put("id", Identifiers.newUrlSafeBase64Id());
            }

            principal.put("uri", "/v1/ldapusers/" + username);

            if (privilegeSet != null) {
                principal.put("privileges", new JSONObject(privilegeSet.toString()));
            }

            final String now = DateTools.dateToJSONValue(new Date());
            principal.put("created", now);
            principal.put("modified", now);

            return principal;
        } catch (Exception e) {
            LOGGER.debug("LDAP user lookup of [{}] failed", username, e);
            return null;
        }
    }

    private void searchGroupsForPrivileges(final DirContext ctx, JSONObject principal) {
        if (principal == null || principal.has("privileges") || !principal.has("dn")
                || identityConfig.getLdapGroupMembersAttribute().isEmpty()) {
            return;
        }

        String userDN = principal.getString("dn");
        try {
            final SearchControls searchCtls = new SearchControls();
            final String[] requestedAttrs = {identityConfig.getLdapGroupMembersAttribute()};
            searchCtls.setReturningAttributes(requestedAttrs);

            final String searchFilter = "(&" + identityConfig.getLdapGroupObjectFilter()
                    + "(" + identityConfig.getLdapGroupMembersAttribute() + "=" + escapeLdapFilterValue(userDN) + "))";
            searchCtls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            String groupBaseDN = identityConfig.getLdapBaseDN();
            if (!identityConfig.getLdapAdditionalGroupDN().isEmpty()) {
                groupBaseDN = identityConfig.getLdapAdditionalGroupDN() + "," + groupBaseDN;
            }
            final NamingEnumeration<SearchResult> results = ctx.search(groupBaseDN, searchFilter, searchCtls);

            final Set<String> groups = new HashSet<>();
            final PrivilegeSet privilegeSet = new PrivilegeSet();
            while (results.hasMoreElements()) {
                try {
                    final SearchResult searchResult = results.next();
                    final String groupDN = searchResult.getNameInNamespace();
                    groups.add(groupDN);
                } catch (final Exception ignored) {
                    // ignored
                }
            }

            updatePrivilegesFromGroups(privilegeSet, groups);

            if (privilegeSet.getPrivileges().size() > 0) {
                principal.put("privileges", new JSONObject(privilegeSet.toString()));
            }
        } catch (Exception e) {
            LOGGER.debug("LDAP group lookup of [{}] failed", userDN, e);
        }
    }

    private void updatePrivilegesFromGroups(final PrivilegeSet privilegeSet, final Set<String> groups) {
        final Map<String, String> mapPrivs = identityConfig.getLdapGroupPrivsMap();

        for (final String groupDN : groups) {
            try {
                final String groupNameAttribute = identityConfig.getLdapGroupNameAttribute();

                final LdapName dn = new LdapName(groupDN);

                for (final Rdn rdn : dn.getRdns()) {
                    if (rdn.getType().equalsIgnoreCase(groupNameAttribute)) {
                        final String cn = rdn.getValue().toString();

                        for (final String mapPrivsGroup : mapPrivs.keySet()) {
                            if (mapPrivsGroup.equalsIgnoreCase(cn)) {
                                String privs = mapPrivs.get(mapPrivsGroup).trim();
                                for (final String priv : OAuth2Tools.splitWords(privs)) {
                                    privilegeSet.addPrivilege(priv);
                                }
                            }
                        }
                    }
                }
            } catch (final Exception ignored) {
                // ignored
            }
        }
    }

    private String convertToDashedString(final byte[] objectGUID) {
        final StringBuilder displayStr = new StringBuilder();
        displayStr.append(prefixZeros(objectGUID[3] & 0xff));
        displayStr.append(prefixZeros(objectGUID[2] & 0xff));
        displayStr.append(prefixZeros(objectGUID[1] & 0xff));
        displayStr.append(prefixZeros(objectGUID[0] & 0xff));
        displayStr.append("-");
        displayStr.append(prefixZeros(objectGUID[5] & 0xff));
        displayStr.append(prefixZeros(objectGUID[4] & 0xff));
        displayStr.append("-");
        displayStr.append(prefixZeros(objectGUID[7] & 0xff));
        displayStr.append(prefixZeros(objectGUID[6] & 0xff));
        displayStr.append("-");
        displayStr.append(prefixZeros(objectGUID[8] & 0xff));
        displayStr.append(prefixZeros(objectGUID[9] & 0xff));
        displayStr.append("-");
        displayStr.append(prefixZeros(objectGUID[10] & 0xff));
        displayStr.append(prefixZeros(objectGUID[11] & 0xff));
        displayStr.append(prefixZeros(objectGUID[12] & 0xff));
        displayStr.append(prefixZeros(objectGUID[13] & 0xff));
        displayStr.append(prefixZeros(objectGUID[14] & 0xff));
        displayStr.append(prefixZeros(objectGUID[15] & 0xff));
        return (displayStr.toString());
    }

    private String prefixZeros(final int value) {
        if (value <= 0xF) {
            final StringBuilder sb = new StringBuilder("0");
            sb.append(Integer.toHexString(value));
            return sb.toString();
        } else {
            return Integer.toHexString(value);
        }
    }

    private String detailedExceptionMessage(final Exception e) {
        String msg = e.toString().replace('\u0000', ' ');

        if (e instanceof AuthenticationException) {
            AuthenticationException ae = (AuthenticationException) e;
            if (msg.contains("data 525")) {
                return "User not found: " + msg;
            } else if (msg.contains("data 52e")) {
                return "Invalid credentials: " + msg;
            } else if (msg.contains("data 530")) {
                return "Not permitted to logon at this time: " + msg;
            } else if (msg.contains("data 531")) {
                return "Not permitted to logon at this workstation: " + msg;
            } else if (msg.contains("data 532")) {
                return "Password expired: " + msg;
            } else if (msg.contains("data 533")) {
                return "Account disabled: " + msg;
            } else if (msg.contains("data 534")) {
                return "The user has not been granted the requested logon type at this machine: " + msg;
            } else if (msg.contains("data 701")) {
                return "Account expired: " + msg;
            } else if (msg.contains("data 773")) {
                return "User must reset password: " + msg;
            } else if (msg.contains("data 775")) {
                return "User account locked: " + msg;
            }
        }

        return msg;
    }
}
