/*
 * Immutable pair of ids, compared by value.
 */
package com.obrorio.android.session;

/**
 * The app id and the session id (sid) a client identifies itself with.
 */
public final class Session {
    private final String appId;
    private final String sessionId;

    public Session(String appId, String sessionId) {
        this.appId = appId;
        this.sessionId = sessionId;
    }

    public String getAppId() {
        return appId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public Session copy() {
        return new Session(appId, sessionId);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Session)) return false;
        Session s = (Session) o;
        // Each id must match, and a null matches only a null.
        return (appId == null ? s.appId == null : appId.equals(s.appId))
                && (sessionId == null ? s.sessionId == null : sessionId.equals(s.sessionId));
    }

    @Override
    public int hashCode() {
        // A null id prints as "null" in the joined string, so equal sessions, including those with
        // null ids, always hash alike.
        return (appId + ":" + sessionId).hashCode();
    }
}
