/*
 * Queues registration tasks through QueueManager, backed by one RegistrationQueue table that all
 * its instances share.
 */
package com.ralnevan.sdk.registration;

import android.content.Context;

import com.ralnevan.sdk.db.DbTable;

public final class RegistrationQueueManager extends QueueManager {
	private static RegistrationQueue instance;
	
	/**
	 * Only the first call's context builds the table; later contexts are ignored.
	 */
	public synchronized static RegistrationQueue getInstance(Context context) {
			if (instance == null)
				instance = new RegistrationQueue(context);
			
			
		return instance;
	}
	
	public RegistrationQueueManager(Context context) {
		super(context);
	}
	
	@Override
	final DbTable createStore(Context context) {
		return RegistrationQueueManager.getInstance(context);
	}
}
