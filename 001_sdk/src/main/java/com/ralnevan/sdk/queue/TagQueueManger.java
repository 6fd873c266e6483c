/*
 * Builds a QueueManger over the TagQueue table through the provider's tag tasks content URI, the
 * same way as the registration queue.
 */
package com.ralnevan.sdk.queue;

import android.content.Context;

import com.ralnevan.sdk.db.Provider;
import com.ralnevan.sdk.db.TasksQueueImpl;

/**
 * The queue of tag actions, kept in the provider's TagQueue table.
 */
public class TagQueueManger extends QueueManger {

	public TagQueueManger(Context context) {
		super(context, new TasksQueueImpl(context, new Provider.ContentUriData(context).getTagTasksContentURI(),
				"TagQueue") {
		});
	}
}
