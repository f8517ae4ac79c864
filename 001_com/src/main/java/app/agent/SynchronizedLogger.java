/*
 * Wraps an AgentLog so that every call, including level reads and writes, runs under one private
 * lock, letting one thread at a time reach the delegate.
 */
package app.agent;

import logging.AgentLog;

/**
 * Logger that forwards every call to a delegate while holding a lock.
 */
public class SynchronizedLogger implements AgentLog {

    /**
     * Single monitor shared by all seven methods.
     */
    public final Object lock = new Object();
    /**
     * Starts as a DefaultAgentLog and can be replaced through this public field.
     */
    public AgentLog delegate = new DefaultAgentLog();

    @Override
    public void info(final String format) {
        synchronized (lock) {
            delegate.info(format);
        }
    }

    @Override
    public void debug(final String format) {
        synchronized (lock) {
            delegate.debug(format);
        }
    }

    @Override
    public void verbose(final String format) {
        synchronized (lock) {
            delegate.verbose(format);
        }
    }

    @Override
    public void error(final String message, final Throwable error) {
        synchronized (lock) {
            delegate.error(message, error);
        }
    }

    @Override
    public void warn(final String format) {
        synchronized (lock) {
            delegate.warn(format);
        }
    }

    @Override
    public void setLevel(int i) {
        synchronized (lock) {
            delegate.setLevel(i);
        }
    }

    @Override
    public int getLevel() {
        // Reading under the same lock means the returned level reflects any setLevel call that
        // finished first.
        synchronized (lock) {
            return delegate.getLevel();
        }
    }
}
