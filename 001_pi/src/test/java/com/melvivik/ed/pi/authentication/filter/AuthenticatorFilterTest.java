/*
 * Tests AuthenticatorFilter as a container runs it, with no init call. A filter made with the
 * no-argument constructor gets its token URL and key fetch timeouts only from the servlet context
 * each request is built with. The filter helper's chain records UserIdUtil's user and client id,
 * and the helper checks that the user id is cleared once doFilter returns. The tests cover a token
 * in the X-Authorization header or the token parameter, the 401 JSON answer to missing, empty or
 * invalid tokens, and requests that skip the check.
 */
package com.melvivik.ed.pi.authentication.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.melvivik.ed.pi.commons.utils.UserIdUtil;
import com.melvivik.ed.pi.token.AuthenticationToken;

import java.util.Arrays;

import javax.servlet.ServletException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;

import stubs.tokenservice.TokenService;

/**
 * The filter as a servlet container runs it: built from the context's settings, with the token
 * service stand-in.
 */
class AuthenticatorFilterTest {

    /**
     * The exact body and layout the filter must write with each 401, tabs and newlines included.
     */
    private static final String ERROR_BODY = "{\n\t\"status\" : \"error\",\n\t\"code\" : \"401-UNAUTHORIZED\",\n"
            + "\t\"message\" : \"Invalid token\"\n}";

    private static TokenService tokenService;
    private static final MockServletContext context = new MockServletContext();
    /**
     * An instance field: JUnit makes a new test instance for each test method, so the exclusion
     * list set in one test does not reach the others.
     */
    private final AuthenticatorFilter filter = new AuthenticatorFilter();

    @BeforeAll
    static void startTokenService() throws Exception {
        tokenService = new TokenService(0, "/auth/token", null, 3600);
        // The URL holds the port the service picked, so the parameter can only be added after it
        // starts.
        context.addInitParameter(AuthenticatorFilter.PROP_TOKEN_URL, tokenService.url());
        context.addInitParameter("com.melvivik.ed.pi.token.jwks.proxy.connecttimeoutmillis", "1000");
        context.addInitParameter("com.melvivik.ed.pi.token.jwks.proxy.readtimeoutmillis", "1000");
    }

    @AfterAll
    static void stopTokenService() {
        tokenService.stop();
    }

    /** Returns the user and client id the chain saw, or null when the chain was not reached. */
    private String[] filter(MockHttpServletRequest request, MockHttpServletResponse response) throws Exception {
        // A one-element array, because the lambda may only capture effectively final locals; it
        // stays null when the chain is never called.
        String[][] seen = new String[1][];
        filter.doFilter(request, response, (req, resp) -> seen[0] = new String[] {UserIdUtil.getUserId(), UserIdUtil.getClientId()});
        assertNull(UserIdUtil.getUserId());
        return seen[0];
    }

    @Test
    void validTokenFromHeaderOrParameterPasses() throws Exception {
        String token = tokenService.login("alice", "alice-secret");
        MockHttpServletRequest request = new MockHttpServletRequest(context, "GET", "/api/data");
        request.addHeader("X-Authorization", token);
        // For alice's impersonation token the user id is the impersonated id bob, not alice, and
        // the client id is her client_id claim.
        assertEquals(Arrays.asList("bob", "web-portal"), Arrays.asList(filter(request, new MockHttpServletResponse())));
        assertEquals("bob", request.getAttribute("PIAPI_PI_ID"));
        assertEquals(AuthenticationToken.fromString(token).getUserMap().get("sessid"), request.getAttribute("PIAPI_SESS_ID"));
        // a failure behind the filter is passed on, not answered with a 401
        MockHttpServletResponse failed = new MockHttpServletResponse();
        assertThrows(ServletException.class, () -> filter.doFilter(request, failed, (req, resp) -> {
            throw new ServletException("servlet failed");
        }));
        // MockHttpServletResponse starts at 200, so the filter set no status on the way out.
        assertEquals(200, failed.getStatus());

        MockHttpServletRequest byParameter = new MockHttpServletRequest(context, "GET", "/api/data");
        byParameter.setParameter("token", tokenService.login("system", "system-secret"));
        assertEquals("system", filter(byParameter, new MockHttpServletResponse())[0]);
        assertEquals("system", byParameter.getAttribute("PIAPI_PI_ID"));
    }

    @Test
    void missingEmptyOrInvalidTokenGets401() throws Exception {
        MockHttpServletRequest empty = new MockHttpServletRequest(context, "GET", "/api/data");
        // an empty header hides the parameter
        empty.addHeader("X-Authorization", "");
        empty.setParameter("token", tokenService.login("system", "system-secret"));
        MockHttpServletRequest invalid = new MockHttpServletRequest(context, "GET", "/api/data");
        invalid.addHeader("X-Authorization", "garbage");
        // No token, an empty header and an unparseable token must all stop before the chain and
        // give the same 401 answer.
        for (MockHttpServletRequest request : Arrays.asList(new MockHttpServletRequest(context, "GET", "/api/data"), empty, invalid)) {
            MockHttpServletResponse response = new MockHttpServletResponse();
            assertNull(filter(request, response));
            assertEquals(401, response.getStatus());
            assertEquals("application/json;charset=UTF-8", response.getContentType());
            assertEquals(ERROR_BODY, response.getContentAsString());
        }
    }

    @Test
    void optionsAndExcludedUrisPassUntouched() throws Exception {
        // Patterns are regular expressions, so the dot in .css is escaped. /health lets
        // /api/health through but not /api/health/x, so a pattern is not just looked for anywhere
        // in the URI.
        filter.setExclusionList(Arrays.asList("/health", "\\.css"));
        // One response serves all calls: passing calls leave its status at 200, and rejected ones
        // set 401.
        MockHttpServletResponse response = new MockHttpServletResponse();
        assertNotNull(filter(new MockHttpServletRequest(context, "OPTIONS", "/api/data"), response));
        assertNotNull(filter(new MockHttpServletRequest(context, "GET", "/api/health"), response));
        assertNull(filter(new MockHttpServletRequest(context, "GET", "/api/health/x"), response));
        // a path parameter is not part of the path the request is mapped by
        assertNull(filter(new MockHttpServletRequest(context, "GET", "/api/data;x.css"), response));
        assertEquals(401, response.getStatus());
    }
}
