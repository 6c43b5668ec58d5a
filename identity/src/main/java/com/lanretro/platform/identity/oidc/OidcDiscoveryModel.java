/*
 * Jackson model of the discovery document. Fields are private with setters only, and @JsonProperty
 * lets Jackson serialize them without getters. NON_NULL drops only entries never set or set to
 * null, so an empty list is still written as []. The setters store list references as given, so
 * changes to a caller's list after setting show up in the output.
 */
package com.lanretro.platform.identity.oidc;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * The OpenID Connect discovery document served at /.well-known/openid-configuration. Unset entries
 * are left out.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class OidcDiscoveryModel {
    /**
     * Per OpenID Connect, this should equal the iss claim of the tokens this service issues.
     */
    @JsonProperty("issuer")
    private String issuer;
    @JsonProperty("authorization_endpoint")
    private String authorizationEndpoint;
    @JsonProperty("end_session_endpoint")
    private String endSessionEndpoint;
    @JsonProperty("token_endpoint")
    private String tokenEndpoint;
    @JsonProperty("registration_endpoint")
    private String registrationEndpoint;
    @JsonProperty("userinfo_endpoint")
    private String userinfoEndpoint;
    /**
     * Where clients fetch the JSON Web Key Set that verifies token signatures.
     */
    @JsonProperty("jwks_uri")
    private String jwksUri;
    /**
     * OAuth2 grant types the token endpoint accepts, such as authorization_code or
     * client_credentials.
     */
    @JsonProperty("grant_types_supported")
    private List<String> grantTypesSupported;
    /**
     * Values a client may pass as response_type, such as code or token.
     */
    @JsonProperty("response_types_supported")
    private List<String> responseTypesSupported;
    @JsonProperty("response_modes_supported")
    private List<String> responseModesSupported;
    @JsonProperty("subject_types_supported")
    private List<String> subjectTypesSupported;
    /**
     * JWS algorithm names for id token signatures, such as RS256.
     */
    @JsonProperty("id_token_signing_alg_values_supported")
    private List<String> idTokenSigningAlgValuesSupported;
    @JsonProperty("scopes_supported")
    private List<String> scopesSupported;
    /**
     * How clients may authenticate at the token endpoint, such as client_secret_basic for a Basic
     * header.
     */
    @JsonProperty("token_endpoint_auth_methods_supported")
    private List<String> tokenEndpointAuthMethodsSupported;

    public void setIssuer(final String issuer) {
        this.issuer = issuer;
    }

    public void setAuthorizationEndpoint(final String authorizationEndpoint) {
        this.authorizationEndpoint = authorizationEndpoint;
    }

    public void setEndSessionEndpoint(final String endSessionEndpoint) {
        this.endSessionEndpoint = endSessionEndpoint;
    }

    public void setTokenEndpoint(final String tokenEndpoint) {
        this.tokenEndpoint = tokenEndpoint;
    }

    public void setRegistrationEndpoint(final String registrationEndpoint) {
        this.registrationEndpoint = registrationEndpoint;
    }

    public void setUserinfoEndpoint(final String userinfoEndpoint) {
        this.userinfoEndpoint = userinfoEndpoint;
    }

    public void setJwksUri(final String jwksUri) {
        this.jwksUri = jwksUri;
    }

    public void setGrantTypesSupported(final List<String> grantTypesSupported) {
        this.grantTypesSupported = grantTypesSupported;
    }

    public void setResponseTypesSupported(final List<String> responseTypesSupported) {
        this.responseTypesSupported = responseTypesSupported;
    }

    public void setResponseModesSupported(final List<String> responseModesSupported) {
        this.responseModesSupported = responseModesSupported;
    }

    public void setSubjectTypesSupported(final List<String> subjectTypesSupported) {
        this.subjectTypesSupported = subjectTypesSupported;
    }

    public void setIdTokenSigningAlgValuesSupported(final List<String> idTokenSigningAlgValuesSupported) {
        this.idTokenSigningAlgValuesSupported = idTokenSigningAlgValuesSupported;
    }

    public void setScopesSupported(final List<String> scopesSupported) {
        this.scopesSupported = scopesSupported;
    }

    public void setTokenEndpointAuthMethodsSupported(final List<String> tokenEndpointAuthMethodsSupported) {
        this.tokenEndpointAuthMethodsSupported = tokenEndpointAuthMethodsSupported;
    }
}
