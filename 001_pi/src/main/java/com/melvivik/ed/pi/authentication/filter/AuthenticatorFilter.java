/*
 * Servlet filter that requires a valid access token on every request except OPTIONS requests and
 * paths matching the exclusion list. The token comes from the X-Authorization header or the token
 * parameter and is checked by a TokenAuthenticator, which is injected or else built from servlet
 * context settings on the first request. For a valid token, the user id goes into a thread-local
 * via UserIdUtil and into request attributes before the chain continues, and the thread-local is
 * cleared afterwards. A missing, invalid or unprocessable token gets a 401 JSON body and the chain
 * is not called.
 */
package com.melvivik.ed.pi.authentication.filter;

import com.melvivik.ed.pi.authentication.authenticator.TokenAuthenticator;
import com.melvivik.ed.pi.commons.utils.UserIdUtil;
import com.melvivik.ed.pi.token.AuthenticationToken;
import com.melvivik.ed.pi.token.JWKSStoreProxy;
import com.melvivik.ed.pi.token.util.Constants;

import java.io.IOException;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * AuthenticatorFilter.java
 */
public class AuthenticatorFilter implements Filter{

	private static final Logger logger = Logger.getLogger(AuthenticatorFilter.class);
	private static final String HEADER_TOKEN = "X-Authorization";
	private static final String PARAMETER_TOKEN    = "token";
	private static final String INVALID_TOKEN_CODE = "401-UNAUTHORIZED";
	private static final String INVALID_TOKEN_MESSAGE = "Invalid token";
	private static final String PIAPI_PIID_ATTR = "PIAPI_PI_ID";
	private static final String PIAPI_SESSID_ATTR = "PIAPI_SESS_ID";

	public static final String PROP_TOKEN_URL = "com.melvivik.ed.pi.auth.token.url";
	private static final String PROP_JWKS_CONN_TIMEOUT = "com.melvivik.ed.pi.token.jwks.proxy.connecttimeoutmillis";
	private static final String PROP_JWKS_READ_TIMEOUT = "com.melvivik.ed.pi.token.jwks.proxy.readtimeoutmillis" ;

	@Autowired
	private TokenAuthenticator tokenAuthenticator;

	/**
	 * Entries are regular expressions matched against the end of the path; null or empty means
	 * nothing is excluded.
	 */
	private List<String> exclusionList;

	@Override
	public void destroy() {
	}

	@Override
	public void doFilter(ServletRequest req, ServletResponse resp,
			FilterChain chain) throws IOException, ServletException {
		HttpServletRequest httpRequest = (HttpServletRequest) req;
		HttpServletResponse httpResponse = (HttpServletResponse) resp;

		// Without injection the authenticator is built here on first use; getSession creates a
		// session if the request has none.
		if ( tokenAuthenticator == null) {
			ServletContext ctxt = httpRequest.getSession().getServletContext();
			tokenAuthenticator = getTokenAuthenticator( ctxt);
		}
		// Path parameters (";...") are dropped, as the container drops them when it maps the request.
		String path = httpRequest.getRequestURI().replaceAll(";[^/]*", "");
		// bypass validation for excluded urls and OPTIONS requests.
		if ( !uriContainsExclusion(path) && !"OPTIONS".equalsIgnoreCase(httpRequest.getMethod())) {

			String tokenString = extractTokenFromRequest(httpRequest);
			if ( StringUtils.isNotBlank(tokenString)) {
				logger.debug("Token found");

				boolean chained = false;
				try {
					// Exceptions thrown by later filters or the servlet are passed on; the others
					// land in the catch below and end in the 401 response.
					if (tokenAuthenticator.isValid(tokenString)) {
						try {
							// If updateHttpRequest throws, the finally block still clears the
							// thread-local and chained stays false, so the request ends with the
							// 401 response.
							updateHttpRequest(httpRequest, AuthenticationToken.fromString(tokenString));
							chained = true;
							chain.doFilter(httpRequest, httpResponse);
						} finally {
							// Always release the thread-local user info.
							UserIdUtil.removeUserInfo();
							logger.debug("THREADLOCAL REMOVED");
						}
						return;
					}
				} catch (Exception e) {
					if (chained) {
						throw e;
					}
					logger.error("Failed to process Token", e);
				}
			}
			else {
				logger.info("Token not found in header or as parameter!");
			}
			prepareErrorMessage(httpResponse);
		} else {
			chain.doFilter(httpRequest, httpResponse);
		}
		return;
	}

	@SuppressWarnings("PMD")
	private void updateHttpRequest(HttpServletRequest httpRequest, AuthenticationToken token){

		// An impersonation id takes precedence: a user map holding impersonation id "A" and pi id
		// "B" records user "A", and the pi id is used only when the impersonation key is absent.
		String piId = token.getUserMap().containsKey(Constants.AUTHN_IMPERSONATIONID_USER_KEY) 
					? token.getUserMap().get(Constants.AUTHN_IMPERSONATIONID_USER_KEY) : token.getUserMap().get(Constants.AUTHN_PIID_USER_KEY);
		String sessionId = token.getUserMap().get(Constants.AUTHN_SESSID_USER_KEY);

		// Set the state on the thread.
		String userIdState = UserIdUtil.getUserId();
		if ( !StringUtils.isBlank(userIdState)) {
			logger.error("Thread local variable not purged before current set attempt: " + userIdState + " on thread " + Thread.currentThread().getId());
		}
		
		// Update both ThreadLocal
		UserIdUtil.setUserInfo(piId, token.getClientId());

		logger.debug("THREADLOCAL CREATED");
		
		// And HttpServletRequest
		httpRequest.setAttribute(PIAPI_PIID_ATTR, piId);
		httpRequest.setAttribute(PIAPI_SESSID_ATTR, sessionId);
		logger.info("Token is valid: " + PIAPI_PIID_ATTR + "=" + piId + ", " + PIAPI_SESSID_ATTR
				+ "=" + sessionId);
	}

	private String extractTokenFromRequest(HttpServletRequest httpRequest) {
		// The header wins whenever present, even if blank; the parameter is read only when the
		// header is absent, so an empty header leads to the 401 response.
		return httpRequest.getHeader(HEADER_TOKEN) == null ? httpRequest.getParameter(PARAMETER_TOKEN)
				: httpRequest.getHeader(HEADER_TOKEN);
	}

	/**
	 * Sends status 401 with a fixed JSON body of status "error", code "401-UNAUTHORIZED" and
	 * message "Invalid token".
	 */
	private void prepareErrorMessage(HttpServletResponse httpServletResponse)
			throws IOException {
		httpServletResponse.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
		httpServletResponse.setContentType("application/json;charset=UTF-8");
		httpServletResponse.getWriter().write(generateInvalidTokenError());
	}

	private String generateInvalidTokenError() {
		StringBuilder errorResponse = new StringBuilder("{\n");
		errorResponse.append("\t\"status\" : \"error\",\n");
		errorResponse.append("\t\"code\" : \"" + INVALID_TOKEN_CODE + "\",\n" );
		errorResponse.append("\t\"message\" : \"" + INVALID_TOKEN_MESSAGE + "\"\n");
		errorResponse.append("}");
		return errorResponse.toString();
	}

	@Override
	public void init(FilterConfig config) throws ServletException {
	}

	/**
	 * A missing or non-numeric timeout makes Integer.parseInt throw NumberFormatException. The new
	 * instance is not container-managed, so its initialize step does not run.
	 */
	public static TokenAuthenticator getTokenAuthenticator(ServletContext context) {
		String tokenEndpoint = getProp(context, PROP_TOKEN_URL);
		int jwksConnTimeout = Integer.parseInt(getProp(context, PROP_JWKS_CONN_TIMEOUT));
		int jwksReadTimeout = Integer.parseInt(getProp(context, PROP_JWKS_READ_TIMEOUT));

		return new TokenAuthenticator(new JWKSStoreProxy(tokenEndpoint, jwksConnTimeout, jwksReadTimeout));
	}

	/**
	 * A non-empty context attribute overrides the init parameter of the same name; the result is
	 * null when neither is set.
	 */
	private static String getProp(ServletContext context, String propName) {
		String propVal = (String)context.getAttribute(propName);
		if (StringUtils.isEmpty(propVal)) {
			propVal = context.getInitParameter(propName);
		}
		return propVal;
	}

	/**
	 * Checks whether the uri ends with one of the exclusion patterns.
	 *
	 * @param uri
	 *            - uri
	 * @return true or false
	 */
	private boolean uriContainsExclusion(String uri) {
		boolean retVal = false;
		if (exclusionList != null && exclusionList.size() > 0) {
			for (String s : exclusionList) {
				// Entry "/health" matches "/app/health" but not "/app/health/x", and regex
				// metacharacters in an entry keep their meaning.
				if (uri.matches(".*" + s + "$")) {
					logger.debug(String.format("%s contains %s", uri, s));
					retVal = true;
					break;
				}
			}
		}
		return retVal;
	}

	public void setTokenAuthenticator(TokenAuthenticator tokenAuthenticator) {
		this.tokenAuthenticator = tokenAuthenticator;
	}

	public List<String> getExclusionList() {
		return exclusionList;
	}

	public void setExclusionList(List<String> exclusionList) {
		this.exclusionList = exclusionList;
	}
}
