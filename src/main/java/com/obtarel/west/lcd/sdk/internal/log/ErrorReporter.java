/*
 * Packs a message and an optional exception's stack trace into a JSON object and sends it as an
 * event through LCDSDK.reportEvent.
 */
package com.obtarel.west.lcd.sdk.internal.log;

import com.obtarel.west.lcd.sdk.LCDSDK;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorReporter {
	public static void report(String category, String event, String eventValue, Exception e) {
		// create context data
		JSONObject data = new JSONObject();
		try {
			data.put("message", eventValue);

			String stackTrace = "";
			// With no exception, the "stacktrace" key is still sent, holding an empty string.
			if (e != null) {
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				// printStackTrace writes into the StringWriter through the PrintWriter, so sw
				// holds the full trace text after this call.
				e.printStackTrace(pw);
				stackTrace = sw.toString();
				pw.close();
			}
			data.put("stacktrace", stackTrace);

			LCDSDK.reportEvent(category, event, null, data.toString(), null);
		} catch (JSONException jse) {
			e.printStackTrace();
		}
	}
}
