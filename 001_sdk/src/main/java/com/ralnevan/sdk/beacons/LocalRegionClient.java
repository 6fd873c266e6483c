/*
 * Shared HTTP code for clients that fetch rule regions near the device and report region events to
 * a web service. Subclasses supply the URL path segment by overriding service() and the JSON key
 * for a region id by overriding regionIdField(). Both base versions log an error and return null.
 * regionsNearby posts region info and waits for the reply, returning the array stored under the
 * service key. RegisterEventTask posts one event on a background thread. URLs take the form
 * base/service/appKey/local or base/service/appKey/event.
 */
package com.ralnevan.sdk.beacons;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.ralnevan.sdk.Endpoint;
import com.ralnevan.sdk.SdkData;
import com.ralnevan.sdk.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract class LocalRegionClient {

	protected static final String TAG = LocalRegionClient.class.getName();
	
	protected Context context;
	
	public LocalRegionClient(Context c) {
		context = c;
	}
	
	/**
	 * The same value is used as a URL path segment and as the JSON key of the response array in
	 * regionsNearby.
	 */
	protected String service() {
		Logger.e(TAG, "Do not use this class directly, use a subclass with" +
			" 'public String service()' defined.");
		return null;
	}
	
	protected String regionIdField() {
		Logger.e(TAG, "Do not use this class directly, use a subclass with" +
			" 'public String regionIdField()' defined.");
		return null;
	}
	
	/**
	 * Runs the request on the calling thread. It returns null on any request failure or non-200
	 * status, including a null regionInfo, whose exception is caught below. It returns an empty
	 * array when the body is not JSON or has no array under the service key.
	 */
	JSONArray regionsNearby(JSONObject regionInfo) {

		String appKey = SdkData.getAppKey(context);

		Uri baseURL = Uri.parse(Endpoint.getInstance().getTwoPlusURL());
		Uri.Builder builtURI = baseURL.buildUpon()
			.appendPath(this.service())
			.appendPath(appKey)
			.appendPath("local");
		String urlString = builtURI.build().toString();
		Logger.d(TAG, String.format("Regions nearby service: %s url: %s", this.service(), urlString));

		HttpClient client = new DefaultHttpClient();
		HttpPost post = new HttpPost(urlString);
		post.setHeader("Content-Type","application/json");
		post.setHeader("Accept","application/json");

		HttpResponse response = null;
		HttpEntity entity = null;
		StatusLine statusLine = null;
		ByteArrayOutputStream out = null;

		try {
			entity = new ByteArrayEntity(regionInfo.toString().getBytes("UTF-8"));
			post.setEntity(entity);
			response = client.execute(post);

			statusLine = response.getStatusLine();
			int statusCode = statusLine.getStatusCode();

			// Only 200 counts as success. Any other status closes the body stream and throws, and
			// the catch below turns that into a null return.
			if(statusCode == HttpStatus.SC_OK){
				out = new ByteArrayOutputStream();
				response.getEntity().writeTo(out);
				out.close();
			}
			else{
				response.getEntity().getContent().close();
				throw new IOException(statusLine.getReasonPhrase());
			}

		} catch (Exception e) {
			Logger.e(TAG, "Could not assemble region request", e);
			return null;
		}

		JSONArray beaconJSON = null;
		try {
			// out is non-null here because every non-200 path has already returned from the catch
			// above.
			beaconJSON = new JSONObject(out.toString()).getJSONArray(this.service());
		}
		catch (JSONException e) {
			Logger.e(TAG, "No beacons listed in web service",e);
			beaconJSON = new JSONArray();
		}

		return beaconJSON;
	}
	
	protected class RegisterEventTask extends AsyncTask<String, String, Void> {

		@Override
		protected Void doInBackground(String... params) {
			// Expects exactly two strings: the event name, which becomes the last URL segment, and
			// the region id, which is sent under regionIdField().
			if (params.length != 2) {
				Logger.e(TAG, "Wrong number of args for RegisterEventTask");
				return null;
			}
			String event = params[0];
			String regionId = params[1];
			
			String appKey = SdkData.getAppKey(context);
			String xidString = SdkData.getXid(context);
			
			Uri baseURL = Uri.parse(Endpoint.getInstance().getTwoPlusURL());
			Uri.Builder builtURI = baseURL.buildUpon()
				.appendPath(service())
				.appendPath(appKey)
				.appendPath(event);
			String urlString = builtURI.build().toString();
			Logger.d(TAG, String.format("Register event %s, service: %s url: %s", event, service(), urlString));

			JSONObject eventJSON = new JSONObject();
			try {
				eventJSON.put("xid", xidString);
				eventJSON.put(regionIdField(), regionId);
			
				HttpClient client = new DefaultHttpClient();
				HttpPost post = new HttpPost(urlString);
				post.setHeader("Content-Type","application/json");
				post.setHeader("Accept","application/json");
				
				HttpEntity entity = new ByteArrayEntity(eventJSON.toString().getBytes("UTF-8"));
				post.setEntity(entity);
				
				HttpResponse response = client.execute(post);

				StatusLine statusLine = response.getStatusLine();

				// Registration succeeds only with 204 No Content. Any other status, 200 included,
				// is logged as a failure, and nothing retries it.
				if(statusLine.getStatusCode() != HttpStatus.SC_NO_CONTENT){
					response.getEntity().getContent().close();
					throw new IOException(statusLine.getReasonPhrase());
				}
			}
			catch (Exception e) {
				Logger.e(TAG, "Could not assemble event registration request", e);
				return null;
			}
			
			return null;
		}
		
	}
}
