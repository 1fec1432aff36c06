package com.obtarel.west.lcd.sdk;

import static host.LcdHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.obtarel.west.lcd.sdk.user.User;

import host.LcdHost;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import lcdserver.LcdServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LCDSDKTest {
    private Activity activity;
    private final List<String> events = new ArrayList<String>();
    private final LCDSDK.EventHandler handler = new LCDSDK.EventHandler() {
        @Override
        public void onSDKWebViewProcess(LCDSDK.SDKWebViewProcess action) {
            events.add("process " + action);
        }

        @Override
        public void onSessionUpdate(String accessToken, User lcdUser) {
            events.add("session " + accessToken + " " + lcdUser.getUserId());
        }

        @Override
        public void onSessionError(LCDError error) {
            events.add("error " + error.getErrorCode());
        }

        @Override
        public void onRemoteMessage(String showInfoJson, String customDataJson) {
        }
    };

    @Before
    public void setUp() throws Exception {
        activity = LcdHost.start();
    }

    @Test
    public void initBuildsTheSdkFromLcdJson() throws Exception {
        InputStream in = activity.getAssets().open("lcd.json");
        JSONObject config = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        assertNull(LCDSDK.getCurrentUser());

        LCDSDK.init(activity, handler);

        assertNotNull(LCDSDK.getCurrentUser());
        assertEquals(config.getBoolean("sandbox"), LCDSDK.isSandbox());
        assertEquals(config.getBoolean("staging"), LCDSDK.isStaging());
        assertTrue(LCDSDK.getSDKVersion().startsWith("Android-v2.6.2"));
    }

    @Test
    public void firstResumeOpensASessionThroughTheCreateSessionPage() throws Exception {
        LcdHost.openSession(activity, handler);

        String token = LCDSDK.getAccessToken();
        long userId = LCDSDK.getCurrentUser().getUserId();
        assertTrue(userId > 0);
        assertTrue(events.contains("session " + token + " " + userId));
        assertEquals("store-" + userId, LCDSDK.getCurrentUser().getStoreAccount().getStoreUserId());
    }
}
