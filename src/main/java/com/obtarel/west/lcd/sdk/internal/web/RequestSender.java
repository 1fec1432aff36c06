/*
 * Sends a JSON request over HTTPS to the SdkWebViewManager host on an AsyncTask and reports the
 * result to a ResultCallback on the main thread. The background step builds the URL from path and
 * params, sets the auth and app headers, writes the body and reads the reply into an ApiResponse.
 * handleResponse then sorts it by status: 0 is a network error, 2xx is parsed JSON, 401 starts a
 * new session and retries once, and anything else is an LCD error. Both public overloads start
 * with ignore401 false, so a retry is allowed.
 */
package com.obtarel.west.lcd.sdk.internal.web;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;

import com.obtarel.west.lcd.sdk.LCDError;
import com.obtarel.west.lcd.sdk.internal.common.ApiError;
import com.obtarel.west.lcd.sdk.internal.log.Logger;
import com.obtarel.west.lcd.sdk.internal.model.Capabilities;
import com.obtarel.west.lcd.sdk.internal.model.SessionManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestSender {
	private static String tag = RequestSender.class.getSimpleName();

	public static void sendRequest(final Activity activity,
			final Map<String, String> headers, final HttpMethod method,
			final String path, final JSONObject params, final JSONObject body,
			final SdkWebViewManager.ResultCallback callback) {
		executeRequest(activity, headers, method, path, params, body, callback,
				false);
	}

	public static void sendRequest(final Activity activity,
			final HttpMethod method, final String path, final JSONObject params,
			final JSONObject body, final SdkWebViewManager.ResultCallback callback) {
		executeRequest(activity, null, method, path, params, body, callback,
				false);
	}

	private static void executeRequest(final Activity activity,
			final Map<String, String> headers, final HttpMethod method,
			final String path, final JSONObject params, final JSONObject body,
			final SdkWebViewManager.ResultCallback callback,
			final boolean ignore401) {
		// doInBackground runs request off the main thread, and onPostExecute runs handleResponse
		// on the main thread, so callbacks can touch the UI.
		new AsyncTask<Void, Void, ApiResponse>() {

			@Override
			protected ApiResponse doInBackground(Void... params) {
				return request(params);
			}

			@Override
			protected void onPostExecute(ApiResponse apiResponse) {
				handleResponse(apiResponse);
			}

			// The varargs parameter is named param, so inside this method params means the
			// captured JSONObject of query values, not the Void array.
			protected ApiResponse request(Void... param) {
				Uri.Builder uriBuilder = new Uri.Builder();
				uriBuilder.scheme("https");
				uriBuilder.encodedAuthority(SdkWebViewManager.getHost());
				uriBuilder.path(path);

				// Each value is converted with getString, so {"limit":10} becomes ?limit=10. If
				// getString fails for a key, that key is skipped and the others are kept.
				if (params != null) {
					Iterator<String> keys = params.keys();
					while (keys.hasNext()) {
						try {
							String key = keys.next();
							uriBuilder.appendQueryParameter(key,
									params.getString(key));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}

				HttpURLConnection urlConnection = null;
				BufferedWriter out = null;
				BufferedReader in = null;
				ApiResponse response;
				try {
					URL url = new URL(uriBuilder.build().toString());
					urlConnection = (HttpURLConnection) url.openConnection();

					urlConnection.setChunkedStreamingMode(0);
					urlConnection.setRequestMethod(method.name());
					// Redirects are not followed, so a 3xx status ends in the final else branch as
					// a failure.
					urlConnection.setInstanceFollowRedirects(false);
					urlConnection.setRequestProperty("Accept-Charset", "UTF-8");

					urlConnection.setRequestProperty("Authorization",
							"Bearer " + SessionManager.getAccessToken());
					urlConnection.setRequestProperty("X-LCD-BundleId",
							Capabilities.getBundleId());
					urlConnection.setRequestProperty("X-LCD-SignatureHash",
							Capabilities.getSignatureSha1());
					urlConnection.setRequestProperty("Accept",
							"application/json");
					urlConnection.setRequestProperty("Content-Type",
							"application/json");

					// Caller headers are set after the defaults, so a header with the same name,
					// such as Accept, replaces the default value.
					if (headers != null) {
						for (Map.Entry<String, String> entry : headers
								.entrySet()) {
							urlConnection.setRequestProperty(entry.getKey(),
									entry.getValue());
						}
					}

					// If either 10-second timeout expires, an IOException is thrown and the result
					// becomes status 0.
					urlConnection.setConnectTimeout(10 * 1000);
					urlConnection.setReadTimeout(10 * 1000);

					// Only POST and PUT send a body; a body passed with GET or DELETE is ignored.
					if (method == HttpMethod.POST || method == HttpMethod.PUT) {
						urlConnection.setDoOutput(true);

						if (body != null) {
							out = new BufferedWriter(new OutputStreamWriter(
									urlConnection.getOutputStream(), "UTF-8"));
							out.write(body.toString());
							out.flush();
						}
					}

					int responseCode = urlConnection.getResponseCode();

					InputStream responseStream;
					try {
						// For error statuses getInputStream can throw FileNotFoundException, so
						// the error stream is read instead. It may be null, which leaves the body
						// empty. Any other IOException goes to the outer catch.
						responseStream = urlConnection.getInputStream();
					} catch (FileNotFoundException e) {
						responseStream = urlConnection.getErrorStream();
					}

					String responseString = "";
					if (responseStream != null) {
						in = new BufferedReader(new InputStreamReader(
								responseStream, "UTF-8"));
						StringBuilder buffer = new StringBuilder();
						String line;
						// readLine drops line breaks, so a multi-line body is joined without
						// separators. This is harmless for JSON.
						while ((line = in.readLine()) != null) {
							buffer.append(line);
						}
						responseString = buffer.toString();
					}

					response = new ApiResponse(responseCode, responseString);
				} catch (MalformedURLException e) {
					Logger.errorWithCause(tag, e.getMessage(), e);
					// Status 0 marks "no HTTP response", and the exception message becomes the
					// body.
					response = new ApiResponse(0, e.getLocalizedMessage());
				} catch (IOException e) {
					Logger.errorWithCause(tag, e.getMessage(), e);
					response = new ApiResponse(0, e.getLocalizedMessage());
				} finally {
					if (urlConnection != null) {
						urlConnection.disconnect();
					}
					// If closing a stream fails, response is replaced with a status-0 error, even
					// when the request itself succeeded.
					if (out != null) {
						try {
							out.close();
						} catch (IOException e) {
							Logger.errorWithCause(tag, e.getMessage(), e);
							response = new ApiResponse(0, e.getLocalizedMessage());
						}
					}
					if (in != null) {
						try {
							in.close();
						} catch (IOException e) {
							Logger.errorWithCause(tag, e.getMessage(), e);
							response = new ApiResponse(0, e.getLocalizedMessage());
						}
					}
				}
				return response;
			}

			protected void handleResponse(final ApiResponse apiResponse) {
				// Without a callback the request is still sent, but its result is dropped.
				if (callback == null) {
					return;
				}

				if (apiResponse.getStatusCode() == 0) {
					callback.onFailure(new ApiError(LCDError.ErrorType.NETWORK_ERROR,
							apiResponse.getStatusCode(), apiResponse.getBody())); 
				} else if (apiResponse.getStatusCode() >= 200 && apiResponse.getStatusCode() < 300) {
					JSONObject json = new JSONObject();
					// An empty or null 2xx body gives an empty JSONObject. A body that is not
					// valid JSON is reported as LCD_ERROR with code 500 instead.
					if (apiResponse.getBody() != null && !apiResponse.getBody().isEmpty()) {
						try {
							json = new JSONObject(apiResponse.getBody());
						} catch (JSONException e) {
							Logger.errorWithCause(tag, e.getMessage(), e);
							callback.onFailure(new ApiError(
									LCDError.ErrorType.LCD_ERROR, 500,
									e.getLocalizedMessage()));
							return;
						}
					}
					callback.onSuccess(json);
				} else if (apiResponse.getStatusCode() == 401) {
					// ignore401 is true on the retried request, so a second 401 fails here instead
					// of looping. Without an activity no session can be started.
					if (ignore401 || activity == null) {
						callback.onFailure(new ApiError(LCDError.ErrorType.LCD_ERROR,
								apiResponse.getStatusCode(), apiResponse.getBody()));
					} else {
						// Start a new session, then retry the request once
						SessionManager.track(activity, SessionManager.SessionAction.START,
								new SdkWebViewManager.ResultCallback() {
									@Override
									public void onSuccess(JSONObject json) {
										// If the request that got the 401 was itself /session, the
										// result of the new session is returned directly and the
										// request is not sent again.
										if ("/session".equals(path)) {
											callback.onSuccess(json);
										} else {
											// The retry passes ignore401 true, so there is at most
											// one retry.
											RequestSender.executeRequest(
													activity, headers, method,
													path, params, body,
													callback, true);
										}
									}

									@Override
									public void onFailure(LCDError error) {
										callback.onFailure(error);
									}
								});
					}
				} else {
					String body = apiResponse.getBody();
					if (apiResponse.getStatusCode() == 503) {
						// A 503 body is replaced with a fixed quota message.
						body = "This application is temporarily over its serving quota. Please try again later.";
					}
					callback.onFailure(new ApiError(LCDError.ErrorType.LCD_ERROR,
							apiResponse.getStatusCode(), body));
				}
			}
		}.execute();
	}

	public enum HttpMethod {
		/**
		 * name() of each constant is used as the HTTP request method.
		 */
		GET, PUT, POST, DELETE
	}

	/**
	 * Holds the status code and the raw body text of a reply; status 0 means the request failed
	 * before any HTTP status was received.
	 */
	private static class ApiResponse {
		private int statusCode = 500;
		private String body = "Internal SDK error";

		ApiResponse(int statusCode, String body) {
			this.statusCode = statusCode;
			this.body = body;
		}

		int getStatusCode() {
			return statusCode;
		}

		String getBody() {
			return body;
		}
	}
}
