// Stand-in for the Cast framework's SessionManager (com.google.android.gms.cast.framework). A
// session starts when the simulated receiver's route is selected in the MediaRouter stand-in and
// ends with endCurrentSession or when the route is unselected. Listeners hear of each step on the
// main thread, in the order the real framework reports them, and the CastContext's state follows.
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.media.MediaRouter;

import java.util.ArrayList;
import java.util.List;

public class SessionManager {
    private final CastContext castContext;
    private final Context appContext;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<SessionManagerListener<Session>> listeners = new ArrayList<>();
    private CastSession currentSession;
    private int sessionCount;

    SessionManager(CastContext castContext, Context appContext) {
        this.castContext = castContext;
        this.appContext = appContext;
    }

    public CastSession getCurrentCastSession() {
        return currentSession;
    }

    public void addSessionManagerListener(SessionManagerListener<Session> listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeSessionManagerListener(SessionManagerListener<Session> listener) {
        listeners.remove(listener);
    }

    /** Ends the session; with stopCasting the receiver also stops playing. */
    public void endCurrentSession(boolean stopCasting) {
        final CastSession session = currentSession;
        if (session == null) {
            return;
        }
        currentSession = null;
        for (SessionManagerListener<Session> listener : new ArrayList<>(listeners)) {
            listener.onSessionEnding(session);
        }
        session.setConnected(false);
        if (stopCasting) {
            session.getRemoteMediaClient().stopReceiver();
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (SessionManagerListener<Session> listener : new ArrayList<>(listeners)) {
                    listener.onSessionEnded(session, 0);
                }
                castContext.setCastState(CastState.NOT_CONNECTED);
            }
        });
        MediaRouter.getInstance(appContext).unselect(0);
    }

    /** Called when the receiver's route is selected. */
    void startSession() {
        if (currentSession != null) {
            return;
        }
        final CastSession session = new CastSession("stand-in-session-" + (++sessionCount));
        currentSession = session;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (currentSession != session) {
                    return;
                }
                for (SessionManagerListener<Session> listener : new ArrayList<>(listeners)) {
                    listener.onSessionStarting(session);
                }
                castContext.setCastState(CastState.CONNECTING);
            }
        });
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (currentSession != session) {
                    return;
                }
                session.setConnected(true);
                for (SessionManagerListener<Session> listener : new ArrayList<>(listeners)) {
                    listener.onSessionStarted(session, session.getId());
                }
                castContext.setCastState(CastState.CONNECTED);
            }
        });
    }
}
