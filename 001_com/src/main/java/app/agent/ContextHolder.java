package app.agent;

import android.content.Context;

import logging.AgentLog;
import logging.AgentLogManager;

/**
 * A convenience holder for the application {@link Context}.
 */
public class ContextHolder {

    /**
     * Shared logger for holder instances.
     */
    public static final AgentLog LOG = AgentLogManager.getAgentLog();

    /**
     * The application context derived from the context given to the constructor.
     */
    public final Context appContext;

    /**
     * Not set by the constructor; it stays null until assigned.
     */
    public DataSink sink;

    /**
     * @param appContext context whose application context is held
     */
    public ContextHolder(Context appContext) {
        // Keeps only the application context, so a short-lived context passed in is not held. A
        // null argument throws here.
        this.appContext = appContext.getApplicationContext();
    }

}
