/*
 * Handles an install-referrer broadcast in three steps: it initializes Capabilities from the
 * application context, saves the intent's "referrer" extra when present, then passes the same
 * context and intent to each receiver class name that Capabilities.getReferrerReceivers returns.
 * Forwarding goes through reflection, so each listed class is loaded by its fully qualified name
 * and a fresh instance is made for every broadcast.
 */
package com.obtarel.west.lcd.sdk.internal.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.obtarel.west.lcd.sdk.internal.log.Logger;
import com.obtarel.west.lcd.sdk.internal.model.Capabilities;

import java.lang.reflect.InvocationTargetException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import org.json.JSONException;

/**
 * Receives the install referrer, stores it and forwards the intent to the
 * BroadcastReceivers that are registered in "lcd.json" file.<br>
 * The class names of the registered receivers must include their package name.
 */
public class ReferrerReceiver extends BroadcastReceiver {
	private static String logTag = ReferrerReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.info(logTag, "ReferrerReceiver is called.");

		try {
			// Every checked failure of init is rethrown as IllegalStateException, so when init
			// fails nothing is saved and no receiver is called.
			Capabilities.init(context.getApplicationContext());
		} catch (JSONException e) {
			e.printStackTrace();
			throw new IllegalStateException("lcd.json is invalid JSON file.");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			throw new IllegalStateException("Application is not managed in package manager.");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			throw new IllegalStateException("SHA-1 algorithm is not supported.");
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			throw new IllegalStateException("Failed to reflect the methods in old android version.");
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			throw new IllegalStateException("Failed to reflect the methods in old android version.");
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			throw new IllegalStateException("Failed to reflect the methods in old android version.");
		} catch (InvocationTargetException e) {
			e.printStackTrace();
			throw new IllegalStateException("Failed to reflect the methods in old android version.");
		}

		final String referrer = intent.getStringExtra("referrer");

		Logger.info(logTag, "referrer : " + referrer);
		// A broadcast without the extra still reaches the forwarding loop; only the save is
		// skipped.
		if (referrer != null) {
			Capabilities.saveReferrer(referrer);
		}

		final List<String> referrerReceivers = Capabilities.getReferrerReceivers();
		for (int i = 0; i < referrerReceivers.size(); i++) {
			final String receiver = referrerReceivers.get(i);
			try {
				// Each entry must be a fully qualified name of a class that extends
				// BroadcastReceiver and has an accessible no-argument constructor; an entry that
				// cannot be found, instantiated or accessed is logged and the loop moves on to the
				// next.
				final Class<?> clazz = Class.forName(receiver);
				final BroadcastReceiver receiverInstance = (BroadcastReceiver) clazz.newInstance();
				// The forwarded receiver gets the same intent this method received, so it sees the
				// same referrer extra.
				receiverInstance.onReceive(context, intent);
				Logger.info(logTag, "Called : " + receiver);
			} catch (ClassNotFoundException e) {
				Logger.error(logTag, "Can't find class for BroadcastReceiver : " + receiver);
			} catch (InstantiationException e) {
				Logger.error(logTag, "Can't create BroadcastReceiver instance : " + receiver);
			} catch (IllegalAccessException e) {
				Logger.error(logTag, "Can't access the class : " + receiver);
			}
		}
	}
}
