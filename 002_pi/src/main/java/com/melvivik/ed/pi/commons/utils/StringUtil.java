package com.melvivik.ed.pi.commons.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Static helpers for splitting and joining key/value strings, URL encoding and building regular
 * expressions.
 */
public final class StringUtil {

    public static final String UTF_8 = "UTF-8";
    /**
     * regular expression for optional whitespace
     */
    public static final String OPT_WHITESPACE = "\\s*";

    /**
     * Returns a map whose entries were formed from string, which is of the form:
     * key1*value1#key2*value2#key3*value3... (e.g., "a*1#b*2#c*3");
     *
     * @param stringToSplit the string which is to be turned into a map
     * @param pairSplitter what separates the key-value pairs.
     * @param itemSplitter what separates the key from the value.
     * @return the map that was created from the stringToSplit.
     */
    public static Map<String, String> stringToMap(String stringToSplit, String pairSplitter, String itemSplitter) {
        Map<String, String> retMap = new HashMap<>();
        // Both splitters are regular expressions, so metacharacters such as "*" or "|" must be
        // escaped. String.split drops trailing empty pieces.
        String[] items = stringToSplit.split(pairSplitter);
        for (String item : items) {
            // Pieces without the item splitter are skipped, as are blank ones. For duplicate keys
            // the later piece wins.
            if (item != null && !item.trim().isEmpty() && Pattern.compile(itemSplitter).matcher(item).find()) {
                // Only the text between the first and second separator is kept as the value:
                // "k=v=w" gives k to "v". "=v" gives the empty key.
                String[] entry = item.split(itemSplitter);
                // a key without a value maps to an empty string
                retMap.put(entry[0], entry.length > 1 ? entry[1] : "");
            }
        }
        return retMap;
    }

    /**
     * Parses "a=1&b=2" into {a=1, b=2} without URL-decoding the keys or values.
     */
    public static Map<String, String> queryStringToMap(String queryString) {
        return stringToMap(queryString, "&", "=");
    }

    /**
     * Returns a string of the form:
     * key1*value1#key2*value2#key3*value3... (e.g., "a*1#b*2#c*3"), with keys sorted; inverse to stringToMap method;
     *
     * @param map the map to turn into a string
     * @param itemSeparator what separates the key from the value.
     * @param pairSeparator what separates the pairs of key-values.
     * @return the map as a string.
     */
    public static String mapAsString(Map<String, String> map, String itemSeparator, String pairSeparator) {
        StringBuilder mapAsString = new StringBuilder();
        // Sorting makes the output independent of map order: {b=2, a=1} gives "a=1&b=2". Null
        // values are written as the text "null".
        List<String> sortedKeys = new ArrayList<String>(map.keySet());
        Collections.sort(sortedKeys);
        for (String key : sortedKeys) {
            String entry = map.get(key);
            mapAsString.append(key).append(itemSeparator).append(entry).append(pairSeparator);
        }
        // trim the last (i.e., extra) `pairSeparator`
        if (!map.isEmpty()) {
            // An empty map never appends a separator, so it must skip this cut and yields "".
            mapAsString.setLength(mapAsString.length() - pairSeparator.length());
        }
        return mapAsString.toString();
    }

    public static String mapAsQueryString(Map<String, String> map) {
        return mapAsString(map, "=", "&");
    }

    /**
     * Takes an input string and turns it into a list, dividing it by the given splitter
     *
     * @param input string of elements separated by splitter
     * @param splitter the characters used to separate the elements
     * @return What was the string is now the list
     */
    public static List<String> parseList(String input, String splitter) {
        List<String> ret = new ArrayList<>();
        // The splitter is a regular expression. An empty input yields a list holding one empty
        // string.
        String[] elements = input.split(splitter);
        Collections.addAll(ret, elements);
        return ret;
    }

    /**
     * URL-encodes the input as UTF-8, wrapping the checked UnsupportedEncodingException in a RuntimeException.
     *
     * @param input the string to encode
     * @return the URL-encoded string
     */
    public static String urlEncode(String input) {
        try {
            // UTF-8 is always supported by the JVM, so the catch below is not expected to run.
            // URLEncoder writes spaces as '+'.
            return URLEncoder.encode(input, UTF_8);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * URL-decodes the input as UTF-8, wrapping the checked UnsupportedEncodingException in a RuntimeException.
     *
     * @param input the string to decode
     * @return the decoded string
     */
    public static String urlDecode(String input) {
        try {
            return URLDecoder.decode(input, UTF_8);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Encapsulates a string in quotes and escapes interior quotes
     *
     * @param str the string to quote
     * @return the quoted string
     */
    public static String quoteString(String str) {
        // Null is treated as empty and gives a pair of quotes. Only double quotes are escaped.
        String replacedString = StringUtils.defaultString(str).replace("\"", "\\\"");
        return "\"" + replacedString + "\"";
    }

    /**
     * Builds a regular expression matching input <code>tokens</code>, allowing optional whitespace
     * between them.
     *
     * @param tokens the tokens to match
     * @return the input tokens regular expression
     */
    public static String matchTokens(Object... tokens) {
        // Tokens are not quoted, so they act as regex fragments. For example ("a", "b") gives
        // \s*a\s*b\s*.
        return OPT_WHITESPACE + StringUtils.join(tokens, OPT_WHITESPACE) + OPT_WHITESPACE;
    }

    public static String matchButDontAdvance(String pat) {
        // Builds a zero-width lookahead, so a match does not consume the text of pat.
        return "(?=" + pat + ")";
    }
}
