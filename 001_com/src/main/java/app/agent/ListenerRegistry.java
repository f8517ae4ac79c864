package app.agent;

import java.util.Set;

import logging.AgentLog;
import logging.AgentLogManager;

/**
 * Registry for listeners
 */
public abstract class ListenerRegistry {

    /**
     * Shared logger for registry subclasses.
     */
    public static final AgentLog LOG = AgentLogManager.getAgentLog();

    /**
     * Static, so one flag is shared by every registry.
     */
    public static boolean enabled = false;

    /**
     * Holds the instances of the listeners.
     * While it is null, additions and removals are ignored.
     */
    public Set listeners;

    /**
     * Subscription thread safety and synchronization
     */
    public final Object lock = new Object();

    /**
     * Adds the listener
     * @param listener to add to the set
     */
    public void addListener(AgentListener listener) {
        // Holding the lock keeps additions from racing with removals or with listeners being
        // assigned.
        synchronized (lock) {
            if (listeners != null) {
                // The set's own rules decide duplicates; adding an instance already present leaves
                // the set the same.
                listeners.add(listener);
            }
        }
    }

    /**
     * Remove a listener
     * @param listener to remove
     */
    public void removeListener(AgentListener listener) {
        synchronized (lock) {
            if (listeners != null) {
                listeners.remove(listener);
            }
        }
    }

}
