/*
 * Holds one purchase record parsed from a JSON object that uses snake_case keys. The constructor
 * requires all eleven keys and throws JSONException if any one is missing or cannot be converted
 * to its field's type. After construction, the plain getters and setters expose each value with no
 * validation and no link back to the source JSON.
 */
package com.obtarel.west.lcd.sdk.internal.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Transaction  {
	private String displayName;
	private String vcur;
	private int vcurAmt;
	private String sku;
	private long orderTimestamp;
	private String cur;
	private double curAmt;
	private double amtUsd;
	private String transactionId;
	private long vcurNewBalance;
	private String service;

	/**
	 * Fields are assigned in order, and the first failing key aborts construction, so no partially
	 * built object reaches the caller.
	 */
	public Transaction(JSONObject jsonObject) throws JSONException {
		this.displayName = jsonObject.getString("display_name");
		this.vcur = jsonObject.getString("vcur");
		// getInt accepts a numeric value and converts it to int, and a non-numeric value throws
		// JSONException.
		this.vcurAmt = jsonObject.getInt("vcur_amt");
		this.sku = jsonObject.getString("sku");
		this.orderTimestamp = jsonObject.getLong("order_timestamp");
		this.cur = jsonObject.getString("cur");
		this.curAmt = jsonObject.getDouble("cur_amt");
		this.amtUsd = jsonObject.getDouble("amt_usd");
		this.transactionId = jsonObject.getString("transaction_id");
		// Read as a long, unlike the int purchase amount above.
		this.vcurNewBalance = jsonObject.getLong("vcur_new_balance");
		this.service = jsonObject.getString("service");
	}
	
	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getVcur() {
		return vcur;
	}

	public void setVcur(String vcur) {
		this.vcur = vcur;
	}

	public int getVcurAmt() {
		return vcurAmt;
	}

	public void setVcurAmt(int vcurAmt) {
		this.vcurAmt = vcurAmt;
	}

	public String getSku() {
		return sku;
	}

	public void setSku(String sku) {
		this.sku = sku;
	}

	public long getOrderTimestamp() {
		return orderTimestamp;
	}

	public void setOrderTimestamp(long orderTimestamp) {
		this.orderTimestamp = orderTimestamp;
	}

	public String getCur() {
		return cur;
	}

	public void setCur(String cur) {
		this.cur = cur;
	}

	public double getCurAmt() {
		return curAmt;
	}

	public void setCurAmt(double curAmt) {
		this.curAmt = curAmt;
	}

	public double getAmtUsd() {
		return amtUsd;
	}

	public void setAmtUsd(double amtUsd) {
		this.amtUsd = amtUsd;
	}

	public String getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	public long getVcurNewBalance() {
		return vcurNewBalance;
	}

	public void setVcurNewBalance(long vcurNewBalance) {
		this.vcurNewBalance = vcurNewBalance;
	}

	public String getService() {
		return service;
	}

	public void setService(String service) {
		this.service = service;
	}

}
