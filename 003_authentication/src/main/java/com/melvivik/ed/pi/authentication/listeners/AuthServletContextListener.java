/*
 * Starts the token container when the web application starts and stops it when the application
 * stops. contextInitialized gathers the token service URL, system user name and system password
 * into a Properties object through addProp and hands it to PiTokenContainer.init, while
 * contextDestroyed calls PiTokenContainer.shutdown.
 */
package com.melvivik.ed.pi.authentication.listeners;

import com.melvivik.ed.pi.authentication.systemclient.PiTokenContainer;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.annotation.WebListener;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

@WebListener()
public class AuthServletContextListener implements ServletContextListener {
	private static final Logger logger = Logger.getLogger(AuthServletContextListener.class);
	
    public AuthServletContextListener() {
    }

    @Override
    public void contextDestroyed(ServletContextEvent event)  { 
    	PiTokenContainer.shutdown();
    	System.out.println("PiTokenContainer shut down");
    }
    
    /**
     * Looks first for a context attribute and falls back to the init parameter of the same name,
     * so an attribute wins over the parameter; the cast means a non-String attribute throws
     * ClassCastException. When neither gives a non-empty value, the RuntimeException escapes
     * contextInitialized, whose catch handles only IOException.
     */
    private void addProp(Properties config, ServletContext context, String propName, String descrip) {
    	String propVal = (String) context.getAttribute(propName);
        if (StringUtils.isEmpty(propVal)) {
        	propVal = context.getInitParameter(propName);
        }
        if (StringUtils.isNotEmpty(propVal)) {
        	config.put(propName, propVal);
        }
        else {
        	throw new RuntimeException("No value for " + descrip + " configured. Use property: " + propName);
        }
    }
    @Override
    public void contextInitialized(ServletContextEvent event)  {
		try {
	        ServletContext context = event.getServletContext();
	        Properties config = new Properties();
	        
	        addProp(config, context, PiTokenContainer.PIAUTH_TOKEN_URL_PROP, "Token Service URL");
	        addProp(config, context, PiTokenContainer.PIAUTH_SYSTEM_USERNAME_PROP, "System Username");
	        addProp(config, context, PiTokenContainer.PIAUTH_SYSTEM_PASSWORD_PROP, "System Password");
	        
			PiTokenContainer.init(config);
			logger.info("PiTokenContainer started");
		} catch (IOException e) {
			logger.info("PiTokenContainer failed to start");
			e.printStackTrace();
		}
    }
}
