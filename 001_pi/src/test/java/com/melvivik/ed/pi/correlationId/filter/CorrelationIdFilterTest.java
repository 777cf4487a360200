/*
 * Tests CorrelationIdFilter: the helper records the id the chain sees through the static
 * getCorrelationId, checks that it is cleared once the filter returns, and returns it with the
 * Correlation-Id response header. A header id wins over a parameter of the same name, and a
 * parameter serves when no header is sent. With neither, a new UUID is made and echoed in the
 * header.
 */
package com.melvivik.ed.pi.correlationId.filter;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

class CorrelationIdFilterTest {

    private final CorrelationIdFilter filter = new CorrelationIdFilter();

    private String[] filter(MockHttpServletRequest request) throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        String[] seen = new String[1];
        filter.doFilter(request, response, (req, resp) -> seen[0] = CorrelationIdFilter.getCorrelationId());
        assertNull(CorrelationIdFilter.getCorrelationId());
        return new String[] {seen[0], response.getHeader("Correlation-Id")};
    }

    @Test
    void givenIdIsReusedElseANewOneIsMade() throws Exception {
        MockHttpServletRequest byHeader = new MockHttpServletRequest();
        byHeader.addHeader("Correlation-Id", "abc");
        byHeader.setParameter("Correlation-Id", "ignored");
        String[] reused = filter(byHeader);
        assertEquals("abc", reused[0]);
        assertEquals("abc", reused[1]);

        MockHttpServletRequest byParameter = new MockHttpServletRequest();
        byParameter.setParameter("Correlation-Id", "def");
        assertEquals("def", filter(byParameter)[0]);

        String[] made = filter(new MockHttpServletRequest());
        assertEquals(made[0], made[1]);
        // UUID.fromString throws on a string not in UUID form, so this checks the made id's
        // format.
        assertDoesNotThrow(() -> UUID.fromString(made[0]));
    }
}
