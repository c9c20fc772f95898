package srv.pool;

import com.inet.helpdesk.core.HDLogger;
import com.inet.thread.SessionLocal;

import java.util.Vector;

/**
 * A simple thread pool running queued Runnables on worker threads.
 */
public class ThreadPool {

	private String name;

	/** Max of WorkerThreads */
	private int maxThreadCount;

	/** Number of threads */
	private int currentThreadCount = 0;

	/** Number of available WorkerThreads */
	private int idleWorkerThreadCount = 0;

	/** List of Runnable's ready to be run */
	public Vector<Runnable> runnables = new Vector<>();

	public ThreadPool(String poolName, int maxThreads) {
		this.maxThreadCount = maxThreads;
		this.name = poolName;
	}

	public int getWorkingThreadCount() {
		return currentThreadCount - idleWorkerThreadCount;
	}

	public int getWorkerThreadCount() {
		return currentThreadCount;
	}

	public int getMaxThreadCount() {
		return maxThreadCount;
	}

	public int getWaitingThreadCount() {
		return runnables.size();
	}

	/**
	 * Runs the started Runnable's
	 */
	public synchronized void start(Runnable r) {
		runnables.addElement(r);
		// dose es fuer diesen Runnable einen freien WorkerThread?
		if (idleWorkerThreadCount < runnables.size() && (currentThreadCount < maxThreadCount || maxThreadCount == 0)) {
			// nein -> new WorkerThread
			WorkerThread t = new WorkerThread(name);
			// put system classloader into worker thread
			t.setContextClassLoader(ClassLoader.getSystemClassLoader() );
			t.start();
			// increase the thread count
			currentThreadCount++;
		}
		// Wakes one idle worker waiting in getNextThread.
		notify();
	}

	/**
	 * Worker method for WorkerThreads to get the next Runnable from the waiting queue
	 */
	private synchronized Runnable getNextThread() {
		// mark the current worker as idle
		idleWorkerThreadCount++;

		// if no Runnable is available, wait till a new one comes
		while (runnables.size() == 0) {
			try {
				wait();
			} catch (Exception e) {
			}
		}
		// remove the next available Runnable from the waiting queue
		Runnable r = runnables.firstElement();
		runnables.removeElementAt(0);

		// mark the current worker as busy
		idleWorkerThreadCount--;
		return r;
	}

	/**
	 * WorkerThread for the thread pool
	 */
	class WorkerThread extends Thread {

		WorkerThread(String name) {
			super(name);
		}

		@Override
		public void run() {
			try {
				while (true) {
					// The worker loops until a runnable throws. An Exception ends the thread after
					// it is logged, while an Error is passed on.
					ThreadPool.this.getNextThread().run();
					// remove the thread from all sessions it is assigned to
					SessionLocal.allRemoveThreadFromSession();
				}
			}
			catch (Error e) {
				// if an error occurs, log it and rethrow
				HDLogger.debug("ThreadPool Fehler: " + e);
				throw e;
			}
			catch (Exception e) {
				// if an exception occurs in the ThreadPool, show it on debug output
				HDLogger.debug("ThreadPool Exception: " + e);
				HDLogger.error( e );
			}
			finally {
				// decrease the number of pool threads
				synchronized (ThreadPool.this) {
					currentThreadCount--;
				}
			}
		}
	}

}
