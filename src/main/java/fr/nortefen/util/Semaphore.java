/*
 * Counting semaphore on its own monitor: acquire waits while the count is zero, tryAcquire never
 * waits, and release adds one with no cap and wakes all waiters.
 */
package fr.nortefen.util;

public class Semaphore {
	private int _count;

	public Semaphore(int count) {
		_count = count;
	}

	public synchronized void acquire() throws InterruptedException {
		while (_count == 0)
			wait();
		_count--;
	}

	public synchronized boolean tryAcquire() {
		if (_count == 0)
			return false;
		_count--;
		return true;
	}

	public synchronized void release() {
		_count++;
		notifyAll();
	}
}
