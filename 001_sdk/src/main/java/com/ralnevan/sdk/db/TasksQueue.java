package com.ralnevan.sdk.db;

import com.ralnevan.sdk.queue.Task;

/**
 * TasksQueue interface that defines methods to access the queue.
 * 
 * 
 */
public interface TasksQueue {
	/**
	 * Names follow java.util.Queue. In TasksQueueImpl, element throws on an empty queue.
	 */
	public void offer(String task, String extra);

	public int elementCount();

	public Task peek();

	public Task element();

	public void remove();

	public void removeAll();

	public Task poll();
}
