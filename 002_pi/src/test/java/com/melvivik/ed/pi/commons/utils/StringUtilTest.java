/*
 * Checks StringUtil's map, list, URL, quoting and regex helpers, each by one literal example.
 */
package com.melvivik.ed.pi.commons.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

class StringUtilTest {

    @Test
    void mapsTurnIntoStringsAndBack() {
        // A TreeMap fixes the key order a, b, so the joined strings are predictable; Map.of has no
        // fixed order.
        Map<String, String> map = new TreeMap<>(Map.of("b", "2", "a", "1"));
        assertEquals("a*1#b*2", StringUtil.mapAsString(map, "*", "#"));
        // The separators come in the opposite order to mapAsString, entry separator first, and as
        // regexes, so * is escaped.
        assertEquals(map, StringUtil.stringToMap("a*1#b*2", "#", "\\*"));
        assertEquals("a=1&b=2", StringUtil.mapAsQueryString(map));
        assertEquals(map, StringUtil.queryStringToMap("b=2&a=1"));
        assertEquals("", StringUtil.mapAsQueryString(Map.of()));
        // a key without a value maps to "", a piece without the splitter is skipped
        assertEquals(Map.of("k", "", "x", "1"), StringUtil.queryStringToMap("k=&junk&x=1"));
    }

    @Test
    void listsEncodingQuotingAndPatterns() {
        assertEquals(Arrays.asList("a", "b", "c"), StringUtil.parseList("a, b,c", ",\\s*"));
        assertEquals("a+b%7Cc", StringUtil.urlEncode("a b|c"));
        assertEquals("a b|c", StringUtil.urlDecode("a+b%7Cc"));
        assertEquals("\"say \\\"hi\\\"\"", StringUtil.quoteString("say \"hi\""));
        assertEquals("\"\"", StringUtil.quoteString(null));
        assertTrue(" a  b ".matches(StringUtil.matchTokens("a", "b")));
        // The prefix consumes nothing: the whole of ab is still left for the literal ab to match.
        assertTrue("ab".matches(StringUtil.matchButDontAdvance("a") + "ab"));
    }
}
