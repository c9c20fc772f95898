// Stand-in for the platform's com.inet.thread.BaseRunnableSession, written from its callers in this tree.
package com.inet.thread;

/**
 * A session of its own for a piece of work.
 */
public class BaseRunnableSession implements RunnableSession {
}
