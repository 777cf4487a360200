/*
 * Holds shared fixed values: separators, key names, default identifiers, a numeric limit, a
 * charset and a date-time pattern. The String and int fields are compile-time constants, so
 * classes using them copy the values in at compile time and must be recompiled after a change.
 */
package com.melvivik.ed.pi.token.util;

import java.nio.charset.Charset;

import org.apache.commons.lang3.time.DateFormatUtils;

/**
 * 
 * Constants Class
 *
 */
public class Constants {

	/**
	 * A plain pipe character; it is special in regular expressions, so a regex-based split on it
	 * needs quoting.
	 */
	public final static String AUTHN_TOKEN_SEPARATOR = "|";
	public final static String OPENING_BRACE = "(";
	public final static String CLOSING_BRACE = ")";
	public final static String EQUAL_SIGN = "=";
	public final static int ZERO_INDEX = 0;
	public final static int USER_ID_COUNT_LIMIT = 100;
	/**
	 * Resolved once when the class loads; every Java platform must support UTF-8, so this lookup
	 * cannot fail.
	 */
	public final static Charset UTF8 = Charset.forName("UTF-8");
	public final static String AUTHN_VERSION = "1.0";
	public final static String DEFAULT_APP_ID = "idm";
	public final static String KEY_MONIKER = "idm";
	/**
	 * Takes the pattern text of Commons Lang's ISO date-time-with-zone format, an ISO 8601 layout
	 * with a zone offset; it is set at class load, not compile time.
	 */
	public final static String DATETIME_FORMAT = DateFormatUtils.ISO_DATETIME_TIME_ZONE_FORMAT.getPattern();
	public final static String CORRELATION_ID_LOGNAME = "CorrelationId";
	public final static String CORRELATION_ID_PARAM = "Correlation-Id";
	public final static String AUTHN_BERLIN_USER_KEY = "berlin";
	public final static String AUTHN_PIID_USER_KEY = "piid";
	public final static String AUTHN_IMPERSONATIONID_USER_KEY = "impersonationId";
	public final static String AUTHN_SESSID_USER_KEY = "sessid";
	public final static String AUTHN_IDPID_USER_KEY = "idpid";
	public final static String BROWSER_HASH = "bh";
	public final static String CLIENT_ID_PARAM = "client_id";
	public final static String HOME_COUNTRY_CODE = "hcc";
	public final static String ORIGINAL_CREATED_DATE = "ocd";
	public final static String TOKEN_TYPE_KEY = "type";
	public final static String TOKEN_TYPE_ACCESS_TOKEN = "at";
	public final static String TOKEN_TYPE_SESSION = "se";
	
}
