/*
 * Keeps the set of running alarm listeners in one app-private file as a single JSON object,
 * mapping each listener name to its extras stored as a JSON string, or an empty string when there
 * are none. Each of the three overridden hooks reads the whole file, changes or decodes it and,
 * when changing it, writes it back. A static lock shared by every instance keeps these
 * read-modify-write cycles from interleaving. A missing file reads as an empty list, while any
 * other read or parse error yields null, which the hooks meet by doing nothing or returning null.
 */
package com.ralnevan.sdk.wi;

import android.content.Context;
import android.util.Log;

import com.ralnevan.sdk.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AlarmScheduler extends AbstractAlarmScheduler {

	private final Context context;
	private static final String TAG = "com.xtidy.sdk.wi.AlarmScheduler";
	/**
	 * Static so that separately created schedulers, such as the ones built per call in
	 * QueueManger, still serialize on the same file.
	 */
	private final static Object lock = new Object();
	private static String RUNNING_ALARM_LIST_FILE_NAME = "runningAlarmList";

	public AlarmScheduler(Context context) {
		super(context, TAG);
		this.context = context;
	}

	@Override
	protected void removeListener(String listenerName) {
		synchronized (lock) {
			JSONObject readListenerList = readListenerList();
			// Null means the file exists but could not be read, so nothing is written back over
			// it.
			if (readListenerList != null) {
				readListenerList.remove(listenerName);
				writeListenerList(readListenerList);
			}
		}
	}

	@Override
	protected void persistListener(String listenerName, Map<String, String> extra) {
		synchronized (lock) {
			JSONObject jsonObject = null;
			if (extra != null) {
				jsonObject = new JSONObject(extra);
			}
			JSONObject listenerList = readListenerList();
			// Going on with a fresh object here would overwrite the file and drop every other
			// listener already stored.
			if (listenerList == null) {
				Log.e(TAG, "Error occured while persisting alarm. Couldn't read alarm listener list");
				return;
			}
			try {
				if (jsonObject != null) {
					listenerList.put(listenerName, jsonObject.toString());
				} else {
					// The empty string stands for no extras and is turned back into null by
					// getListners.
					listenerList.put(listenerName, "");
				}
				writeListenerList(listenerList);
			} catch (JSONException e) {
				Log.e(TAG, "Error occured while persisting alarm. Alarm Name: " + listenerName + " ," + "Alarm extra: " + extra, e);
			}
		}
	}

	@Override
	protected Map<String, Map<String, String>> getListners() {
		synchronized (lock) {
			Map<String, Map<String, String>> listMap = null;
			JSONObject readListenerList = readListenerList();
			if (readListenerList != null) {
				listMap = new HashMap<String, Map<String, String>>();
				Iterator<String> iterator = readListenerList.keys();
				while (iterator.hasNext()) {
					String listenerName = iterator.next();
					Map<String, String> extraMap = null;
					try {
						String extra = readListenerList.getString(listenerName);
						if (extra != null && extra.length() != 0) {
							JSONObject extraJSON = new JSONObject(extra);
							// An extras object with no keys also comes back as null, so empty and
							// absent extras look the same to callers.
							if (extraJSON.length() > 0) {
								extraMap = new HashMap<String, String>();
								Iterator<String> extraKeys = extraJSON.keys();
								while (extraKeys.hasNext()) {
									String next = extraKeys.next();
									String value = extraJSON.getString(next);
									extraMap.put(next, value);
								}
							}
						}
					} catch (JSONException e) {
						Logger.e(TAG, "Error while retireving listeners list.", e);
					}
					// A listener whose extras failed to parse is still listed, with null extras.
					listMap.put(listenerName, extraMap);
				}
			}
			// Null when the file could not be read; an empty map when it does not exist yet.
			return listMap;
		}
	}

	private void writeListenerList(JSONObject listeners) {
		try {
			// MODE_PRIVATE truncates, so every write replaces the whole list.
			FileOutputStream fos = context.openFileOutput(RUNNING_ALARM_LIST_FILE_NAME, Context.MODE_PRIVATE);
			try {
				fos.write(listeners.toString().getBytes("UTF-8"));
				fos.flush();
			} finally {
				fos.close();
			}
		} catch (Exception e) {
			// The failure is only logged; callers cannot tell the list was not saved.
			Logger.e(TAG, "---- Error writing listener list ----");
		}
	}

	private JSONObject readListenerList() {
		JSONObject listeners = null;
		try {
			FileInputStream fis = context.openFileInput(RUNNING_ALARM_LIST_FILE_NAME);
			// The bytes are decoded together, so a character written as several bytes reads back whole.
			ByteArrayOutputStream bytesFromFile = new ByteArrayOutputStream();
			int value;
			try {
				while ((value = fis.read()) != -1) {
					bytesFromFile.write(value);
				}
			} finally {
				fis.close();
			}
			listeners = new JSONObject(bytesFromFile.toString("UTF-8"));
		} catch (FileNotFoundException e) {
			// Starting from an empty object lets the first persistListener call create the file.
			listeners = new JSONObject();
			Logger.w(TAG, "---- Listneres list file do not exist yet. ----" + e);
		} catch (Exception e) {
			Logger.e(TAG, "---- Error while reading listeners list. ----");
		}
		return listeners;
	}

	/**
	 * Returns false when there was no file; the next read then treats the list as empty.
	 */
	public boolean removeListenerList() {
		return context.deleteFile(RUNNING_ALARM_LIST_FILE_NAME);
	}
}
