/*
 * Decides whether a token is acceptable: its type must be allowed, its JWT signature must verify
 * against an RSA key from a cached public JWK set, and it must not be expired. The key set is
 * fetched from a JWKSSource on first use and fetched again on a key-id miss, at most once per
 * retry interval. The cache fields are volatile so every thread sees each refresh.
 */
package com.melvivik.ed.pi.token;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jwt.SignedJWT;
import com.melvivik.ed.pi.commons.utils.StringUtil;
import com.melvivik.ed.pi.token.util.Constants;

import java.text.ParseException;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class TokenValidator {

    private static final Logger log = Logger.getLogger(TokenValidator.class);

    /**
     * Minimum gap in milliseconds between refreshes caused by unknown key ids; 5000 unless the
     * two-argument constructor sets it.
     */
    private int _jwksRetryMillis = 5000;
    protected JWKSSource _jwksStore;
    protected volatile JWKSet _publicJwkSet;
    private volatile long _lastCacheTimestamp;

    public TokenValidator(JWKSSource jwksStore) {
        if (jwksStore == null) {
            throw new IllegalArgumentException("JWKSSource must not be null");
        }
        _jwksStore = jwksStore;
    }

    public TokenValidator(JWKSSource jwksStore, int jwksRetryMillis) {
        this(jwksStore);
        this._jwksRetryMillis = jwksRetryMillis;
    }

    /**
     * Synchronized so concurrent refreshes do not interleave; an exception from the source
     * propagates to the caller of isAuthTokenValid.
     */
    protected synchronized void cacheJwkSet() {
        this._publicJwkSet = _jwksStore.getPublicJWKSet();
        this._lastCacheTimestamp = System.currentTimeMillis();
    }

    public boolean isValid(String token) {
        return isAnyAuthTokenValid(parse(token));
    }

    public boolean isValid(String token, String... tokenTypes) {
        return isAuthTokenValid(parse(token), tokenTypes);
    }

    public boolean isValidAccessToken(AuthenticationToken token) {
        return isAuthTokenValid(token, Constants.TOKEN_TYPE_ACCESS_TOKEN);
    }

    public boolean isValidSessionToken(AuthenticationToken token) {
        return isAuthTokenValid(token, Constants.TOKEN_TYPE_SESSION);
    }

    public boolean isAnyAuthTokenValid(AuthenticationToken token) {
        return isAuthTokenValid(token, Constants.TOKEN_TYPE_ACCESS_TOKEN, Constants.TOKEN_TYPE_SESSION);
    }

    /**
     * Refuses a null or empty user map and a null or empty type list; otherwise the type must
     * equal one of the given types exactly, case included.
     */
    private static boolean tokenTypeIsAcceptable(AuthenticationToken token, String... acceptableTokenTypes) {
        Map<String,String> userMap = token.getUserMap();
        if (userMap == null || acceptableTokenTypes == null || userMap.isEmpty() || acceptableTokenTypes.length == 0) {
            return false;
        }
        String tokenType = userMap.get(Constants.TOKEN_TYPE_KEY);
        if (StringUtils.isBlank(tokenType)) {
            // tokens without a type are accepted
            return true;
        }
        for (String type : acceptableTokenTypes) {
            if (tokenType.equals(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks run in order: lazy key-set load, type, JWT parse, key lookup, RSA signature, expiry;
     * the first failure returns false.
     */
    public boolean isAuthTokenValid(AuthenticationToken token, String... acceptableTokenTypes) {

        if (_publicJwkSet == null) {
            cacheJwkSet();
        }

        if (!tokenTypeIsAcceptable(token, acceptableTokenTypes)) {
            return false;
        }

        SignedJWT signedJWT;
        try {
            signedJWT = SignedJWT.parse(token.getSignedJWT());
        } catch (ParseException e) {
            log.info("cannot parse JWT", e);
            return false;
        }

        String keyId = signedJWT.getHeader().getKeyID();
        JWK key = _publicJwkSet != null ? _publicJwkSet.getKeyByKeyId(keyId) : null;

        // On key miss, update cached JWKS and retry, if the last refresh is older than the retry interval
        if (key == null) {
            // With the default 5000 ms, a miss 3 seconds after the last refresh fails at once,
            // while a miss 6 seconds after refetches the set and looks the key up again.
            if (System.currentTimeMillis() - _lastCacheTimestamp > _jwksRetryMillis) {
                cacheJwkSet();
                key = _publicJwkSet.getKeyByKeyId(keyId);
            }
            if (key == null) {
                log.warn("Named JWK not found: " + keyId);
                return false;
            }
        }

        try {
            // The key must be an RSA key; any other JWK type fails the cast, and the token is refused.
            JWSVerifier jwsVerifier = new RSASSAVerifier(((RSAKey) key).toRSAPublicKey());
            if (!signedJWT.verify(jwsVerifier)) {
                return false;
            }
        } catch (JOSEException | ClassCastException e) {
            log.info("cannot verify JWT", e);
            return false;
        }

        // Expiry comes from the stored expires string, formatted from the JWT's exp claim at parse
        // time.
        if (Token.isExpired(token.getExpires())) {
            return false;
        }

        return true;
    }

    /**
     * "%7C" is the percent-encoded '|'; its presence is taken to mean the whole token is
     * URL-encoded, so it is decoded as UTF-8 before JWT parsing.
     */
    public static AuthenticationToken parse(String token) {
        String authnToken = token.contains("%7C") ? StringUtil.urlDecode(token) : token;
        return AuthenticationToken.fromString(authnToken);
    }

}
