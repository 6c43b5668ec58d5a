/*
 * Holds the shared string and number constants for identity, token and OAuth2 handling: header
 * names, URL path pieces and the full paths built from them, OAuth2 and OpenID Connect parameter,
 * error and discovery names, stored-document field keys, and default lifetimes. Full paths are
 * built by joining smaller constants, so each piece must be declared above any constant that uses
 * it, because Java rejects a forward reference by simple name in a field initializer. Every field
 * is a compile-time constant, so the compiler copies its value into each class that reads it, and
 * those classes must be recompiled to see a changed value.
 */
package com.lanretro.platform.identity.constants;

/**
 * Final, with only a private constructor, so it can be neither subclassed nor instantiated;
 * members are read statically, as AuthConstants.SLASH. Many constants share a value with another:
 * "password" appears three times, "refresh_token" three times and "Bearer" twice. Each is an
 * independent literal, so editing one leaves its twins unchanged, and code comparing with equals
 * cannot tell them apart.
 */
public final class AuthConstants {
    // Custom HTTP Headers
    public static final String XEPMPCUSTOMERID = "x-epmp-customer-id";
    public static final String XEPMPDOMAINID = "x-epmp-domain-id";
    public static final String XEPMPSESSIONID = "x-epmp-session-id";
    public static final String XEPMPTOKENEXPIRATION = "x-epmp-tokenexpiration";
    public static final String XEPMPEXCHANGE = "x-epmp-exchange";
    /**
     * Unlike the lowercase names above, this and the next header use mixed case. HTTP header names
     * compare case-insensitively, so a lookup must ignore case, with equalsIgnoreCase or a
     * case-insensitive map, to match the same name sent in lowercase.
     */
    public static final String XSYMCMACHINEID = "X-Symc-Machine-Id";
    public static final String XSYMCLOCALUSERID = "X-Symc-Local-User-ID";

    // Standard HTTP Headers
    public static final String CONTENTTYPE = "Content-Type";
    public static final String ACCEPT = "Accept";
    public static final String USERAGENT = "User-Agent";

    /**
     * One fixed literal; splitting it with String.split("/") gives five fields, the fourth of them
     * empty, because the two slashes before PlatformServices are adjacent and split keeps interior
     * empty strings.
     */
    public static final String EPMPUSERAGENT = "EPMP/1.0.0.0/Web//PlatformServices";

    // Possible Headers
    public static final String DEFAULT_ENCODING = "UTF-8";
    /**
     * UTF-8 above and ISO-8859-1 here are both charsets every Java platform must support, so
     * Charset.forName succeeds for either. ISO-8859-1 maps each byte 0 to 255 to exactly one char,
     * so decoding with it never rejects input.
     */
    public static final String HTTP_DEFAULT_ENCODING = "ISO-8859-1";
    public static final String CACHE_CONTROL = "Cache-Control";
    public static final String PRAGMA = "Pragma";
    public static final String LOCATION = "Location";

    // HTTP Info
    public static final String HTTP = "http";

    // Common Query Parameters
    public static final String REVOKE = "revoke";
    public static final String ID = "id";
    public static final String COLLECTION = "collection";
    public static final String ROUTE_REQUEST = "route";
    public static final String VALIDATE_TOKEN_SCOPE = "validate_token_scope";
    // System Services
    public static final String TOKENS = "tokens";

    // Resources
    public static final String SLASH = "/";
    public static final String FRAGMENT = "#";
    public static final String RESOURCE_ID = "{id}";
    public static final String RESOURCE_CERTS = "certs";
    public static final String AUTHENTICATION = "authentication";
    public static final String RESOURCE_SLASH_ID = "/{id}";
    /**
     * Placeholder forms: {id} alone, /{id} with its leading slash, and /{id:.+} where the text
     * after the colon is a regular expression. In that syntax .+ matches one or more of any
     * character, slashes included, so /a/b yields the value a/b, while a plain {id} stops at the
     * next slash.
     */
    public static final String RESOURCE_SLASH_ID_REGEX = "/{id:.+}";

    // API Versions
    public static final String APIVERSION = "v1";
    /**
     * Resolves to "/v1/", with a slash on both sides, so appending a bare segment gives an
     * absolute path: "/v1/" + "tokens" = "/v1/tokens". Changing APIVERSION moves every path below
     * that is built from it.
     */
    public static final String APIVERSION_SLASH = SLASH + APIVERSION + SLASH;

    // Stat Paths
    public static final String STATUS = "status";

    // Full Paths
    public static final String RESOURCETOKENS = APIVERSION_SLASH + TOKENS;
    /**
     * Resolves to "/v1/tokens/"; the trailing slash lets an identifier be appended directly, as in
     * "/v1/tokens/" + "abc" = "/v1/tokens/abc".
     */
    public static final String RESOURCETOKENS_SLASH = RESOURCETOKENS + SLASH;
    public static final String RESOURCEAUTHENTICATION = APIVERSION_SLASH
            + AUTHENTICATION;
    /**
     * Resolves to "/v1/tokens/status", and the next one to "/v1/authentication/status". SLASH is
     * added between the parts because RESOURCETOKENS and RESOURCEAUTHENTICATION have no trailing
     * slash.
     */
    public static final String RESOURCETOKENSSTATUS = RESOURCETOKENS + SLASH
            + STATUS;
    public static final String RESOURCEAUTHENTICATIONSTATUS = RESOURCEAUTHENTICATION
            + SLASH + STATUS;

    // Security Principal Constants
    public static final String AUTHFAILURE_MESSAGE = "No Security Principal found or credentials do not match";

    // Built in identity provider constants
    public static final String BUILTIN_USERS = "idusers";
    /**
     * Resolves to "/v1/idusers"; LDAP_RESOURCE_USERS below likewise gives "/v1/ldapusers".
     */
    public static final String BUILTIN_RESOURCE_USERS = APIVERSION_SLASH + BUILTIN_USERS;

    // LDAP identity provider constants
    public static final String LDAP_USERS = "ldapusers";
    public static final String LDAP_RESOURCE_USERS = APIVERSION_SLASH + LDAP_USERS;

    // OAuth2
    public static final String OAUTH2 = "oauth2";

    // OAuth2-related Resource Paths
    public static final String OAUTH2_RESOURCE = SLASH + OAUTH2;
    /**
     * OAuth2 paths start from "/oauth2" with no "/v1" prefix, so this gives "/oauth2/authorize"
     * and the following ones "/oauth2/authorizations", "/oauth2/consent", "/oauth2/tokens",
     * "/oauth2/revoke" and "/oauth2/trust". The tokens and revoke paths reuse TOKENS and REVOKE,
     * so renaming either also moves these paths.
     */
    public static final String OAUTH2_RESOURCE_AUTH = OAUTH2_RESOURCE + SLASH + "authorize";
    public static final String OAUTH2_RESOURCE_AUTHORIZATIONS = OAUTH2_RESOURCE + SLASH + "authorizations";
    public static final String OAUTH2_RESOURCE_CONSENT = OAUTH2_RESOURCE + SLASH + "consent";
    public static final String OAUTH2_RESOURCE_TOKENS = OAUTH2_RESOURCE + SLASH + TOKENS;
    public static final String OAUTH2_RESOURCE_REVOKE = OAUTH2_RESOURCE + SLASH + REVOKE;
    public static final String OAUTH2_RESOURCE_TRUST = OAUTH2_RESOURCE + SLASH + "trust";
    // OAuth2 specified HTTP authorization headers and values
    public static final String OAUTH2_AUTHORIZATION_HEADER = "Authorization";
    /**
     * In an Authorization value, each scheme name is followed by one space and then the
     * credential; for Basic that credential is the base64 of client_id, a colon and client_secret,
     * and for Bearer it is the token itself.
     */
    public static final String OAUTH2_AUTHORIZATION_SCHEME_BASIC = "Basic";
    public static final String OAUTH2_AUTHORIZATION_SCHEME_BEARER = "Bearer";
    public static final String OAUTH2_WWW_AUTHENTICATE_HEADER = "WWW-Authenticate";
    public static final String OAUTH2_CACHE_CONTROL_HEADER_VALUE = "no-cache, no-store, max-age=0, must-revalidate";
    public static final String OAUTH2_PRAGMA_HEADER_VALUE = "no-cache";
    //OAuth2-related Client Request Parameters
    public static final String OAUTH2_CLIENT_ID = "client_id";
    public static final String OAUTH2_CLIENT_SECRET = "client_secret";
    public static final String OAUTH2_RESPONSE_TYPE = "response_type";
    /**
     * Same literal as OAUTH2_CODE below; this one is a response_type value, the other a parameter
     * name.
     */
    public static final String OAUTH2_RESPONSE_TYPE_CODE= "code";
    public static final String OAUTH2_RESPONSE_TYPE_TOKEN= "token";
    public static final String OAUTH2_GRANT_TYPE = "grant_type";
    public static final String OAUTH2_GRANT_TYPE_AUTHORIZATION_CODE = "authorization_code";
    public static final String OAUTH2_GRANT_TYPE_IMPLICIT = "implicit";
    public static final String OAUTH2_GRANT_TYPE_CLIENT_CREDENTIALS = "client_credentials";
    public static final String OAUTH2_GRANT_TYPE_PASSWORD = "password";
    public static final String OAUTH2_GRANT_TYPE_REFRESH_TOKEN = "refresh_token";
    /**
     * URN-form grant types must be sent and compared verbatim, colons included. The two that
     * follow use another namespace but keep the same params:oauth:grant-type: layout.
     */
    public static final String OAUTH2_GRANT_TYPE_JWT_BEARER = "urn:ietf:params:oauth:grant-type:jwt-bearer";
    public static final String OAUTH2_GRANT_TYPE_SAML2_BEARER = "urn:ietf:params:oauth:grant-type:saml2-bearer";
    public static final String OAUTH2_GRANT_TYPE_NORTON_SSO_BEARER = "urn:symantec:params:oauth:grant-type:norton-sso-bearer";
    public static final String OAUTH2_GRANT_TYPE_CLOUD_CONNECT_BEARER = "urn:symantec:params:oauth:grant-type:cloud-connect-bearer";
    public static final String OAUTH2_CODE = "code";
    /**
     * In PKCE, code_challenge and code_challenge_method travel on the authorization request and
     * code_verifier on the token request; the verifier, transformed by the named method, must
     * equal the challenge.
     */
    public static final String OAUTH2_CODE_CHALLENGE = "code_challenge";
    public static final String OAUTH2_CODE_CHALLENGE_METHOD = "code_challenge_method";
    public static final String OAUTH2_CODE_VERIFIER = "code_verifier";
    public static final String OAUTH2_NONCE = "nonce";
    public static final String OAUTH2_SCOPE = "scope";
    public static final String OAUTH2_DEFAULT_SCOPE = "oauth";
    public static final String OAUTH2_AUTHORIZED_SCOPES = "scopes";
    public static final String OAUTH2_INCLUDE_GRANTED_SCOPES = "include_granted_scopes";
    public static final String OAUTH2_LAST_GRANTED_SCOPE = "last_granted_scope";
    public static final String OAUTH2_STATE = "state";
    public static final String OAUTH2_REDIRECT_URI = "redirect_uri";
    //OAuth2-related server response parameters
    public static final String OAUTH2_ACCESS_TOKEN = "access_token";
    public static final String OAUTH2_TOKEN_TYPE = "token_type";
    public static final String OAUTH2_TOKEN_TYPE_HINT = "token_type_hint";
    /**
     * Same text as OAUTH2_AUTHORIZATION_SCHEME_BEARER; here it is the token_type value in a token
     * response.
     */
    public static final String OAUTH2_TOKEN_TYPE_BEARER = "Bearer";
    /**
     * expires_in carries a lifetime in seconds, the same unit as the TTL defaults further down.
     */
    public static final String OAUTH2_EXPIRES_IN = "expires_in";
    // OAuth2-related password grant parameters
    public static final String OAUTH2_RESOURCE_OWNER_USERNAME = "username";
    public static final String OAUTH2_RESOURCE_OWNER_PASSWORD = "password";
    public static final String OAUTH2_REFRESH_TOKEN = "refresh_token";
    // OAuth2 error related parameters
    public static final String OAUTH2_ERROR = "error";
    public static final String OAUTH2_ERROR_DESCRIPTION = "error_description";
    public static final String OAUTH2_ERROR_URI = "error_uri";
    public static final String OAUTH2_ERROR_CODE_INVALID_REQUEST = "invalid_request";
    public static final String OAUTH2_ERROR_CODE_INVALID_CLIENT = "invalid_client";
    public static final String OAUTH2_ERROR_CODE_FORBIDDEN = "forbidden";
    public static final String OAUTH2_ERROR_CODE_INVALID_GRANT = "invalid_grant";
    public static final String OAUTH2_ERROR_CODE_UNAUTHORIZED_CLIENT = "unauthorized_client";
    public static final String OAUTH2_ERROR_CODE_ACCESS_DENIED = "access_denied";
    public static final String OAUTH2_ERROR_CODE_UNSUPPORTED_GRANT_TYPE = "unsupported_grant_type";
    public static final String OAUTH2_ERROR_CODE_UNSUPPORTED_RESPONSE_TYPE = "unsupported_response_type";
    public static final String OAUTH2_ERROR_CODE_INVALID_TOKEN = "invalid_token";
    public static final String OAUTH2_ERROR_CODE_INVALID_SCOPE = "invalid_scope";
    public static final String OAUTH2_ERROR_CODE_INSUFFICIENT_SCOPE = "insufficient_scope";
    public static final String OAUTH2_ERROR_CODE_SERVER_ERROR = "server_error";
    public static final String OAUTH2_ERROR_CODE_TEMPORARILY_UNAVAILABLE = "temporarily_unavailable";
    //OAuth2 Consent Parameters
    public static final String OAUTH2_CONSENT_CONSENTED = "consented";
    public static final String OAUTH2_CONSENT_HIDE = "hide";
    public static final String OAUTH2_CONSENT_REQUIRED = "required";
    public static final String OAUTH2_CONSENT_DESCRIPTION = "description";
    public static final String OAUTH2_CONSENT_LOGO_URL = "logo_url";
    //OAuth2 IP restriction list
    public static final String OAUTH2_ALLOW_IP = "allow_ip";
    /**
     * A literal word placed where an IP list would be; it can never be mistaken for a parsed
     * address, since none is not a valid IP.
     */
    public static final String OAUTH2_ALLOW_IP_NONE = "none";
    // OAuth2 Impersonator constants
    public static final String OAUTH2_IMPERSONATOR_CUSTOMER_ID = "imp_cid";
    public static final String OAUTH2_IMPERSONATOR_DOMAIN_ID = "imp_did";
    public static final String OAUTH2_IMPERSONATOR_URI = "imp_uri";
    public static final String OAUTH2_TOKEN_REQUESTOR = "impersonator_token";
    public static final String MANAGEDDOMAINS = "managed_domains";
    //OAuth2 Scope Parameters
    public static final String OAUTH2_SCOPE_DOMAINS = "ms:domain:";
    public static final String OAUTH2_SCOPE_ROLE = "role:";
    //OAuth2 Scope Token Parameters
    public static final String OAUTH2_SCOPE_CLAIM="authscopes";
    // OAuth2 Service User Token Parameters
    public static final String OAUTH2_SERVICE_USER_ROLE = "role";

    //OAuth2 Client-related Resource Paths
    public static final String OAUTH2_CLIENTS = "clients";
    /**
     * Resolves to "/oauth2/clients"; the next constant appends RESOURCE_SLASH_ID for the template
     * "/oauth2/clients/{id}".
     */
    public static final String OAUTH2_RESOURCE_REGISTER_CLIENTS = OAUTH2_RESOURCE + SLASH + OAUTH2_CLIENTS;
    public static final String OAUTH2_RESOURCE_REGISTER_CLIENTS_ID = OAUTH2_RESOURCE_REGISTER_CLIENTS + RESOURCE_SLASH_ID;
    //OAuth2 Dynamic Client-Registration
    public static final String OAUTH2_REGISTER_REDIRECT_URIS = "redirect_uris";
    public static final String OAUTH2_REGISTER_POST_LOGOUT_REDIRECT_URIS = "post_logout_redirect_uris";
    public static final String OAUTH2_REGISTER_INITIATE_LOGIN_URI = "initiate_login_uri";
    public static final String OAUTH2_REGISTER_GRANT_TYPES = "grant_types";
    public static final String OAUTH2_REGISTER_TOKEN_ENDPOINT_AUTH_METHOD = "token_endpoint_auth_method";
    /**
     * These two are values for the token_endpoint_auth_method field above: client credentials sent
     * in a Basic Authorization header, or as client_id and client_secret form parameters.
     */
    public static final String OAUTH2_REGISTER_CLIENT_SECRET_BASIC = "client_secret_basic";
    public static final String OAUTH2_REGISTER_CLIENT_SECRET_POST = "client_secret_post";
    public static final String OAUTH2_REGISTER_RESPONSE_TYPES = "response_types";
    public static final String OAUTH2_REGISTER_CLIENT_NAME = "client_name";
    public static final String OAUTH2_REGISTER_CLIENT_TYPE = "client_type";
    public static final String OAUTH2_REGISTER_CONTACTS = "contacts";
    public static final String OAUTH2_REGISTER_JWKS_URI = "jwks_uri";
    public static final String OAUTH2_REGISTER_JWKS = "jwks";
    public static final String OAUTH2_REGISTER_CLIENT_URI = "client_uri";
    public static final String OAUTH2_REGISTER_LOGO_URI = "logo_uri";
    public static final String OAUTH2_REGISTER_POLICY_URI = "policy_uri";
    public static final String OAUTH2_REGISTER_TOS_URI = "tos_uri";
    public static final String OAUTH2_REGISTER_SOFTWARE_ID = "software_id";
    public static final String OAUTH2_REGISTER_SOFTWARE_VERSION = "software_version";
    public static final String OAUTH2_REGISTER_SOFTWARE_STATEMENT = "software_statement";
    public static final String OAUTH2_REGISTER_CLIENT_ID_ISSUED_AT = "client_id_issued_at";
    public static final String OAUTH2_REGISTER_CLIENT_SECRET_EXPIRES_AT = "client_secret_expires_at";
    public static final String OAUTH2_REGISTER_CLIENT_CREDENTIALS_PRIVS = "client_credentials_privs";
    public static final String OAUTH2_REGISTER_ALLOW_IPS = "allow_ips";
    // OAuth2 Dynamic Client-Registration Errors
    public static final String OAUTH2_ERROR_CODE_REGISTER_INVALID_REDIRECT_URI = "invalid_redirect_uri";
    public static final String OAUTH2_ERROR_CODE_REGISTER_INVALID_CLIENT_METADATA = "invalid_client_metadata";
    public static final String OAUTH2_ERROR_CODE_REGISTER_INVALID_SOFTWARE_STATEMENT = "invalid_software_statement";
    public static final String OAUTH2_ERROR_CODE_REGISTER_UNAPPROVED_SOFTWARE_STATEMENT = "unapproved_software_statement";
    public static final String OAUTH2_ERROR_CODE_REGISTER_UNKNOWN_CLIENT = "unknown_client";
    // OpenID Connect1.0 Discovery
    public static final String OIDC1_RESOURCE_DISCOVERY = "/.well-known/openid-configuration";
    public static final String OIDC1_ISSUER = "iss";
    public static final String OIDC1_AUTHORIZATION_ENDPOINT = "authorization_endpoint";
    public static final String OIDC1_TOKEN_ENDPOINT = "token_endpoint";
    public static final String OIDC1_USERINFO_ENDPOINT = "userinfo_endpoint";
    /**
     * Same literal as OAUTH2_REGISTER_JWKS_URI; that one names a registration field, this one a
     * discovery field.
     */
    public static final String OIDC1_JWKS_URI = "jwks_uri";
    public static final String OIDC1_REGISTRATION_ENDPOINT = "registration_endpoint";
    public static final String OIDC1_SCOPES_SUPPORTED = "scopes_supported";
    /**
     * Scope values such as openid and offline_access are sent space-separated inside the single
     * scope parameter, for example "openid profile email".
     */
    public static final String OIDC1_SCOPE_OPENID = "openid";
    public static final String OIDC1_SCOPE_PROFILE = "profile";
    public static final String OIDC1_SCOPE_EMAIL = "email";
    public static final String OIDC1_SCOPE_ADDRESS = "address";
    public static final String OIDC1_SCOPE_PHONE = "phone";
    public static final String OIDC1_SCOPE_LOGIN = "login";
    public static final String OIDC1_SCOPE_OFFLINE_ACCESS = "offline_access";
    public static final String OIDC1_RESPONSE_TYPES_SUPPORTED = "response_types_supported";
    public static final String OIDC1_RESPONSE_MODES_SUPPORTED = "response_modes_supported";
    public static final String OIDC1_GRANT_TYPES_SUPPORTED = "grant_types_supported";
    public static final String OIDC1_ACR_VALUES_SUPPORTED = "acr_values_supported";
    public static final String OIDC1_SUBJECT_TYPES_SUPPORTED = "subject_types_supported";
    public static final String OIDC1_ID_TOKEN_HINT = "id_token_hint";
    public static final String OIDC1_ID_TOKEN_SIGNING_ALG_VALUES_SUPPORTED = "id_token_signing_alg_values_supported";
    public static final String OIDC1_ID_TOKEN_ENCRYPTION_ALG_VALUES_SUPPORTED = "id_token_encryption_alg_values_supported";
    public static final String OIDC1_ID_TOKEN_ENCRYPTION_ENC_VALUES_SUPPORTED = "id_token_encryption_enc_values_supported";
    public static final String OIDC1_USERINFO_SIGNING_ALG_VALUES_SUPPORTED = "userinfo_signing_alg_values_supported";
    public static final String OIDC1_USERINFO_ENCRYPTION_ALG_VALUES_SUPPORTED = "userinfo_encryption_alg_values_supported";
    public static final String OIDC1_USERINFO_ENCRYPTION_ENC_VALUES_SUPPORTED = "userinfo_encryption_enc_values_supported";
    public static final String OIDC1_REQUEST_OBJECT_SIGNING_ALG_VALUES_SUPPORTED = "request_object_signing_alg_values_supported";
    public static final String OIDC1_REQUEST_OBJECT_ENCRYPTION_ALG_VALUES_SUPPORTED = "request_object_encryption_alg_values_supported";
    public static final String OIDC1_REQUEST_OBJECT_ENCRYPTION_ENC_VALUES_SUPPORTED = "request_object_encryption_enc_values_supported";
    public static final String OIDC1_TOKEN_ENDPOINT_AUTH_METHODS_SUPPORTED = "token_endpoint_auth_methods_supported";
    public static final String OIDC1_TOKEN_ENDPOINT_AUTH_SIGNING_ALG_VALUES_SUPPORTED = "token_endpoint_auth_signing_alg_values_supported";
    public static final String OIDC1_DISPLAY_VALUES_SUPPORTED = "display_values_supported";
    public static final String OIDC1_CLAIM_TYPES_SUPPORTED = "claim_types_supported";
    public static final String OIDC1_CLAIMS_SUPPORTED = "claims_supported";
    public static final String OIDC1_SERVICE_DOCUMENTATION = "service_documentation";
    public static final String OIDC1_CLAIMS_LOCALES_SUPPORTED = "claims_locales_supported";
    public static final String OIDC1_UI_LOCALES_SUPPORTED = "ui_locales_supported";
    public static final String OIDC1_CLAIMS_PARAMETER_SUPPORTED = "claims_parameter_supported";
    public static final String OIDC1_REQUEST_PARAMETER_SUPPORTED = "request_parameter_supported";
    public static final String OIDC1_REQUEST_URI_PARAMETER_SUPPORTED = "request_uri_parameter_supported";
    public static final String OIDC1_REQUIRE_REQUEST_URI_REGISTRATION = "require_request_uri_registration";
    public static final String OIDC1_OP_POLICY_URI = "op_policy_uri";
    public static final String OIDC1_OP_TOS_URI = "op_tos_uri";


    // Routable Identifiers
    public static final String ROUTABLE_IDENTIFIER_OAUTH2_CLIENT_ID = "O2ID";
    /**
     * All eight routable identifiers, including the three after the gap, are exactly four
     * characters long, so a fixed four-character prefix covers every one of them.
     */
    public static final String ROUTABLE_IDENTIFIER_OAUTH2_AUTHORIZATION_CODE = "O2AC";
    public static final String ROUTABLE_IDENTIFIER_OAUTH2_REFRESH_TOKEN = "O2RT";
    public static final String ROUTABLE_IDENTIFIER_OAUTH2_FULL_REFRESH_TOKEN = "O2IR";
    public static final String ROUTABLE_IDENTIFIER_OAUTH2_AUTHONLY_REFRESH_TOKEN = "O2AR";

    public static final String ROUTABLE_IDENTIFIER_OAUTH2_ACCESS_TOKEN = "O2TK";
    public static final String ROUTABLE_IDENTIFIER_EPMP_ACCESS_TOKEN = "TOKN";
    public static final String ROUTABLE_IDENTIFIER_API_KEY = "APIK";

    // Identity DB Fields
    public static final String EMAIL = "email";
    public static final String PRIVILEGE = "privilege";
    public static final String PRIVILEGES = "privileges";
    /**
     * A single colon separates privilege parts, so splitting "a:b:c" on it gives three parts.
     * Because ":" has no special meaning in a regular expression,
     * String.split(PRIVILEGE_DELIMITER) needs no escaping.
     */
    public static final String PRIVILEGE_DELIMITER = ":";
    public static final String CUSTOMER = "customer_id";
    public static final String DOMAIN = "domain_id";
    public static final String OWNER_URI = "owner_uri";
    public static final String VERSION = "ver";
    public static final String PASSWORD = "password";
    public static final String PASSWORD_HASH = "_password_hash";
    public static final String PRIVS = "privs";

    // Privileges Scope
    public static final String SCOPE_SYSTEM = "system";
    /**
     * With SCOPE_SYSTEM above, these are the four scopes. Each role name further down is one of
     * them plus "_admin", but the roles are separate literals and do not follow a change here.
     */
    public static final String SCOPE_PARTNER = "partner";
    public static final String SCOPE_CUSTOMER = "customer";
    public static final String SCOPE_DOMAIN = "domain";


    // Token Fields
    public static final String TOKEN = "token";
    public static final String AUTHORIZATION = "authorization";
    /**
     * kid is the JWT header name for a key identifier.
     */
    public static final String KEYID = "kid";
    public static final String REFRESH_TOKEN_DBFIELD = "refresh_token";
    public static final String AUTHORIZATION_CODE_DBFIELD = "authorization_code";

    // Security Principal Fields

    public static final String NORTONCLOUDCONNECT="norton_cloud_connect";
    public static final String USERNAME="username";

    public static final String NORTONSSO = "norton_sso";
    public static final String NORTONSSO_ACCESS_TOKEN = "norton_sso_access_token";
    public static final String ID_TOKEN = "id_token";
    public static final String OKTA_SUB = "okta_sub";

    public static final String OLP_ACCOUNT_ID = "olp_account_id";
    public static final String OLP_PARTNER_USER_ID = "olp_partner_user_id";
    public static final String ACCOUNTGUID = "accountGUID";

    // Auth SP/Identity Profile Fields
    public static final String IDP_ACCOUNT_GUID = "account_guid";
    public static final String PROFILE = "profile";

    public static final String EMPTY_PROFILE = "";

    // Identity Provider types
    public static final String IDP_NORTON = "norton";
    public static final String IDP_COLP = "colp";
    public static final String IDP_ASSET = "asset";
    public static final String IDP_BUILTIN = "builtin";
    public static final String IDP_LDAP = "ldap";
    /**
     * Same literal as USER_DIRECTORY below; the two are independent, so changing one leaves the
     * other as it was.
     */
    public static final String IDP_USER_DIRECTORY = "user-directory";
    public static final String IDP_OIDC = "oidc";

    // Identity Provider URIs

    public static final String USER_DIRECTORY = "user-directory";

    /**
     * Resolves to "user-directory/v1" with no leading slash, so the paths built from it are
     * relative: the users path is "user-directory/v1/users", and authorize, authenticate and
     * status follow the same pattern. Joining any of them to a base URL needs a slash between the
     * two.
     */
    public static final String USER_DIRECTORY_URI = USER_DIRECTORY + "/v1";
    public static final String USER_DIRECTORY_USERS = "users";
    public static final String USER_DIRECTORY_USERS_URI = USER_DIRECTORY_URI + SLASH + USER_DIRECTORY_USERS;
    public static final String USER_DIRECTORY_AUTHORIZE_URI = USER_DIRECTORY_URI + SLASH + "authorize";
    public static final String USER_DIRECTORY_AUTHENTICATE_URI = USER_DIRECTORY_URI + SLASH + "authenticate";
    public static final String USER_DIRECTORY_STATUS_URI = USER_DIRECTORY_URI + SLASH + "status";

    // Universal Directory Service Fields
    public static final String UDS_IDENTITY_PROVIDER_ID = "identityProviderId";
    public static final String UDS_IDENTITY_PROVIDER_ACCOUNT = "identityProviderAccount";

    // HTTP Header recognized as x-epmp-product-id
    public static final String HEADER_PRODUCT_ID = "x-epmp-product-id";

    // COLP User Profile Fields
    public static final String IDPROVIDERID = "idprovider_id";
    public static final String USER = "user";

    // Common Default Times
    public static final int DEFAULT_TOKEN_PASSTHRU_TIME = 30000; // 30 seconds
    public static final int DEFAULT_REFRESHTOKEN_BEFORE_EXPIRY = 36;
    /**
     * Seconds: 20 × 86,400 = 1,728,000. DEFAULT_TOKEN_PASSTHRU_TIME above is in milliseconds
     * (30,000 ms = 30 s), so the two units must not be mixed. Converting this TTL to milliseconds
     * gives 1,728,000,000, which still fits an int (maximum 2,147,483,647); 25 days would overflow
     * at 2,160,000,000.
     */
    public static final int DEFAULT_REFRESHTOKEN_TTL = 1728000; // 20 days
    public static final String REFRESH_TTL = "refresh_ttl";

    // Token Default Times
    public static final int DEFAULT_ACCESSTOKEN_TTL = 86400; // 24 hours
    /**
     * OAuth2 access tokens default to 3,600 s, one twenty-fourth of the 86,400 s given to
     * DEFAULT_ACCESSTOKEN_TTL and DEFAULT_SERVICETOKEN_TTL.
     */
    public static final int DEFAULT_OAUTH2_ACCESSTOKEN_TTL = 3600; // 1 hour
    public static final String ACCESS_TTL = "access_ttl";
    public static final int DEFAULT_SERVICETOKEN_TTL = 86400; // 24 hours
    /**
     * 300 = 5 × 60 seconds, the shortest default lifetime in this class.
     */
    public static final int DEFAULT_AUTHORIZATION_CODE_TTL = 300; // 5 minutes
    // Default limit for token deletion
    public static final int DEFAULT_DELETETOKENS_LIMIT = 1000;

    // Default Security Principal Fields
    public static final String REFRESH = "refresh";

    public static final String URI = "uri";
    public static final String JWT_ISSUER = "id_epmp_i";
    public static final String AUDIENCE = "aud";
    public static final String SUBJECT = "sub";
    /**
     * Equals AUTHDOC + "." + EXPIRATIONDATE, the dotted form that SECURITYPRINCIPALURI builds as
     * "sp.uri", but it is written as a literal, so renaming either part does not change it.
     */
    public static final String AUTHEXPIRATIONDATE = "a.e";
    /**
     * Short keys e, t and s; e is also the value of CERTEXPIRATIONDATE below, so the two constants
     * are equal.
     */
    public static final String EXPIRATIONDATE = "e";
    public static final String CREATIONDATE = "t";
    public static final String SIGNATURE = "s";
    public static final String JTI="jti";
    public static final String SECURITYPRINCIPAL = "sp";
    public static final String AUTHDOC = "a";
    public static final String CREATED = "created";
    public static final String MODIFIED = "modified";

    // Default Certificate Fields
    public static final String CERTEXPIRATIONDATE = "e";
    public static final String PRIVATEKEY = "priv";
    public static final String PUBLICKEY = "pub";

    // Abstract Document Fields
    public static final String TYPE = "type";

    // Token Document Fields
    public static final String SECURITYPRINCIPALURI = SECURITYPRINCIPAL + ".uri";
    public static final String CACHED = "cached";

    // API v1 Status Fields
    public static final String STATUS_KEY_OVERALL = "health";
    public static final String STATUS_DB_SERVER_STATUS = "db_status";
    public static final String STATUS_IDP_OVERALL = "idp_status";
    public static final String STATUS_IDP_DETAILED = "idps";
    /**
     * Same literal as STATUS_KEY_OVERALL; the two are distinct constants with equal strings.
     */
    public static final String STATUS_IDP_HEALTH = "health";

    // Service Names
    public static final String MDR_SERVICE_NAME = "mdr";
    public static final String IDENTITY_SERVICE_NAME = "identity";
    public static final String R3_SERVICE_NAME = "r3";
    public static final String AMS_SERVICE_NAME = "ams";

    public static final String UDS_SERVICE_NAME = "uds";

    // Role Names
    public static final String SYSTEM_ADMIN_ROLE = "system_admin";
    public static final String PARTNER_ADMIN_ROLE = "partner_admin";
    public static final String CUSTOMER_ADMIN_ROLE = "customer_admin";
    public static final String DOMAIN_ADMIN_ROLE = "domain_admin";

    // JWT Claims
    public static final String CUSTOMER_CLAIM = "cus";
    public static final String DOMAIN_CLAIM = "dom";
    public static final String TOKENTYPE_CLAIM = "tty";
    public static final String REFRESHTOKEN_CLAIM = "rti";

    //MDR Constants
    public static final String MDR_USER_MASTER = "x-epmp-use-master";
    public static final String MDR_USER_REPLICA = "x-epmp-use-replica";

    /**
     * Private, and the class is final, so no instance or subclass can be made outside this class.
     */
    private AuthConstants() {
        // Prevent Instantiation
    }
}
