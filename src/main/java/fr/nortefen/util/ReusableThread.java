package fr.nortefen.util;

public abstract class ReusableThread implements Runnable {
	private final String threadName;
	private Thread mThreadObject;

	public ReusableThread(String threadName) {
		mThreadObject = null;
		this.threadName = threadName;
	}
	
	public String getThreadName() {
		return threadName;
	}
	public Thread getThreadObject() {
		return mThreadObject;
	}

	/**
	 * Start the thread if it is not already running
	 */
	public void start() {
		// A finished thread is replaced, since a Thread object cannot be started twice.
		if (mThreadObject == null || !mThreadObject.isAlive()) {
			mThreadObject = new Thread(this,threadName);
			mThreadObject.start();
		}
	}

	/**
	 * Interrupt the thread and forget it, so that it can be started again
	 */
	public void stop() {
		if (mThreadObject != null) {
			// run must honour the interrupt; the old thread may still be running when restart
			// starts a new one.
			mThreadObject.interrupt();
			mThreadObject = null;
		}
	}

	/**
	 * Shortcut for stop and start methods
	 */
	public void restart() {
		stop();
		start();
	}
}
