/*
 * Fetches the public JSON Web Key Set from "jwks.json" under a configured endpoint, with connect
 * and read timeouts. Each call does a fresh network fetch, and IO or parse failures surface as
 * TokenParseException; isFunctional always reports true.
 */
package com.melvivik.ed.pi.token;

import com.nimbusds.jose.jwk.JWKSet;
import com.melvivik.ed.pi.token.exception.TokenParseException;

import java.io.IOException;
import java.net.URL;
import java.text.ParseException;

public class JWKSStoreProxy implements JWKSSource {

    private String tokenEndpoint;
    private int connectTimeoutMillis;
    private int readTimeoutMillis;

    @Override
    public JWKSet getPublicJWKSet() {
        try {
            URL jwksUrl = new URL(tokenEndpoint + "jwks.json");
            return JWKSet.load(jwksUrl, connectTimeoutMillis, readTimeoutMillis, 0);
        } catch (IOException e) {
            throw new TokenParseException("Could not fetch jwks for the url " + tokenEndpoint + "jwks.json", e);
        } catch (ParseException e) {
            throw new TokenParseException("Could not fetch jwks for the url " + tokenEndpoint + "jwks.json", e);
        }

    }

    /**
     * A trailing slash is added when missing, so an endpoint ".../auth" loads ".../auth/jwks.json"
     * rather than ".../authjwks.json".
     */
    public JWKSStoreProxy(String tokenEndpoint, int connectTimeoutMillis, int readTimeoutMillis) {
        if (!tokenEndpoint.endsWith("/")) {
            tokenEndpoint = tokenEndpoint + "/";
        }
        this.tokenEndpoint = tokenEndpoint;
        this.connectTimeoutMillis = connectTimeoutMillis;
        this.readTimeoutMillis = readTimeoutMillis;

    }

    @Override
    public boolean isFunctional() {
        return true;
    }
}
