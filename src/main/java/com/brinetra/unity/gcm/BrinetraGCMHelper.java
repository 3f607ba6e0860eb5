/*
 * Registers the device with Google Cloud Messaging once per app version and reports the
 * registration ID to a backend. init checks Play Services, reads any cached ID from the "GCM"
 * preferences, and starts a background task only when no valid ID is cached. The task registers
 * with the sender ID, posts the ID and device ID to the server, and stores the ID with the current
 * version code only after that post returns without an exception. The static gcm and regid fields
 * are shared between init on the calling thread and the task's worker thread.
 */
package com.brinetra.unity.gcm;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.brinetra.unity.HttpUtils;
import com.brinetra.unity.LogUtils;
import com.brinetra.unity.SysUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class BrinetraGCMHelper 
{
	/**
	 * Request code handed to the Play Services error dialog; it is only passed through here.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	/**
	 * Shared client: init assigns it, and the background task creates it itself if it is still
	 * null.
	 */
	private static GoogleCloudMessaging gcm;

	private static final String PROPERTY_REG_ID = "registration_id";
	/**
	 * Last known ID: init sets it from preferences and the background task overwrites it, and an
	 * empty value makes init start registration.
	 */
	private static String regid;
	private static final String PROPERTY_APP_VERSION = "appVersion";
	private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	  
	static private final String TAG = BrinetraGCMHelper.class.getSimpleName();
	
	/**
	 * Needs a live Activity because the Play Services check may show a dialog over it; when the
	 * cached ID is still valid, nothing is registered or posted again.
	 */
	public static void init(Activity gameActivity) 
	{
		// Check device for Play Services APK. If check succeeds, proceed with
		// GCM registration.
		if (checkPlayServices(gameActivity)) {
			gcm = GoogleCloudMessaging.getInstance(gameActivity);
			regid = getRegistrationId(gameActivity);
			
			if (TextUtils.isEmpty(regid)) {
				// The application context is passed so the long-running task does not keep the
				// Activity.
				registerInBackground(gameActivity.getApplicationContext());
			}
		} else {
			LogUtils.i(TAG, "No valid Google Play Services APK found.");
		}
	}
	
	/**
	 * Returns true only for SUCCESS; for a user-recoverable code it shows the resolution dialog
	 * and still returns false, so registration is skipped on this run and left to a later init.
	 */
	public static boolean checkPlayServices(Activity gameActivity) 
	{
		boolean result = false;
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(gameActivity);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				try {
					GooglePlayServicesUtil.getErrorDialog(resultCode, gameActivity,
							PLAY_SERVICES_RESOLUTION_REQUEST).show();
				} catch (Exception e) {
					// Dialog failures are printed and swallowed, leaving the result false.
					e.printStackTrace();
				}
			} else {
				LogUtils.i(TAG, "This device is not supported.");
			}
		} else {
			result = true;
		}
		return result;
	}
	/**
	 * Gets the current registration ID for application on GCM service, if there is one.
	 * <p>
	 * If result is empty, the app needs to register.
	 *
	 * @return registration ID, or empty string if there is no existing
	 *         registration ID.
	 */
	public static String getRegistrationId(Activity gameActivity) 
	{
		final SharedPreferences prefs = getGCMPreferences(gameActivity);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if (TextUtils.isEmpty(registrationId)) 
		{
			LogUtils.i(TAG, "Registration not found.");
			return "";
		}
		// Check if app was updated; if so, it must clear the registration ID
		// since the existing regID is not guaranteed to work with the new
		// app version.
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		int currentVersion = SysUtils.getVersionCode(gameActivity);
		// An ID saved without a version reads back as Integer.MIN_VALUE and is treated as stale;
		// e.g. an ID stored at version 3 with the app now at 4 returns "", init re-registers, and
		// the old entry stays until storeRegistrationId overwrites it.
		if (registeredVersion != currentVersion) 
		{
			LogUtils.i(TAG, "App version changed.");
			return "";
		}
		return registrationId;
	}
	
	/**
	 * @return Application's {@code SharedPreferences}.
	 */
	private static SharedPreferences getGCMPreferences(Context context) 
	{
		// Lookup and store both use this private file, so the keys PROPERTY_REG_ID and
		// PROPERTY_APP_VERSION must stay matched between getRegistrationId and
		// storeRegistrationId.
		return context.getSharedPreferences("GCM", Context.MODE_PRIVATE);
	}

	/**
	 * Runs registration off the calling thread because register and the post both do blocking
	 * network I/O.
	 */
	private static class GCMTask extends AsyncTask<Void, Void, Void> {
		private final Context context;
		public GCMTask(Context context) {
			this.context = context;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			try {
				if (gcm == null) {
					gcm = GoogleCloudMessaging.getInstance(context);
				}
				// Blocking call; an IOException here skips both the post and the store, so
				// preferences stay empty and the next init tries again.
				regid = gcm.register(SENDER_ID);
				LogUtils.d(TAG, "Device registered, registration ID=" + regid);
				
				// Stored only once the backend has it, so a failed post is tried again at the next start.
				if (sendRegistrationIdToBackend(regid)) {
					storeRegistrationId(context, regid);
				}
			} catch (IOException ex) {
				LogUtils.e(TAG, "", ex);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
		}
		
		/**
		 * Returns true whenever doRawPost completes without throwing; any exception gives false.
		 */
		private boolean sendRegistrationIdToBackend(String regid)
		{
			LogUtils.d(TAG, "sendRegistrationIdToBackend");
			try {
				String serverURL = "https://backend.example/bsb2/gcm";
				List<NameValuePair> rawParams = new ArrayList<NameValuePair>();
				rawParams.add(new BasicNameValuePair("regid", regid));
				rawParams.add(new BasicNameValuePair("deviceid", SysUtils.getDeviceID(context)));
				HttpUtils.doRawPost(serverURL, rawParams);
				return true;
			} catch (Exception e) {
				LogUtils.e(TAG, "", e);
				return false;
			}
		}
		
		/**
		 * Stores the registration ID and the app versionCode in the application's
		 * {@code SharedPreferences}.
		 *
		 * @param context application's context.
		 * @param regId registration ID
		 */
		private void storeRegistrationId(Context context, String regId) 
		{
			final SharedPreferences prefs = getGCMPreferences(context);
			int appVersion = SysUtils.getVersionCode(context);
			LogUtils.i(TAG, "Saving regId on app version " + appVersion);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(PROPERTY_REG_ID, regId);
			editor.putInt(PROPERTY_APP_VERSION, appVersion);
			// commit writes synchronously on the worker thread; from then on getRegistrationId
			// returns this ID until the version code changes.
			editor.commit();
		}
	}
	
	private static void registerInBackground(Context context) 
	{
		// A fresh task is built for each call because an AsyncTask instance can be executed only
		// once.
		new GCMTask(context).execute();
	}
	
}
