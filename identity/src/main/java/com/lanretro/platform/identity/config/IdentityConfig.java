/*
 * Holds the identity service's settings, which Spring fills from property placeholders when it
 * creates the bean: token lifetimes, key size, service-token identity, password encoding
 * algorithms, directory backends (LDAP, builtin file, user directory) and OIDC endpoints. Most
 * getters return the injected value unchanged. The lifetime getters and the delete limit clamp
 * out-of-range values and write the clamped value back into the field, so the first read fixes the
 * value for later reads. The fluent setters return this so overrides can be chained, and they
 * replace whatever was injected. Because these setters and clamping getters write to the bean's
 * fields, every holder of this bean sees the change.
 */
package com.lanretro.platform.identity.config;

import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Placeholders written without a ":default" part must be resolvable when the bean is created, or
 * Spring's default placeholder handling fails context startup; those with a default fall back to
 * it.
 */
@Component
public class IdentityConfig {

    @Value("${identity.issuer}")
    private String issuer;

    /**
     * Defaults to 0 so that an unset property reads as "not configured"; getDefaultAccessTokenTTL
     * turns 0 into its cap rather than a zero lifetime.
     */
    @Value("${identity.accesstoken.ttl:0}")
    private int defaultAccessTokenTTL;

    /**
     * Also defaults to 0, but its getter applies only a lower bound, so any positive configured
     * value is kept however large.
     */
    @Value("${oidc.accesstoken.ttl:0}")
    private int defaultOidcAccessTokenTTL;

    @Value("${oauth2.accesstoken.ttl:0}")
    private int defaultOAuth2AccessTokenTTL;

    @Value("${identity.refreshtoken.ttl:0}")
    private int defaultRefreshTokenTTL;

    @Value("${identity.authorizationcode.ttl:0}")
    private int defaultAuthorizationCodeTTL;

    /**
     * Required, with no default and no range check here; the value is handed out exactly as
     * configured.
     */
    @Value("${identity.cert.keysize}")
    private int certKeysize;

    /**
     * Kept as a raw String, not a boolean, so callers decide how to interpret it.
     */
    @Value("${identity.embedPrivileges}")
    private String embedPrivileges;

    @Value("${mdr.bootstrapPassword}")
    private String mdrBootstrapPassword;

    @Value("${identity.servicetoken.customer_id}")
    private String identityServiceTokenCustomerId;

    @Value("${identity.servicetoken.domain_id}")
    private String identityServiceTokenDomainId;

    @Value("${identity.servicetoken.privs}")
    private String identityServiceTokenPrivs;

    @Value("${identity.servicetoken.scope}")
    private String identityServiceTokenScope;

    /**
     * Required like the other service-token settings, yet still clamped by
     * getIdentityServiceTokenTTL.
     */
    @Value("${identity.servicetoken.ttl}")
    private int identityServiceTokenTTL;

    @Value("${identity.tokensRequirePrivileges:false}")
    private boolean tokensRequirePrivileges;

    @Value("${identity.auditLoggingEnabled:false}")
    private boolean auditLoggingEnabled;

    @Value("${globalcatalog.enabled}")
    private boolean globalCatalogEnabled;

    @Value("${stacktrace.enabled}")
    private boolean stacktraceEnabled;

    @Value("${password.encoding.supportedalgorithms}")
    private String peSupportedAlgorithms;

    @Value("${password.encoding.currentalgorithm}")
    private String peCurrentAlgorithm;

    @Value("${mdr.enabled}")
    private boolean mdrEnabled;

    @Value("${builtin.enabled}")
    private boolean builtinEnabled;

    @Value("${builtin.file}")
    private String builtinFile;

    @Value("${ldap.enabled}")
    private boolean ldapEnabled;

    @Value("${userdirectory.enabled}")
    private boolean userDirectoryEnabled;

    @Value("${ldap.url}")
    private String ldapUrl;

    /**
     * Injected as a String and only interpreted by isLdapInsecure, so any spelling is accepted at
     * startup.
     */
    @Value("${ldap.insecure}")
    private String ldapInsecure;

    @Value("${ldap.security-authentication}")
    private String ldapSecurityAuthentication;

    @Value("${ldap.username}")
    private String ldapUsername;

    @Value("${ldap.password}")
    private String ldapPassword;

    @Value("${ldap.base-dn}")
    private String ldapBaseDN;

    @Value("${ldap.additional-user-dn}")
    private String ldapAdditionalUserDN;

    @Value("${ldap.additional-group-dn}")
    private String ldapAdditionalGroupDN;

    @Value("${ldap.user-object-class}")
    private String ldapUserObjectClass;

    @Value("${ldap.user-object-filter}")
    private String ldapUserObjectFilter;

    @Value("${ldap.user-name-attribute}")
    private String ldapUserNameAttribute;

    @Value("${ldap.user-email-attribute}")
    private String ldapUserEmailAttribute;

    @Value("${ldap.user-name-rdn-attribute}")
    private String ldapUserNameRDNAttribute;

    @Value("${ldap.user-first-name-attribute}")
    private String ldapUserFirstNameAttribute;

    @Value("${ldap.user-last-name-attribute}")
    private String ldapUserLastNameAttribute;

    @Value("${ldap.user-display-name-attribute}")
    private String ldapUserDisplayNameAttribute;

    @Value("${ldap.user-unique-id-attribute}")
    private String ldapUserUniqueIdAttribute;

    @Value("${ldap.user-membership-attribute}")
    private String ldapUserMembershipAttribute;

    @Value("${ldap.group-object-class}")
    private String ldapGroupObjectClass;

    @Value("${ldap.group-object-filter}")
    private String ldapGroupObjectFilter;

    @Value("${ldap.group-name-attribute}")
    private String ldapGroupNameAttribute;

    @Value("${ldap.group-members-attribute}")
    private String ldapGroupMembersAttribute;

    @Value("${ldap.group-primary-id-attribute}")
    private String ldapGroupPrimaryIdAttribute;

    /**
     * The #{...} wrapper makes Spring evaluate the property text as an expression, so the property
     * must hold an inline map literal such as {group: 'priv'}; it has no default, so it must be
     * set.
     */
    @Value("#{${ldap.group-privs-map}}")
    private Map<String, String> ldapGroupPrivsMap;

    @Value("${identity.deletetokenslimit}")
    private int deleteTokensLimit;

    /**
     * The system partition ids fall back to fixed built-in identifiers when their properties are
     * unset.
     */
    @Value("${identity.system.partition.customer_id:symantecinfra1}")
    private String identitySystemPartitionCustomerId;

    @Value("${identity.system.partition.domain_id:symantecdomain1}")
    private String identitySystemPartitionDomainId;

    @Value("${oidc.enabled:false}")
    private boolean oidcEnabled;

    /**
     * The empty default makes each unset OIDC string an empty string rather than a startup
     * failure, so callers must treat "" as not configured.
     */
    @Value("${oidc.primary-issuer:}")
    private String oidcPrimaryIssuer;

    @Value("${oidc.primary-jwks-url:}")
    private String oidcPrimaryJwksUrl;

    @Value("${oidc.primary-client-id:}")
    private String oidcPrimaryClientId;

    @Value("${oidc.secondary-issuer:}")
    private String oidcSecondaryIssuer;

    @Value("${oidc.secondary-jwks-url:}")
    private String oidcSecondaryJwksUrl;

    @Value("${oidc.secondary-client-id:}")
    private String oidcSecondaryClientId;

    @Value("${oidc.okta-token-url:}")
    private String oktaTokenUrl;

    @Value("${oidc.okta-web-client-id:}")
    private String oktaWebClientId;

    @Value("${oidc.okta-web-client-secret:}")
    private String oktaWebClientSecret;

    @Value("${oidc.oauth2-url:}")
    private String oidcOAuth2Url;

    @Value("${oidc.authorize-url:}")
    private String oidcAuthorizeUrl;

    @Value("${oidc.logout-url:}")
    private String oidcLogoutUrl;

    /**
     * Evaluated as an expression like ldapGroupPrivsMap; when the property is absent, the default
     * inline map maps the keys sub, email, idp_code and idp_user_id to the names shown.
     */
    @Value("#{${oidc.idtoken-request-map : {sub: 'okta_sub', email: 'email', idp_code: 'idp_code', idp_user_id: 'idp_user_id'}}}")
    private Map<String, String> oidcIdtokenRequestMap;

    /**
     * Both key timeouts default to 15000 when unset and, unlike the token lifetimes, have no range
     * check.
     */
    @Value("${identity.keys-connect-timeout-millis:15000}")
    private int keysConnectTimeoutMillis;

    @Value("${identity.keys-read-timeout-millis:15000}")
    private int keysReadTimeoutMillis;

    /**
     * Replaces the injected issuer; returning this lets calls chain, for example
     * config.issuer(a).certKeysize(b).
     */
    public IdentityConfig issuer(String issuer) {
        this.issuer = issuer;
        return this;
    }

    public String getIssuer() {
        return issuer;
    }

    public IdentityConfig certKeysize(int certKeysize) {
        this.certKeysize = certKeysize;
        return this;
    }

    public int getCertKeysize() {
        return certKeysize;
    }

    /**
     * Values of 0 or less and values above 86400 both become 86400 and are stored back, so 0 gives
     * 86400, 100000 gives 86400, and 3600 stays 3600.
     */
    public int getDefaultAccessTokenTTL() {
        if ((defaultAccessTokenTTL <= 0) || (defaultAccessTokenTTL > 86400)) {
            defaultAccessTokenTTL = 86400;
        }
        return defaultAccessTokenTTL;
    }

    /**
     * Only a lower bound applies: 0 or a negative value becomes 4 * 3600 = 14400, while 100000 is
     * returned unchanged.
     */
    public int getDefaultOidcAccessTokenTTL() {
        if (defaultOidcAccessTokenTTL <= 0) {
            defaultOidcAccessTokenTTL = 4 * 3600;
        }
        return defaultOidcAccessTokenTTL;
    }

    /**
     * Capped at 3600 on both sides: 7200 becomes 3600, 0 becomes 3600, and 1800 stays 1800.
     */
    public int getDefaultOAuth2AccessTokenTTL() {
        if ((defaultOAuth2AccessTokenTTL <= 0) || (defaultOAuth2AccessTokenTTL > 3600)) {
            defaultOAuth2AccessTokenTTL = 3600;
        }
        return defaultOAuth2AccessTokenTTL;
    }

    /**
     * The cap is 1728000, which is twenty times the access-token cap of 86400; 2000000 becomes
     * 1728000, and 0 also becomes 1728000.
     */
    public int getDefaultRefreshTokenTTL() {
        if ((defaultRefreshTokenTTL <= 0) || (defaultRefreshTokenTTL > 1728000)) {
            defaultRefreshTokenTTL = 1728000;
        }
        return defaultRefreshTokenTTL;
    }

    /**
     * The tightest window of the lifetime getters: anything outside 1..300 becomes 300, so 600
     * becomes 300 and 120 stays 120.
     */
    public int getDefaultAuthorizationCodeTTL() {
        if ((defaultAuthorizationCodeTTL <= 0) || (defaultAuthorizationCodeTTL > 300)) {
            defaultAuthorizationCodeTTL = 300;
        }
        return defaultAuthorizationCodeTTL;
    }

    public IdentityConfig embedPrivileges(String embedPrivileges) {
        this.embedPrivileges = embedPrivileges;
        return this;
    }

    /**
     * Returned as the raw configured text with no parsing.
     */
    public String getEmbedPrivileges() {
        return embedPrivileges;
    }

    public IdentityConfig mdrEnabled(boolean mdrEnabled) {
        this.mdrEnabled = mdrEnabled;
        return this;
    }

    public boolean isMdrEnabled() {
        return mdrEnabled;
    }

    /**
     * Returned as injected; the field has no setter, so only the property can change it.
     */
    public String getMdrBootstrapPassword() {
        return mdrBootstrapPassword;
    }

    public IdentityConfig builtinEnabled(boolean builtinEnabled) {
        this.builtinEnabled = builtinEnabled;
        return this;
    }

    public boolean isBuiltinEnabled() {
        return builtinEnabled;
    }

    public IdentityConfig builtinFile(String builtinFile) {
        this.builtinFile = builtinFile;
        return this;
    }

    public String getBuiltinFile() {
        return builtinFile;
    }

    public IdentityConfig userDirectoryEnabled(boolean userDirectoryEnabled) {
        this.userDirectoryEnabled = userDirectoryEnabled;
        return this;
    }

    public boolean isUserDirectoryEnabled() {
        return userDirectoryEnabled;
    }

    public boolean isLdapEnabled() {
        return ldapEnabled;
    }

    public String getLdapUrl() {
        return ldapUrl;
    }

    /**
     * Only a case-insensitive "true" gives true; "TRUE" is true, while "yes", "1" and null all
     * give false, and equalsIgnoreCase on the literal avoids a null dereference.
     */
    public boolean isLdapInsecure() {
        return "true".equalsIgnoreCase(ldapInsecure);
    }

    public String getLdapSecurityAuthentication() {
        return ldapSecurityAuthentication;
    }

    public String getLdapUsername() {
        return ldapUsername;
    }

    public String getLdapPassword() {
        return ldapPassword;
    }

    public String getLdapBaseDN() {
        return ldapBaseDN;
    }

    public String getLdapAdditionalUserDN() {
        return ldapAdditionalUserDN;
    }

    public String getLdapAdditionalGroupDN() {
        return ldapAdditionalGroupDN;
    }

    public String getLdapUserObjectClass() {
        return ldapUserObjectClass;
    }

    public String getLdapUserObjectFilter() {
        return ldapUserObjectFilter;
    }

    public String getLdapUserNameAttribute() {
        return ldapUserNameAttribute;
    }

    public String getLdapUserNameRDNAttribute() {
        return ldapUserNameRDNAttribute;
    }

    public String getLdapUserFirstNameAttribute() {
        return ldapUserFirstNameAttribute;
    }

    public String getLdapUserLastNameAttribute() {
        return ldapUserLastNameAttribute;
    }

    public String getLdapUserDisplayNameAttribute() {
        return ldapUserDisplayNameAttribute;
    }

    public String getLdapUserEmailAttribute() {
        return ldapUserEmailAttribute;
    }

    public String getLdapUserUniqueIdAttribute() {
        return ldapUserUniqueIdAttribute;
    }

    public String getLdapUserMembershipAttribute() {
        return ldapUserMembershipAttribute;
    }

    public String getLdapGroupObjectClass() {
        return ldapGroupObjectClass;
    }

    public String getLdapGroupObjectFilter() {
        return ldapGroupObjectFilter;
    }

    public String getLdapGroupNameAttribute() {
        return ldapGroupNameAttribute;
    }

    public String getLdapGroupMembersAttribute() {
        return ldapGroupMembersAttribute;
    }

    public String getLdapGroupPrimaryIdAttribute() {
        return ldapGroupPrimaryIdAttribute;
    }

    /**
     * Returns the same map instance that was built from the expression, not a copy.
     */
    public Map<String, String> getLdapGroupPrivsMap() {
        return ldapGroupPrivsMap;
    }

    /**
     * The service-token customer and domain ids have fluent setters, but the privs, scope and TTL
     * do not, so those can only come from properties.
     */
    public IdentityConfig identityServiceTokenCustomerId(String identityServiceTokenCustomerId) {
        this.identityServiceTokenCustomerId = identityServiceTokenCustomerId;
        return this;
    }

    public String getIdentityServiceTokenCustomerId() {
        return identityServiceTokenCustomerId;
    }

    public IdentityConfig identityServiceTokenDomainId(String identityServiceTokenDomainId) {
        this.identityServiceTokenDomainId = identityServiceTokenDomainId;
        return this;
    }

    public String getIdentityServiceTokenDomainId() {
        return identityServiceTokenDomainId;
    }

    public String getIdentityServiceTokenPrivs() {
        return identityServiceTokenPrivs;
    }

    public String getIdentityServiceTokenScope() {
        return identityServiceTokenScope;
    }

    /**
     * Clamped to 1..86400 and stored back like the access-token lifetime; 90000 becomes 86400.
     */
    public int getIdentityServiceTokenTTL() {
        if ((identityServiceTokenTTL <= 0) || (identityServiceTokenTTL > 86400)) {
            identityServiceTokenTTL = 86400;
        }
        return identityServiceTokenTTL;
    }

    public boolean isTokensRequirePrivileges() {
        return tokensRequirePrivileges;
    }

    public boolean isAuditLoggingEnabled() {
        return auditLoggingEnabled;
    }

    /**
     * Uses a get prefix instead of is for a boolean, so bean-introspection tools may not see it as
     * a property.
     */
    public boolean getGlobalCatalogEnabled() {
        return globalCatalogEnabled;
    }

    /**
     * Returns the injected flag unchanged, like getGlobalCatalogEnabled.
     */
    public boolean getStackTraceEnabled(){
        return stacktraceEnabled;
    }

    /**
     * Holds the supported algorithm list as one unsplit String; callers must parse it.
     */
    public IdentityConfig peSupportedAlgorithms(String peSupportedAlgorithms) {
        this.peSupportedAlgorithms = peSupportedAlgorithms;
        return this;
    }

    public String getPeSupportedAlgorithms() {
        return peSupportedAlgorithms;
    }

    public IdentityConfig peCurrentAlgorithm(String peCurrentAlgorithm) {
        this.peCurrentAlgorithm = peCurrentAlgorithm;
        return this;
    }

    public String getPeCurrentAlgorithm() {
        return peCurrentAlgorithm;
    }

    /**
     * Returns the configured partition customer id, or its built-in fallback when the property is
     * unset.
     */
    public String getIdentitySystemPartitionCustomerId() {
        return identitySystemPartitionCustomerId;
    }

    public String getIdentitySystemPartitionDomainId() {
        return identitySystemPartitionDomainId;
    }

    /**
     * Bounded to 1..1000 and stored back: 0 gives 1000, 5000 gives 1000, and 250 stays 250.
     */
    public int getDeleteTokensLimit() {
        if((deleteTokensLimit <= 0) || (deleteTokensLimit > 1000)) {
            deleteTokensLimit = 1000;
        }
        return deleteTokensLimit;
    }

    public boolean isOidcEnabled() {
        return oidcEnabled;
    }

    public String getOidcPrimaryIssuer() {
        return oidcPrimaryIssuer;
    }

    /**
     * The OIDC setters overwrite injected values, including the empty-string defaults.
     */
    public IdentityConfig oidcPrimaryIssuer(String oidcPrimaryIssuer) {
        this.oidcPrimaryIssuer = oidcPrimaryIssuer;
        return this;
    }

    public String getOidcPrimaryJwksUrl() {
        return oidcPrimaryJwksUrl;
    }

    public IdentityConfig oidcPrimaryJwksUrl(String oidcPrimaryJwksUrl) {
        this.oidcPrimaryJwksUrl = oidcPrimaryJwksUrl;
        return this;
    }

    public String getOidcPrimaryClientId() {
        return oidcPrimaryClientId;
    }

    public IdentityConfig oidcPrimaryClientId(String oidcPrimaryClientId) {
        this.oidcPrimaryClientId = oidcPrimaryClientId;
        return this;
    }

    public String getOidcSecondaryIssuer() {
        return oidcSecondaryIssuer;
    }

    public IdentityConfig oidcSecondaryIssuer(String oidcSecondaryIssuer) {
        this.oidcSecondaryIssuer = oidcSecondaryIssuer;
        return this;
    }

    public String getOidcSecondaryJwksUrl() {
        return oidcSecondaryJwksUrl;
    }

    public IdentityConfig oidcSecondaryJwksUrl(String oidcSecondaryJwksUrl) {
        this.oidcSecondaryJwksUrl = oidcSecondaryJwksUrl;
        return this;
    }

    public String getOidcSecondaryClientId() {
        return oidcSecondaryClientId;
    }

    public IdentityConfig oidcSecondaryClientId(String oidcSecondaryClientId) {
        this.oidcSecondaryClientId = oidcSecondaryClientId;
        return this;
    }

    /**
     * The web-client getters have no setters, so only properties can supply these values; each is
     * "" when its property is unset.
     */
    public String getOktaTokenUrl() {
        return oktaTokenUrl;
    }

    public String getOktaWebClientId() {
        return oktaWebClientId;
    }

    /**
     * The client secret is handed out as a plain String exactly as configured.
     */
    public String getOktaWebClientSecret() {
        return oktaWebClientSecret;
    }

    public String getOidcOAuth2Url() {
        return oidcOAuth2Url;
    }

    public IdentityConfig oidcOAuth2Url(String oidcOAuth2Url) {
        this.oidcOAuth2Url = oidcOAuth2Url;
        return this;
    }

    public String getOidcAuthorizeUrl() {
        return oidcAuthorizeUrl;
    }

    public IdentityConfig oidcAuthorizeUrl(String oidcAuthorizeUrl) {
        this.oidcAuthorizeUrl = oidcAuthorizeUrl;
        return this;
    }

    public String getOidcLogoutUrl() {
        return oidcLogoutUrl;
    }

    public IdentityConfig oidcLogoutUrl(String oidcLogoutUrl) {
        this.oidcLogoutUrl = oidcLogoutUrl;
        return this;
    }

    /**
     * Returns either the configured map or the four-entry default map, as the same instance the
     * expression produced.
     */
    public Map<String, String> getOidcIdtokenRequestMap() {
        return oidcIdtokenRequestMap;
    }

    /**
     * Stored without validation, so 0 or a negative value passes through to whatever uses it.
     */
    public IdentityConfig keysConnectTimeoutMillis(int keysConnectTimeoutMillis) {
        this.keysConnectTimeoutMillis = keysConnectTimeoutMillis;
        return this;
    }

    public int getKeysConnectTimeoutMillis() {
        return keysConnectTimeoutMillis;
    }

    /**
     * Like the connect timeout, this overrides the 15000 default with no range check.
     */
    public IdentityConfig keysReadTimeoutMillis(int keysReadTimeoutMillis) {
        this.keysReadTimeoutMillis = keysReadTimeoutMillis;
        return this;
    }

    public int getKeysReadTimeoutMillis() {
        return keysReadTimeoutMillis;
    }
}
