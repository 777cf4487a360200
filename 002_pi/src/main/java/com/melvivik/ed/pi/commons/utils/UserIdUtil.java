package com.melvivik.ed.pi.commons.utils;

import org.apache.log4j.Logger;

/**
 * a utility to save and remove the current user logged in.
 */
public abstract class UserIdUtil {

    private static class UserInfo {
        public String userId;
        public String clientId;
    }

    /**
     * Per-thread state. Pooled threads keep it between tasks unless removeUserInfo is called.
     */
    private static final ThreadLocal<UserInfo> threadUserInfo = new ThreadLocal<UserInfo>();
    private static final Logger logger = Logger.getLogger(UserIdUtil.class);

    /**
     * @return the user from the current thread
     */
    public static String getUserId() {
        UserInfo userInfo = threadUserInfo.get();
        String userId = userInfo != null ? userInfo.userId : null;
        logger.debug("Method getUserId called on thread " + Thread.currentThread().getId() + " returning " + userId);
        return userId;
    }

    /**
     * @return the client_id from the current thread
     */
    public static String getClientId() {
        UserInfo userInfo = threadUserInfo.get();
        String clientId = userInfo != null ? userInfo.clientId : null;
        logger.debug("Method getClientId called on thread " + Thread.currentThread().getId() + " returning " + clientId);
        return clientId;
    }

    /**
     * sets the userId and clientId in a local thread variable
     * 
     * @param userId the userId
     * @param clientId the clientId (may be null)
     */
    public static void setUserInfo(String userId, String clientId) {
        logger.debug("Method setUserId called on thread " + Thread.currentThread().getId() + " and setting state " + userId);
        UserInfo threadPreviousState = threadUserInfo.get();
        if (threadPreviousState != null) {
            logger.warn("Setting from non-null state: " + threadPreviousState + " to " + userId);
        }
        UserInfo userInfo = new UserInfo();
        userInfo.userId = userId;
        userInfo.clientId = clientId;
        threadUserInfo.set(userInfo);
    }

    /**
     * updates the clientId of the current thread.
     * 
     * @param clientId the clientId (may be null)
     * 
     * @return returns the value that was just overwritten
     */
    public static Object tempSetClientId(String clientId) {
        logger.debug("Method updateClientId called on thread " + Thread.currentThread().getId() + " and setting to " + clientId);
        UserInfo threadPreviousState = threadUserInfo.get();
        UserInfo userInfo = new UserInfo();
        // With no prior state, the userId becomes null.
        userInfo.userId = threadPreviousState != null ? threadPreviousState.userId : null;
        userInfo.clientId = clientId;
        threadUserInfo.set(userInfo);
        return threadPreviousState;
    }

    /**
     * resets the state of the userId and clientId thread local variable.
     * 
     * @param previousState the previous state of UserInfo that was returned by method
     * {@link #tempSetClientId(String)}
     */
    public static void resetPreviousState(Object previousState) {
        // A null previousState means there was no state before tempSetClientId, so the
        // thread-local is cleared rather than set.
        logger.debug("Method resetPreviousState called on thread " + Thread.currentThread().getId());
        if (previousState != null) {
            if (!(previousState instanceof UserInfo)) {
                logger.error("attempting to resetPreviousState to wrong type object: "
                        + previousState.getClass().getName());
            }
            threadUserInfo.set((UserInfo) previousState);
        } else {
            removeUserInfo();
        }
    }

    /**
     * destroys our record of the current user.
     */
    public static void removeUserInfo() {
        UserInfo userInfo = threadUserInfo.get();
        String userId = userInfo != null ? userInfo.userId : null;
        logger.debug("Method removeUserId called on thread " + Thread.currentThread().getId() + " and removing userId " + userId);
        // remove() rather than set(null), so the thread keeps no entry at all.
        threadUserInfo.remove();
    }
}
