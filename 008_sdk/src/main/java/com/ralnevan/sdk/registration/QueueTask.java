package com.ralnevan.sdk.registration;

/**
 * Name is the listener class name. The extra is optional JSON text and can be null.
 */
public final class QueueTask {
	private int taskId;
	private String taskName;
	private String taskExtra;
	
	public QueueTask(int taskId, String task, String extra) {
		this.taskId = taskId;
		this.taskName = task;
		this.taskExtra = extra;
	}
	
	public final String getName() {
		return taskName ;
	}
	
	public final String getExtra() {
		return taskExtra;
	}
	
	@Override
	public final String toString() {
		return " id: " + taskId + " ,name: " +  taskName + " ,extra: " + taskExtra;
	}
}
