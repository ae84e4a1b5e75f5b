// Stand-in for the Cast framework's Session (com.google.android.gms.cast.framework).
package com.google.android.gms.cast.framework;

public abstract class Session {
    private final String sessionId;
    private boolean connected;

    Session(String sessionId) {
        this.sessionId = sessionId;
    }

    public boolean isConnected() {
        return connected;
    }

    void setConnected(boolean connected) {
        this.connected = connected;
    }

    /**
     * The real Session offers this publicly as getSessionId.
     */
    String getId() {
        return sessionId;
    }
}
