/*
 * Stand-in for the unserved IOL tracking library's IOLSession, written from its caller
 * (IVWManager): one session per type. While started (initIOLSession until terminateSession) it
 * keeps the events it is logged; sendLoggedEvents hands them off, which here, with no network,
 * empties the list.
 */
package de.daltalix.lib;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class IOLSession {

    private static final Map<IOLSessionType, IOLSession> sSessions = new EnumMap<>(IOLSessionType.class);

    private final IOLSessionType mType;
    private String mOfferIdentifier;
    private boolean mDebugMode;
    private IOLSessionPrivacySetting mPrivacySetting;
    private boolean mActive = false;

    private final List<IOLViewEvent> mLoggedEvents = new ArrayList<>();

    private IOLSession(IOLSessionType type) {
        mType = type;
    }

    public static synchronized IOLSession getSessionForType(IOLSessionType type) {
        IOLSession session = sSessions.get(type);
        if (session == null) {
            session = new IOLSession(type);
            sSessions.put(type, session);
        }
        return session;
    }

    public synchronized void initIOLSession(String offerIdentifier, boolean debugMode,
                                            IOLSessionPrivacySetting privacySetting) {
        mOfferIdentifier = offerIdentifier;
        mDebugMode = debugMode;
        mPrivacySetting = privacySetting;
        mActive = true;
    }

    /**
     * Events logged while no session is started are dropped.
     */
    public synchronized void logEvent(IOLViewEvent event) {
        if (mActive) {
            mLoggedEvents.add(event);
        }
    }

    public synchronized void sendLoggedEvents() {
        mLoggedEvents.clear();
    }

    public synchronized void terminateSession() {
        mActive = false;
        mLoggedEvents.clear();
    }
}
