/*
 * Reads claims from tokens and checks access tokens against the key source held by the
 * TokenValidator base class. The public String methods parse the token text with
 * AuthenticationToken.fromString and read one entry from its user map; only isValid and
 * validateTokenAndDetermineIdentityForSystem check validity. After construction, initialize may
 * swap in an injected key source, so which source validates depends on whether the container
 * manages the instance. impersonationTokenExists gathers ids through getPiIdFromCallerToken into
 * an ImpersonationTokenJSON.
 */
package com.melvivik.ed.pi.authentication.authenticator;

import com.melvivik.ed.pi.authentication.model.ImpersonationTokenJSON;
import com.melvivik.ed.pi.token.AuthenticationToken;
import com.melvivik.ed.pi.token.JWKSSource;
import com.melvivik.ed.pi.token.TokenValidator;
import com.melvivik.ed.pi.token.exception.InvalidTokenException;
import com.melvivik.ed.pi.token.exception.TokenParseException;
import com.melvivik.ed.pi.token.util.Constants;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * TokenAuthenticator.java
 *      Validates tokens and maps them to identities.
 */
public class TokenAuthenticator extends TokenValidator implements Authenticator{

	private String piIdKey = Constants.AUTHN_PIID_USER_KEY;
	private String impersonationKey = Constants.AUTHN_IMPERSONATIONID_USER_KEY;

	/**
	 * Optional injected key source; it is used only when initialize finds it non-null and
	 * functional, and it then replaces the one given to the constructor.
	 */
	@Autowired(required = false) JWKSSource JWKSStore;

	public TokenAuthenticator (JWKSSource jwksStoreProxy) {
		super(jwksStoreProxy);
	}

	/**
	 * Runs only when the container manages the instance; an instance created with new keeps the
	 * constructor's key source.
	 */
	@PostConstruct
	void initialize() {

		// Use the injected key source when it is available and functional
		if ( JWKSStore != null && JWKSStore.isFunctional()) {
			this._jwksStore = JWKSStore;
			cacheJwkSet();
		}
	}

	private String getSessionId(AuthenticationToken token) {
		return token.getUserMap().get(Constants.AUTHN_SESSID_USER_KEY);
	}

	private long getCreatedTime(AuthenticationToken token) {
		return token.getCreatedTime();
	}

	private long getExpiresTime(AuthenticationToken token) {
		return token.getExpiresTime();
	}

	@Override
	public String getSessionId(String tokenString) {
		return getSessionId(AuthenticationToken.fromString(tokenString));
	}

	public long getCreatedTime(String tokenString) {
		return getCreatedTime(AuthenticationToken.fromString(tokenString));
	}

	public long getExpiresTime(String tokenString) {
		return getExpiresTime(AuthenticationToken.fromString(tokenString));
	}

	/**
	 * The context id is the session id, since both read the same user-map entry.
	 */
	@Override
	public String getContextId(String token) {
		return getSessionId(token);
	}

	@Override
	public boolean isValid(String token) {
		return super.isValid(token, Constants.TOKEN_TYPE_ACCESS_TOKEN);
	}

	/**
	 * The token is parsed before validation; a token that passes isValid as an access token yields
	 * the user-map entry keyed by the system name, and one that fails raises
	 * InvalidTokenException.
	 */
	@Override
	public String validateTokenAndDetermineIdentityForSystem(String token, String system) {
		AuthenticationToken authToken = parse(token);
		if ( !isValid( token)) {
			throw new InvalidTokenException( "Invalid token");
		}
		return authToken.getUserMap().get(system);
	}

	/**
	 * A blank caller token gives an empty map, so the result carries a null pi id and the default
	 * flag "N"; the flag becomes "Y" only when the token holds a non-null impersonation id.
	 */
	@Override
	public ImpersonationTokenJSON impersonationTokenExists(String callersToken) {
		Map<String, String> idsMap = getPiIdFromCallerToken(callersToken);
		ImpersonationTokenJSON impersonationTokenJSON = new ImpersonationTokenJSON();
		String piId = idsMap.get(piIdKey);
		impersonationTokenJSON.setPiId(piId);

		if ( idsMap.containsKey(impersonationKey)) {
			impersonationTokenJSON.setIsImpersonationToken("Y");
			String impersonationId = idsMap.get(impersonationKey);
			impersonationTokenJSON.setImpersonationId(impersonationId);
		}
		return impersonationTokenJSON;
	}

	@Override
	public String getHomeCountryCode(String token) {
		AuthenticationToken authToken = AuthenticationToken.fromString(token);
		return authToken.getUserMap().get(Constants.HOME_COUNTRY_CODE);
	}

	/**
	 * Any failure while reading the token is rethrown as TokenParseException carrying the root
	 * cause message; a blank token skips parsing and yields an empty map.
	 */
	@SuppressWarnings("PMD")
	private Map<String, String> getPiIdFromCallerToken(String callersToken) {
		Map<String, String> idsMap = new HashMap<String, String>();
		String message = "Error parsing Pi id from token";

		if (!StringUtils.isBlank(callersToken)) {
			try {
				AuthenticationToken authToken = AuthenticationToken.fromString(callersToken);
				idsMap.put(piIdKey, authToken.getUserMap().get(piIdKey));
				String impersonationId = authToken.getUserMap().get(impersonationKey);
				if ( impersonationId != null) {
				idsMap.put(impersonationKey, impersonationId);
				}
			} catch ( Exception e) {
				throw new TokenParseException(message + " exception: " + ExceptionUtils.getRootCauseMessage(e));
			}
		}

		return idsMap;
	}
	/**
	 * Unlike impersonationTokenExists, these helpers do not check for blank input and do not wrap
	 * parse failures.
	 */
	public String getPiId(String token) {
		return AuthenticationToken.fromString(token).getUserMap().get(piIdKey);
	}
	public String getImpersonationId(String token) {
		return AuthenticationToken.fromString(token).getUserMap().get(impersonationKey);
	}
}
