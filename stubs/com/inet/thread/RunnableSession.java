// Stand-in for the platform's com.inet.thread.RunnableSession, written from its callers in this tree.
package com.inet.thread;

/**
 * The session a piece of work runs in.
 */
public interface RunnableSession {
}
