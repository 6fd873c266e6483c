/*
 * Queues tag add and untag tasks through QueueManager, backed by one shared TagQueue table.
 */
package com.ralnevan.sdk.registration;

import android.content.Context;

import com.ralnevan.sdk.db.DbTable;

public final class TagQueueManager extends QueueManager {
	private static TagQueue instance;
	
	/**
	 * Built lazily on first use; later calls return that same table.
	 */
	private synchronized static TagQueue getInstance(Context context) {
			if (instance == null)
				instance = new TagQueue(context);
			
		return instance;
	}
	
	public TagQueueManager(Context context) {
		super(context);
	}
	
	@Override
	final DbTable createStore(Context context) {
		return TagQueueManager.getInstance(context);
	}
}
