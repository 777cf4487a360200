/*
 * Represents an authentication token in one of two shapes: one parsed from a signed JWT, keeping
 * the raw JWT text and a user map built from its claims, or one built from version, app id, key
 * moniker, user map, date strings and an optional cmac. Parsing only reads claims; TokenValidator
 * checks signature and expiry. Dates are held as strings written by Token.formatDate and parsed
 * back on each getter call.
 */
package com.melvivik.ed.pi.token;

import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.melvivik.ed.pi.commons.utils.StringUtil;
import com.melvivik.ed.pi.token.exception.TokenParseException;
import com.melvivik.ed.pi.token.util.Constants;

import java.text.ParseException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Authentication token, usually parsed from a signed JWT.
 * <br/>The user map holds the claims piid (the JWT subject), sessid and type, and,
 * <br/>when present, client_id, impersonationId, ocd, bh, idpid and hcc.
 * <br/>
 * <br/>IMMUTABLE properties: berlin, piid, sessid, impersonationId
 * <br/>
 * <br/>cmac - tamper prevention
 *
 */
public final class AuthenticationToken extends Token {

    /**
     * Version, app id, key moniker and cmac are set only by the field-based constructor and stay
     * null for JWT-backed tokens.
     */
    private final String _version;
    private final String _appId;
    private final String _keyMoniker;
    /**
     * Stored by reference and handed out as is by getUserMap, so changes through either reference
     * show in the token.
     */
    private final Map<String, String> _userMap;
    private final String _created;
    private final String _expires;
    private final String _cmac;
    /**
     * Set only by the JWT-backed constructor; TokenValidator parses this text again to verify the
     * signature.
     */
    private final String _signedJWT;

    private AuthenticationToken(String version, String appId, String keyMoniker,
            Map<String, String> userMap, String created, String expires, String cmac) {
        // Collections.EMPTY_MAP.equals is true for any empty map, so an empty user map is refused
        // like a blank version, app id or key moniker; isBlank also refuses whitespace-only
        // strings.
        if (StringUtils.isBlank(version) || StringUtils.isBlank(appId) || StringUtils.isBlank(keyMoniker) ||
                Collections.EMPTY_MAP.equals(userMap) || created == null || expires == null) {
            throw new TokenParseException("could not parse token");
        }
        this._version = version;
        this._appId = appId;
        this._keyMoniker = keyMoniker;
        this._userMap = userMap;
        this._created = created;
        this._expires = expires;
        this._cmac = cmac;
        this._signedJWT = null;
    }

    /**
     * Only the two date strings are checked here.
     */
    private AuthenticationToken(Map<String, String> userMap, String created, String expires, String signedJWT) {
        if (created == null || expires == null) {
            throw new TokenParseException("could not parse token");
        }
        this._version = null;
        this._appId = null;
        this._keyMoniker = null;
        this._cmac = null;
        this._userMap = userMap;
        this._created = created;
        this._expires = expires;
        this._signedJWT = signedJWT;
    }

    /**
     * The subject goes under the piid key and the sessid and type claims are always copied, while
     * each optional claim is copied only when it is a non-blank string, so a client_id claim of ""
     * leaves the map without a client_id entry.
     */
    private static AuthenticationToken jwtFromString(String token) {
        Map<String, String> userMap = new HashMap<>();
        Date created = null;
        Date expires = null;

        try {
            // Both parsing the compact JWT and reading its claims set can throw ParseException,
            // which is rethrown as an unchecked TokenParseException with the cause attached.
            SignedJWT signedJWT = SignedJWT.parse(token);
            JWTClaimsSet claimsSet = signedJWT.getJWTClaimsSet();
            userMap.put(Constants.AUTHN_PIID_USER_KEY, claimsSet.getSubject());
            userMap.put(Constants.AUTHN_SESSID_USER_KEY, claimsSet.getClaim(Constants.AUTHN_SESSID_USER_KEY).toString());
            if (StringUtils.isNotBlank((String) claimsSet.getClaim(Constants.CLIENT_ID_PARAM))) {
                userMap.put(Constants.CLIENT_ID_PARAM, claimsSet.getClaim(Constants.CLIENT_ID_PARAM).toString());
            }
            if (StringUtils.isNotBlank((String) claimsSet.getClaim(Constants.AUTHN_IMPERSONATIONID_USER_KEY))) {
                userMap.put(Constants.AUTHN_IMPERSONATIONID_USER_KEY, claimsSet.getClaim(Constants.AUTHN_IMPERSONATIONID_USER_KEY).toString());
            }
            if (StringUtils.isNotBlank((String) claimsSet.getClaim(Constants.ORIGINAL_CREATED_DATE))) {
                userMap.put(Constants.ORIGINAL_CREATED_DATE, claimsSet.getClaim(Constants.ORIGINAL_CREATED_DATE).toString());
            }
            if (StringUtils.isNotBlank((String) claimsSet.getClaim(Constants.BROWSER_HASH))) {
                userMap.put(Constants.BROWSER_HASH, claimsSet.getClaim(Constants.BROWSER_HASH).toString());
            }
            if (StringUtils.isNotBlank((String) claimsSet.getClaim(Constants.AUTHN_IDPID_USER_KEY))) {
                userMap.put(Constants.AUTHN_IDPID_USER_KEY, claimsSet.getClaim(Constants.AUTHN_IDPID_USER_KEY).toString());
            }
            if (StringUtils.isNotBlank((String) claimsSet.getClaim(Constants.HOME_COUNTRY_CODE))) {
                userMap.put(Constants.HOME_COUNTRY_CODE, claimsSet.getClaim(Constants.HOME_COUNTRY_CODE).toString());
            }
            userMap.put(Constants.TOKEN_TYPE_KEY, claimsSet.getClaim(Constants.TOKEN_TYPE_KEY).toString());
            created = claimsSet.getIssueTime();
            expires = claimsSet.getExpirationTime();
        } catch (ParseException e) {
            throw new TokenParseException("could not parse JWT", e);
        }

        return create(userMap, created, expires, token);
    }

    /**
     * Takes the token as given; TokenValidator.parse URL-decodes an encoded token before calling
     * this.
     */
    public static AuthenticationToken fromString(String token) {
        return jwtFromString(token);
    }

    public static AuthenticationToken create(String version, String appId, String keyMoniker,
            Map<String, String> userMap, String created, String expires, String cmac) {
        return new AuthenticationToken(version, appId, keyMoniker, userMap,
                created, expires, cmac);
    }

    /**
     * Formats both Dates in UTC through Token.formatDate before storing them.
     */
    public static AuthenticationToken create(Map<String, String> userMap, Date created, Date expires, String signedJWT) {
        return new AuthenticationToken(userMap, formatDate(created), formatDate(expires), signedJWT);
    }

    public static AuthenticationToken create(String version, String appId, String keyMoniker,
            Map<String, String> userMap, String created, String expires) {
        return create(version, appId, keyMoniker, userMap, created, expires, null);
    }

    /**
     * Accepts the user map as a query string, e.g. "a=1&b&c=" becomes {a=1, c=}: the pair without
     * '=' is dropped and a key with nothing after '=' maps to an empty string.
     */
    public static AuthenticationToken create(String version, String appId, String keyMoniker, String userMap,
            String created, String expires) {
        return create(version, appId, keyMoniker, parseUserMap(userMap), created, expires, null);
    }

    public String getVersion() {
        return _version;
    }

    public String getAppId() {
        return _appId;
    }

    public String getKeyMoniker() {
        return _keyMoniker;
    }

    public Map<String, String> getUserMap() {
        return _userMap;
    }

    /**
     * Only these four keys are kept by getProcessedUserMap.
     */
    private boolean isImmutablePropertyName(String propertyName) {
        return Constants.AUTHN_BERLIN_USER_KEY.equals(propertyName) || Constants.AUTHN_PIID_USER_KEY.equals(propertyName) || Constants.AUTHN_SESSID_USER_KEY.equals(propertyName) || Constants.AUTHN_IMPERSONATIONID_USER_KEY.equals(propertyName);
    }

    /**
     * Keeps only immutable entries, sorts them by key and joins them as key=value pairs with '&',
     * without URL-encoding; for a map holding piid, sessid and client_id entries the client_id
     * pair is left out, and a map with no immutable keys gives "".
     */
    public String getProcessedUserMap() {
        if (Collections.EMPTY_MAP.equals(getUserMap())) {
            return "";
        }
        Map<String, String> fullMap = getUserMap();
        Map<String, String> processedMap = new HashMap<String, String>();
        for (String prop : fullMap.keySet()) {
            if (isImmutablePropertyName(prop)) {
                processedMap.put(prop, fullMap.get(prop));
            }
        }
        return StringUtil.mapAsQueryString(processedMap);
    }

    public String getCreated() {
        return _created;
    }

    public long getCreatedTime() {
        return parseTime(_created);
    }

    public Date getCreatedDate() {
        return parseDate(_created);
    }

    public String getExpires() {
        return _expires;
    }

    public long getExpiresTime() {
        return parseTime(_expires);
    }

    public Date getExpiresDate() {
        return parseDate(_expires);
    }

    public String getCmac() {
        return _cmac;
    }

    public String getSignedJWT() {
        return _signedJWT;
    }

    public String getClientId() {
        if (_userMap == null) {
            return null;
        }
        return _userMap.get(Constants.CLIENT_ID_PARAM);
    }

    /**
     * Returns the raw JWT, so a field-based token prints as null.
     */
    @Override
    public String toString() {
        return _signedJWT;
    }


    /**
     * Joins version, app id, key moniker, processed user map, created and expires with the token
     * separator in that order; for a JWT-backed token the first three are null and StringBuilder
     * writes them as the text "null".
     */
    @Override
    public String bareToken() {
        StringBuilder sb = new StringBuilder();
        sb.append(getVersion());
        sb.append(Constants.AUTHN_TOKEN_SEPARATOR);
        sb.append(getAppId());
        sb.append(Constants.AUTHN_TOKEN_SEPARATOR);
        sb.append(getKeyMoniker());
        sb.append(Constants.AUTHN_TOKEN_SEPARATOR);
        sb.append(getProcessedUserMap());
        sb.append(Constants.AUTHN_TOKEN_SEPARATOR);
        sb.append(getCreated());
        sb.append(Constants.AUTHN_TOKEN_SEPARATOR);
        sb.append(getExpires());
        return sb.toString();
    }

    private static Map<String, String> parseUserMap(String input) {
        return StringUtil.queryStringToMap(input);
    }

}
