package com.melvivik.ed.pi.authentication.authenticator;

import com.melvivik.ed.pi.authentication.model.ImpersonationTokenJSON;

/**
 * Authenticator.java
 *      Interface for performing Authentication.
 */
public interface Authenticator {
	/**
	 * Returns the sessionid corresponding to the token.
	 * @param token - token.
	 * @return session id.
	 */
	String getSessionId(String token);
	/**
	 * Validates whether the token is valid or not.
	 * @param token - token.
	 * @return true if valid else false.
	 */
	boolean isValid(String token);
	/**
	 * Validates the token and returns based on the system
	 * @param token - token to validate.
	 * @param system - system for which identity needs to be mapped.
	 * @return corresponding identity.
	 */
	String validateTokenAndDetermineIdentityForSystem(String token, String system);
	/**
	 * Checks if an impersonation token exists for the given callers token.
	 * @param callersToken - callers token.
	 * @return ImpersonationToken if it exists.
	 */
	ImpersonationTokenJSON impersonationTokenExists(String callersToken);

	/**
	 * Extracts the Home Country Code from the token
	 * @param token - token to validate.
	 * @return The Home Country Code from the token.
	 */
	String getHomeCountryCode(String token);

	/**
	 * Returns the context id corresponding to the token.
	 * @param token - token.
	 * @return context id.
	 */
	String getContextId(String token);
}
