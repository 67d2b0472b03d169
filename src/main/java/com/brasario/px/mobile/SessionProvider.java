/*
 * A random session id fixed for this object's life, so every init starts a new session, and the
 * user id that identify sets, null until then.
 */
package com.brasario.px.mobile;

import java.util.UUID;

/**
 * The session made when the SDK starts, and the user that the app identified.
 */
class SessionProvider {
    private final String sessionId = UUID.randomUUID().toString();
    private volatile String userId;

    String getSessionId() {
        return sessionId;
    }

    String getUserId() {
        return userId;
    }

    void setUserId(String userId) {
        this.userId = userId;
    }
}
