/*
 * Tags each HTTP request with a correlation id, taken from the "Correlation-Id" header, else from
 * a request parameter of that name, else a new random UUID. The id is echoed in the response
 * header and put in log4j's MDC while the rest of the filter chain runs, so log lines written
 * during the request can carry it. The static accessors read or write the same MDC key.
 */
package com.melvivik.ed.pi.correlationId.filter;

import java.io.IOException;
import java.util.UUID;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.MDC;

public class CorrelationIdFilter implements Filter {
    private static final Logger logger = Logger.getLogger(CorrelationIdFilter.class);
    public static final String Correlation_Id_Param = "Correlation-Id";
    public static final String CorrelationId_LogName = "CorrelationId";

    @Override
    public void destroy() {
        
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest httpRequest = (HttpServletRequest)req; 
        HttpServletResponse httpResponse = (HttpServletResponse)resp;

        String correlationId = extractParamFromRequest(httpRequest, Correlation_Id_Param);

        // isBlank treats an empty or whitespace-only value as missing, so a header of "  " still
        // gets a fresh UUID.
        if(StringUtils.isBlank(correlationId)) {
            correlationId = UUID.randomUUID().toString();
            logger.debug("Created new Correlation-Id: " + correlationId);
        } else {
            logger.debug("Correlation-Id found: " + correlationId);
        }

        // Setting the header before the chain runs means it is present even if downstream code
        // commits the response.
        httpResponse.setHeader(Correlation_Id_Param, correlationId);

        try {
			setCorrelationId(correlationId);

            chain.doFilter(httpRequest, httpResponse);
        } finally {
			// Removing the id in finally stops it leaking into the next request served on the same
			// thread, even when the chain throws.
			removeCorrelationId();
		}
    }

    private String extractParamFromRequest(HttpServletRequest httpRequest, String paramName)
    {
        String value = httpRequest.getHeader(paramName);

        // Any header, even an empty one, wins over the parameter; an empty header returns "" and
        // leads to a new UUID.
        if (value != null) {
            return value;
        }

        return httpRequest.getParameter(paramName);
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }
    
    public static void setCorrelationId(String correlationId) {
    	MDC.put(CorrelationId_LogName, correlationId);
    }

    public static void removeCorrelationId() {
    	MDC.remove(CorrelationId_LogName);
    }

    public static String getCorrelationId() {
        // Returns null outside a filtered request, since nothing was stored under the key.
        return (String) MDC.get(CorrelationId_LogName);
    }

	
}
