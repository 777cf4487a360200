/*
 * Validates tokens from local TokenService instances against the keys a JWKSStoreProxy fetches
 * from the given URL. Each TokenValidator also takes a retry interval in milliseconds, which
 * decides whether an unknown key id fetches the keys again. Services started inside a test are
 * stopped in finally blocks, so their ports close even when an assertion fails.
 */
package com.melvivik.ed.pi.token;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melvivik.ed.pi.token.exception.TokenParseException;

import java.net.URI;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.tokenservice.TokenService;

/**
 * Validation against the keys of the token service stand-in.
 */
class TokenValidatorTest {

    private static TokenService tokenService;

    @BeforeAll
    static void startTokenService() throws Exception {
        tokenService = new TokenService(0, "/auth/token", null, 3600);
    }

    @AfterAll
    static void stopTokenService() {
        tokenService.stop();
    }

    private static TokenValidator validator(TokenService service, int retryMillis) {
        return new TokenValidator(new JWKSStoreProxy(service.url(), 1000, 1000), retryMillis);
    }

    @Test
    void accessAndSessionTokens() throws Exception {
        TokenValidator validator = validator(tokenService, 5000);
        String accessToken = tokenService.login("alice", "alice-secret");
        AuthenticationToken sessionToken = TokenValidator.parse(tokenService.login("carol", "carol-secret"));
        assertTrue(validator.isValid(accessToken));
        // The service gives type at unless the users file names another; carol's token is expected
        // to be a session token instead.
        assertTrue(validator.isValid(accessToken, "at"));
        assertTrue(validator.isValidAccessToken(AuthenticationToken.fromString(accessToken)));
        assertTrue(validator.isValidSessionToken(sessionToken));
        assertFalse(validator.isValidAccessToken(sessionToken));
        // isAuthTokenValid is expected to refuse a session token as well.
        assertFalse(validator.isAuthTokenValid(sessionToken));
        // a token holding %7C is URL-decoded before it is parsed
        assertTrue(validator.isValid(accessToken.replace(".", "%2E") + "%7C"));
    }

    @Test
    void expiredTamperedAndForeignTokensAreRefused() throws Exception {
        TokenValidator validator = validator(tokenService, 5000);
        String[] alice = tokenService.login("alice", "alice-secret").split("\\.");
        String[] system = tokenService.login("system", "system-secret").split("\\.");
        // alice's header and signature around the system user's claims: the signature no longer
        // matches, so the token is refused.
        assertFalse(validator.isValid(alice[0] + "." + system[1] + "." + alice[2]));

        // A life of -60 seconds makes each token expire a minute before it is issued, so only the
        // expiry can make it fail.
        TokenService expiring = new TokenService(0, "/auth/token", null, -60);
        TokenService other = new TokenService(0, "/auth/token", null, 3600);
        try {
            assertFalse(validator(expiring, 5000).isValid(expiring.login("alice", "alice-secret")));
            // The other service signs with its own random key and key id, which the shared
            // validator never fetched.
            assertFalse(validator.isValid(other.login("alice", "alice-secret")));
        } finally {
            expiring.stop();
            other.stop();
        }
    }

    @Test
    void unknownKeyIdFetchesTheKeysAgainAfterTheRetryInterval() throws Exception {
        TokenService first = new TokenService(0, "/auth/token", null, 3600);
        // The port is kept so that the next service binds it again and the validators' URL stays
        // the same.
        int port = URI.create(first.url()).getPort();
        TokenValidator throttled = validator(first, 60000);
        TokenValidator eager = validator(first, 0);
        assertTrue(throttled.isValid(first.login("alice", "alice-secret")));
        assertTrue(eager.isValid(first.login("alice", "alice-secret")));
        first.stop();

        // the token service comes back on the same URL with a new key
        TokenService rotated = new TokenService(port, "/auth/token", null, 3600);
        String token = rotated.login("alice", "alice-secret");
        try {
            // throttled fetched within the last 60000 ms, so the new key id is not looked up
            // again; eager, with 0, fetches the new set.
            assertFalse(throttled.isValid(token));
            assertTrue(eager.isValid(token));
        } finally {
            rotated.stop();
        }
        // the keys can't be fetched once the token service is gone
        assertThrows(TokenParseException.class, () -> validator(rotated, 0).isValid(token));
    }
}
