package app.agent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import concurrent.NamedThreadFactory;

/**
 * Static access to the current agent delegate.
 */
public abstract class AgentFacade {

    /**
     * Builtin agent implementation.
     * <p>
     * Used whenever no delegate has been set, or after a {@code null} delegate is set.
     */
    public static final AgentDelegate DEFAULT_DELEGATE = new DefaultAgentDelegate();

    /**
     * Never null: setDelegate replaces null with the default.
     */
    public static AgentDelegate delegate = DEFAULT_DELEGATE;
    /**
     * Guards reads and writes of delegate so that callers see the latest one set.
     */
    public static final Object lock = new Object();
    /**
     * A single worker thread, so submitted report events run one at a time in submission order.
     */
    public static ExecutorService executor = Executors.newSingleThreadExecutor(new NamedThreadFactory("AgentReportEvent"));

    /**
     * Gets the delegate for this implementation.
     *
     * @return the current delegate
     */
    public static AgentDelegate getDelegate() {
        // Only the lookup is locked. Calls on the returned delegate run outside the lock and may
        // reach a delegate that was replaced just after.
        synchronized (lock) {
            return delegate;
        }
    }

    /**
     * Sets the delegate; {@code null} restores the default delegate.
     *
     * @param delegate The delegate for this implementation.
     */
    public static void setDelegate(AgentDelegate delegate) {
        synchronized (lock) {
            if (delegate == null) {
                // Keeps getDelegate from ever returning null.
                AgentFacade.delegate = DEFAULT_DELEGATE;
            } else {
                AgentFacade.delegate = delegate;
            }
        }
    }

    /**
     * Asks the delegate to flush.
     */
    public static void flush() {
        // Each forwarding method reads the delegate once per call, so a concurrent setDelegate
        // affects only later calls.
        getDelegate().flush();
    }

    /**
     * Gets the executor
     * @return single thread executor for submitting events to be reported
     */
    public static ExecutorService getExecutor() {
        // Shared for the life of the process; shutting it down stops every later submission.
        return executor;
    }

    /**
     * @return the id reported by the delegate
     */
    public static String getId() {
        return getDelegate().getId();
    }

    /**
     * Gets the current agent settings.
     *
     * @return The agent settings.
     */
    public static api.Settings getSettings() {
        return getDelegate().getSettings();
    }

    /**
     * Returns the {@link api.Counters} instance.
     *
     * @return The {@link api.Counters} instance.
     * @see api.Counters
     */
    public static api.Counters getCounters() {
        return getDelegate().getCounters();
    }

    /**
     * Returns the {@link api.Events} instance.
     *
     * @return The {@link api.Events} instance.
     * @see api.Events
     */
    public static api.Events getEvents() {
        return getDelegate().getEvents();
    }

    /**
     * Returns the {@link api.Network} instance.
     *
     * @return The {@link api.Network} instance.
     * @see api.Network
     */
    public static api.Network getNetwork() {
        return getDelegate().getNetwork();
    }

    /**
     * Returns the {@link api.Metrics} instance.
     *
     * @return The {@link api.Metrics} instance.
     * @see api.Metrics
     */
    public static api.Metrics getMetrics() {
        return getDelegate().getMetrics();
    }

    /**
     * @return the uptime reported by the delegate
     */
    public static long getUptime() {
        return getDelegate().getUptime();
    }

    /**
     * @return true when agent enabled
     */
    public static boolean isEnabled() {
        return getDelegate().isEnabled();
    }

    /**
     * @return the agent sdk version
     */
    public static String getSdkVersion() {
        // Fixed here rather than asked of the delegate, so it is the same whichever delegate is
        // set.
        return "1.6.2.300";
    }

}
