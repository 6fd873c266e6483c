/*
 * Base for tests that run the whole SDK. Each test gets a fresh StubServer, an Endpoint pointed at
 * it and a Host whose app is the context. The server is stopped after every test and the endpoint
 * reset to the American default. registerDevice gives subclasses a device that is already
 * registered, by sending the C2DM answer through answerC2dm.
 */
package com.ralnevan.sdk;

import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.Intent;

import com.ralnevan.sdk.api.RalnevanSDK;
import com.ralnevan.sdk.wi.Host;
import com.ralnevan.stub.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the SDK as an app would, against the server stand-in, with the test playing the host's part
 * and Google's C2DM service.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {

    protected StubServer server;
    protected Host host;
    protected Application context;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the server take any free port, which is why the endpoint is set from
        // baseUrl() and not from a fixed address.
        server = StubServer.start(0);
        Endpoint.getInstance().setCustomEndpoint(server.baseUrl(), server.twoPlusUrl());
        host = new Host();
        context = host.app();
    }

    @After
    public void stopServer() {
        server.stop();
        // Endpoint is a shared singleton, so it is restored here or the next test would still
        // point at the stopped server.
        Endpoint.getInstance().setAmericanEndpoint();
    }

    /** Google's C2DM service answers a REGISTER request. */
    protected void answerC2dm(String extra, String value) {
        // The category carries the app's package so the broadcast matches the app's own C2DM
        // receiver, the way a real answer would.
        context.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION")
                .addCategory(context.getPackageName()).putExtra(extra, value));
    }

    /** Starts the SDK on a first launch and plays C2DM until the server has registered the device. */
    protected String registerDevice(String appKey, String registrationId) throws Exception {
        RalnevanSDK.start(context, appKey, "SENDER");
        // The SDK must have sent its REGISTER request before an answer is sent; an answer sent
        // earlier would have no request to match.
        host.until(() -> host.takeExternal("com.google.android.c2dm.intent.REGISTER") != null);
        answerC2dm("registration_id", registrationId);
        // A non-null xid means the server accepted the registration and the SDK stored the device
        // id it returned.
        host.until(() -> RalnevanSDK.getXidKey(context) != null);
        assertNotNull(server.device(RalnevanSDK.getXidKey(context)));
        return RalnevanSDK.getXidKey(context);
    }
}
