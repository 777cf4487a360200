/*
 * Checks AuthenticationToken built from parts with a user query string, from a map with Dates and
 * a signed string, and from an unparseable string, plus Token's time helpers.
 */
package com.melvivik.ed.pi.token;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melvivik.ed.pi.token.exception.TokenParseException;

import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.Test;

class AuthenticationTokenTest {

    @Test
    void createFromPartsAndQueryString() {
        AuthenticationToken token = AuthenticationToken.create("1.0", "idm", "idm",
                "piid=p1&sessid=s1&type=at&client_id=c1", "2026-01-01T00:00:00Z", "2026-01-02T00:00:00Z");
        assertEquals("p1", token.getUserMap().get("piid"));
        assertEquals("c1", token.getClientId());
        // only the immutable properties are kept
        assertEquals("piid=p1&sessid=s1", token.getProcessedUserMap());
        // bareToken joins the six parts with |, and the user part keeps only piid and sessid. type
        // and client_id are dropped, although getClientId still reads c1.
        assertEquals("1.0|idm|idm|piid=p1&sessid=s1|2026-01-01T00:00:00Z|2026-01-02T00:00:00Z", token.bareToken());
        // The dates lie one day apart: 24 × 3600 × 1000 = 86400000 ms.
        assertEquals(86400000L, token.getExpiresTime() - token.getCreatedTime());
    }

    @Test
    void incompleteTokensAreRefused() {
        // An empty user map is refused, as is a blank first part in the next call.
        assertThrows(TokenParseException.class, () -> AuthenticationToken.create("1.0", "idm", "idm",
                Map.of(), "2026-01-01T00:00:00Z", "2026-01-02T00:00:00Z"));
        assertThrows(TokenParseException.class, () -> AuthenticationToken.create(" ", "idm", "idm",
                Map.of("piid", "p1"), "2026-01-01T00:00:00Z", "2026-01-02T00:00:00Z"));
        assertThrows(TokenParseException.class, () -> AuthenticationToken.fromString("not-a-jwt"));
    }

    @Test
    void jwtFormAndDates() {
        Date created = new Date(1767225600000L);
        AuthenticationToken token = AuthenticationToken.create(Map.of("piid", "p1"), created,
                new Date(created.getTime() + 60000), "signed");
        assertEquals("2026-01-01T00:00:00Z", token.getCreated());
        assertEquals(created, token.getCreatedDate());
        // toString gives back the signed string passed in, not the bare form.
        assertEquals("signed", token.toString());
        // The offset is honoured: 01:00 at +01:00 is the same instant as 00:00Z.
        assertEquals(created.getTime(), Token.parseTime("2026-01-01T01:00:00+01:00"));
        // A second in the past and a minute ahead keep both checks clear of clock ticks during the
        // call.
        assertTrue(Token.isExpired(Token.formatDate(System.currentTimeMillis() - 1000)));
        assertFalse(Token.isExpired(Token.formatDate(System.currentTimeMillis() + 60000)));
    }
}
