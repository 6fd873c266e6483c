/*
 * Worker that reads REGISTRATION_TYPE from the JSON extras and runs the matching step. That step
 * is server registration or update through RalnevanRegistrationManager, or C2DM registration
 * through C2DMessaging. Null extras are only logged.
 */
package com.ralnevan.sdk.alarm;

import android.content.Intent;

import com.ralnevan.sdk.c2dm.C2DMessaging;
import com.ralnevan.sdk.util.Logger;
import com.ralnevan.sdk.wi.WakefulIntentService;

import org.json.JSONObject;

public class RegistrationIntentService extends WakefulIntentService
{
    private static final String TAG = "RegistrationIntentService";
    
    public RegistrationIntentService(String s)
    {
        super(s);
    }

    public RegistrationIntentService()
    {
        super(RegistrationIntentService.class.getName());
    }

    @Override
    protected void doWakefulWork(Intent intent, JSONObject extras)
    {
        try
        {
            if(extras != null)
            {
                // getString throws JSONException when the key is missing; the catch below logs it
                // and nothing runs.
                String registrationType = extras.getString(RegistrationAlarmListener.REGISTRATION_TYPE);
                // Types are matched by enum name text; a string that matches none of the three
                // names does nothing.
                if(registrationType.equals(RegistrationAlarmListener.RegistrationType.RALNEVAN_REGISTRATION.name()))
                {
                    RalnevanRegistrationManager.register(getApplicationContext());
                }
                else if(registrationType.equals(RegistrationAlarmListener.RegistrationType.RALNEVAN_UPDATE.name()))
                {
                    RalnevanRegistrationManager.update(getApplicationContext());
                }
                else if(registrationType.equals(RegistrationAlarmListener.RegistrationType.C2DM_REGISTRATION.name()))
                {
                    C2DMessaging.register(getApplicationContext());
                }                
            }
            else
            {
                Logger.e(TAG, "Extra is null in RalnevanRegistrationListener, the extra should define a type (registration or update)");
            }
            
        }
        catch (Exception e)
        {
            // Errors from parsing the extras, or exceptions that escape the registration calls,
            // end here; they are logged and not rethrown.
            Logger.e(TAG, "Error while getting registration extra form json", e);
        }
    }
}
