/*
 * Checks UserIdUtil's user and client ids: setting, reading, a temporary client id undone by the
 * state it returns, and removal.
 */
package com.melvivik.ed.pi.commons.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class UserIdUtilTest {

    @Test
    void setTemporaryClientResetAndRemove() {
        UserIdUtil.setUserInfo("user", "client");
        assertEquals("user", UserIdUtil.getUserId());
        assertEquals("client", UserIdUtil.getClientId());

        // The returned object is only handed back to resetPreviousState; the user id stays as it
        // was.
        Object previous = UserIdUtil.tempSetClientId("other");
        assertEquals("user", UserIdUtil.getUserId());
        assertEquals("other", UserIdUtil.getClientId());
        UserIdUtil.resetPreviousState(previous);
        assertEquals("client", UserIdUtil.getClientId());

        UserIdUtil.removeUserInfo();
        assertNull(UserIdUtil.getUserId());
        assertNull(UserIdUtil.getClientId());
    }

    @Test
    void resetToNoPreviousStateClearsTheThread() {
        // With no ids set beforehand, resetting the returned state clears the client id instead of
        // restoring one.
        Object previous = UserIdUtil.tempSetClientId("client");
        assertNull(UserIdUtil.getUserId());
        assertEquals("client", UserIdUtil.getClientId());
        UserIdUtil.resetPreviousState(previous);
        assertNull(UserIdUtil.getClientId());
    }
}
