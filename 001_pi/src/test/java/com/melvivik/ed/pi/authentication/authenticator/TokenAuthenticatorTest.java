/*
 * Tests TokenAuthenticator against a local TokenService that is started once for the class and
 * stopped after all tests. One shared authenticator fetches its keys from that service. One test
 * reads each lookup off an impersonation token. One covers a token without those claims, a blank
 * string, an unparseable string and a session token. One builds a Spring context to check which
 * key source and authenticator the beans end up using.
 */
package com.melvivik.ed.pi.authentication.authenticator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melvivik.ed.pi.authentication.filter.AuthenticatorFilter;
import com.melvivik.ed.pi.authentication.model.ImpersonationTokenJSON;
import com.melvivik.ed.pi.token.AuthenticationToken;
import com.melvivik.ed.pi.token.JWKSSource;
import com.melvivik.ed.pi.token.JWKSStoreProxy;
import com.melvivik.ed.pi.token.exception.InvalidTokenException;
import com.melvivik.ed.pi.token.exception.TokenParseException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import stubs.tokenservice.TokenService;

/**
 * Lookups on tokens of the token service stand-in, and the Spring wiring.
 */
class TokenAuthenticatorTest {

    private static TokenService tokenService;
    private static TokenAuthenticator authenticator;

    @BeforeAll
    static void startTokenService() throws Exception {
        // Port 0 lets the system pick a free port, which url() reads back. The null users file
        // selects the bundled users.properties, and 3600 is the token life in seconds.
        tokenService = new TokenService(0, "/auth/token", null, 3600);
        authenticator = new TokenAuthenticator(new JWKSStoreProxy(tokenService.url(), 1000, 1000));
    }

    @AfterAll
    static void stopTokenService() {
        tokenService.stop();
    }

    @Test
    void lookupsOnAnImpersonationToken() throws Exception {
        String token = tokenService.login("alice", "alice-secret");
        AuthenticationToken parsed = AuthenticationToken.fromString(token);
        // Calls through the Authenticator type compile only if that type declares them, so these
        // lines also check the interface, while the others use TokenAuthenticator's own methods.
        Authenticator lookups = authenticator;
        assertEquals(parsed.getUserMap().get("sessid"), lookups.getSessionId(token));
        assertEquals(lookups.getSessionId(token), lookups.getContextId(token));
        assertEquals("alice", authenticator.getPiId(token));
        assertEquals("bob", authenticator.getImpersonationId(token));
        assertEquals("DE", lookups.getHomeCountryCode(token));
        // The service sets expiry to issue time plus 3600 seconds, so the two times differ by 3600
        // × 1000 = 3600000 ms.
        assertEquals(3600000L, authenticator.getExpiresTime(token) - authenticator.getCreatedTime(token));
        // alice's token carries an impersonationId claim, so the flag is Y, while getPiId keeps
        // the token's own user, alice.
        ImpersonationTokenJSON impersonation = lookups.impersonationTokenExists(token);
        assertEquals("Y", impersonation.getIsImpersonationToken());
        assertEquals("alice", impersonation.getPiId());
        assertEquals("bob", impersonation.getImpersonationId());
        // Asked for client_id, the lookup is expected to return the token's client_id claim.
        assertEquals("web-portal", lookups.validateTokenAndDetermineIdentityForSystem(token, "client_id"));
    }

    @Test
    void lookupsOnOtherTokens() throws Exception {
        String token = tokenService.login("system", "system-secret");
        // For the system user no home country code is expected: null, not an exception.
        assertNull(authenticator.getHomeCountryCode(token));
        ImpersonationTokenJSON plain = authenticator.impersonationTokenExists(token);
        assertEquals("N", plain.getIsImpersonationToken());
        assertEquals("system", plain.getPiId());
        assertNull(plain.getImpersonationId());

        // A blank string is not parsed: it gives an N result with no ids, instead of the
        // TokenParseException that garbage gets.
        ImpersonationTokenJSON blank = authenticator.impersonationTokenExists(" ");
        assertEquals("N", blank.getIsImpersonationToken());
        assertNull(blank.getPiId());
        // the token is kept out of the messages, as they end in the logs
        assertFalse(assertThrows(TokenParseException.class, () -> authenticator.impersonationTokenExists("garbage"))
                .getMessage().contains("garbage"));

        // only access tokens are valid here
        String sessionToken = tokenService.login("carol", "carol-secret");
        assertFalse(assertThrows(InvalidTokenException.class,
                () -> authenticator.validateTokenAndDetermineIdentityForSystem(sessionToken, "piid")).getMessage().contains(sessionToken));
    }

    @Test
    void springInjectsAFunctionalKeySourceAndTheAuthenticator() throws Exception {
        // Started and stopped at once, this service leaves a URL on which nothing listens, so a
        // key source built on it cannot fetch keys.
        TokenService gone = new TokenService(0, "/auth/token", null, 3600);
        gone.stop();
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
            context.registerBean(JWKSSource.class, () -> new JWKSStoreProxy(tokenService.url(), 1000, 1000));
            context.registerBean(TokenAuthenticator.class, () -> new TokenAuthenticator(new JWKSStoreProxy(gone.url(), 1000, 1000)));
            // Registered by class, the filter is built by Spring, which injects the
            // TokenAuthenticator bean into it.
            context.registerBean(AuthenticatorFilter.class);
            // refresh creates the beans and performs injection; closing the context in
            // try-with-resources ends them.
            context.refresh();

            // the constructor's key source is unreachable: the injected one serves the keys
            assertTrue(context.getBean(TokenAuthenticator.class).isValid(tokenService.login("alice", "alice-secret")));

            // the filter uses the injected authenticator, with no settings in the servlet context
            MockHttpServletRequest request = new MockHttpServletRequest("GET", "/api");
            request.addHeader("X-Authorization", tokenService.login("system", "system-secret"));
            context.getBean(AuthenticatorFilter.class).doFilter(request, new MockHttpServletResponse(), (req, resp) -> { });
            assertEquals("system", request.getAttribute("PIAPI_PI_ID"));
        }
    }
}
