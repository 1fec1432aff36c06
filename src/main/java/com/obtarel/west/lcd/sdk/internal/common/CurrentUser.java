/*
 * Holds the signed-in user's profile in one lazily created object, so every caller of getInstance
 * reads and writes the same fields inherited from User. The setters write those inherited fields
 * directly, and parseStoreType turns a store-type string from a server response into a
 * StoreAccount.StoreType. StoreCredentials fills the protected StoreAccount fields through its
 * constructor so a complete account can be attached with setStoreAccount.
 */
package com.obtarel.west.lcd.sdk.internal.common;

import com.obtarel.west.lcd.sdk.user.StoreAccount;
import com.obtarel.west.lcd.sdk.user.User;

public class CurrentUser extends User {
	private static CurrentUser instance = null;

	private CurrentUser() {	
	}

	/**
	 * Creates the object on the first call, and every later call returns that same object.
	 */
	public static CurrentUser getInstance() {
		if (instance == null) {
			instance = new CurrentUser();
		}
		
		return instance;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public void setCountry(String country) {
		this.country = country;
	}
	
	public void setRegion(String region) {
		this.region = region;
	}
	
	public void setCity(String city) {
		this.city = city;
	}
	
	public void setDeveloper(boolean isDev) {
		this.developer = isDev;
	}
	
	public void setStoreAccount(StoreAccount storeAccount) {
		this.storeAccount = storeAccount;
	}
	
	/**
	 * Matching is exact and case-sensitive, so "google" yields null. A null argument also yields
	 * null, because each comparison is made on the literal.
	 */
	public static StoreAccount.StoreType parseStoreType(String json) {
		if ("GOOGLE".equals(json)) {
			return StoreAccount.StoreType.GOOGLE;
		} else if ("AMAZON".equals(json)) {
			return StoreAccount.StoreType.AMAZON;
		} else if ("UNITY_EDITOR".equals(json)) {
			return StoreAccount.StoreType.UNITY_EDITOR;
		} else {
			return null;
		}
	}
	
	/**
	 * Exists only to set StoreAccount's fields in one constructor call.
	 */
	public static class StoreCredentials extends StoreAccount {
		public StoreCredentials(StoreAccount.StoreType storeType, String storeUserId, String advertisingId, String token) {
			this.storeType = storeType;
			this.storeUserId = storeUserId;
			this.advertisingId = advertisingId;
			this.token = token;
		}
	}

}
