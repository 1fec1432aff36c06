/*
 * Calls the install-referrer receiver directly with a referrer intent and checks two things: the
 * referrer is stored for later loading, and the same intent object is passed on to each listed
 * receiver class that exists. GameReceiver only appends what it gets to forwarded, which the test
 * reads afterwards.
 */
package com.obtarel.west.lcd.sdk.internal.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obtarel.west.lcd.sdk.internal.model.Capabilities;

import host.LcdHost;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReferrerReceiverTest {
    /**
     * Static because the test never holds the GameReceiver instance that is handed the intent.
     */
    static final List<Intent> forwarded = new ArrayList<Intent>();

    public static class GameReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            forwarded.add(intent);
        }
    }

    @Test
    public void referrerIsStoredAndForwardedToTheReceiversThatExist() throws Exception {
        Activity activity = LcdHost.start();
        Intent install = new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=friend");
        Capabilities.init(activity.getApplicationContext());
        // Listed first and naming no class, so forwarding has to get past it without failing
        // before it reaches GameReceiver.
        Capabilities.getReferrerReceivers().add("com.example.NotThere");
        Capabilities.getReferrerReceivers().add(GameReceiver.class.getName());

        new ReferrerReceiver().onReceive(activity, install);

        assertEquals("utm_source=friend", Capabilities.loadReferrer());
        assertEquals(1, forwarded.size());
        assertSame(install, forwarded.get(0));
    }
}
