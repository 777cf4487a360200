package com.melvivik.ed.pi.token;

import com.nimbusds.jose.jwk.JWKSet;

public interface JWKSSource {

    /**
     * Supplies the public keys used to verify JWT signatures.
     */
    JWKSet getPublicJWKSet();

    /**
     * Returns indicator of the functionality of source.
     * @return whether the source is functional
     */
    boolean isFunctional();
}
