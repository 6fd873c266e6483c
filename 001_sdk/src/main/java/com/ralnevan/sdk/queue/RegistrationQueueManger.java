/*
 * Builds a QueueManger over the RegistrationQueue table, reached through the provider's
 * registration tasks content URI.
 */
package com.ralnevan.sdk.queue;

import android.content.Context;

import com.ralnevan.sdk.db.Provider;
import com.ralnevan.sdk.db.TasksQueue;
import com.ralnevan.sdk.db.TasksQueueImpl;

/**
 * The queue of registration work (C2DM registration, server registration and updates), kept in
 * the provider's RegistrationQueue table.
 */
public class RegistrationQueueManger extends QueueManger {

	public RegistrationQueueManger(Context context) {
		super(context, getRegistrationQueue(context));
	}

	/**
	 * Static, so the queue can be obtained without building a manager. Each call returns a new
	 * TasksQueueImpl over the same URI and table.
	 */
	public static TasksQueue getRegistrationQueue(Context context) {
		return new TasksQueueImpl(context, new Provider.ContentUriData(context).getRegistrationTasksContentURI(),
				"RegistrationQueue") {
		};
	}
}
