/*
 * Unbounded FIFO queue guarded by its own monitor: add appends and wakes one waiter, which is
 * enough since each add makes one element available, and take waits until the list is non-empty
 * and removes the oldest element.
 */
package fr.nortefen.util;

import java.util.LinkedList;

public class LinkedBlockingQueue {
	private LinkedList _objects;

	public LinkedBlockingQueue() {
		_objects = new LinkedList();
	}

	public synchronized void add(Object newObject) {
		_objects.add(newObject);
		notify();
	}

	public synchronized Object take() throws InterruptedException {
		while (_objects.isEmpty())
			wait();
		return _objects.removeFirst();
	}

	public synchronized void clear() {
		_objects.clear();
	}

}
