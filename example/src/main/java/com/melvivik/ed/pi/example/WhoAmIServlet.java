/*
 * Answers GET /whoami with plain-text lines: the PIAPI_PI_ID and PIAPI_SESS_ID request attributes,
 * the user and client ids from UserIdUtil, the correlation id, and the piid of the system token
 * PiTokenContainer holds.
 */
package com.melvivik.ed.pi.example;

import com.melvivik.ed.pi.authentication.systemclient.PiTokenContainer;
import com.melvivik.ed.pi.commons.utils.UserIdUtil;
import com.melvivik.ed.pi.correlationId.filter.CorrelationIdFilter;
import com.melvivik.ed.pi.token.AuthenticationToken;
import com.melvivik.ed.pi.token.util.Constants;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Writes, as plain text, what the filters and the listener set for this request.
 */
@WebServlet("/whoami")
public class WhoAmIServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		// Read once, so the null check and the parse below use the same value even if the
		// container replaces its token meanwhile.
		String systemToken = PiTokenContainer.getSystemToken();
		resp.setContentType("text/plain;charset=UTF-8");
		PrintWriter out = resp.getWriter();
		out.println("PIAPI_PI_ID=" + req.getAttribute("PIAPI_PI_ID"));
		out.println("PIAPI_SESS_ID=" + req.getAttribute("PIAPI_SESS_ID"));
		out.println("userId=" + UserIdUtil.getUserId());
		out.println("clientId=" + UserIdUtil.getClientId());
		out.println("correlationId=" + CorrelationIdFilter.getCorrelationId());
		// With no system token the line prints null instead of parsing.
		out.println("systemUser=" + (systemToken == null ? null : AuthenticationToken.fromString(systemToken).getUserMap().get(Constants.AUTHN_PIID_USER_KEY)));
	}
}
