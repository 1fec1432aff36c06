/*
 * Collects app and device facts once, reading flags from the lcd.json asset and querying Android
 * services. It also persists a referrer and a user id in the "StoreHelper.DeviceInfo" preferences.
 * init(Context) builds the single instance, and every static accessor reads that instance. Before
 * init succeeds, the instance-backed accessors return fixed defaults: false, null, -1, 0, an empty
 * list, or true for fullScreen. The setters are silently ignored at that point. Other fields, such
 * as storeType, advertisingId and publishedAppVersion, start empty and are filled later through
 * the static setters.
 */
package com.obtarel.west.lcd.sdk.internal.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.obtarel.west.lcd.sdk.internal.log.Logger;
import com.obtarel.west.lcd.sdk.user.StoreAccount;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * getRealMetrics is used only behind the API-level check in the constructor, which is why the
 * NewApi lint is suppressed.
 */
@SuppressLint("NewApi")
public class Capabilities {
	/**
	 * Null until init completes without throwing.
	 */
	private static Capabilities instance = null;
	private static String tag = Capabilities.class.getSimpleName();
	
	// define in SDK
	private static final String sdkVersion = String.format("Android-%s-%s", "v2.6.2.790", "eae6b32");
	
	// define in lcd.json
	private boolean sandbox = false;
	/**
	 * These values apply when lcd.json is missing or leaves a key out.
	 */
	private boolean staging = false;
	private boolean debugLog = false;
	private boolean fullScreen = true;
	/**
	 * Holds entries from the lcd.json "referrerReceivers" array in file order, including any
	 * duplicates.
	 */
	private ArrayList<String> referrerReceivers = new ArrayList<String>();
	
	// store type
	private StoreAccount.StoreType storeType;
	
	// bundleId for the app
	private String bundleId;
	
	// signature's SHA1 hash
	private String signatureSha1;
	
	private String googleClientId;
	
	private String googleSenderId;

	// advertising identifier
	private String advertisingId;
	
	// app version
	private String appVersion;
	
	// carrier
	private String carrier;
	
	// networkType
	private String networkType;
	
	// deviceWidth
	private int deviceWidth;
	
	// deviceHeight
	private int deviceHeight;
	
	private boolean developer;
	
	// app version of published in store
	private String publishedAppVersion;
	
	/**
	 * Apart from the caught IOException, every checked exception propagates to init. A malformed
	 * lcd.json or a non-boolean flag value therefore aborts construction and leaves the instance
	 * null.
	 */
	private Capabilities(Context context) throws JSONException, PackageManager.NameNotFoundException, NoSuchAlgorithmException, NoSuchMethodException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		this.context = context;
		
		InputStream is;
		// Only IOException is caught here, so a missing asset falls back to the defaults, while a
		// JSONException from bad content escapes the constructor.
		try {
			is = context.getResources().getAssets().open("lcd.json");
		
			InputStreamReader inputStreamReader = new InputStreamReader(is);
			StringBuilder sb = new StringBuilder();
			BufferedReader br = new BufferedReader(inputStreamReader);
			String read = br.readLine();
	
			// Lines are joined without separators. This is harmless for JSON because the parser
			// ignores the whitespace between tokens.
			while (read != null) {
				sb.append(read);
				read = br.readLine();
			}
			br.close();
			
			JSONObject config = new JSONObject(sb.toString());
			if ( config.has("sandbox") ) {
				sandbox = config.getBoolean("sandbox");
			}
			if ( config.has("staging") ) {
				staging = config.getBoolean("staging");
			}
			if ( config.has("debugLog") ) {
				debugLog = config.getBoolean("debugLog");
			}
			if ( config.has("fullScreen") ) {
				fullScreen = config.getBoolean("fullScreen");
			}
			// debugLog survives only in a development config. For example, {"debugLog":true} alone
			// ends as false, but {"staging":true,"debugLog":true} keeps it true.
			if ( !sandbox && !staging ) {
				// always set debugLog false when not developing mode.
				debugLog = false;
			}
			
			if ( config.has("referrerReceivers") ) {
				JSONArray array = config.getJSONArray("referrerReceivers");
				// getString throws JSONException for an element it cannot return as a string,
				// which aborts the whole constructor.
				for (int i = 0; i < array.length(); i++) {
					referrerReceivers.add(array.getString(i));
				}
			}
		} catch (IOException e) {
			// Failed to read lcd.json for some reason. Ignore this error
			// and use these default values.
			Logger.info(tag, "Error reading lcd.json! Loading default config!");
		}

		Logger.info(tag, "sandbox : " + sandbox);
		Logger.info(tag, "staging : " + staging);
		
		// retrieve bundle id
		bundleId = context.getPackageName();
		
		// package manager
		PackageManager packageManager = context.getPackageManager();
		
		// app version
		PackageInfo packageInfo = packageManager.getPackageInfo(bundleId, PackageManager.GET_ACTIVITIES);
		appVersion = packageInfo.versionName;
		
		// retrieve sha1 of the signing certificate
		PackageInfo info = packageManager.getPackageInfo(bundleId, PackageManager.GET_SIGNATURES);
		// Only the first signing certificate is hashed, giving a 40-character lowercase hex
		// string.
		signatureSha1 = sha1(info.signatures[0].toByteArray());
		
		// retrieve carrier
		TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		carrier = manager.getNetworkOperatorName();
		// An empty operator name, which is common on devices without a SIM, is reported as
		// "UNKNOWN".
		if (carrier == null || "".equals(carrier)) {
			carrier = "UNKNOWN";
		}
		
		// network type
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Defaults to "wifi" and switches to "wwan" only for a connected network that is not wifi,
		// so having no connection at all also reports "wifi".
		networkType = "wifi";
		if (connectivityManager != null) {
			NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
			if (activeNetwork != null && activeNetwork.isConnected() && activeNetwork.getType() != ConnectivityManager.TYPE_WIFI) {
				networkType = "wwan";
			}
		}
		
		// device width, height
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// These first values may leave out system decorations. They are replaced below when a
		// real-size source is available.
		deviceWidth = display.getWidth();
		deviceHeight = display.getHeight();
		
		// On API 17 and later, getRealMetrics gives the full physical pixel size, including areas
		// the system bars occupy.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			DisplayMetrics displayMetrics = new DisplayMetrics();
			display.getRealMetrics(displayMetrics);
			deviceWidth = displayMetrics.widthPixels;
			deviceHeight = displayMetrics.heightPixels;
		} else {
			// On older versions, hidden raw-size methods are tried by reflection. If any of these
			// steps fails, the getWidth/getHeight values set above are kept.
			try {
				Class<?> clazz = Display.class;
				Method getRawHeightMethod = clazz.getMethod("getRawHeight");
				deviceWidth = (Integer) clazz.getMethod("getRawWidth").invoke(display);
				deviceHeight = (Integer) getRawHeightMethod.invoke(display);
			} catch (IllegalArgumentException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			} catch (NoSuchMethodException e) {
			}
		}
		
		// developer
		developer = false;
		// check that sample app is installed or not.  
		List<ApplicationInfo> packages = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
		// Scans every installed application, and developer becomes true if the fixed sample
		// package name is among them.
		for (ApplicationInfo app : packages) {
			if (app.packageName.equals("com.obtarel.west.lcd.LCDSampleApp")) {
				this.developer = true;
			}
		}
		
		Logger.debug( tag, toString() );
	}

	/**
	 * Lists all collected values on one line for debug logging.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Capabilities: [SDK_VERSION=").append(sdkVersion);
		sb.append(", sandbox=").append(sandbox);
		sb.append(", staging=").append(staging);
		sb.append(", debugLog=").append(debugLog);
		sb.append(", fullScreen=").append(fullScreen);
		sb.append(", bundleId=").append(bundleId);
		sb.append(", storeType=").append(storeType);
		sb.append(", googleClientId=").append(googleClientId);
		sb.append(", googleSenderId=").append(googleSenderId);
		sb.append(", advertisingId=").append(advertisingId);
		sb.append(", appVersion=").append(appVersion);
		sb.append(", carrier=").append(carrier);
		sb.append(", networkType=").append(networkType);
		sb.append(", deviceWidth=").append(deviceWidth);
		sb.append(", deviceHeight=").append(deviceHeight);
		sb.append(", developer=").append(developer);
		sb.append(", publishedAppVersion=").append(publishedAppVersion);
		sb.append(", referrerReceivers=[").append(referrerReceivers).append("]");
		return sb.toString();
	}

	/**
	 * Only the first successful call builds the instance, and later calls ignore their Context. If
	 * construction throws, instance stays null and the next call tries again.
	 */
	static public void init(Context ctx) throws JSONException, PackageManager.NameNotFoundException, NoSuchAlgorithmException, NoSuchMethodException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		if (instance == null) {
			instance = new Capabilities(ctx);
		}
	}

	/**
	 * The getters below follow one pattern: return a fixed default when init has not succeeded,
	 * otherwise return the instance field.
	 */
	static public boolean isSandbox() {
		if (instance == null) {
			return false;
		}

		return instance.sandbox;
	}
	
	static public boolean isStaging() {
		if (instance == null) {
			return false;
		}

		return instance.staging;
	}
	
	static public boolean isDebugLog() {
		if (instance == null) {
			return false;
		}

		return instance.debugLog;
	}

	/**
	 * This is the only boolean getter that defaults to true, matching the field's initial value.
	 */
	static public boolean isFullScreen() {
		if (instance == null) {
			return true;
		}

		return instance.fullScreen;
	}
	
	static public String getBundleId() {
		if (instance == null) {
			return null;
		}
		
		return instance.bundleId;
	}
	
	static public String getSignatureSha1() {
		if (instance == null) {
			return null;
		}
		
		return instance.signatureSha1;
	}
	
	static public StoreAccount.StoreType getStoreType() {
		if (instance == null) {
			return null;
		}
		
		return instance.storeType;
	}
	
	/**
	 * The setters below store nothing before init, and no error is reported.
	 */
	static public void setStoreType(StoreAccount.StoreType storeType) {
		if (instance == null) {
			return;
		}
		
		instance.storeType = storeType;
	}
	
	static public String getGoogleClientId() {
		if (instance == null) {
			return null;
		}
		
		return instance.googleClientId;
	}
	
	static public void setGoogleClientId(String clientId) {
		if (instance == null) {
			return;
		}
		
		instance.googleClientId = clientId;
	}
	
	static public void setGoogleSenderId(String senderId) {
		if (instance == null) {
			return;
		}
		
		instance.googleSenderId = senderId;
	}

	static public String getAppVersion() {
		if (instance == null) {
			return null;
		}
		
		return instance.appVersion;
	}
	
	static public String getSdkVersion() {
		return sdkVersion;
	}
	
	static public String getAdvertisingId() {
		if (instance == null) {
			return null;
		}
		
		return instance.advertisingId;
	}

	static public void setAdvertisingId(String advertisingId) {
		if (instance == null) {
			return;
		}
		
		instance.advertisingId = advertisingId;
	}

	/**
	 * Joins the build codename and release string with a space.
	 */
	static public String getOsVersion() {
		return android.os.Build.VERSION.CODENAME + " " + android.os.Build.VERSION.RELEASE;
	}

	static public String getDeviceModel() {
		return android.os.Build.MODEL;
	}

	static public String getDeviceManufacturer() {
		return android.os.Build.MANUFACTURER;
	}

	static public String getLocale() {
		return Locale.getDefault().toString();
	}
	
	static public String getCarrier() {
		if (instance == null) {
			return null;
		}
		
		return instance.carrier;
	}

	static public String getNetworkType() {
		if (instance == null) {
			return null;
		}
		
		return instance.networkType;
	}
	
	/**
	 * -1 signals that the size is not known because init has not run.
	 */
	static public int getDeviceWidth() {
		if (instance == null) {
			return -1;
		}
		
		return instance.deviceWidth;
	}
	
	static public int getDeviceHeight() {
		if (instance == null) {
			return -1;
		}
		
		return instance.deviceHeight;
	}
	
	static public String getTimeZoneId() {
		return TimeZone.getDefault().getID();
	}

	/**
	 * Milliseconds from UTC, adding the zone's DST savings whether or not daylight time is in
	 * effect now. For example, a zone with a raw offset of -18000000 and 3600000 of DST savings
	 * returns -14400000 in any season.
	 */
	static public int getTimeZoneOffset() {
		return TimeZone.getDefault().getRawOffset() + TimeZone.getDefault().getDSTSavings();
	}

	/**
	 * Returns the instance's own list, so changes a caller makes to it alter the stored receivers.
	 * Before init, each call gets a new empty list.
	 */
	static public List<String> getReferrerReceivers() {
		if (instance == null) {
			return new ArrayList<String>();
		}
		
		return instance.referrerReceivers;
	}

	static public void saveReferrer(String referrer) {
		// Null or empty referrers are ignored, so an existing saved value is never overwritten
		// with nothing.
		if (referrer == null || instance == null || referrer.isEmpty()) {
			return;
		}
		
		// commit writes synchronously, so the value is on disk before this method returns.
		SharedPreferences.Editor editor = instance.context.getSharedPreferences("StoreHelper.DeviceInfo", Context.MODE_PRIVATE).edit();
		editor.putString("referrer", referrer);
		editor.commit();
	}

	static public String loadReferrer() {
		if (instance == null) {
			return null;
		}
		
		SharedPreferences sprefs = instance.context.getSharedPreferences("StoreHelper.DeviceInfo", Context.MODE_PRIVATE);
		return sprefs.getString("referrer", null);
	}

	static public boolean isDeveloper() {
		if (instance == null) {
			return false;
		}
		
		return instance.developer;
	}
	
	static public String getPublishedAppVersion() {
		if (instance == null) {
			return null;
		}
		
		return instance.publishedAppVersion;
	}
	
	static public void setPublishedAppVersion(String appVersion) {
		if (instance == null) {
			return;
		}
		
		instance.publishedAppVersion = appVersion;
	}

	/**
	 * Stored in the same preferences file as the referrer, under "userId".
	 */
	static public void saveUserId(long userId) {
		if (instance == null) {
			return;
		}
		
		SharedPreferences.Editor editor = instance.context.getSharedPreferences("StoreHelper.DeviceInfo", Context.MODE_PRIVATE).edit();
		editor.putLong("userId", userId);
		editor.commit();
	}

	/**
	 * 0 doubles as "not stored", both before init and when the key is absent.
	 */
	static public long loadUserId() {
		if (instance == null) {
			return 0;
		}
		
		SharedPreferences sprefs = instance.context.getSharedPreferences("StoreHelper.DeviceInfo", Context.MODE_PRIVATE);
		return sprefs.getLong("userId", 0);
	}

	/**
	 * Because 0 is the absent marker, a saved user id of 0 counts as no user id.
	 * SessionManager.track relies on this when it drops PAUSE actions.
	 */
	static public boolean hasUserId() {
		return loadUserId() != 0;
	}

	/**
	 * Kept so the static preference methods can reach SharedPreferences after init.
	 */
	private Context context;

	// hex-encoded SHA-1 digest of the given bytes
	static private String sha1(byte[] bytes) throws NoSuchAlgorithmException {
		MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
		sha1.reset();
		sha1.update(bytes);
		byte[] digest = sha1.digest();
		// Signum 1 keeps the digest positive, and %040x pads with leading zeros. A digest
		// beginning with a zero byte therefore still gives all 40 hex digits.
		BigInteger bigInt = new BigInteger(1,digest);
		return String.format("%040x", bigInt);
	}

}
