/*
 * Checks that SdkManifestVerifier returns a warning only once the service it inspects is missing
 * from the package manager. Both warnings start out null, and each becomes non-null after its
 * service is removed.
 */
package com.ralnevan.sdk;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;

import com.ralnevan.sdk.location.GeofenceIntentService;
import com.ralnevan.sdk.location.LocationUpdateService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The location and geofence warnings appear only when the manifest lacks what they need. */
@RunWith(RobolectricTestRunner.class)
public class SdkManifestVerifierTest {

    @Test
    public void warningsFollowTheManifest() {
        Context context = RuntimeEnvironment.getApplication();
        // The test app's manifest declares both services, so no warning is expected before
        // anything is removed.
        assertNull(SdkManifestVerifier.getLocationServiceWarning(context));
        assertNull(SdkManifestVerifier.getGeofenceServiceWarning(context));

        // Removing the components from the shadow package manager has the same effect as a
        // manifest that never declared them.
        shadowOf(context.getPackageManager()).removeService(new ComponentName(context, LocationUpdateService.class));
        shadowOf(context.getPackageManager()).removeService(new ComponentName(context, GeofenceIntentService.class));
        assertNotNull(SdkManifestVerifier.getLocationServiceWarning(context));
        assertNotNull(SdkManifestVerifier.getGeofenceServiceWarning(context));
    }
}
