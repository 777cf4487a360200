/*
 * Starts PiTokenContainer through AuthServletContextListener with a context that holds the
 * service's token URL and system user name as init parameters and the password as an attribute.
 * The tests check that the system token is fetched, replaced and dropped when the context is
 * destroyed. They also check that a wrong password leaves no token and that a missing password
 * fails the start. The container's state is static, so it is shut down after each test.
 */
package com.melvivik.ed.pi.authentication.systemclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melvivik.ed.pi.authentication.listeners.AuthServletContextListener;
import com.melvivik.ed.pi.token.AuthenticationToken;

import javax.servlet.ServletContextEvent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockServletContext;

import stubs.tokenservice.TokenService;

/**
 * The listener starts the container as a web app's start does, with the token service stand-in,
 * whose tokens here live two seconds.
 */
class PiTokenContainerTest {

    private static TokenService tokenService;
    private final AuthServletContextListener listener = new AuthServletContextListener();

    @BeforeAll
    static void startTokenService() throws Exception {
        // A two-second life keeps the wait for the refresh short.
        tokenService = new TokenService(0, "/auth/token", null, 2);
    }

    @AfterAll
    static void stopTokenService() {
        tokenService.stop();
    }

    @AfterEach
    void shutdown() {
        PiTokenContainer.shutdown();
    }

    private static ServletContextEvent start(String password) {
        MockServletContext context = new MockServletContext();
        context.addInitParameter(PiTokenContainer.PIAUTH_TOKEN_URL_PROP, tokenService.url());
        context.addInitParameter(PiTokenContainer.PIAUTH_SYSTEM_USERNAME_PROP, "system");
        // With null the password is left out, which missingSettingStopsTheStart relies on.
        if (password != null) {
            context.setAttribute(PiTokenContainer.PIAUTH_SYSTEM_PASSWORD_PROP, password);
        }
        return new ServletContextEvent(context);
    }

    @Test
    void systemTokenIsFetchedRefreshedAndDropped() throws Exception {
        ServletContextEvent event = start("system-secret");
        listener.contextInitialized(event);
        String first = PiTokenContainer.getSystemToken();
        assertEquals("system", AuthenticationToken.fromString(first).getUserMap().get("piid"));

        // refreshed at half the token's life
        long deadline = System.currentTimeMillis() + 3000;
        // Polls the token every 100 ms until it changes or 3000 ms pass; a 2 s life refreshed at
        // half life should change it after about 1 s.
        while (first.equals(PiTokenContainer.token.get()) && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        // Each login carries a new random sessid, so the refreshed token differs from the first.
        assertNotEquals(first, PiTokenContainer.token.get());

        listener.contextDestroyed(event);
        assertNull(PiTokenContainer.token.get());
        assertTrue(PiTokenContainer.loginRefresh.isShutdown());
    }

    @Test
    void failedLoginLeavesNoToken() {
        listener.contextInitialized(start("wrong"));
        // a refused login gives no token and no life, so the refresh task retries later
        assertNull(PiTokenContainer.login("system", "wrong"));
        // A null or unparseable token gives a life of 0.
        assertEquals(0, PiTokenContainer.getTokenLife(null));
        assertEquals(0, PiTokenContainer.getTokenLife("not a token"));
        assertNull(PiTokenContainer.token.get());
    }

    @Test
    void missingSettingStopsTheStart() {
        assertThrows(RuntimeException.class, () -> listener.contextInitialized(start(null)));
    }
}
