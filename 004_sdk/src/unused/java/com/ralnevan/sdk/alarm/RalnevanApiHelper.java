/*
 * Wraps the push service's tag REST calls and its HTTP plumbing, and also acts as a TaskListener
 * that schedules repeating location work. addTag and unTag first check that the action queue is
 * empty and that an xid is stored. They then build a query of URL-encoded tag parameters, send it
 * through httpGet, and report the result to a fresh TagSender as exactly one onSuccess or
 * onFailure. All requests go through httpRequest and readResponse, which return the status, body
 * and status message in an HttpResponse. The alarm methods read the repeat interval from AppPrefs
 * and hand fired work to WakefulIntentService for LocationIntentService.
 */
package com.ralnevan.sdk.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.SystemClock;

import com.ralnevan.sdk.AppPrefs;
import com.ralnevan.sdk.task.ActionQueue;
import com.ralnevan.sdk.task.TagSender;
import com.ralnevan.sdk.net.HttpResponse;
import com.ralnevan.sdk.net.Logger;
import com.ralnevan.sdk.wi.TaskListener;
import com.ralnevan.sdk.wi.WakefulIntentService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RalnevanApiHelper
  implements TaskListener
{
  /**
   * Two minutes in milliseconds; httpGet and httpPost pass it as both read and connect timeout.
   */
  private static final int TIMEOUT = 120000;

  /**
   * Returns the xid field of a JSON response body, or null when the body is not JSON or has no
   * xid, since getString throws JSONException for a missing key.
   */
  public static String parseXid(HttpResponse response)
  {
    String xid = null;
    try
    {
      JSONObject jsonObj = new JSONObject(response.getServerResponseMessage());
      xid = jsonObj.getString("xid");
    }
    catch (JSONException e)
    {
      new StringBuilder("RalnevanRegistrationManagerJSON Exception in reg response: HttpCode:").append(response.getResponseCode())
        .append(" ,HttpResponseMsg: ").append(response.getResponseMessage()).toString();
      e.getMessage();
      Logger.error();
    }

    return xid;
  }

  public static void addTag(Context context, String tag)
  {
    new StringBuilder("---- adding tag: ").append(tag).toString();
    Logger.info();

    addTags(context, new String[] { tag });
  }

  /**
   * Every branch ends in one TagSender callback. A busy queue, no stored xid or an empty array all
   * report failure without sending a request, and so do URL and I/O errors.
   */
  private static void addTags(Context context, String[] tags) {
    if (canSendTags(context)) {
      if ((AppPrefs.getXid(context) != null) && (tags.length > 0)) {
        String xid = AppPrefs.getXid(context);
        String appKey = AppPrefs.getAppKey(context);
        try
        {
          new StringBuilder("Adding tag/s = ").append(tags).append(" with xid = ").append(AppPrefs.getXid(context))
            .append(" and appKey ").append(appKey).toString();
          Logger.debug();

          // buildTagParams appends one &tag= pair per tag after appKey, so all tags go to the
          // server in a single request.
          String url = "https://sdk.api.push-service.example/2.0/tags/" + xid + "/addtag?appKey=" + appKey + buildTagParams(tags);

          new StringBuilder("Tag query: ").append(url).toString();
          Logger.debug();

          HttpResponse response = httpGet(url);
          new StringBuilder("Response from add tag is : ").append(response.toString()).toString();
          Logger.debug();

          // Only 204 No Content counts as success, and any other 2xx or 3xx code is a failure.
          // Codes of 400 and above never reach here: getInputStream in readResponse throws
          // IOException for them, which lands in the catch below.
          if (response.getResponseCode() == 204) {
            new TagSender(context).onSuccess();
          } else {
            new TagSender(context).onFailure();
          }
        } catch (MalformedURLException e) {
          Logger.warn();
          new TagSender(context).onFailure();
        }
        catch (IOException e) {
          Logger.warn();
          new TagSender(context).onFailure();
        }
      } else {
        new TagSender(context).onFailure();
      }
    }
    else {
      Logger.info();
      new TagSender(context).onFailure();
    }
  }

  // Tags are only sent while no queued actions are pending.
  private static boolean canSendTags(Context context) {
    ActionQueue actionQueue = ActionQueue.getInstance(context);
    return actionQueue.getPendingCount() <= 0;
  }

  /**
   * Fetches the user's tags without the action-queue check. Returns an empty list on 204, a list
   * of tag strings on 200, and null for any other status or any exception, including JSON parse
   * errors.
   */
  public static ArrayList getTags(String appKey, String xid) {
    ArrayList arr = null;

    String url = "https://sdk.api.push-service.example/2.0/tags/" + xid + "/tags" + "?appKey=" + appKey;

    new StringBuilder("getTags query: ").append(url).toString();
    Logger.debug();

    String contentType = "json";
    int connectTimeout = 120000;
    int readTimeout = 120000;

    HttpResponse response=null;
    try
    {
      URLConnection connection = new URL(url).openConnection();
      connection.setReadTimeout(readTimeout);
      connection.setConnectTimeout(connectTimeout);
      connection.addRequestProperty("Accept", "application/" + contentType);
      connection.setRequestProperty("Accept-Charset", "UTF-16");
      connection.setRequestProperty("Accept-Encoding", "UTF-16");

      response = readResponse((HttpURLConnection)connection);

      new StringBuilder("Get Tags response: ").append(response.toString()).toString();
      Logger.info();
      if ((response.getResponseCode() == 200) || (response.getResponseCode() == 204)) {
        // A 204 reply has no body: the user has no tags.
        if (response.getResponseCode() == 204) {
          return new ArrayList();
        }
        String jsonStr = response.getServerResponseMessage();
        JSONObject json = new JSONObject(jsonStr);

        // getString yields the text of the tags value even when it is a JSON array, and that text
        // is parsed again as a JSONArray; each element is kept by its toString.
        JSONArray tags = new JSONArray(json.getString("tags"));
        arr = new ArrayList();
        for (int i = 0; i < tags.length(); i++) {
          arr.add(tags.get(i).toString());
        }

        return arr;
      }

    }
    catch (Exception e)
    {
      Logger.warn();
    }

    return null;
  }

  public static void unTag(Context context, String tag) {
    new StringBuilder("---- unTag: ").append(tag).toString();
    Logger.info();

    unTag(context, new String[] { tag });
  }

  /**
   * Same flow and outcomes as addTags, sent to the untag endpoint.
   */
  private static void unTag(Context context, String[] tags) {
    if (canSendTags(context)) {
      if ((AppPrefs.getXid(context) != null) && (tags.length > 0)) {
        String url = "https://sdk.api.push-service.example/2.0/tags/" + AppPrefs.getXid(context) + "/untag?appKey=" + AppPrefs.getAppKey(context) + buildTagParams(tags);

        new StringBuilder("unTag query: ").append(url).toString();
        Logger.debug();
        try {
          HttpResponse response = httpGet(url);

          if (response.getResponseCode() == 204) {
            Logger.debug();
            new TagSender(context).onSuccess();
          } else {
            new TagSender(context).onFailure();
          }
        }
        catch (MalformedURLException e) {
          Logger.warn();
          new TagSender(context).onFailure();
        }
        catch (IOException e) {
          Logger.warn();
          new TagSender(context).onFailure();
        }
      } else {
        new TagSender(context).onFailure();
      }
    }
    else {
      Logger.info();
      new TagSender(context).onFailure();
    }
  }

  /**
   * Example: {"a b", "c"} gives "&tag=a+b&tag=c", because URLEncoder turns spaces into +. An empty
   * array gives an empty string.
   */
  private static String buildTagParams(String[] tags) {
    String params = "";

    for (String tag : tags) {
      try {
        params = params + "&tag=" + URLEncoder.encode(tag, "UTF-8");
      } catch (UnsupportedEncodingException e) {
        // Every Java platform supports UTF-8.
        throw new IllegalStateException(e);
      }
    }

    return params;
  }

  public static HttpResponse httpGet(String urlString)
    throws IOException
  {
    return httpRequest(urlString, null, "json", TIMEOUT, TIMEOUT);
  }

  public static HttpResponse httpPost(String urlString, String data) throws IOException {
    return httpRequest(urlString, data, "json", TIMEOUT, TIMEOUT);
  }

  public static HttpResponse httpRequest(String urlString, String data, String contentType, int readTimeout, int connectTimeout)
    throws IOException
  {
    URL url = new URL(urlString);
    HttpResponse response = null;

    URLConnection connection = url.openConnection();
    connection.setReadTimeout(TIMEOUT);
    connection.setConnectTimeout(TIMEOUT);

    // Output is enabled and the stream is opened and closed even when data is null; only non-null
    // data is written, encoded as UTF-16 bytes.
    connection.setDoOutput(true);
    connection.setRequestProperty("Accept-Charset", "UTF-16");
    connection.setRequestProperty("Content-Type", "application/" + contentType);

    OutputStream output = null;
    try {
      output = connection.getOutputStream();
      if (data != null)
        output.write(data.getBytes("UTF-16"));
    }
    finally {
      // Closing the output ends the request body before readResponse asks for the reply.
      closeQuietly(output);
    }
    response = readResponse((HttpURLConnection)connection);
    return response;
  }

  private static HttpResponse readResponse(HttpURLConnection connection)
    throws IOException
  {
    // For HttpURLConnection, getInputStream throws IOException when the status is 400 or higher,
    // so such errors surface as exceptions instead of as an HttpResponse.
    connection.getInputStream();

    HttpResponse response = new HttpResponse();
    response.setResponseCode(connection.getResponseCode());

    connection.getHeaderFields()
      .entrySet();

    StringBuffer responseBody = new StringBuffer();

    Reader responseReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

    String line = "";
    try {
      // readLine drops line terminators, so a multi-line body is stored joined into one line,
      // which does not change how it parses as JSON.
      while ((line = ((BufferedReader)responseReader).readLine()) != null) {
        responseBody.append(line);
      }
    } finally {
      responseReader.close();
    }

    response.setServerResponseMessage(responseBody.toString());
    response.setResponseMessage(connection.getResponseMessage());

    return response;
  }

  /**
   * Close errors are swallowed so they cannot replace an exception from the try block or stop the
   * response from being read.
   */
  private static void closeQuietly(OutputStream output)
  {
    if (output != null)
      try {
        output.close();
      }
      catch (IOException ignored)
      {
      }
  }

  public static String formatDate(Date date)
  {
    // A new formatter is made on each call because SimpleDateFormat is not thread-safe; Z writes
    // the zone offset without a colon, as in +0100.
    DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
    return formatter.format(date);
  }

  /**
   * Expects the same pattern as formatDate and throws ParseException otherwise; the result is a
   * Calendar in the default time zone set to the parsed instant.
   */
  public static Calendar parseDate(String date) throws ParseException {
    DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
    Date parsedDate = formatter.parse(date);

    Calendar cal = Calendar.getInstance();
    cal.setTime(parsedDate);

    return cal;
  }

  @Override
  public final void scheduleAlarm(AlarmManager alarmManager, PendingIntent operation, boolean immediate, Context ct)
  {
    long interval = getAlarmInterval(ct);
    long delay = 0L;

    if (!immediate) {
      delay = interval;
    }

    // Type 2 is ELAPSED_REALTIME_WAKEUP: time counts from boot, including sleep, and the alarm
    // wakes the device. With immediate the first run is now, otherwise one interval later, and it
    // then repeats every interval.
    alarmManager.setRepeating(2, SystemClock.elapsedRealtime() + delay, interval, operation);
  }

  @Override
  public final void scheduleWork(Context ct, JSONObject json)
  {
    // Each fired alarm's work goes to LocationIntentService through WakefulIntentService, along
    // with the given JSON.
    WakefulIntentService.sendWakefulWork(ct, LocationIntentService.class, json);
  }

  @Override
  public final long getAlarmInterval(Context ct)
  {
    return AppPrefs.getLocationInterval(ct);
  }

  @Override
  public final String getKey() {
    // The runtime class name is the key, so every instance of a listener type shares one key.
    return getClass().getName();
  }

  @Override
  public final void onStartup(Context ct)
  {
  }

  @Override
  public final void onShutdown(Context ct)
  {
  }
}
