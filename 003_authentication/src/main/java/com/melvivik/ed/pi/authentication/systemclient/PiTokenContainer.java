/*
 * Keeps one system login token for the whole JVM in static state and refreshes it on a background
 * thread. init reads the service URL and credentials and schedules a PiRefreshTask at once. Each
 * run calls login, stores a usable token through setSystemToken and schedules the next run on a
 * new single-thread executor. getSystemToken blocks while no token has arrived, and shutdown stops
 * the refresh and clears the token.
 */
package com.melvivik.ed.pi.authentication.systemclient;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melvivik.ed.pi.token.AuthenticationToken;

import java.io.IOException;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

public class PiTokenContainer {
	private static final Logger logger = Logger.getLogger(PiTokenContainer.class);
	/**
	 * Read without the lock on the fast path of getSystemToken; null means no token yet or a token
	 * cleared by shutdown.
	 */
	protected static AtomicReference<String> token = new AtomicReference<>();	
	protected static JsonParser jsonParser;
	protected static ScheduledExecutorService loginRefresh = null;

	// Configuration properties from context
	protected static String tokenUrl = null;
	protected static String systemUsername = null;
	protected static String systemPassword = null;
	
	// Used to synchronize a getSystemToken() call when it's
	// called before the token is ready
	protected static final Lock tokenReadyLock = new ReentrantLock(); 
    protected static final Condition tokenReady = tokenReadyLock.newCondition();
    /**
     * Total budget, in milliseconds, for one getSystemToken call waiting for a token.
     */
    protected static final long awaitMilliseconds = 15000;

    public static final String PIAUTH_TOKEN_URL_PROP = "com.melvivik.ed.pi.auth.token.url";
    public static final String PIAUTH_SYSTEM_USERNAME_PROP = "com.melvivik.ed.pi.auth.system.username";
    public static final String PIAUTH_SYSTEM_PASSWORD_PROP = "com.melvivik.ed.pi.auth.system.password";
	
    /**
     * Returns at once when a token is present; otherwise waits on tokenReady until setSystemToken
     * signals or the deadline passes, and then returns null if no token came.
     */
    public static String getSystemToken() {
    	logger.debug("getSystemToken checking token");
    	if (token.get() == null) {
    		// We don't have a token yet
    		// Wait for the background thread to tell us we've got one
    		logger.debug("getSystemToken null token, asserting lock");
    		tokenReadyLock.lock(); 
    		try {
    			logger.debug("getSystemToken null token, lock asserted");
    			long startTime = (new Date()).getTime();
    			Date deadline = new Date(startTime + awaitMilliseconds);
			    // Rechecking under the lock after each wakeup means a signal sent before this
			    // thread waited is not lost, and a spurious wakeup or a swallowed interrupt just
			    // waits again until the deadline.
			    while (token.get() == null) {
			        try {
			        	logger.debug("getSystemToken null token still, awaiting signal");
			        	tokenReady.awaitUntil(deadline);
			        	long elapsedTime = (new Date()).getTime() - startTime;
				        if ((new Date()).after(deadline)) {
				        	logger.error(String.format("getSystemToken did not receive token in %d ms", elapsedTime));
				        	// Give up
				        	break;
				        }
				        else {
				        	logger.debug(String.format("getSystemToken await complete in %d ms", elapsedTime));
				        }
				        // await returned normally, not timed out, loop and make sure we have a token
			        } catch (InterruptedException e) {
			        	// ignore and wait again
			        }
			    }
    		} finally {
    			tokenReadyLock.unlock(); 
    		}
    	}
    	logger.debug("getSystemToken returning token");
    	return token.get();
    }
    
    /**
     * Setting and signalling under the lock that waiters hold while checking the token means each
     * waiter either sees the new token or is already waiting when signalAll arrives.
     */
    static void setSystemToken(String freshToken) {
    	tokenReadyLock.lock(); 
        try {
            token.set(freshToken);
            // We have a signal for any potential waiters
            logger.debug("setSystemToken signalAll()");
            tokenReady.signalAll();
            logger.debug("setSystemToken signalAll() done");
        } finally {
        	tokenReadyLock.unlock(); 
        }    	
    }
    
    /**
     * Returns 0 for a null, blank or unparseable token, which the refresh task treats as a failed
     * login.
     */
    static long getTokenLife(String freshToken) {
    	long life = 0;
    	if (StringUtils.isNotBlank(freshToken)) {
    		try {
    			AuthenticationToken authToken = AuthenticationToken.fromString(freshToken);
    			// PiRefreshTask uses this difference as milliseconds: created 0 and expires
    			// 3600000 give a life of 3600000 and a next refresh after 1800000.
    			life = authToken.getExpiresTime() - authToken.getCreatedTime();
    		} catch (RuntimeException e) {
    			// an unparseable token has no life either
    		}
    	}
    	return life;
    }
    
	/**
	 * Uses isBlank, so a value of only spaces passes the listener's isEmpty check but fails here
	 * with a RuntimeException.
	 */
	static String getProp(Properties config, String propName, String descrip) {
		String propVal = (String)config.get(propName);
		if (StringUtils.isBlank(propVal)) {
			throw new RuntimeException("No value for "+descrip+" configured. Use property: "+propName);
		}
		return propVal;
	}
	
    public static void init(Properties config) throws IOException {
    	logger.info("Token container started");
    	jsonParser = new JsonParser();
    	
    	tokenUrl = getProp(config, PiTokenContainer.PIAUTH_TOKEN_URL_PROP, "token service URL");
    	systemUsername = getProp(config, PiTokenContainer.PIAUTH_SYSTEM_USERNAME_PROP, "system user name");
    	systemPassword = getProp(config, PiTokenContainer.PIAUTH_SYSTEM_PASSWORD_PROP, "system password");
    	
    	// The first refresh runs on its own thread, so init returns before any token exists and
    	// early callers depend on the wait in getSystemToken.
    	loginRefresh = Executors.newSingleThreadScheduledExecutor();
    	loginRefresh.schedule(new PiRefreshTask(), 0, TimeUnit.MILLISECONDS);
    }
    
    public static void shutdown() {
    	logger.info("Token container shutting down");
    	if (loginRefresh != null) {
    		// A refresh that is inside its login call when this runs sees isShutdown once login
    		// returns and schedules nothing further.
    		loginRefresh.shutdownNow();
    	}
    	token.set(null);
    }
    
    /**
     * Posts the user name and password as a JSON object and accepts only a 201 Created response
     * whose JSON body holds the token as a string in "data". Any other status, a missing entity or
     * any exception, including a missing "data" field, is logged and yields null; jsonParser must
     * already be set by init.
     */
    static String login(String uid, String pwd) {
    	HttpPost request = new HttpPost(tokenUrl);
	    request.addHeader("Content-Type", "application/json");
		String tokenStr = null;
    	try (
    			CloseableHttpClient http = HttpClientBuilder.create().build()
    		)
    	{
    		JsonObject requestBody = new JsonObject();
    		requestBody.addProperty("userName", uid);
    		requestBody.addProperty("password", pwd);
    		request.setEntity(new StringEntity(requestBody.toString()));
    		CloseableHttpResponse response = http.execute(request);
    		if (response.getStatusLine().getStatusCode() == HttpStatus.SC_CREATED) {
	    		HttpEntity entity = response.getEntity();
	    		if (entity != null) {
	    			String body = EntityUtils.toString(entity, "UTF-8");
	    			JsonObject responseBody = jsonParser.parse(body).getAsJsonObject();
	    			tokenStr = responseBody.get("data").getAsString();
					logger.debug("Received new token string");
	    		}
    		}
    		else {
    			logger.error("Failed to receive a new token:" + response);
    		}
    	} catch (Exception ex) {
    		logger.error("Failed to use the login service for a new token: " + ex.getMessage(), ex);
    	}
    	return tokenStr;
    }
    
    protected static class PiRefreshTask implements Runnable {
		PiRefreshTask() {
		}

		@Override
		public void run() {
			logger.debug("PiRefreshTask running.  Doing login()...");
	    	// Retry delay in milliseconds when the login yields no usable token.
	    	long delay = 60000;
			String fresh = login(systemUsername, systemPassword);
			logger.debug("PiRefreshTask login() done");
			// A shutdown during the login ends the refresh: no token is set and nothing is scheduled.
			if (loginRefresh.isShutdown()) {
				return;
			}
	    	long life = getTokenLife(fresh);
	    	if (life > 0) {
				logger.debug("PiRefreshTask setting system token");
				setSystemToken(fresh);
	    		delay = life /2;
	    		// The executor running this task is shut down and replaced below, since a
	    		// shut-down executor accepts no new work; each run that gets past the shutdown
	    		// check schedules one follow-up.
	    		loginRefresh.shutdownNow();
				logger.debug("Set new delay to "+delay+" ms");
	    	}
	    	else {
	    		logger.warn("Failed to set refresh delay based on token lifespan");
	    		loginRefresh.shutdownNow();
	    	}
	    	loginRefresh = Executors.newSingleThreadScheduledExecutor();
	    	loginRefresh.schedule(new PiRefreshTask(), delay, TimeUnit.MILLISECONDS);			
		}
    }
}
