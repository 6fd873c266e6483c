/*
 * Calls the tagging endpoint over HTTP for the device named by the stored xid and app key, to
 * read, add or remove its tags. Each request URL is the Endpoint tagging base, then the xid and an
 * action path, then appKey and one encoded tag parameter per tag. Success is decided by the status
 * code alone. isUpdateQueueEmpty gates work while registration items are queued: unTag checks it
 * itself, and TagIntentService checks it before calling addTag.
 */
package com.ralnevan.sdk.alarm;

import android.content.Context;

import com.ralnevan.sdk.Endpoint;
import com.ralnevan.sdk.SdkData;
import com.ralnevan.sdk.queue.RegistrationQueueManger;
import com.ralnevan.sdk.util.HttpHelper;
import com.ralnevan.sdk.util.Logger;
import com.ralnevan.sdk.util.URLParamEncoder;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

class RalnevanTagManager
{
    private static final String TAG = "RalnevanTagManager";
    

    public static boolean addTag(Context ctx, String tag)
    {
        Logger.i(TAG, "---- adding tag: " + tag);
        // The single-tag form runs no registration-queue check; callers such as TagIntentService
        // do that first.
        return addTag(ctx, new String[] { tag });
    }

    static boolean isUpdateQueueEmpty(Context context)
    {
        // True only when the registration queue holds zero items.
        return (RegistrationQueueManger.getRegistrationQueue(context).elementCount() < 1);        
    }
    
    /**
     * Returns an empty list on 204 and the parsed list on 200. Any other status, and any
     * exception, including a missing "tags" key or JSON that does not parse, gives null, so
     * callers must tell null apart from empty.
     */
    public static ArrayList<String> getTags(Context ctx,String appKey, String xid)
    {
        // With xid "abc" and appKey "k", the query is the tagging base + "abc/tags?appKey=k".
        String query = Endpoint.getInstance().getTaggingURL() + xid + "/tags";
        query += "?appKey=" + appKey;
        
        Logger.d(TAG, "getTags query: " + query);   
        try {
            HttpHelper.Response response = HttpHelper.get(query);
            Logger.i(TAG,"Get Tags response: "+response.toString());

            if (response.getHttpResponseCode() == 200 ||
                response.getHttpResponseCode() == 204)
            {
                // A 204 reply carries no body: the device has no tags.
                if (response.getHttpResponseCode() == 204)
                {
                    return new ArrayList<String>();
                }
                // Only a 200 reply gets here; its body must be a JSON object that holds a "tags"
                // array.
                JSONObject obj = new JSONObject(response.getResponseMessage());
                JSONArray array = new JSONArray(obj.getString("tags"));            
                ArrayList<String> tags = new ArrayList<String>();
                if(array == null)
                {
                    return null;
                }
                
                for( int i=0; i< array.length(); i++ ){    
                    // Each element is stored as its toString() text, so a numeric tag comes back
                    // as its decimal string.
                    tags.add(array.get(i).toString());
                }
                return tags;
            }
        }
        catch (Exception e)
        {
            Logger.e(TAG, "Error: ",e);
            return null;
        }       
        
        return null;
    }

    public static boolean addTag(Context ctx, String[] tags)
    {
        // A missing xid or an empty array returns false with no request sent.
        if (SdkData.getXid(ctx) != null && tags.length > 0)
        {
            String xid = SdkData.getXid(ctx);
            String appKey = SdkData.getAppKey(ctx);

            try
            {
                Logger.d(TAG, "Adding tag/s = " + tags + " with xid = "+SdkData.getXid(ctx) +
                        " and appKey "+appKey);
                
                String query = Endpoint.getInstance().getTaggingURL() + xid + "/addtag";
                // For xid "abc", appKey "k" and tags {"x"}, the query is the tagging base +
                // "abc/addtag?appKey=k&tag=" + the encoded "x".
                query += "?appKey=" + appKey + getTagString(tags);
                
                Logger.d(TAG, "Tag query: " + query);
                HttpHelper.Response response = HttpHelper.post(query);
                
                Logger.d(TAG, "Response from add tag is : " + response.toString());
                
                // Only 204 counts as added; a 200 or any other code falls through to false.
                if (response.getHttpResponseCode() == 204)
                {
                    return true;                    
                }
                
            }
            catch (MalformedURLException e)
            {                
                // Network and URL errors are logged only, and the method still returns false.
                Logger.e(TAG, "Tag faild",e);
            }
            catch (IOException e)
            {                
                Logger.e(TAG, "Tag faild",e);
            }
        }
        
        return false;
    }

    public static boolean unTag(Context ctx, String tag)
    {
        Logger.i(TAG, "---- unTag: " + tag);
        return unTag(ctx, new String[] { tag });
    }

    /**
     * Returns true only on 204. Pending registration work counts as a failure. Like addTag, it
     * does not report to the tag queue; the caller does.
     */
    public static boolean unTag(Context ctx, String[] tags)
    {
        // This check runs before the xid check, so pending registration work returns false even
        // when no xid is stored.
        if (!isUpdateQueueEmpty(ctx))
        {
            Logger.i(TAG, "||||| unTag faild update in progress |||||");
            return false;
        }
        
        if (SdkData.getXid(ctx) != null && tags.length > 0)
        {
            String query = Endpoint.getInstance().getTaggingURL() + SdkData.getXid(ctx) + "/untag";
            query += "?appKey=" + SdkData.getAppKey(ctx) + getTagString(tags);

            Logger.d(TAG, "unTag query: " + query);

            try
            {
                HttpHelper.Response response = HttpHelper.post(query);
                // As with addTag, any status but 204, or an exception, ends in false.
                if (response.getHttpResponseCode() == 204)
                {
                    Logger.d(TAG, "unTag Succeed");
                    return true;
                }
            }
            catch (MalformedURLException e)
            {
                Logger.e(TAG, "Tag faild",e);
            }
            catch (IOException e)
            {
                Logger.e(TAG, "Tag faild",e);
            }            
        }
        
        return false;
    }

    /**
     * Builds one "&tag=" pair per tag, with each value passed through URLParamEncoder. An empty
     * array gives "", which adds nothing to the query.
     */
    private static String getTagString(String[] tags)
    {
        String tagRes = "";

        for (String tag : tags)
        {
            tagRes += "&tag=" + URLParamEncoder.encode(tag) ;
        }

        return tagRes;
    }

}
