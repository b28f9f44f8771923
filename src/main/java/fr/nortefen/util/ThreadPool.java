/*
 * Runs each task on a new thread, with a semaphore limiting how many run at once to the capacity.
 * execute waits for a free slot, while tryExecute refuses at once when none is free. Each PoolTask
 * calls removeService in a finally block when its task ends, which removes it from the active list
 * and releases its permit. shutdown only stops new tasks from being accepted, and shutdownNow also
 * interrupts the running threads.
 */
package fr.nortefen.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

public class ThreadPool {

	/*
	 * Thread running a single task and releasing its slot in the pool when
	 * the task ends.
	 */
	static public class PoolTask extends Thread {

		private Runnable task;

		private ThreadPool container;

		public PoolTask(ThreadPool threadPool, Runnable service, String name) {
			super(name);
			task = service;
			container = threadPool;
		}

		public void run() {
			// Logs through the outer class's logger.
			log.finest("Start -> " + toString());
			try {
				task.run();
			} finally {
				try {
					log.finest("Try to remove service -> " + toString());
					// Runs even when the task throws, so the slot is always returned to the pool.
					container.removeService(this);
				} catch (Throwable e) {
					log.warning("Interrupted while waiting for removal -> "
							+ toString());
				}
			}
			log.finest("End -> " + toString());
		}

		public String toString() {
			return super.getName() + " <" + super.toString() + ">";
		}
	}

	public static final Logger log = Logger.getLogger(ThreadPool.class.getName());

	/**
	 * Holds the running PoolTask threads; guarded by the pool's monitor.
	 */
	private List _activeThreads;

	/** The container Capacity */
	private int	_maxCapacity;

	private Semaphore _availableThreadsCount;
	

	/**
	 * Once set, neither execute nor tryExecute starts a task; no method clears it.
	 */
	private boolean _terminated;
	/**
	 * Construct a new ThreadPool instance with a certain maximum capacity.
	 * 
	 */
	public ThreadPool(int capacity) {
		_maxCapacity = capacity;
		_terminated = false;
		_activeThreads = new ArrayList(capacity);
		_availableThreadsCount = new Semaphore(capacity);
	}

	public synchronized boolean isShutdown() {
		return _terminated;
	}

	public synchronized boolean isTerminated() {
		return _terminated && _activeThreads.isEmpty();
	}

	public synchronized void shutdown() {
		_terminated = true;
	}

	public synchronized int getActiveTasksCount() {
		return _activeThreads.size();
	}

	public synchronized int getCapacity() {
		return _maxCapacity;
	}

	public synchronized List shutdownNow() {
		_terminated = true;
		for (Iterator iter = _activeThreads.iterator(); iter.hasNext();) {
			Thread task = (Thread) iter.next();
			task.interrupt();
		}
		// Returns the threads that were still running, not pending tasks, since tasks are never
		// queued.
		return new ArrayList(_activeThreads);
	}

	public PoolTask execute(String taskName, Runnable task) throws InterruptedException {
		// The permit is taken outside the pool's monitor. This matters because a blocking acquire
		// while holding it would stop removeService, which is synchronized, from releasing
		// permits.
		if (!_availableThreadsCount.tryAcquire()) {
			log.finer("Maximum thread count has been reached. Waiting before executing the task");
			_availableThreadsCount.acquire();
		}
		synchronized (this) {
			if(_terminated) {
				// The task is not executed
				_availableThreadsCount.release();
				return null;
			} else {
				// The task is started right away
				PoolTask activeTask = new PoolTask(this, task, taskName);
				log.finest("Add -> " + activeTask.toString());
				// Registered before start so that removeService can find the task even if it
				// finishes at once.
				_activeThreads.add(activeTask);
				activeTask.start();
				return activeTask;				
			}
		}
	}
	
	public synchronized boolean tryExecute(String taskName, Runnable task) {
		if (_terminated) {
			// The task is not executed
			return false;
		} else if (_availableThreadsCount.tryAcquire()) {
			// The task is started right away
			PoolTask activeTask = new PoolTask(this, task, taskName);
			log.finest("Add -> " + activeTask.toString());
			_activeThreads.add(activeTask);
			activeTask.start();
			return true;
		} else {
			// The task is ignored
			return false;
		}
	}


	private synchronized void removeService(PoolTask task) {
		_activeThreads.remove(task);
		log.finest("Remove -> " + task.toString());
		_availableThreadsCount.release();
	}
}
